/*
 * Builds the per-request Axis2 options: the endpoint address, SOAP 1.2, the action name and the
 * incoming transport.
 */
package com.cybozu.garoon3.common;

import java.net.URI;

import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;

/**
 * リクエストのAxis2オプション（送信先，SOAP 1.2，アクション，トランスポート）を作成します．
 */
public class OptionsFactory {

	public static Options create(URI uri, String scheme, String actionName) {
		Options options = new Options();
		options.setTo(new EndpointReference(uri.toString()));
		options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
		options.setAction(actionName);
		// スキーム（http/https）をトランスポートとして使う
		options.setTransportInProtocol(scheme);
		return options;
	}
}
