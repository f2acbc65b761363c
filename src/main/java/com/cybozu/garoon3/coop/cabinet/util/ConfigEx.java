/*
 * Extends Config by loading the same properties file a second time, as UTF-8, into its own
 * Properties. getAllCabinetConfig walks form_1, form_2 and so on until formN.form_id is missing.
 * For each form it builds a map keyed by the short key names and collects folder_1, folder_2 and
 * so on up to the first gap. getMapData pairs a short key with the value stored under prefix.key.
 */
package com.cybozu.garoon3.coop.cabinet.util;

import com.cybozu.garoon3.common.Config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * プロパティファイルの拡張クラス
 */
public class ConfigEx extends Config {
    /** 各登録用フォームのコンフィグ キー */
    private enum ConfigKeys {
        /** 申請ユーザ用キー */
        USERNAME("username"),
        /** パスワード用キー */
        PASSWORD("password"),
        /** ガルーンURL用キー */
        GRNURL("garoonURL"),
        /** スキーム */
        SCHEME("scheme"),
        /** 作成日時 */
        CREATEDTIME("created"),
        /** 失効日時 */
        EXPIREDTIME("expires"),
        /** フォームID用キー */
        FORMID("form_id"),
        /** ファイルタイトル用キー */
        TITLE("title"),
        /** 親フォルダID用キー */
        FOLDER("folder"),
        /** 親フォルダ_ID用キー */
        FOLDER_PREFIX("folder_"),
        /** 内容用キー */
        DESCRIPTION("description"),
        /** ファイルバージョン用キー */
        VERSION("version"),
        /** 稟議申請番号用キー */
        PETITIONNUM("petition_num"),
        /** 申請者名用キー */
        CREATORNAME("creator_name"),
        /** 受付者名用キー */
        ACCEPTANCENAME("acceptance_name"),
        /** CSVの取込開始日用キー */
        STARTDATE("start_date"),
        /** CSVの取込終了日用キー */
        ENDDATE("end_date");
        
        private final String key;
        
        /** コンストラクタ */
        ConfigKeys(String key) {
            this.key = key;
        }
        
        /** keyゲッター */
        public String getKey() {
            return key;
        }
    }
    
    /** Propertiesオブジェクト */
    private Properties properties = null;
    /** プロパティファイル name attributeのフォーム名のプリフィックス */
    private final String FORM_PREFIX = "form_";
    /** プロパティファイル セパレータ文字(.) */
    private final String SEPARATE = ".";
    
    /** ConfigExコンストラクタ */
    public ConfigEx(String filepath) throws FileNotFoundException, IOException {
        // The parent constructor gets the path first; the file is then read again through an
        // explicit UTF-8 reader, so non-ASCII values are decoded as UTF-8, not as the ISO-8859-1
        // that Properties.load(InputStream) assumes.
        super(filepath);
        properties = new Properties();
        
        /* プロパティファイルをUTF-8で読み込む */
        FileInputStream fileInputStream = new FileInputStream(filepath);
        InputStreamReader reader = new InputStreamReader(fileInputStream, "UTF-8");
        try {
            // Closing the reader in finally also closes the FileInputStream under it, and a load
            // failure still propagates as IOException.
            properties.load(reader);
        } finally {
            reader.close();
        }
    }
    
    /** CSV取込開始日取得 */
    public String getStartDate() {
        // The date keys are read without any form prefix, and the getter returns null when a key
        // is absent.
        return properties.getProperty(ConfigKeys.STARTDATE.getKey());
    }
    
    /** CSV取込修了日取得 */
    public String getEndDate() {
        return properties.getProperty(ConfigKeys.ENDDATE.getKey());
    }
    
