/*
 * Extends Config with bulletin form settings grouped under keys such as form_1.form_id. The
 * constructor loads the whole file into its own Properties. getAllBulletinConfig walks form_1,
 * form_2 and onward until a form_id is missing. It collects each form's fixed keys and numbered
 * category entries into a map keyed by bare key name, returning one map per form in order. Archive
 * start and end dates are read as top-level keys.
 */
package com.cybozu.garoon3.coop.bulletin.util;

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
 * Reads numbered form settings from the same file Config loads, reading it a second time
 * as UTF-8 so non-ASCII values survive.
 */
public class ConfigEx extends Config {
	// ConfigExの独自のKEY
	private enum ConfigKeys {
		// AXIS2の設定
		USERNAME("username"),
		PASSWORD("password"),
		GRNURL("garoonURL"),
		SCHEME("scheme"),
		CREATEDTIME("created"),
		EXPIREDTIME("expires"),
		// Bulletinの設定
		// categoryの設定情報
		FORMID("form_id"),
		TITLE("title"),
		BULLETIN_TITLE("bulletin_title"),
		PERIOD("period"),
		CONTENT("content"),
		CATEGORY("category"),
		/**
		 * Followed by 1, 2, and so on, and read until the first missing number.
		 */
		CATEGORY_PREFIX("category_"), // category_1,category_2...
		DESCRIPTION("description"),    // description
		VERSION("version"),        	  // version
		// Bulletinの設定
		// フォームにマッピングする情報
		PETITIONNUM("petition_num"), CREATORNAME("creator_name"), ACCEPTANCENAME("acceptance_name"),
		//　アーカイブ情報の条件
		STARTDATE("start_date"), ENDDATE("end_date");
	
		private final String key;

		private ConfigKeys(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	// Bulletinの設定
	// categoryの設定情報
	private Properties properties = null;
	/**
	 * Form keys take the shape form_N.key, built from this prefix, the number and SEPARATE.
	 */
	private final String FORM_PREFIX = "form_"; // form_1,form_2...
	private final String SEPARATE = ".";

	public ConfigEx(String filepath) throws FileNotFoundException, IOException {
		super(filepath);
		properties = new Properties();
		FileInputStream fi = new FileInputStream(filepath);
		InputStreamReader sr = new InputStreamReader(fi, "UTF-8");
		try {
			properties.load(sr);
		} finally {
			// Only the reader is closed; closing it also closes the underlying stream.
			sr.close();
		}
	}

	//アーカイブの開始日の取得
	public String getStartDate() {
		// Read at top level, not under a form prefix; returns null when the key is absent.
		return properties.getProperty(ConfigKeys.STARTDATE.getKey());
	}
	
	//アーカイブの終了日の取得
	public String getEndDate() {
		return properties.getProperty(ConfigKeys.ENDDATE.getKey());
	}

	/**
	 * コンフィグファイルで取得できた全ての設定を回収する
	 */
	public List<Map<String, String>> getAllBulletinConfig() {

		List<Map<String, String>> bulletinList = new ArrayList<Map<String, String>>();
		String keyValue = "";
		// FORM_IDは必須のため、必ず書いてある前提で、form_1，form_2と順番に取得をかける
		int i = 0;
		// Forms must be numbered without gaps: with form_1 and form_3 defined but no form_2, only
		// form_1 is returned.
		while (true) {
			i++;

			Map<String, String> configMap = new HashMap<String, String>();
			// config上のprefixを取得
			String prefix = FORM_PREFIX + String.valueOf(i);
			String mapData[] = null;

			// category番号
			String tmpKeyName = "";
			// form_N.form_idがnullの場合は終了する
			keyValue = properties.getProperty(prefix + SEPARATE + ConfigKeys.FORMID.getKey());
			// If form_1.form_id is absent, the result is an empty list.
			if (keyValue == null) {
				break;
			}
			// フォームID
			mapData = getMapData(prefix, ConfigKeys.FORMID);
			// Map keys are the bare names such as form_id and title, so every form's map uses the
			// same key names whatever N is.
			configMap.put(mapData[0], mapData[1]);
			// フォーム名
			mapData = getMapData(prefix, ConfigKeys.TITLE);
			configMap.put(mapData[0], mapData[1]);
			// カテゴリ
			mapData = getMapData(prefix, ConfigKeys.CATEGORY);
			// Keys other than form_id may be missing; the map then holds the key with a null
			// value, which HashMap allows.
			configMap.put(mapData[0], mapData[1]);
			// 掲示板タイトル
			mapData = getMapData(prefix, ConfigKeys.BULLETIN_TITLE);
			configMap.put(mapData[0], mapData[1]);
			// 掲示板内容
			mapData = getMapData(prefix, ConfigKeys.CONTENT);
			configMap.put(mapData[0], mapData[1]);
			// カテゴリー情報
			int j = 0;
			// Categories follow the same gap rule: form_1.category_1, form_1.category_2 and so on
			// are read until the first missing number, and stored as category_1, category_2
			// without the form prefix.
			while (true) {
				j++;
				String categoryKeyName = ConfigKeys.CATEGORY_PREFIX.getKey() + String.valueOf(j);
				tmpKeyName = prefix + SEPARATE + categoryKeyName;
				keyValue = properties.getProperty(tmpKeyName);
				if (keyValue == null) {
					break;
				}
				configMap.put(categoryKeyName, keyValue);
			}
			// フォームの申請番号項目の名前
			mapData = getMapData(prefix, ConfigKeys.PETITIONNUM);
			configMap.put(mapData[0], mapData[1]);

			// フォーム作成者項目 の名前
			mapData = getMapData(prefix, ConfigKeys.CREATORNAME);
			configMap.put(mapData[0], mapData[1]);
			// フォーム到着日項目の名前
			mapData = getMapData(prefix, ConfigKeys.ACCEPTANCENAME);
			configMap.put(mapData[0], mapData[1]);

			// 設定を追加
			bulletinList.add(configMap);

		}
		return bulletinList;
	}

	/*
	 * Configから設定情報をキーと値の配列の形に取得
	 */
	private String[] getMapData(String prefix, ConfigKeys key) {
		// For example, prefix form_2 and TITLE look up form_2.title and return {"title", value},
		// with value null when absent.
		String keyValue = properties.getProperty(prefix + SEPARATE + key.getKey());
		String[] mapData = { key.getKey(), keyValue };
		return mapData;
	}

}
