/*
 * Singleton that routes socket requests to one SocketHandler per server config. The single-request
 * overloads wrap the request in an array, and the overloads without a config use mDefaultConfig.
 * sendRequests then either reports failure to each request's listener when no config is known, or
 * hands the whole batch to the handler for that config, creating that handler on first use.
 */
package org.belveto.framework.controller.net.soket;

import java.util.HashMap;
import java.util.Map;

import org.belveto.framework.controller.control.imp.EXCEPTION_TYPE;
import org.belveto.framework.controller.net.http.client.HttpException;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.httpMode.SocketRequest;

/**
 * @description Socket客户端：每个服务器配置一个SocketHandler
 */
public class SocketClient {

	private static SocketClient mInstance;

	/**
	 * Keyed by the config object, so lookups depend on IServerConfig's equals and hashCode. Two
	 * distinct instances with the same address get separate handlers unless those methods treat
	 * them as equal.
	 */
	private final Map<IServerConfig, SocketHandler> mHandlers = new HashMap<IServerConfig, SocketHandler>();
	private IServerConfig mDefaultConfig;

	private SocketClient() {
	}

	public static synchronized SocketClient getInstance() {
		if (mInstance == null) {
			mInstance = new SocketClient();
		}
		return mInstance;
	}

	/**
	 * 不带配置的请求发往此服务器
	 */
	public void setDefaultConfig(IServerConfig config) {
		mDefaultConfig = config;
	}

	public void sendRequest(SocketRequest request) {
		sendRequests(new SocketRequest[] { request }, mDefaultConfig);
	}

	public void sendRequest(SocketRequest request, IServerConfig config) {
		sendRequests(new SocketRequest[] { request }, config);
	}

	public void sendRequests(SocketRequest[] requests) {
		sendRequests(requests, mDefaultConfig);
	}

	public void sendRequests(SocketRequest[] requests, IServerConfig config) {
		if (requests == null || requests.length == 0) {
			return;
		}
		if (config == null) {
			// No server to send to: each request's listener learns it failed.
			for (SocketRequest request : requests) {
				if (request != null && request.getmListener() != null) {
					request.getmListener().handleException(new SoftException(EXCEPTION_TYPE.NET_EXCEPTION,
							HttpException.SOCKET_SEND_MSG, null));
				}
			}
			return;
		}
		getHandler(config).sendRequests(requests);
	}

	/**
	 * synchronized so that two threads sending to a new config at the same time create only one
	 * handler.
	 */
	private synchronized SocketHandler getHandler(IServerConfig config) {
		SocketHandler handler = mHandlers.get(config);
		if (handler == null) {
			handler = new SocketHandler(config);
			mHandlers.put(config, handler);
		}
		return handler;
	}

}
