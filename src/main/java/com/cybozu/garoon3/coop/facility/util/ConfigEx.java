/*
 * Extends Config with a second read of the same properties file, this time decoded as UTF-8 into
 * its own Properties, and answers its lookups from that copy. Per-form settings use keys of the
 * form form_N.name, where N counts up from 1. getAllCabinetConfig walks N, and inside each form
 * facility_M, until the first missing key, building one map per form. getMapData forms each
 * prefixed key and returns the bare key paired with its value, and ConfigKeys holds the key text
 * for each lookup.
 */
package com.cybozu.garoon3.coop.facility.util;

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
 * プロパティファイルから設定情報を取得できる
 */
public class ConfigEx extends Config {
    /**
     * プロパティファイルのキー情報
     */
    private enum ConfigKeys {
        /**
         * Each constant carries the literal property key text; form-level keys are looked up after
         * a form_N. prefix, so TITLE for form 2 becomes form_2.title.
         */
        USERNAME("username"),
        PASSWORD("password"),
        GRNURL("garoonURL"),
        STARTDATE("start_date"),
        SCHEME("scheme"),
        CREATEDTIME("created"),
        EXPIREDTIME("expires"),
        FORMID("form_id"),
        TITLE("title"),
        FACILITY("facility"),
        FACILITY_PREFIX("facility_"),
        FACIITY_STARTDAY("startday"),
        FACIITY_STARTHOUR("starthour"),
        FACIITY_STARTMIN("startmin"),
        FACIITY_ENDDAY("endday"),
        FACIITY_ENDHOUR("endhour"),
        FACIITY_ENDMIN("endmin"),
        TIME_SEPARATAR("timeseparator"),
        DESCRIPTION("description"),
        PETITIONNUM("petition_num"),
        CREATORNAME("creator_name"),
        ACCEPTANCENAME("acceptance_name"),
        APIUSER("apiuser");

        private final String key;

        private ConfigKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

    }
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private Properties properties = null;

    // プロパティファイルのフォームID用Prefix
    private final String FORM_PREFIX = "form_";
    // プロパティファイルキーのセパレータ
    private final String SEPARATE = ".";

    /**
     * コンストラクタ
     * @param filepath プロパティファイルのパス
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    public ConfigEx(String filepath) throws FileNotFoundException, IOException {
        // The parent constructor gets the same path, and this class then opens the file again for
        // its own Properties.
        super(filepath);
        this.properties = new Properties();
        FileInputStream fi = new FileInputStream(filepath);
        // Properties.load(Reader) takes the text as decoded here, so non-ASCII titles and names
        // can be written as plain UTF-8 rather than as backslash-u escapes.
        InputStreamReader sr = new InputStreamReader(fi, "UTF-8");

        try {
            properties.load(sr);
        } finally {
            // Closing the reader also closes the underlying stream.
            sr.close();
        }
    }

    /**
     * start_date取得
     */
    public String getStartDate() {
        // Read without a form prefix; returns null when start_date is absent.
        return this.properties.getProperty(ConfigKeys.STARTDATE.getKey());
    }

