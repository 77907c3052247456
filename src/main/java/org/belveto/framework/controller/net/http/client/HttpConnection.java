/*
 * Builds and opens an HttpURLConnection from an HttpRequest. For GET the parameter map is
 * URL-encoded into the query string, for POST it is written as the form body, and any other type
 * is sent as GET without parameters. A proxy host and port given at construction route the
 * connection through an HTTP proxy. Custom headers are set first and the form content type and
 * charset headers afterwards, so those two override same-named custom ones. Any failure becomes an
 * HttpException with code INTERNET_EXCEPTION; the connected connection goes back to the caller to
 * read.
 */
package org.belveto.framework.controller.net.http.client;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.belveto.framework.controller.util.imp.log.LogConfig;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.httpMode.HttpRequest;

/**
 *http 协议构造类。智能构建 GET POST 等请求协议类型
 *
 */
public class HttpConnection{

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String VALUE = "application/x-www-form-urlencoded;charset=UTF-8";
	private static final String FIELD = "Accept-Charset";
	private static final String DECODE = "UTF-8";
	private static final int TIME_OUT = 10000;//毫秒单位
	private static final int READ_TIME_OUT = 10000;//毫秒单位
	
	private String mProxyIp = null;
	/**
	 * A non-positive value is replaced with 80 when the proxy is used.
	 */
	private int mPosrt = 80;
	/**
	 * Replaced by the request's URL at the start of each openHttpConnection call; for GET it then
	 * holds the URL with the query appended.
	 */
	private String mUrl = null;
	
	
	public final static String WEB_CONNECT_FLAG = "=";
	public final static String WEB_DIVIDER_FLAG = "&";
	public final static String WEB_REQUEST_CHARSET = "UTF-8";
	public final static String WEB_URL = "url";
	
	public HttpConnection(String proxy, int posrt) {
		this.mPosrt = posrt;
		this.mProxyIp = proxy;
	}

	/**
	 * 根据不同请求协议类型，智能构建请求
	 * @param request
	 * @return
	 * @throws HttpException
	 */
	public HttpURLConnection openHttpConnection(HttpRequest request) throws HttpException {

		this.mUrl = request.getUrl();
		HTTP_TYPE type = request.getType();
		Logs.logError("HttpConnection:","start open connection....");
		String parms = null;
		String params = null;
		HttpURLConnection huc = null;
		Map<String, String> map = request.getParam();
		try {
			URL url = null;
			if(type==HTTP_TYPE.GET){
				StringBuffer sb = new StringBuffer();
				sb.append(mUrl.trim());
				if(mUrl.contains("?")&&mUrl.indexOf("?")!=mUrl.length()-1&&null!=map&&map.size()>0){
					sb.append("&");
				}else if(null!=map&&map.size()>0){
					sb.append("?");
				}
				
				if(null!=map&&map.size()>0){
					parms = reBuild(map);
				}
				
				if(null!=parms&&parms.trim().length()>0){
					sb.append(parms);
				}
				
				mUrl = sb.toString();
				url = new URL(mUrl);
			}else{
				url = new URL(this.mUrl);
			}
			
			
			// A proxy string of one character or less counts as no proxy.
			if (mProxyIp != null && mProxyIp.length() > 1) {
				mPosrt = mPosrt <= 0 ? 80 : mPosrt;
				huc = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(this.mProxyIp, this.mPosrt)));
			} else {
				huc = (HttpURLConnection) url.openConnection();
			}
			huc.setConnectTimeout(TIME_OUT);
			huc.setReadTimeout(READ_TIME_OUT);
			

			Map<String, String> httpHeads =request.getHttpHeaderProperty();
			if (httpHeads != null && httpHeads.size() > 0) {
					Set<String> keys = httpHeads.keySet();
					for (String key : keys)
					{
						huc.setRequestProperty(key, httpHeads.get(key));
					}
			}
			
			if (type == HTTP_TYPE.GET) 
			{
				huc.setRequestMethod("GET");
				huc.setUseCaches(false);
				huc.setDoInput(true);
				huc.setRequestProperty(FIELD, DECODE);
				huc.setRequestProperty(CONTENT_TYPE, VALUE);
				
			}else if (type == HTTP_TYPE.POST) 
			{
				huc.setRequestMethod("POST");
				huc.setUseCaches(false);
				huc.setDoOutput(true);
				huc.setDoInput(true);
				huc.setRequestProperty(FIELD, DECODE);
				huc.setRequestProperty(CONTENT_TYPE, VALUE);
				
				if(null!=map&&map.size()>0){
					params = reBuild(map);
				}
				
				// Getting the output stream connects the request, so the body goes out before
				// connect(); getBytes uses the platform default charset.
				if (params != null && params.length() > 1) 
				{
					OutputStream os = huc.getOutputStream();
					os.write(params.getBytes());
					os.flush();
					os.close();
				}
				
			}else{
				huc.setRequestMethod("GET");
				huc.setRequestProperty(FIELD, DECODE);
				huc.setRequestProperty(CONTENT_TYPE, VALUE);
				huc.setUseCaches(false);
				huc.setDoOutput(true);
			}
			
			
			huc.connect();
			return huc;
		} catch (Exception e) {
			// The original exception, including timeouts, is dropped; only code 1005 and its
			// message remain.
			throw new HttpException(HttpException.INTERNET_EXCEPTION);
		}
		
	}
	/**
     * 参数重建为URL参数格式
     * @return 重建参数数据
     */
    public  String reBuild(Map<String, String> params)
    {
        // Keys are trimmed and written raw, values URL-encoded as UTF-8, pairs joined by '&' with
        // the trailing one cut: {a:"x y"} gives "a=x+y". A null value makes the encoder fail,
        // which surfaces as IllegalArgumentException.
        StringBuffer _data = new StringBuffer("");
        if(params==null||params.size()<1) return null;
        try
        {
           for (String key : params.keySet()) {
				_data.append(key.trim() + "=" + URLEncoder.encode(params.get(key), "UTF-8")).append("&");
			}
        }
        catch(Exception exception)
        {
        	if(LogConfig.Debug){
        		Logs.logE(exception);
        	}
        	throw new IllegalArgumentException(exception);
        }
        return _data.substring(0, _data.length() - 1);
    }
	
	
	
	/***
	 * 设置单一URL请求地址
	 * 
	 * @param url
	 */
	public void setAddress(String url) {
		this.mUrl = url;
	}

	
	
}
