/*
 * Builds the SOAP header block that the server authenticates with. It is a single WS-Security
 * Security element holding a WS-Addressing Action, a UsernameToken with the login name and
 * password, and a Timestamp with the created and expiry times. create is static and builds a fresh
 * element tree on each call, which the caller then attaches to its request.
 */
package com.cybozu.garoon3.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * サーバーが認証に使うSOAPヘッダを作成します．
 * ひとつのヘッダブロック（wsse:Security）にアクション名，UsernameToken（ログイン名，パスワード），
 * Timestamp（作成日時，有効期限）を入れます．
 */
public class HeaderFactory {
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSA = "http://schemas.xmlsoap.org/ws/2003/03/addressing";

	public static OMElement create(String actionName, String username, String password, Date createdTime,
			Date expiredTime) {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace wsse = factory.createOMNamespace(WSSE, "wsse");
		OMNamespace wsu = factory.createOMNamespace(WSU, "wsu");

		OMElement security = factory.createOMElement("Security", wsse);
		// Action uses the addressing namespace rather than wsse and carries the action name, the
		// same name the request body uses as its root element.
		factory.createOMElement("Action", factory.createOMNamespace(WSA, "wsa"), security).setText(actionName);

		OMElement token = factory.createOMElement("UsernameToken", wsse, security);
		factory.createOMElement("Username", wsse, token).setText(username);
		factory.createOMElement("Password", wsse, token).setText(password);

		// 日時はUTCのxsd:dateTimeで送る
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Times are rendered in UTC with a literal Z, so 09:00 in a UTC+9 zone is written as
		// 00:00Z on the same day.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		OMElement timestamp = factory.createOMElement("Timestamp", wsu, security);
		factory.createOMElement("Created", wsu, timestamp).setText(formatter.format(createdTime));
		factory.createOMElement("Expires", wsu, timestamp).setText(formatter.format(expiredTime));
		return security;
	}
}
