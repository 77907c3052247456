/*
 * Logs in against the server and, when the reply accepts it, moves the local session onto the
 * returned account. doRequest posts the notification's JSON object, flattened by toParamMap, to
 * the API endpoint, and handleCompleted then gets the Response. On HTTP 200 with JSON code 0 it
 * moves the session and its band row to the new uid, merges the profile, then saves and installs
 * the session. Every reply ends in a RES_LOGIN notification to the requesting mediator, with
 * success and the server's reason as status.
 */
package com.normevia.heart.command;

import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;

import org.belveto.framework.controller.net.http.client.HTTP_TYPE;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.Response;
import org.json.JSONObject;

/**
 * 登陆
 */
 
public class LoginCmd extends HttpCmd {
	
	@Override
	public void doRequest(INotification noti) {
		HttpRequest httpRequest = new HttpRequest(HeartUtils.getServerHost() + "/CI/index.php/Api/api",
				this, noti);
		httpRequest.setType(HTTP_TYPE.POST);
		// noti.getObj() must be a JSONObject, or the cast throws.
		httpRequest.setmParam(toParamMap((JSONObject) noti.getObj()));
		sendHttpRequest(httpRequest);
	}
	
	@Override
	public void handleCompleted(Object obj) {
		Response resp=(Response) obj;
        boolean success = false;
        String reason = "";
        int code =resp.getHttpCode();
        if(code == 200){
            try {
            String data = new String(resp.getData(), "UTF-8");
            JSONObject json = new JSONObject(data);
            // optInt gives 0 for a missing code, so a body without one counts as accepted.
            if(json.optInt("code") == 0){
		    	// Set before the session work, so an exception thrown below is caught silently
		    	// while success is still true.
		    	success = true;
		    	Session answer = new Session(json.optBoolean("update"),json.optInt("uid"),json.optString("nick_name"),
		    			json.optString("sex"),json.optString("birth"),
		    			json.optString("height"),json.optString("weight"));
		    	// the account's uid and the profile it holds; what the answer lacks or leaves empty (goals, the bound band) stays
		    	Session session = ZeronerMyApplication.getInstance().getSession();
		    	// Taken before setUid because the band row is still stored under the old uid;
		    	// reading it afterwards would search under the new uid and miss the row.
		    	String oldUid = String.valueOf(session.getUid());
		    	session.setUid(answer.getUid());
		    	// the bound band's row goes with the session to the account
		    	TbV3BraceletDeviceModel band = BraceletDeviceDao.getInstance().findDevice(oldUid, session.getBluetoothDeviceId());
		    	if (band != null) {
		    		band.setUid(String.valueOf(session.getUid()));
		    		BraceletDeviceDao.getInstance().updateDevice(oldUid, session.getBluetoothDeviceId(), band);
		    	}
		    	session.setNick_name(HeartUtils.defaultIfEmpty(answer.getNick_name(), session.getNick_name()));
		    	session.setSex(HeartUtils.defaultIfEmpty(answer.getSex(), session.getSex()));
		    	session.setBirth(HeartUtils.defaultIfEmpty(answer.getBirth(), session.getBirth()));
		    	session.setAge(HeartUtils.defaultIfEmpty(answer.getAge(), session.getAge()));
		    	session.setHeight(HeartUtils.defaultIfEmpty(answer.getHeight(), session.getHeight()));
		    	session.setWeight(HeartUtils.defaultIfEmpty(answer.getWeight(), session.getWeight()));
		    	PrefUtil.putObject(ZeronerMyApplication.getInstance(), 
		    			"PARAM_SESSION", session);
		    	ZeronerMyApplication.getInstance().setSession(session);
			}
		    	// Read for any parsed body, accepted or not, so a refusal still carries the
		    	// server's reason.
		    	reason =json.optString("reason");
            }catch(Exception e){
                
            }
        }
        
        HashMap<String, Object> parame = new HashMap<String, Object>();
        parame.put("success", success);
        parame.put("status", reason);
		
		 addComplexResult(new Notification("RES_LOGIN",
		 resp.getMeditorName(), parame));
	}

}