    /**
     * プロパティファイルから取得した情報で回覧容の設定情報を取得する
     * @return 取得した回覧容の取得設定情報リスト
     */
    public List<Map<String, String>> getAllCabinetConfig() {

        // Holds one map per form, in the order form_1, form_2 and so on.
        List<Map<String, String>> cabinetList = new ArrayList<Map<String, String>>();

        String keyValue = "";

        // The loop has no bound and ends only through the return when a form's form_id is missing.
        for (int i = 0; true; i++) {
            //回覧項目のレコード
            Map<String, String> configMap = new HashMap<String, String>();

            // フォーム用プレフィックス
            String prefix = new StringBuilder(FORM_PREFIX)
                            .append(String.valueOf(i + 1))
                            .toString();

            // マップに追加するKey,Value値
            String[] mapData = null;
            // 一時変数
            String keyName = "";

            keyValue = this.properties.getProperty(new StringBuilder().append(prefix)
                    .append(SEPARATE).append(ConfigKeys.FORMID.getKey()).toString());
            // Numbering must be contiguous: with form_1.form_id and form_3.form_id set but no
            // form_2.form_id, the list holds only form_1.
            if (keyValue == null) {
                // form_idがnullの時はループ終了
                return cabinetList;
            }

            // form_id追加
            mapData = getMapData(prefix, ConfigKeys.FORMID);
            // Map keys are the bare names without the form_N. prefix, so every form's map uses the
            // same keys, such as form_id and title; a missing setting is stored as a null value.
            configMap.put(mapData[0], mapData[1]);

            // title追加
            mapData = getMapData(prefix, ConfigKeys.TITLE);
            configMap.put(mapData[0], mapData[1]);

            // facility追加
            mapData = getMapData(prefix, ConfigKeys.FACILITY);
            configMap.put(mapData[0], mapData[1]);

            // Collects form_N.facility_1, facility_2 and so on under the keys facility_1,
            // facility_2 until the first gap; these sit beside the separate facility key stored
            // above.
            for (int j = 0; true; j++) {
                String facilityKeyName = new StringBuilder(
                        ConfigKeys.FACILITY_PREFIX.getKey())
                        .append(String.valueOf(j + 1))
                        .toString();
                keyName = new StringBuilder().append(prefix)
                                .append(SEPARATE).append(facilityKeyName)
                                .toString();

                keyValue = this.properties.getProperty(keyName);

                if (keyValue != null) {
                    configMap.put(facilityKeyName, keyValue);
                } else {
                    break;
                }
            }

            // startday追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_STARTDAY);
            configMap.put(mapData[0], mapData[1]);

            // starthour追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_STARTHOUR);
            configMap.put(mapData[0], mapData[1]);

            // startmin追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_STARTMIN);
            configMap.put(mapData[0], mapData[1]);

            // endday追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_ENDDAY);
            configMap.put(mapData[0], mapData[1]);

            // endhour追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_ENDHOUR);
            configMap.put(mapData[0], mapData[1]);

            // endmin追加
            mapData = getMapData(prefix, ConfigKeys.FACIITY_ENDMIN);
            configMap.put(mapData[0], mapData[1]);

            // description追加
            mapData = getMapData(prefix, ConfigKeys.DESCRIPTION);
            configMap.put(mapData[0], mapData[1]);

            // timeseparator追加
            mapData = getMapData(prefix, ConfigKeys.TIME_SEPARATAR);
            configMap.put(mapData[0], mapData[1]);

            // petition_num追加
            mapData = getMapData(prefix, ConfigKeys.PETITIONNUM);
            configMap.put(mapData[0], mapData[1]);

            // creator_name追加
            mapData = getMapData(prefix, ConfigKeys.CREATORNAME);
            configMap.put(mapData[0], mapData[1]);

            // acceptance_name追加
            mapData = getMapData(prefix, ConfigKeys.ACCEPTANCENAME);
            configMap.put(mapData[0], mapData[1]);

            // apiuser追加
            mapData = getMapData(prefix, ConfigKeys.APIUSER);
            configMap.put(mapData[0], mapData[1]);

            // A form is added only after all its settings are read; only form_id decides whether a
            // form exists.
            cabinetList.add(configMap);
        }

    }

    /**
     * 引数のKey、Valueから取得設定用マップを生成する
     * @param prefix フォームID用Prefix
     * @param key 対象Key
     * @return 生成したKey、Value値の配列
     */
    private String[] getMapData(String prefix, ConfigKeys key) {
        // Builds the full key, e.g. prefix form_1 with TITLE gives form_1.title, and looks it up
        // in this class's Properties.
        String keyValue = this.properties.getProperty(new StringBuilder().append(prefix)
                .append(SEPARATE).append(key.getKey()).toString());
        // マップに追加するKey,Value値
        String[] mapData = {key.getKey(), keyValue};
        // Element 0 is the bare key, element 1 the value or null.
        return mapData;
    }
}
