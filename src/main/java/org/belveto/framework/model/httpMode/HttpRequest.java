/*
 * Describes one HTTP call: its URL, method, parameter and header maps, and the triggering
 * notification. The constructor copies the notification's mediator name into the inherited
 * mediatorName field, and getFaceName returns it so an answer can be addressed to the asking
 * screen.
 */
package org.belveto.framework.model.httpMode;

import java.util.Map;

import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description HTTP请求：地址、方式（默认GET）、参数、请求头与引起它的通知
 */
public class HttpRequest extends Request {

	private String mUrl;
	/**
	 * GET unless setType is called.
	 */
	private HTTP_TYPE mType = HTTP_TYPE.GET;
	private Map<String, String> mParam;
	private Map<String, String> mHttpHeaderProperty;
	private INotification mNotification;

	public HttpRequest(String url, CompletListener listener, INotification notification) {
		super();
		mUrl = url;
		mListener = listener;
		mNotification = notification;
		// Without a notification, mediatorName stays null and getFaceName returns null.
		if (notification != null) {
			mediatorName = notification.getMediatorName();
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public HTTP_TYPE getType() {
		return mType;
	}

	public void setType(HTTP_TYPE type) {
		mType = type;
	}

	public Map<String, String> getParam() {
		return mParam;
	}

	public void setmParam(Map<String, String> param) {
		mParam = param;
	}

	public Map<String, String> getHttpHeaderProperty() {
		return mHttpHeaderProperty;
	}

	public void setHttpHeaderProperty(Map<String, String> httpHeaderProperty) {
		mHttpHeaderProperty = httpHeaderProperty;
	}

	public INotification getNotification() {
		return mNotification;
	}

	/**
	 * The asking mediator's name; commands address their RES_* answer to it.
	 */
	public String getFaceName() {
		return mediatorName;
	}

}
