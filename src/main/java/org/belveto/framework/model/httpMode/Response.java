/*
 * Mutable container for one reply. HTTP fields (URL, method, parameters, status, headers, body)
 * sit beside socket fields (protocol id, pip index). Every field has its own setter, and any field
 * not set stays null or 0.
 */
package org.belveto.framework.model.httpMode;

import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description HTTP或Socket响应
 */
public class Response {

	private String requestUrl;
	private HTTP_TYPE httpType;
	private INotification notification;
	private String meditorName;
	/**
	 * Carries a request's getPipIndex value; together with socetProtocolId it forms the
	 * protocolId_pipIndex key that pairs a socket reply with its request.
	 */
	private int pipIndex;
	private int httpCode;
	private Map<String, String> requestParams;
	/**
	 * Raw body bytes; decoding them is left to whoever reads the reply.
	 */
	private byte[] data;
	/**
	 * Each header name maps to a list because a header can repeat, matching the shape of
	 * HttpURLConnection.getHeaderFields.
	 */
	private Map<String, List<String>> httpHeader;
	private int socetProtocolId;

	public Response() {
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public HTTP_TYPE getHttpType() {
		return httpType;
	}

	public void setHttpType(HTTP_TYPE httpType) {
		this.httpType = httpType;
	}

	public INotification getNotification() {
		return notification;
	}

	public void setNotification(INotification notification) {
		this.notification = notification;
	}

	public String getMeditorName() {
		return meditorName;
	}

	public void setMeditorName(String meditorName) {
		this.meditorName = meditorName;
	}

	public int getPipIndex() {
		return pipIndex;
	}

	public void setPipIndex(int pipIndex) {
		this.pipIndex = pipIndex;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public Map<String, String> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(Map<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public Map<String, List<String>> getHttpHeader() {
		return httpHeader;
	}

	public void setHttpHeader(Map<String, List<String>> httpHeader) {
		this.httpHeader = httpHeader;
	}

	public int getSocetProtocolId() {
		return socetProtocolId;
	}

	public void setSocetProtocolId(int socetProtocolId) {
		this.socetProtocolId = socetProtocolId;
	}

}
