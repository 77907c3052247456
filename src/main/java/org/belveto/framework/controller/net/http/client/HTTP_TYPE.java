/*
 * Picks the HTTP method a request is sent with.
 */
package org.belveto.framework.controller.net.http.client;

/**
 * @description HTTP请求方式；其他值按不带参数的GET发送（见HttpConnection）
 */
public enum HTTP_TYPE {
	GET, POST
}
