/*
 * Sends a registration request and reports the outcome as RES_REGISTER. doRequest posts the
 * notification's JSON object, flattened by toParamMap, to the same API endpoint the login command
 * uses, and handleCompleted then receives the Response.
 */
package com.normevia.heart.command;

import com.normevia.heart.util.HeartUtils;

import java.util.HashMap;

import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.Response;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterCmd extends HttpCmd{

		@Override
		public void doRequest(INotification noti) {
			HttpRequest httpRequest = new HttpRequest(HeartUtils.getServerHost() + "/CI/index.php/Api/api",
					this, noti);
			httpRequest.setType(HTTP_TYPE.POST);
			httpRequest.setmParam(toParamMap((JSONObject) noti.getObj()));
			sendHttpRequest(httpRequest);
		}
		
		@Override
		public void handleCompleted(@SuppressWarnings("rawtypes") Object obj) {
			Response resp=(Response) obj;
	        boolean success = false;
	        String reason = "";
	        int code =resp.getHttpCode();
	        if(code == 200){
	            try {
	            String data = new String(resp.getData(), "UTF-8");
	            JSONObject json = new JSONObject(data);
	            
	            // Success needs HTTP 200 and code 0; optInt also gives 0 when code is absent.
	            if(json.optInt("code") ==0){
	            	success =true;
	            }
	            // Read for any parsed body; a non-200 reply or a body that fails to parse leaves
	            // status empty and success false.
	            reason =json.optString("reason");
	            }catch(Exception e){
	                
	            }
	        }
	        
	        HashMap<String, Object> parame = new HashMap<String, Object>();
	        parame.put("success", success);
	        parame.put("status", reason);
			
			 addComplexResult(new Notification("RES_REGISTER",
			 resp.getMeditorName(), parame));
		}
		
}
