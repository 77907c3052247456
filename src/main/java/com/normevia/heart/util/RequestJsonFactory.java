/*
 * Builds JSON payloads for server calls, plus a chart series string. Each request builder starts
 * from buildRequest, which stamps the method name, the current time in milliseconds and a double
 * MD5 of time, method and a fixed suffix. It then adds a content object with the call's own
 * fields. buildSleepChartJson stands apart: it wraps two caller-supplied data strings in a
 * two-entry array under localized series names.
 */
package com.normevia.heart.util;

import android.content.Context;

import com.normevia.heart.R;

import org.belveto.framework.controller.util.imp.DevicesUtils;
import org.json.JSONObject;

public class RequestJsonFactory {

    /**
     * The data strings are inserted verbatim with single-quoted keys. For example, deepSleepData
     * "[1,2]" gives {'name':'<deep sleep label>','data':[1,2]}.
     */
    public static String buildSleepChartJson(Context context, String deepSleepData, String sleepData) {
        try {
            StringBuffer data = new StringBuffer();

            String name = "'name':'" + context.getString(R.string.deep_sleep) + "'";
            String sleep = "{" + name + "," + "'data':" + deepSleepData + "}";

            String name1 = "'name':'" + context.getString(R.string.light_sleep) + "'";
            String sleep1 = "{" + name1 + "," + "'data':" + sleepData + "}";

            data.append("[").append(sleep).append(",").append(sleep1).append("]");
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static JSONObject buildRequest(String method) {
        JSONObject jsonObject = new JSONObject();
        try{
            long time = System.currentTimeMillis();
            // auth is md5Hex applied twice to this string, so it differs for each millisecond and
            // method. For example, time 1000 and method login hash "1000|login|" followed by the
            // suffix.
            String auth = time +"|"+method+"|YOUR_AUTH_SALT";

            jsonObject.put("method", method);
            jsonObject.put("time", time);
            jsonObject.put("auth", HeartUtils.md5Hex(HeartUtils.md5Hex(auth)));

        }catch (Exception e){
            e.printStackTrace();
        }
        // If a put fails, the partly filled object is still returned. The result is never null, so
        // callers can always add content to it.
        return jsonObject;
    }

    public static JSONObject buildPasswdResetRequest(String userName, String passwd) {
        JSONObject jsonObject = buildRequest("passwd_reset");
        try {
            JSONObject content = new JSONObject();
            content.put("user_name", userName);
            content.put("passwd", passwd);
            // Result shape: {method:"passwd_reset", time, auth, content:{user_name, passwd}}.
            jsonObject.put("content", content);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject buildRegisterRequest(String userName, String passwd, String deviceMac) {
        JSONObject jsonObject = buildRequest("register");
        try {
            JSONObject content = new JSONObject();
            content.put("user_name", userName);
            content.put("passwd", passwd);
            // Here the device MAC sits directly in content as device_id, while login nests it
            // under device_info.
            content.put("device_id", deviceMac);
            jsonObject.put("content",content);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * appInfo is the app's version name, as login sends it.
     */
    public static JSONObject buildCheckUpdateRequest(String appInfo) {
        JSONObject jsonObject = buildRequest("check_update");
        try {
            JSONObject content = new JSONObject();
            content.put("appInfo", appInfo);
            jsonObject.put("content", content);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject buildLoginRequest(String userName, String passwd, String deviceMac, String appInfo) {
        JSONObject jsonObject = buildRequest("login");
        try {
            JSONObject content = new JSONObject();
            content.put("user_name", userName);
            content.put("passwd", passwd);
            content.put("appInfo", appInfo);

            JSONObject device_info = new JSONObject();
            device_info.put("device_id", deviceMac);
            device_info.put("platform", "android");
            // An empty model or OS version falls back to a fixed text through defaultIfEmpty.
            device_info.put("model", HeartUtils.defaultIfEmpty(DevicesUtils.getDeviceMode(),"未知"));
            device_info.put("os", HeartUtils.defaultIfEmpty(DevicesUtils.getSystemVersion(), "未知"));

            content.put("device_info", device_info);
            jsonObject.put("content",content);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }
}
