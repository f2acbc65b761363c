/*
 * Sends Action requests as SOAP calls through one reusable Axis2 ServiceClient. Settings come from
 * null-ignoring setters or load(Config). sendReceive clears old headers, resolves the endpoint
 * from the base URI plus the action's API path, and adds a security header and options. It then
 * wraps the action's parameters in a namespaced element named after the action and returns the
 * response. setGaroonURI or load must run before sendReceive, since garoonURI starts null.
 */
package com.cybozu.garoon3.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

public class CBServiceClient {
	/**
	 * The default expiry is 31 December 2037.
	 */
	private static final Date DEFAULT_EXPIRED_TIME = (new GregorianCalendar(2037, Calendar.DECEMBER, 31)).getTime();

	/**
	 * Empty credentials are kept until setUser receives two non-null values.
	 */
	private String username = "";
	private String password = "";

	private URI garoonURI;

	/**
	 * Defaults to the moment this client was constructed, not each request, so a long-lived client
	 * keeps sending that timestamp unless setCreatedTime is called.
	 */
	private Date createdTime = (new GregorianCalendar()).getTime();
	private Date expiredTime = DEFAULT_EXPIRED_TIME;
	private String scheme = "http";
	private final ServiceClient serviceClient;
	private final OMFactory omFactory;
	private final OMNamespace omNs;

	public CBServiceClient() throws AxisFault {
		serviceClient = new ServiceClient();
		omFactory = OMAbstractFactory.getOMFactory();
		// Every request element is qualified by this namespace with prefix tns.
		omNs = omFactory.createOMNamespace("http://wsdl.cybozu.co.jp/api/2008", "tns");
	}

	/**
	 * ログインユーザーのユーザーID，パスワードを設定します．
	 */
	public void setUser(String username, String password) {
		// Both values must be non-null; if either is null, neither field changes.
		if (username == null || password == null) {
			return;
		}
		this.username = username;
		this.password = password;
	}

	/**
	 * SOAPに埋め込むこのリクエストの作成日時を設定します．
	 */
	public void setCreatedTime(Date createdTime) {
		if (createdTime == null) {
			return;
		}
		this.createdTime = createdTime;
	}

	/**
	 * SOAPに埋め込むこのリクエストの有効期限を設定します．
	 */
	public void setExpiredTime(Date expiredTime) {
		if (expiredTime == null) {
			return;
		}
		this.expiredTime = expiredTime;
	}

	public void setScheme(String scheme) {
		if (scheme == null) {
			return;
		}
		this.scheme = scheme;
	}

	/**
	 * リクエストサーバーのURIを設定します．
	 */
	public void setGaroonURI(URI uri) {
		if (uri == null) {
			return;
		}
		garoonURI = uri;
	}

	/**
	 * Garoon APIを呼び出します．
	 */
	public OMElement sendReceive(Action action) throws AxisFault {

		// ヘッダをからにする
		serviceClient.removeHeaders();

		URI uri;
		try {
			// The API path is appended as plain text with no separator added or removed, and
			// garoonURI must already be set or this line throws.
			uri = new URI(garoonURI.toString() + action.getAPIType().getPath());
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as AxisFault, so callers deal with a single exception
			// type.
			throw new AxisFault("Invalid URL:" + garoonURI.toString() + action.getAPIType().getPath());
		}

		// Headers were removed at the top of this method because the shared ServiceClient keeps
		// them between calls; without that, each call would add another security header.
		OMElement header = HeaderFactory.create(action.getActionName(), username, password, createdTime,
				expiredTime);
		serviceClient.addHeader(header);

		Options options = OptionsFactory.create(uri, scheme, action.getActionName());
		serviceClient.setOptions(options);

		OMElement request = getRequest(action);

		OMElement result = serviceClient.sendReceive(request);

		return result;
	}

	private OMElement getRequest(Action action) {
		// The request element is named after the action and placed in the tns namespace, with the
		// action's parameters element as its only child.
		OMElement request = omFactory.createOMElement(action.getActionName(), omNs);
		OMElement parameters = action.getParameters();
		request.addChild(parameters);
		return request;
	}

	/**
	 * Each value passes through its setter, so a null config value keeps the current setting
	 * instead of clearing it.
	 */
	public void load(Config config) {
		setGaroonURI(config.getGaroonURL());
		setUser(config.getUsername(), config.getPassword());
		setScheme(config.getScheme());
		setCreatedTime(config.getCreatedTime());
		setExpiredTime(config.getExpiredTime());
	}

	/**
	 * トランスポートを後始末します．
	 */
	public void cleanupTransport() {
		// A failure during cleanup is ignored, so this method never throws.
		try {
			serviceClient.cleanupTransport();
		} catch (AxisFault e) {
			// 何もしない
		}
	}
}
