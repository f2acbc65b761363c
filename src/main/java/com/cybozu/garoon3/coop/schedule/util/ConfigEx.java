/*
 * Loads a properties file as UTF-8 on top of the base Config (which is given the same path) and
 * exposes a start date and a list of per-form settings. getAllCabinetConfig walks numbered
 * prefixes form_1, form_2 and so on. For each prefix it uses getMapData to pair a bare key name
 * with the value stored under the prefixed key. All reads go through the properties field filled
 * by the constructor.
 */
package com.cybozu.garoon3.coop.schedule.util;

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

public class ConfigEx extends Config {

	/**
	 * Each constant's string is used twice: as the suffix after "form_N." when looking up a value,
	 * and unprefixed as the key in the maps returned by getAllCabinetConfig.
	 */
	private enum ConfigKeys {
		USERNAME("username"),
		PASSWORD("password"),
		GRNURL("garoonURL"),
		STARTDATE("start_date"),
		SCHEME("scheme"),
		CREATEDTIME("created"),
		EXPIREDTIME("expires"),
		FORMID("form_id"),
		TITLE("title"),
		SCHEDULETYPE("scheduletype"),
		SCHEDULE_STARTDAY("startday"),
		SCHEDULE_STARTHOUR("starthour"),
		SCHEDULE_STARTMIN("startmin"),
		SCHEDULE_ENDDAY("endday"),
		SCHEDULE_ENDHOUR("endhour"),
		SCHEDULE_ENDMIN("endmin"),
		TIME_SEPARATAR("timeseparator"),
		DESCRIPTION("description"),
		PETITIONNUM("petition_num"),
		CREATORNAME("creator_name"),
		ACCEPTANCENAME("acceptance_name"),
		APIUSER("apiuser");

		private final String key;

		private ConfigKeys(String key){
			this.key = key;
		}

		public String getKey(){
			return key;
		}
	}

	/**
	 * Set in the constructor, so every getter can read it once construction has succeeded.
	 */
	private Properties properties = null;
	private final String FORM_PREFIX = "form_";
	private final String SEPARATE    = ".";

	public ConfigEx(String filepath) throws FileNotFoundException, IOException {
		super(filepath);

		// Properties.load(Reader) decodes with the reader's charset, so non-ASCII values come out
		// as UTF-8 text rather than ISO-8859-1 as load(InputStream) would give.
		this.properties = new Properties();
		FileInputStream fi = new FileInputStream(filepath);
		InputStreamReader sr = new InputStreamReader(fi, "UTF-8");
		try {
			this.properties.load(sr);
		} finally {
			// Closing the reader also closes the wrapped FileInputStream.
			sr.close();
		}
	}

	/**
	 * Returns null when start_date is not in the file.
	 */
	public String getStartDate(){
		return properties.getProperty(ConfigKeys.STARTDATE.getKey());
	}

	/**
	 * For example, if form_1.form_id and form_2.form_id exist but form_3.form_id does not, the
	 * result holds two maps; a gap at form_2 stops the loop after form_1 even if form_3 exists.
	 */
	public List<Map<String,String>> getAllCabinetConfig(){
		List<Map<String,String>> cabinetList = new ArrayList<Map<String,String>>();
		String keyValue = "";
		int i = 0;

		// Reads form_1, form_2, ... until a form has no form_id entry
		while(true){
			i++;

			Map<String,String> configMap = new HashMap<String,String>();
			String prefix = FORM_PREFIX + String.valueOf(i);
			String[] mapData = null;

			// The key looked up here is, for example, "form_1.form_id".
			keyValue = properties.getProperty(prefix + SEPARATE + ConfigKeys.FORMID.getKey());
			if(keyValue == null){
				break;
			}

			// The fifteen keys are distinct, so each map ends with fifteen entries; keys missing
			// for this form are stored with null values.
			mapData = getMapData(prefix, ConfigKeys.FORMID);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.TITLE);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULETYPE);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_STARTDAY);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_STARTHOUR);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_STARTMIN);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_ENDDAY);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_ENDHOUR);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.SCHEDULE_ENDMIN);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.DESCRIPTION);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.TIME_SEPARATAR);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.PETITIONNUM);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.CREATORNAME);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.ACCEPTANCENAME);
			configMap.put(mapData[0], mapData[1]);
			mapData = getMapData(prefix, ConfigKeys.APIUSER);
			configMap.put(mapData[0], mapData[1]);

			cabinetList.add(configMap);
		}

		return cabinetList;
	}

	/**
	 * Returns {key name, value}; for example, prefix "form_2" with TITLE gives {"title", value of
	 * form_2.title}, or null as the value when that key is absent.
	 */
	private String[] getMapData(String prefix, ConfigKeys key){

		String keyValue = properties.getProperty(prefix + SEPARATE + key.getKey());
		String[] mapData = {key.getKey() , keyValue};
		return mapData;
	}

}
