/*
 * Carries a proxy host and port as a mutable pair; the no-argument constructor leaves the host
 * null and the port 0.
 */
package org.belveto.framework.controller.net.http.client;

/**
 * @description HTTP代理配置
 */
public class HttpConfig {

	private String proxyIp;
	private int port;

	public HttpConfig() {
	}

	public HttpConfig(String proxyIp, int port) {
		this.proxyIp = proxyIp;
		this.port = port;
	}

	public String getProxyIp() {
		return proxyIp;
	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
