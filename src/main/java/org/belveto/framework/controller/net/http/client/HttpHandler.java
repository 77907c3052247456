/*
 * Base for runnable HTTP jobs. The constructor builds an HttpConnection for the proxy, and
 * subclasses keep the open connection and stream in these fields. close releases both and nulls
 * them, so a second call does nothing.
 */
package org.belveto.framework.controller.net.http.client;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * @description HTTP请求线程体的基类：持有连接构造器、连接与响应流
 */
public abstract class HttpHandler implements Runnable {

	protected HttpConnection mHttpConnection;
	protected HttpURLConnection mHttpURLConnection;
	protected InputStream inputStream;

	public HttpHandler(String proxy, int port) {
		mHttpConnection = new HttpConnection(proxy, port);
	}

	/**
	 * 关闭响应流并断开连接
	 */
	protected void close() {
		IOUtils.closeQuietly(inputStream);
		inputStream = null;
		if (mHttpURLConnection != null) {
			mHttpURLConnection.disconnect();
			mHttpURLConnection = null;
		}
	}

}
