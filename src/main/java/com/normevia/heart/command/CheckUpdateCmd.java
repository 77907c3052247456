/*
 * Asks the server whether an update is available. doRequest posts the caller's JSON, flattened by
 * toParamMap, to the Api endpoint, and handleCompleted turns the HTTP response into a
 * SUCCESS/STATUS map posted as RES_CHECK_UPDATE.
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

public class CheckUpdateCmd extends HttpCmd {

	@Override
	public void doRequest(INotification notification) {
		HttpRequest request = new HttpRequest(HeartUtils.getServerHost() + "/CI/index.php/Api/api", this, notification);
		request.setType(HTTP_TYPE.POST);
		JSONObject json = (JSONObject)notification.getObj();
		Map<String, String> parmas = toParamMap(json);
		request.setmParam(parmas);
		sendHttpRequest(request);
	}

	@Override
	public void handleCompleted(Object arg0) {
		Response response = (Response) arg0;
		int code = response.getHttpCode();
		boolean success = false;
		boolean status = false;
		// Any status other than 200 skips parsing, so both flags stay false.
		if (code == 200) {
			try {
				String result = new String(response.getData(), "UTF-8");
				System.out.println("result--->" + result);
				if(!HeartUtils.isEmptyValue(result)){
					JSONObject json = new JSONObject(result);
					// A missing code defaults to 1, so only an explicit 0 counts as success; e.g.
					// {"code":0,"update":true} gives SUCCESS true and STATUS true.
					int errorCode = Integer.valueOf(json.optInt("code", 1));
					success = (errorCode == 0);
					if(success){
						status = json.optBoolean("update");
					}
				}
			} catch (Exception e) {
				// Decoding or JSON errors report failure; STATUS is only set after success, so it
				// stays false here.
				success = false;
			}
		}
		HashMap<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("SUCCESS", success);
		bodyMap.put("STATUS", status);
		addComplexResult(new Notification("RES_CHECK_UPDATE", response
				.getMeditorName(), bodyMap));
	}

}