    /**
     * プロパティから全てのキャビネットの情報を取得<br>
     * ループ開始<br>
     * 　form_XXの各値が取得できなくなるまで反復<br>
     * 　form_XX.form_id が取得出来ない場合ループから抜ける<br>
     * ループ終了
     * @return {@link List}<{@link Map}<{@link String}, {@link String}>>
     */
    public List<Map<String, String>> getAllCabinetConfig(){
        
        /* ファイルの総数リスト初期化 */
        List<Map<String, String>> cabinetList = new ArrayList<Map<String, String>>();
        /* 各処理で使うWorkデータ */
        String keyValue = "";
        // i is incremented before it is used, so numbering starts at form_1 and a form_0 entry is
        // never read.
        int i = 0;
        
        /* 総数が判るまで、ループ */
        while(true) {
            
            /* 次のファイルデータ読み込み */
            i++;
            
            /* ファイルデータ格納Mapデータ初期化 */
            Map<String, String> configMap = new HashMap<String, String>();
            
            /* フォーム名のプリフィックスと番号を繋いでキーの接頭辞を生成 */
            String prefix = new StringBuilder(FORM_PREFIX).append(String.valueOf(i)).toString();
            
            /* フォームIDを取得する */
            String[] mapData = null;
            String keyName = "";
            // Only form_id decides whether form i exists; if form_1 and form_3 have it but form_2
            // does not, the loop stops after form_1 and form_3 is ignored.
            keyValue = properties.getProperty(new StringBuilder(prefix).append(SEPARATE)
                    .append(ConfigKeys.FORMID.getKey()).toString());
            if (keyValue == null) {
                break;
            }
            
            /* 設定値の取得 */
            // フォームID
            mapData = getMapData(prefix, ConfigKeys.FORMID);
            // Map keys are the bare names such as form_id and title; an absent optional value is
            // stored as null, so containsKey is still true for it.
            configMap.put(mapData[0], mapData[1]);
            // ファイルタイトル
            mapData = getMapData(prefix, ConfigKeys.TITLE);
            configMap.put(mapData[0], mapData[1]);
            // 親フォルダID
            mapData = getMapData(prefix, ConfigKeys.FOLDER);
            configMap.put(mapData[0], mapData[1]);
            
            /* 親フォルダ_ID数だけループ */
            int j = 0;
            // Folders are numbered from folder_1 and stop at the first gap, as forms do; each one
            // present is stored under its short key, such as folder_2.
            while(true) {
                
                j++;
                
                String folderKeyName = new StringBuilder(ConfigKeys.FOLDER_PREFIX.getKey())
                    .append(String.valueOf(j)).toString();
                keyName = new StringBuilder(prefix).append(SEPARATE).append(folderKeyName).toString();
                keyValue = properties.getProperty(keyName);
                
                if (keyValue == null) {
                    break;
                } else {
                    configMap.put(folderKeyName, keyValue);
                }
            }
            // ファイルバージョン
            mapData = getMapData(prefix, ConfigKeys.VERSION);
            configMap.put(mapData[0], mapData[1]);
            // 説明
            mapData = getMapData(prefix, ConfigKeys.DESCRIPTION);
            configMap.put(mapData[0], mapData[1]);
            // 稟議申請番号
            mapData = getMapData(prefix, ConfigKeys.PETITIONNUM);
            configMap.put(mapData[0], mapData[1]);
            // 申請者名
            mapData = getMapData(prefix, ConfigKeys.CREATORNAME);
            configMap.put(mapData[0], mapData[1]);
            // 受付者名
            mapData = getMapData(prefix, ConfigKeys.ACCEPTANCENAME);
            configMap.put(mapData[0], mapData[1]);
            
            // A form is added once its form_id exists, even if every other value is null.
            cabinetList.add(configMap);
        }
        
        // The list is empty when form_1.form_id is absent.
        return cabinetList;
    }
    
    /** プロパティファイル読み込み処理 */
    private String[] getMapData(String prefix, ConfigKeys key) {
        
        /* プロパティ値取得 */
        String keyValue = properties.getProperty(new StringBuilder(prefix).append(SEPARATE).append(
                key.getKey()).toString());
        
        // The value is null when prefix.key is absent, and callers put the pair straight into the
        // form map.
        String[] mapData = {key.getKey(),keyValue};
        return mapData;
    }
    
}
