/*
 * Describes one socket server: its host, port and heartbeat interval.
 */
package org.belveto.framework.controller.net.soket;

/**
 * @description Socket服务器配置
 */
public interface IServerConfig {

	String getIp();

	int getPort();

	/**
	 * 心跳间隔（毫秒）
	 */
	long getRemainTime();

}
