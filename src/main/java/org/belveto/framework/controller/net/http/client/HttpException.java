/*
 * Checked exception carrying a numeric error code in id and a message that is either looked up
 * from that code or supplied by the caller. getMsgById maps the listed codes to fixed messages and
 * falls back to UNKOWN_ERROR for anything else. Only the two-argument constructor fills the public
 * msg field; the one-argument form leaves it null and the text is reachable through getMessage.
 */
package org.belveto.framework.controller.net.http.client;

/**
 *  * http异常处理类 用来构建http异常错误信息
 */
public class HttpException extends Exception
{
	private static final long serialVersionUID = 1L;

	public final static int HTTP_IOSTREAD_EXCETIPN = 1001;
	
	public final static int HTTP_CONNECTION_EXCEPTION = 1002;
	
	public final static int HTTP_REQUEST_EXCEPTION = 1003;
	
	public final static int SOCKET_REQUEST_EXCEPTION = 1004;
	
	public final static int INTERNET_EXCEPTION = 1005;
	
	public final static int HTTP_TIMEOUT_EXCEPTION = 1006;
	
	public final static int SOCKET_TIMEOUT_EXCEPTION = 1007;
	
	public final static int METHOD_NOT_FOUND = 1008;
	
	public final static int VIEW_NOT_FONT = 1000;
	
	
	
	
	public final static String REQUEST_ICONFIG_EXCEPTION = "请求错误";

	public static final String INTERNET_EXCPTION_MSG = "网络连接失败";

	public static final String SOCKET_SEND_MSG = "Soket请求发送异常";
	
	

	public static final String HTTP_TIMEOUT_MSG = "HTTP 访问超时";
	
	public static final String SOCKET_TIMEOUT_MSG = "socket 访问超时";
	
	public static final String MEHODE_NOT_FOUND_MSG = "方法没有找到";
	
	public static final String STRING_VIEW_NOT_FONT = "xml文件没找到";
	
	
	
	public static final String UNKOWN_ERROR = "未知错误";
	
	
	public int id;
	
	public String msg;

	public HttpException(int _tag) {
		super(getMsgById(_tag));
		id = _tag;
	}

	public HttpException(int _tag,String _msg) {
		super(_msg);
		msg = _msg;
		id = _tag;
	}

	/**
	 * getMsgById(1005) gives INTERNET_EXCPTION_MSG; 1001, 1002 and any unlisted value such as 42
	 * have no case and give UNKOWN_ERROR.
	 */
	public static String getMsgById(int id) {
		
		String msg = UNKOWN_ERROR;
		switch (id) {
		
		case HTTP_REQUEST_EXCEPTION:
			msg = REQUEST_ICONFIG_EXCEPTION;
			break;
		case SOCKET_REQUEST_EXCEPTION:
			msg = SOCKET_SEND_MSG;
			break;
		case INTERNET_EXCEPTION:
			msg = INTERNET_EXCPTION_MSG;
			break;
		case HTTP_TIMEOUT_EXCEPTION:
			msg = HTTP_TIMEOUT_MSG;
			break;
		case SOCKET_TIMEOUT_EXCEPTION:
			msg = SOCKET_TIMEOUT_MSG;
			break;
			
		case METHOD_NOT_FOUND:
			msg = MEHODE_NOT_FOUND_MSG;
			break;
			
		case VIEW_NOT_FONT:
			msg = STRING_VIEW_NOT_FONT;
			break;
		}

		return msg;
	}
	
	public int getId() {
		return id;
	}

}
