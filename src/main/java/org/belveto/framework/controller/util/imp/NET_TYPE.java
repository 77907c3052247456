/*
 * Names the kind of network connection, or that there is none.
 */
package org.belveto.framework.controller.util.imp;

/**
 * @description 网络连接方式
 */
public enum NET_TYPE {
	WIFI, PHONE, DISCONNECT
}
