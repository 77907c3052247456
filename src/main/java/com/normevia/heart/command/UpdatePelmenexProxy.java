/*
 * Posts the JSONObject carried by a notification as form parameters to the server's API path, then
 * turns the reply into a RES_UPDATE_PELMENEX notification whose map holds SUCCESS and STATUS.
 * doRequest sends the request with this object as its callback, and handleCompleted later receives
 * the Response and passes the result on through addComplexResult.
 */
package com.normevia.heart.command;

import com.normevia.heart.util.HeartUtils;

import java.util.HashMap;
import java.util.Map;

import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.Response;
import org.json.JSONObject;

public class UpdatePelmenexProxy extends HttpCmd {

	@Override
	public void doRequest(INotification notification) {
		HttpRequest request = new HttpRequest(HeartUtils.getServerHost() + "/CI/index.php/Api/api", this, notification);
		request.setType(HTTP_TYPE.POST);
		// The notification's object must be a JSONObject, otherwise this cast throws.
		request.setmParam(toParamMap((JSONObject)notification.getObj()));
		sendHttpRequest(request);

	}

	@Override
	public void handleCompleted(Object resobj) {
		Response res = (Response) resobj;
		if(res.getHttpCode()==200){
			boolean success = false;
			String status = "";
			// The body is decoded as UTF-8 and its code and reason are read. If the body is not
			// valid JSON, the exception is swallowed and the defaults are reported: false and an
			// empty status.
			try {
				String data = new String(res.getData(),"UTF-8");
				JSONObject json = new JSONObject(data);
				success = json.optInt("code")==0;
				status = json.optString("reason");
			} catch (Exception e){
			}
			Map<String,Object> complexRes = new HashMap<String,Object>();
			complexRes.put("SUCCESS", success);
			complexRes.put("STATUS", status);
			addComplexResult(new Notification("RES_UPDATE_PELMENEX",res.getMeditorName(),complexRes));
		}else{
			Map<String,Object> complexRes = new HashMap<String,Object>();
			complexRes.put("SUCCESS", false);
			complexRes.put("STATUS", "");
			addComplexResult(new Notification("RES_UPDATE_PELMENEX",res.getMeditorName(),complexRes));
		}
	}

}
