/*
 * Base for commands that make an HTTP call: excute starts a plain thread that calls the subclass's
 * doRequest with the notification, and toParamMap flattens a JSONObject into string form
 * parameters.
 */
package com.normevia.heart.command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.belveto.framework.controller.net.http.client.JsonNetUtil;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HttpCmd extends ComplexCmd {

	/**
	 * Exact runtime classes, compared with equals in toParamMap, so subclasses of JSONObject or
	 * JSONArray do not match.
	 */
	protected static final Class<?> jsonObjectClass = new JSONObject().getClass();
	protected static final Class<?> jsonArrayClass = new JSONArray().getClass();
	@Override
	public void excute(final INotification notification) {
		new Thread(){

			@Override
			public void run() {
				doRequest(notification);
			}
		}.start();
	}
	public abstract void doRequest(INotification notification);
	protected Map<String, String> toParamMap(JSONObject json){
		Map<String, String> map = new HashMap<String, String>();
		try{
			Iterator iter = json.keys();
			while(iter.hasNext()){
				String key = iter.next().toString();
				Object obj = json.get(key);
				String value = null;
				// Scalar values are read as strings, nested objects and arrays become their JSON
				// text, and any other type is skipped.
				if(JsonNetUtil.isUnJsonType(obj) ){
					value = json.getString(key);
				}else if(obj.getClass().equals(jsonObjectClass)){
					value = obj.toString();
				}else if(obj.getClass().equals(jsonArrayClass)){
					value = obj.toString();
				}else{
					continue;
				}
				map.put(key, value);
			}
		}catch(Exception e){
			// An exception, including one from a null json, ends the loop, and the map built so
			// far is returned.
			e.printStackTrace();
		}
		return map;
	}
}
