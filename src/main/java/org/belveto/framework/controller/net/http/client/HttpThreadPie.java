/*
 * Task that performs one request when run by an executor: it opens the connection through the
 * inherited mHttpConnection, reads the body, inflating it if it starts with the gzip signature,
 * and packs it with the request's metadata, status code and headers into a Response for the
 * request's CompletListener. Without a listener, the application controller is told no receiver
 * exists. Any exception is passed to the listener's handleException and the controller as
 * NET_EXCEPTION. The finally block clears the request and calls the inherited close, so a second
 * run only logs an error.
 */
package org.belveto.framework.controller.net.http.client;

import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.control.imp.ApplicationControler;
import org.belveto.framework.controller.control.imp.EXCEPTION_TYPE;
import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.controller.util.imp.log.LogConfig;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.Response;

/**
 *  * http线程传道脚
 */
public class HttpThreadPie extends HttpHandler
{
	private HttpRequest request=null;
	
	
	public HttpThreadPie(String proxy,int port,HttpRequest request)
	{
		super(proxy,port);
		this.request=request;
	}
	
	public HttpThreadPie(HttpRequest request)
	{
		// A null proxy host makes HttpConnection open a direct connection, so the port value goes
		// unused.
		this(null, 80, request);
	}
	
	public HttpRequest getRequest() {
		return request;
	}

	/**
	 * 线程体
	 */
	@Override
	public void run() 
	{
	   try 
		{	
			if(null == request) throw new Exception("http request can not be null");
			
			Logs.logPint("FrameWork2.0-->path:", request.getUrl());
			Logs.logPint("FrameWork2.0-->params:", request.getParam());
			
			/*打开http连接*/
			mHttpURLConnection =mHttpConnection.openHttpConnection(request);
	        
			Response response = new Response();
	        
	        if(null != mHttpURLConnection)
	        {
				// HttpURLConnection throws here for status codes of 400 and above, so such
				// responses take the exception path and their status never reaches the listener.
				inputStream =mHttpURLConnection.getInputStream();
	        	response.setRequestUrl(request.getUrl());
	        	response.setHttpType(request.getType());
		        response.setNotification(request.getNotification());
		        response.setMeditorName(request.getFaceName());
		        response.setPipIndex(request.getPipIndex());
		        response.setHttpCode(mHttpURLConnection.getResponseCode());
		        response.setRequestParams(request.getParam());
	        	byte[] json = HttpUtil.getJsonStringFromGZIP(inputStream);
	        	// A failed read returns null, which becomes an empty array, so listeners never
	        	// receive null data.
	        	response.setData(json== null? new byte[0] : json);
	        	Map<String, List<String>> map = mHttpURLConnection.getHeaderFields();
	        	if(null!=map&&map.size()>0){
	        		response.setHttpHeader(map);
	        	}
	        	CompletListener complet = request.getmListener();
	        	if(complet!=null)
	        	{
	        		complet.handleCompleted(response);
	        	}
	        	else
	        	{
		        	ApplicationControler.getInstance().ExcetionNotify(new SoftException(EXCEPTION_TYPE.NO_RECIVER_COMMAND, "not fount reciver command",request.getNotification()), request.getFaceName());
	        	}
	        }
		}
	   catch(Exception e)
	   {
		   if(LogConfig.Debug) Logs.logE(e);
		   if(null!=request)
		   {	
			   // The listener and the controller each get their own SoftException instance.
			   if(null!=request.getmListener()) request.getmListener().handleException(new SoftException(EXCEPTION_TYPE.NET_EXCEPTION, request.getNotification()));
			   ApplicationControler.getInstance().ExcetionNotify(new SoftException(EXCEPTION_TYPE.NET_EXCEPTION, request.getNotification()), request.getFaceName());
		   }
		   Logs.logError("Framework  >>>  ", "http request time out or net error, or no net access permissions \n" +e.getMessage());
		}
	   finally
	   {	
		   request=null;
		   close();
	   }
	}

	

}
