/*
 * Loads connection settings from a properties file when constructed and returns them as typed
 * values on demand. Each getter returns null for a missing key. getDate also returns null when a
 * date does not parse, so callers keep their defaults in both cases.
 */
package com.cybozu.garoon3.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * 接続設定（URL，ユーザー，パスワード，スキーム，作成日時，有効期限）をプロパティファイルから読み込みます．
 * 設定がない値はnullを返すので，CBServiceClientは既定値のままになります．
 */
public class Config {
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final Properties properties = new Properties();

	public Config(String filepath) throws FileNotFoundException, IOException {
		FileInputStream fi = new FileInputStream(filepath);
		try {
			properties.load(fi);
		} finally {
			fi.close();
		}
	}

	/**
	 * サーバーのURLを取得
	 */
	public URI getGaroonURL() {
		String url = properties.getProperty("garoonURL");
		if (url == null) {
			return null;
		}
		// Surrounding whitespace is trimmed first, and a malformed URL makes URI.create throw
		// IllegalArgumentException.
		return URI.create(url.trim());
	}

	public String getUsername() {
		return properties.getProperty("username");
	}

	public String getPassword() {
		return properties.getProperty("password");
	}

	public String getScheme() {
		return properties.getProperty("scheme");
	}

	/**
	 * 作成日時を取得（yyyy/MM/dd HH:mm:ss）
	 */
	public Date getCreatedTime() {
		return getDate("created");
	}

	/**
	 * 有効期限を取得（yyyy/MM/dd HH:mm:ss）
	 */
	public Date getExpiredTime() {
		return getDate("expires");
	}

	private Date getDate(String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			// A new formatter is made on each call and parses in the JVM default time zone, so
			// "2010/04/01 09:30:00" means that local time.
			return new SimpleDateFormat(DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
