/*
 * Edits one alarm for the connected Bluetooth device and stores it in the "param_json" preference.
 * That preference is a JSON object mapping each device id to a string holding a JSON array of
 * alarm entries. initView reads the mode and optional AlarmModel, then loadAlarm fills the time,
 * week mask and day list for an existing alarm. The time picker and the day picker result change
 * hour, minute and weekMask. saveAlarm and deleteAlarm rewrite this device's array, send a
 * CMD_PROJECT_PUBLIC notification and close the screen.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DataPickerAct;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.model.AlarmModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_alarm_add)
public class AlarmAddAct extends PELMENEXBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    @EWidget(id = R.id.title)
    private TextView titleView;

    @EWidget(id = R.id.timeLayout)
    private RelativeLayout timeLayout;

    @EWidget(id = R.id.timeValue)
    private TextView timeValue;

    @EWidget(id = R.id.repeatCheckBox)
    private CheckBox repeatCheckBox;

    @EWidget(id = R.id.dateLayout)
    private RelativeLayout dateLayout;

    @EWidget(id = R.id.dateValue)
    private TextView dateValue;

    @EWidget(id = R.id.btnDelete)
    private Button deleteButton;

    @EWidget(id = R.id.btnSave)
    private Button saveButton;

    /**
     * One entry per weekday, index 0 to 6, each flagged checked or not. It is null for a new alarm
     * until a day picker result arrives, so openDayPicker sends an empty list in that case.
     */
    private ArrayList<AlarmModel> dayModels;
    /**
     * Bits 0 to 6 mark chosen days and bit 7 the repeat flag. buildAlarmJson stores this value as
     * the entry's "week" string, and isWeekSelected refuses to save while it is zero.
     */
    private int weekMask = 0;

    /**
     * ALARM_DELETE marks an existing alarm opened from the list: it shows the delete button and
     * makes saveAlarm replace that entry. ALARM_SAVE marks a new alarm to append.
     */
    public enum AlarmType {
        ALARM_DELETE,
        ALARM_SAVE
    }

    private AlarmType alarmType = AlarmType.ALARM_SAVE;
    /**
     * These are the picker start values and the time written on save; a new alarm starts at 00:00
     * unless loadAlarm copies a stored time.
     */
    private int hour = 0;
    private int minute = 0;

    /**
     * The alarm handed in through the intent or saved state; deleteAlarm and the replace branch of
     * saveAlarm match stored entries against its id.
     */
    private AlarmModel alarmModel = null;

    // Returns the smallest id not yet used by a stored alarm
    private int getID(JSONArray jsonArray) {
        // Tries candidates 0 to size-1, then falls back to size. Stored ids 0, 2, 3 give size 3; 0
        // is found and 1 is not, so 1 is returned. Ids 0, 1 give 2, and an empty array gives 0.
        List<Integer> idArray = new ArrayList<Integer>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An entry without an "id" key throws JSONException here and is left out of
                    // the list, so it takes no part in the search.
                    idArray.add(Integer.parseInt(jsonArray.getJSONObject(i).
                            getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("8888", "getID: " + idArray);
            for (int i = 0; i < idArray.size(); i++) {
                if (!idArray.contains(i)) {
                    return i;
                }
            }
        }
        return idArray.size();
    }

    private String formatTime(int hour, int minute, boolean mode24Hour) {
        // The 24-hour form pads both parts to two digits, so 7 and 5 give "07:05".
        if (mode24Hour) {
            StringBuilder stringBuilder = new StringBuilder();
            if (hour < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hour);
            stringBuilder.append(":");
            if (minute >= 0 && minute < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(minute);
            return stringBuilder.toString();
        }

        // In the 12-hour form, 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM. The AM/PM label is
        // chosen before hour is reduced.
        String state = "AM";
        if (hour >= 12) {
            state = "PM";
        }

        if (hour >= 12) {
            if (hour == 12) {
                hour = 12;
            } else {
                hour = hour - 12;
            }
        }
        if (hour == 0) {
            hour = 12;
        }
        return HeartUtils.formatTwoDigits(hour) + ":" +
                HeartUtils.formatTwoDigits(minute) + " " + state;
    }

    /**
     * Copies the entry's string values into the map keys of the payload sent with notification
     * type 1048583. A missing field becomes an empty string through optString.
     */
    private HashMap<String, Object> alarmToMap(JSONObject jsonObject) {
        HashMap<String, Object> alarmObj = new HashMap<String, Object>();
        alarmObj.put("alermId", jsonObject.optString("id"));
        alarmObj.put("ALERM_HOUR", jsonObject.optString("hour"));
        alarmObj.put("ALERM_MINUE", jsonObject.optString("minute"));
        alarmObj.put("alerm_week_day", jsonObject.optString("week"));
        return alarmObj;
    }

    private void showTimePicker() {
        // The 24-hour choice is a per-device setting read under "target_hour" for the current
        // device id. It decides both the dialog's mode and how formatTime renders the picked time.
        final Session mSession = ZeronerMyApplication.getInstance().getSession();
        final boolean use24Hour = SettingsStore.getSettingFlag(
                ZeronerMyApplication.getInstance(),
                HeartUtils.defaultIfEmpty(mSession.getBluetoothDeviceId(), ""),
                "target_hour");
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            RadialPickerLayout view,
                            int hourOfDay,
                            int minuteOfHour) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(hourOfDay + ":");
                        if (minuteOfHour >= 0 && minuteOfHour < 10) {
                            stringBuilder.append("0");
                        }
                        stringBuilder.append(minuteOfHour);
                        // The chosen time goes into the fields that buildAlarmJson later stores;
                        // nothing is persisted until the save button is pressed.
                        hour = hourOfDay;
                        minute = minuteOfHour;
                        timeValue.setText(formatTime(hourOfDay,
                                minuteOfHour, use24Hour));
                    }
                },
                hour,
                minute,
                use24Hour);
        tpd.show(getSupportFragmentManager(), "timePicker");
    }

    private void loadAlarm(AlarmModel alarmModel) {
        // Fills the screen only for an existing alarm in ALARM_DELETE mode. A new alarm keeps the
        // 00:00 defaults, a zero week mask and a null day list.
        if (this.alarmModel == null) {
            return;
        }
        if (!(this.alarmModel != null && alarmType == AlarmType.ALARM_DELETE)) {
            return;
        }
        hour = this.alarmModel.getHour();
        minute = this.alarmModel.getMinute();
        // The stored mask still includes bit 7. The checkbox below is set from the model's
        // isCheck, which AlarmSettingAct derived from that same bit.
        weekMask = this.alarmModel.getWeek();
        Session mSession = ZeronerMyApplication.getInstance().getSession();
        boolean use24Hour = SettingsStore.getSettingFlag(
                ZeronerMyApplication.getInstance(),
                HeartUtils.defaultIfEmpty(mSession.getBluetoothDeviceId(), ""),
                "target_hour");
        String time = formatTime(hour, minute, use24Hour);
        timeValue.setText(time);
        repeatCheckBox.setChecked(this.alarmModel.isCheck());
        // The day text is the comma-joined list that AlarmSettingAct built from the mask when it
        // loaded the alarms.
        dateValue.setText(this.alarmModel.getDay());
        buildDayList(alarmModel, weekMask);
    }

    private void buildDayList(AlarmModel alarmModel, int weekMask) {
        // Builds seven entries, with index i checked when bit i of the mask is set. The loop stops
        // at 6, so the repeat bit never marks a day. Every entry carries the alarm's id.
        dayModels = new ArrayList<AlarmModel>();
        for (int i = 0; i <= 6; i++) {
            AlarmModel model = new AlarmModel();
            model.setAlarmId(alarmModel.getAlarmId());
            model.setDay(DateUtil2.getWeekdayName(i, AlarmAddAct.this));
            if (HeartUtils.isBitSet(i, weekMask)) {
                model.setIsCheck(true);
            } else {
                model.setIsCheck(false);
            }
            dayModels.add(model);
        }
    }

    private void applyWeekResult(INotification mINotification) {
        // Replaces the day list with the notification's list and rebuilds weekMask from zero, so
        // unchecked days and any earlier repeat bit are dropped. buildAlarmJson restores bit 7
        // from the checkbox at save time.
        dayModels = (ArrayList<AlarmModel>)mINotification.getObj();
        StringBuffer result = new StringBuffer();
        weekMask = 0;
        for (AlarmModel alarmModel : dayModels) {
            if (!alarmModel.isCheck()) {
                continue;
            }

            // Each checked day adds its name and a comma to the text and sets one bit. dayArrays
            // entry 0 maps to bit 0, and entries 1 to 6 map to bits 6 down to 1.
            result.append(alarmModel.getDay() + ",");
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[0])) {
                weekMask = HeartUtils.setBit(0, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[1])) {
                weekMask = HeartUtils.setBit(6, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[2])) {
                weekMask = HeartUtils.setBit(5, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[3])) {
                weekMask = HeartUtils.setBit(4, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[4])) {
                weekMask = HeartUtils.setBit(3, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[5])) {
                weekMask = HeartUtils.setBit(2, weekMask);
            }
            if (alarmModel.getDay().equals(getResources().
                    getStringArray(R.array.dayArrays)[6])) {
                weekMask = HeartUtils.setBit(1, weekMask);
            }
        }
        // Two checked days produce "A,B," and the trailing comma is cut to give "A,B". With no day
        // checked, the prompt string is shown instead.
        if (result.length() > 0) {
            String listItems = result.toString().substring(0,
                    result.toString().length() - 1);
            dateValue.setText(listItems);
        } else {
            dateValue.setText(R.string.plsase_choosen);
        }
    }

    /**
     * This also writes bit 7 back into the weekMask field, so the stored mask and the field agree
     * after a save.
     */
    private JSONObject buildAlarmJson(int id) {
        // All values are written as strings, which is why deleteAlarm and AlarmSettingAct parse
        // them back. On an exception the partly filled object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hour", "" + hour);
            jsonObject.put("minute", "" + minute);
            // Bit 7 of the week mask holds the repeat flag
            if (this.repeatCheckBox.isChecked()) {
                weekMask = HeartUtils.setBit(7, weekMask);
            } else {
                weekMask = HeartUtils.clearBit(7, weekMask);
            }
            jsonObject.put("week", "" + weekMask);
            jsonObject.put("id", "" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void openDayPicker() {
        // No result is requested here. A day selection is applied only when a RES_PROJECT_PUBLIC
        // notification of type 1048609 reaches handNotification.
        Intent intent = new Intent(this, DataPickerAct.class);
        intent.putExtra("key", DataPickerAct.DataType.WEEK_DAY);
        intent.putExtra("dataList", dayModels == null ?
                new ArrayList() : dayModels);
        startActivity(intent);
    }

    private void deleteAlarm() {
        // Nothing happens for a new alarm or when no alarms are stored, and the screen then stays
        // open.
        String param = PrefUtil.getString(this, "param_json", "");
        if (alarmModel == null || HeartUtils.isEmptyValue(param)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(param);
            String alarm = jsonObject.optString(
                    ZeronerMyApplication.getInstance().
                            getSession().getBluetoothDeviceId());
            if (HeartUtils.isEmptyValue(alarm)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(alarm);
            JSONArray destArray = new JSONArray();
            // Keeps every entry whose id differs from this alarm's, so all entries sharing that id
            // are removed. Ids are parsed with a default of 0.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tempObj = jsonArray.optJSONObject(i);
                int tempId = HeartUtils.parseIntOrDefault(tempObj.optString("id"), 0);
                if (tempId != alarmModel.getAlarmId()) {
                    destArray.put(tempObj);
                }
            }
            // The filtered array replaces this device's value as a string, the same form saveAlarm
            // writes. Other devices' entries in the object are left as they were.
            jsonObject.put(ZeronerMyApplication.getInstance().
                    getSession().getBluetoothDeviceId(), destArray.toString());
            PrefUtil.putString(this, "param_json",
                    jsonObject.toString());
            // Two notifications go out in this order: type 1048610 with no payload, then 1048585
            // carrying the removed id. finish runs only after both and after the preference write.
            sendNotification(new Notification(
                    "CMD_PROJECT_PUBLIC", mediatorName,
                    1048610, null));
            sendNotification(new Notification(
                    "CMD_PROJECT_PUBLIC",
                    mediatorName, 1048585,
                    Integer.valueOf(alarmModel.getAlarmId())));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAlarm() {
        // Saving is refused until a day is chosen; isWeekSelected shows the toast.
        if (!isWeekSelected()) {
            return;
        }
        String param = PrefUtil.getString(this, "param_json", "");
        boolean isEmptyParam = HeartUtils.isEmptyValue(param);
        String alarm = null;
        JSONObject jsonObject = null;
        // A parse failure leaves jsonObject and alarm null, which sends the save into the first
        // branch below.
        if (!isEmptyParam) {
            try {
                jsonObject = new JSONObject(param);
                alarm = jsonObject.optString(ZeronerMyApplication.getInstance().
                        getSession().getBluetoothDeviceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean isEmptyAlarm = HeartUtils.isEmptyValue(alarm);
        // First branch: no stored alarms for this device, or an empty array. The new entry gets id
        // 0 whichever mode the screen is in.
        if (isEmptyParam || isEmptyAlarm || alarm.equals("[]")) {
            try {
                JSONArray jsonArray = null;
                if (HeartUtils.isEmptyValue(alarm)) {
                    jsonArray = new JSONArray();
                } else {
                    jsonArray = new JSONArray(alarm);
                }
                JSONObject jsonObject2 = buildAlarmJson(0);
                jsonArray.put(jsonObject2);

                // jsonObject is null when the preference was empty or failed to parse, so a fresh
                // container object is made.
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
                String deviceId = ZeronerMyApplication.getInstance().
                        getSession().getBluetoothDeviceId();
                // Without a device id the alarm has no key to be stored under, so this returns
                // before anything is written or sent.
                if (HeartUtils.isEmptyValue(deviceId)) {
                    return;
                }
                jsonObject.put(ZeronerMyApplication.getInstance().
                        getSession().getBluetoothDeviceId(), jsonArray.toString());
                PrefUtil.putString(this, "param_json", jsonObject.toString());
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048583, alarmToMap(jsonObject2)));
                showToast(R.string.datapicker_act_setting_success);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (alarmType == AlarmType.ALARM_SAVE) {
            // Second branch: a new alarm is appended to a non-empty array and takes the smallest
            // free id from getID, for example 1 when ids 0 and 2 exist.
            try {
                String mycase = jsonObject.optString(
                        ZeronerMyApplication.getInstance().
                                getSession().getBluetoothDeviceId());
                if (HeartUtils.isEmptyValue(mycase)) {
                    return;
                }
                JSONArray jsonArray = new JSONArray(mycase);
                int id = getID(jsonArray);
                JSONObject jsonObject2 = buildAlarmJson(id);
                jsonArray.put(jsonObject2);
                jsonObject.put(ZeronerMyApplication.getInstance().
                        getSession().getBluetoothDeviceId(), jsonArray.toString());
                PrefUtil.putString(this, "param_json", jsonObject.toString());
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName,
                        1048583, alarmToMap(jsonObject2)));
                showToast(R.string.datapicker_act_setting_success);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Third branch, for an existing alarm: the entry with a matching id is overwritten at
            // its position, keeping the alarm's id and the order of the list.
            try {
                if (alarmModel == null) {
                    return;
                }
                String s = jsonObject.optString(
                        ZeronerMyApplication.getInstance().
                                getSession().getBluetoothDeviceId());
                if (HeartUtils.isEmptyValue(s)) {
                    return;
                }
                JSONArray jsonArray = new JSONArray(s);
                int index = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tempObj = jsonArray.optJSONObject(i);
                    int tempId = HeartUtils.parseIntOrDefault(tempObj.optString("id"), 0);
                    if (tempId == alarmModel.getAlarmId()) {
                        index = i;
                        break;
                    }
                }
                JSONObject jsonObject2 = buildAlarmJson(alarmModel.getAlarmId());
                jsonArray.put(index, jsonObject2);
                jsonObject.put(ZeronerMyApplication.getInstance().
                        getSession().getBluetoothDeviceId(), jsonArray.toString());
                PrefUtil.putString(this, "param_json", jsonObject.toString());
                sendNotification(new Notification(
                        "CMD_PROJECT_PUBLIC", mediatorName,
                        1048583, alarmToMap(jsonObject2)));
                showToast(R.string.datapicker_act_setting_success);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * weekMask is zero when no day bit is set. For a new alarm, bit 7 is only added later by
     * buildAlarmJson, after this check.
     */
    private boolean isWeekSelected() {
        if (weekMask <= 0) {
            showToast(R.string.choosen_alerm_week_time);
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the mode and the alarm model are kept. On recreation, initView reads them back and
        // loadAlarm rebuilds the time, mask and day list from the model.
        super.onSaveInstanceState(outState);
        outState.putSerializable("key", alarmType);
        if (alarmModel != null) {
            outState.putSerializable("data_value", alarmModel);
        }
    }

    @Override
    public void handNotification(INotification mINotification) {
        // Reacts only to the day picker result, type 1048609; other types under the same name are
        // ignored.
        if ("RES_PROJECT_PUBLIC"
                .equals(mINotification.getName())) {
            if (mINotification.getType() == 1048609) {
                applyWeekResult(mINotification);
            }
        }
    }

    @Override
    public void handleException(SoftException mException) {
    }

    @Override
    public void initView(View convertView, Bundle savedInstanceState) {
        Serializable data = null;
        // Saved state takes precedence over the intent so a recreated screen keeps its mode. "key"
        // and "data_value" are the extras AlarmSettingAct puts in its intents.
        if (savedInstanceState != null) {
            alarmType = (AlarmType) savedInstanceState.getSerializable("key");
            data = savedInstanceState.getSerializable("data_value");
        } else {
            alarmType = (AlarmType) getIntent().getSerializableExtra("key");
            data = getIntent().getSerializableExtra("data_value");
        }
        this.alarmModel = (AlarmModel) data;
        // The delete button appears only for an existing alarm, while the save button is always
        // shown.
        if (alarmType == AlarmType.ALARM_DELETE) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        saveButton.setVisibility(View.VISIBLE);
        // loadAlarm must run after alarmModel and alarmType are set, since it reads both fields.
        loadAlarm(alarmModel);
        backButton.setOnClickListener(this);
        titleView.setText(R.string.alerm_setting);
        timeLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        // Matches the only notification name that handNotification checks.
        return new String[] {"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        // Every view handled here gets this listener in initView; any other id falls to the
        // default case.
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.timeLayout:
                showTimePicker();
                break;
            case R.id.dateLayout:
                openDayPicker();
                break;
            case R.id.btnDelete:
                deleteAlarm();
                break;
            case R.id.btnSave:
                saveAlarm();
                break;
            default:
                break;
        }
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void registNotifications() {
    }
}
