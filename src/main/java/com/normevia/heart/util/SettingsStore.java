/*
 * Reads and writes app settings that are kept as JSON strings in preferences through PrefUtil.
 * General settings live under one preference key: an object of named sections, each an object of
 * key/value pairs. hasSettingSection gates the getters, and putSettingValue rewrites the whole
 * string on every change. Alarms and sedentary reminders come from two other preference keys,
 * which this class only reads. Parse failures are caught and printed, and getters then fall back
 * to a default.
 */
package com.normevia.heart.util;

import android.content.Context;

import com.normevia.heart.model.AlarmModel;
import com.normevia.heart.model.Session;

import java.util.ArrayList;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsStore {

    /**
     * The stored string is parsed twice, once in hasSettingSection and again here. A missing
     * section or key gives an empty string, and a non-string value is turned into text by
     * optString.
     */
    public static String getSettingString(Context appContext, String settingName, String key) {
        if(hasSettingSection(appContext, settingName)){
            try {
                String param_json = PrefUtil.getString(appContext,"SETTING_JSON_DTTA","");
                JSONObject jsonObject = new JSONObject(param_json);
                JSONObject category = jsonObject.optJSONObject(settingName);
                if (category != null) {
                    return category.optString(key, "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";

    }

    /**
     * Three outcomes. An empty list when nothing is stored under param_json or it fails to parse.
     * Null when the key is absent or empty. Otherwise one AlarmModel for each object element, with
     * non-object elements skipped.
     */
    public static ArrayList<AlarmModel> getAlarms(Context appContext, String key) {
        ArrayList<AlarmModel> alarmList = new ArrayList<>();
        String param_json = PrefUtil.getString(appContext, "param_json", "");
        if (!HeartUtils.isEmptyValue(param_json)) {
            try {
                JSONObject jsonObject = new JSONObject(param_json);
                String alarm_json = jsonObject.optString(key);
                if (HeartUtils.isEmptyValue(alarm_json)) {
                    return null;
                }
                JSONArray alarmArray = new JSONArray(alarm_json);
                for (int i = 0; i < alarmArray.length(); i++) {
                    JSONObject object = alarmArray.optJSONObject(i);
                    if (object != null) {
                        AlarmModel alarmModel = new AlarmModel();
                        String idText = object.optString("id");
                        // Fields are read through optString, so both 5 and "5" reach
                        // parseIntOrDefault. A missing field arrives as an empty string, with 0
                        // given as the fallback.
                        alarmModel.setAlarmId(HeartUtils.parseIntOrDefault(idText, 0));

                        String hourText = object.optString("hour");
                        alarmModel.setHour(HeartUtils.parseIntOrDefault(hourText, 0));

                        String minuteText = object.optString("minute");
                        alarmModel.setMinute(HeartUtils.parseIntOrDefault(minuteText, 0));

                        String weekText = object.optString("week");
                        int week = HeartUtils.parseIntOrDefault(weekText, 0);
                        boolean isCheck = HeartUtils.isBitSet(7, week);
                        alarmModel.setIsCheck(isCheck);
                        alarmModel.setWeek(week);
                        alarmList.add(alarmModel);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alarmList;
    }

    /**
     * Read-modify-write of the whole settings string. An empty store starts as {}, a missing
     * section is created, and an existing key is overwritten. For example, ("alarm","on",true)
     * turns {} into {"alarm":{"on":true}}.
     */
    public static void putSettingValue(Context appContext, String settingName, String key, Object value) {
        try {
            String param_json = PrefUtil.getString(appContext,"SETTING_JSON_DTTA","");

            if (HeartUtils.isEmptyValue(param_json)) {
                param_json = new JSONObject().toString();
            }
            JSONObject jsonObject = new JSONObject(param_json);

            JSONObject category = jsonObject.optJSONObject(settingName);
            if (category == null) {
                category = new JSONObject();
            }
            category.put(key, value);
            jsonObject.put(settingName, category);

            PrefUtil .putObject(appContext,"SETTING_JSON_DTTA",jsonObject.toString());

            Logs.logPint("8888",jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * defaultVal is returned when the section is absent, the key is absent, or the value is
     * neither a boolean nor the text true or false.
     */
    public static boolean getSettingBoolean(Context appContext, String settingName, String key, boolean defaultVal){
        if(hasSettingSection(appContext, settingName)){
            try{
                String param_json = PrefUtil.getString(appContext,"SETTING_JSON_DTTA","");
                JSONObject jsonObject = new JSONObject(param_json);
                JSONObject category = jsonObject.optJSONObject(settingName);
                if (category != null) {
                    return category.optBoolean(key, defaultVal);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return defaultVal;
    }

    /**
     * When the current session has no Bluetooth device id, returns a fresh AlarmModel without
     * using the stored data. Otherwise the value under flagName is itself a JSON string and is
     * parsed a second time. Missing fields read as 0 through optInt.
     */
    public static AlarmModel getSedentaryAlarm(Context appContext, String flagName){
        AlarmModel alarmModel = new AlarmModel();
        String param_json = PrefUtil.getString(appContext, "param_jiuzuo_json", "");
        Session session=ZeronerMyApplication.getInstance().getSession();
        if (HeartUtils.isEmptyValue(session.getBluetoothDeviceId())){
            return alarmModel;
        }
        try {
            JSONObject jsonObject = HeartUtils.isEmptyValue(param_json)?new JSONObject():new JSONObject(param_json);
            String sedentary_json = jsonObject.optString(flagName);
            JSONObject category = HeartUtils.isEmptyValue(sedentary_json)? new JSONObject():new JSONObject(sedentary_json);

            alarmModel.setWeek(category.optInt("alerm_week_day"));
            alarmModel.setStartHour(category.optInt("START_HOUR"));
            alarmModel.setStartMinute(category.optInt("START_MINUTE"));
            alarmModel.setEndHour(category.optInt("END_HOUR"));
            alarmModel.setEndMinute(category.optInt("END_MINUTE"));

        }catch (Exception e){
            e.printStackTrace();
        }
        return alarmModel;

    }

    public static boolean getSettingFlag(Context appContext, String settingName, String key) {
        return getSettingBoolean(appContext, settingName, key, false);
    }

    /**
     * True only when the stored string parses and holds an object, not a scalar or an array, under
     * sectionName.
     */
    private static boolean hasSettingSection(Context appContext, String sectionName) {
        String string = PrefUtil.getString(appContext,"SETTING_JSON_DTTA","");
        if (!HeartUtils.isEmptyValue(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);
                JSONObject category = jsonObject.optJSONObject(sectionName);
                if (category != null) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
