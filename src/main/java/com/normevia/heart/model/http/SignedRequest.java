/*
 * Gathers method, time, auth and content and joins them in toString as a key=value string
 * separated by ampersands.
 */
package com.normevia.heart.model.http;

public class SignedRequest {

	private String method;
	private Long time;
	private String auth;
	private String content;
	
	public void setTime(Long time) {
		this.time = time;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public void setAuth(String auth) {
		this.auth = auth;
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Values are appended as they are, with no URL encoding; a null time prints as time=null.
		return "method=" + method + "&time=" + time + "&auth=" + auth
				+ "&content=" + content;
	}
	
}
