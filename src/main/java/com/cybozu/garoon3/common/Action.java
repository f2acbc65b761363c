/*
 * One API request: parameters, action name, and API type selecting the endpoint.
 */
package com.cybozu.garoon3.common;

import org.apache.axiom.om.OMElement;

public interface Action {
	/**
	 * リクエスト・パラメータライズ.
	 */
	OMElement getParameters();

	/**
	 * アクション名取得
	 */
	String getActionName();

	/**
	 * APIの種類を取得
	 */
	APIType getAPIType();

}
