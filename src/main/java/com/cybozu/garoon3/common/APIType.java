/*
 * Maps each API kind to the path suffix that the client appends to the server URI to form the
 * endpoint.
 */
package com.cybozu.garoon3.common;

/**
 * APIの種類．getPath()はサーバーURLの後ろに付けるAPIのパスを返します．
 */
public enum APIType {
	BASE("/base/api"),
	SCHEDULE("/schedule/api"),
	CABINET("/cabinet/api"),
	WORKFLOW("/workflow/api"),
	BULLETIN("/bulletin/api");

	private final String path;

	private APIType(String path) {
		this.path = path;
	}

	/**
	 * APIのパスを取得
	 */
	public String getPath() {
		return path;
	}
}
