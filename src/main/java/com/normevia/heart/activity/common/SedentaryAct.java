/*
 * Edits the sedentary reminder for the current band: an on/off switch, a start and end time, and a
 * set of repeat days, with the days and the switch packed into one int mask. Settings live in the
 * preference "param_jiuzuo_json", a JSON object keyed by Bluetooth device id whose values are JSON
 * strings holding that device's reminder. loadSedentarySettings fills the fields and views from
 * it, and saveAlarm validates and writes it back. A new weekday selection arrives as a list of
 * AlarmModel in a RES_PROJECT_PUBLIC notification of type 1048609, and applyAlarmList rebuilds the
 * mask from it. In the mask, bit positions 0 to 6 mark Sunday down to Monday and bit 7 is the
 * switch.
 */
package com.normevia.heart.activity.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.AlarmModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

/**
 * 久坐提醒
 */
@ELayout(Layout = R.layout.activity_sedentary)
public class SedentaryAct extends PELMENEXBaseAct implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    @EWidget(id = R.id.goBack)//返回键
    private ImageView back;
    @EWidget(id = R.id.title)//标题
    private TextView titleTextView;

    @EWidget(id = R.id.jiuZuoCheckBox)//开关
    private CheckBox jiuZuoCheckBox;
    @EWidget(id = R.id.startTimeLayout)//起始时间
    private RelativeLayout startTimeLayout;
    @EWidget(id = R.id.tvStartTimeSetting)
    private TextView tvStartTime;
    @EWidget(id = R.id.endTimeLayout)
    private RelativeLayout endTimeLayout;//结束时间
    @EWidget(id = R.id.tvEndTimeSetting)
    private TextView tvEndTime;
    @EWidget(id = R.id.repeatLayout)
    private RelativeLayout repeatLayout;//重复
    @EWidget(id = R.id.repeatTextView)
    private TextView repeatTextView;
    @EWidget(id = R.id.btnAddAlarm)
    private Button buttonAdd;//保存
    /**
     * Seven weekday entries built from the stored mask, or the list taken from the last
     * notification; handed to DataPickerAct as the current selection.
     */
    private ArrayList<AlarmModel> alarmList;
    //提醒数据
    private int startHour = 00;
    private int startMinute = 00;
    private int endHour = 00;
    private int endMinute = 00;
    /**
     * Day bits plus the switch bit as set by HeartUtils.setBit; a value of 0 fails validation on
     * save.
     */
    private int JiuZuoValue = 0;
    /**
     * onKeyDown compares the checkbox against this to decide whether to offer saving.
     */
    private boolean checkValue = false;//上次开关状态
    /**
     * Read once in initView and used for every time label and both pickers.
     */
    private boolean is24Hour;//时间格式

    /**
     * Builds the payload of the save notification from start hour, end hour and the day mask only,
     * each read with optString, so an int 9 becomes "9" and a missing key becomes an empty string;
     * minutes are not carried.
     */
    private HashMap<String, Object> toAlarmMap(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("START_HOUR", jsonObject.optString("START_HOUR"));
        map.put("END_HOUR", jsonObject.optString("END_HOUR"));
        map.put("alerm_week_day", jsonObject.optString("alerm_week_day"));
        return map;
    }

    private void loadSedentarySettings() {
        try {
            // Set before the device-id check, so the switch is shown even when the rest of the
            // load returns early.
            checkValue = isSwitchOn();
            if (checkValue) {
                jiuZuoCheckBox.setChecked(true);
            } else {
                jiuZuoCheckBox.setChecked(false);
            }

            String str = PrefUtil.getString(SedentaryAct.this, "param_jiuzuo_json", "");//读取保存的提醒时间
            // With no device id there is no entry to look up, so times and labels keep their
            // defaults and alarmList stays null.
            if (HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId())) return;

            // Two levels are parsed from strings: the outer object maps device id to a JSON
            // string, so an absent device gives an empty object and each optInt below reads 0.
            JSONObject jsonObjectTemp = HeartUtils.isEmptyValue(str) ? new JSONObject() : new JSONObject(str);
            String json = jsonObjectTemp.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
            JSONObject jsonObject = HeartUtils.isEmptyValue(json) ? new JSONObject() : new JSONObject(json);
            JiuZuoValue = jsonObject.optInt("alerm_week_day");
            // Rebuild the picker list from the stored mask so the picker opens with the saved days
            // checked.
            buildWeekList(JiuZuoValue);

            startHour = jsonObject.optInt("START_HOUR");
            endHour = jsonObject.optInt("END_HOUR");
            startMinute = jsonObject.optInt("START_MINUTE");
            endMinute = jsonObject.optInt("END_MINUTE");
            // Minutes since midnight for formatting, e.g. 9:30 gives 570.
            int startTimeNum = startHour * 60 + startMinute;  // 起始时间（分钟）
            String startFormat = DateUtil2.formatMinutes(startTimeNum, is24Hour);

            int endTimeNum = endHour * 60 + endMinute;       // 结束时间（分钟）
            // The end label is capped at 1440 minutes (24:00); the end fields themselves keep the
            // stored values.
            String endFormat = DateUtil2.formatMinutes(endTimeNum > 24 * 60 ? 24 * 60 : endTimeNum, is24Hour);

            tvStartTime.setText(startFormat);
            tvEndTime.setText(endFormat);

            // An empty day string from weekDaysToString shows the choose prompt instead.
            repeatTextView.setText(HeartUtils.defaultIfEmpty(weekDaysToString(JiuZuoValue), getResources().getString(R.string.plsase_choosen)));//周期
        } catch (Exception e) {
                // A parse failure stops the load here, leaving fields and views filled only up to
                // the failing step.
                e.printStackTrace();
        }
    }

    /**
     * Rebuilds the day bits from zero by matching each checked entry's day text against the
     * localized weekday strings; because the mask restarts at 0, bit 7 is cleared too until
     * saveAlarm sets it again from the checkbox.
     */
    private void applyAlarmList(INotification in) {//刷新列表
        JiuZuoValue = 0;
        // The received list becomes the current one, so the next picker launch starts from this
        // selection.
        alarmList = (ArrayList) in.getObj();
        StringBuffer repeatEdit = new StringBuffer();
        for (AlarmModel alarm : alarmList) {
            if (alarm.isCheck()) {//如果当前的星期被勾选
                repeatEdit.append(alarm.getDay() + ",");

                // Matching is by exact localized text; an entry whose day text equals none of
                // these strings adds to the label but sets no bit.
                if (alarm.getDay().equals(getResources().getString(R.string.sunday))) {
                    JiuZuoValue = HeartUtils.setBit(0, JiuZuoValue);
                }//星期日
                if (alarm.getDay().equals(getResources().getString(R.string.saturday))) {
                    JiuZuoValue = HeartUtils.setBit(1, JiuZuoValue);
                }//星期六
                if (alarm.getDay().equals(getResources().getString(R.string.friday))) {
                    JiuZuoValue = HeartUtils.setBit(2, JiuZuoValue);
                }//星期五
                if (alarm.getDay().equals(getResources().getString(R.string.thursday))) {
                    JiuZuoValue = HeartUtils.setBit(3, JiuZuoValue);
                }//星期四
                if (alarm.getDay().equals(getResources().getString(R.string.wednesday))) {
                    JiuZuoValue = HeartUtils.setBit(4, JiuZuoValue);
                }//星期三
                if (alarm.getDay().equals(getResources().getString(R.string.tuesday))) {
                    JiuZuoValue = HeartUtils.setBit(5, JiuZuoValue);
                }//星期二
                if (alarm.getDay().equals(getResources().getString(R.string.monday))) {
                    JiuZuoValue = HeartUtils.setBit(6, JiuZuoValue);
                }//星期一
            }
        }
        if (repeatEdit.length() > 0) {
            // Drops the trailing comma, e.g. "Mon,Fri," becomes "Mon,Fri".
            String repeat = repeatEdit.toString().substring(0, repeatEdit.toString().length() - 1);
            repeatTextView.setText(repeat);
        } else {
            repeatTextView.setText(R.string.plsase_choosen);
        }
    }

    /**
     * Replaces alarmList with seven entries for j from 0 to 6, each with id 0, a name from
     * DateUtil2.getWeekdayName, and checked when bit j of repeatNum is set.
     */
    private void buildWeekList(int repeatNum) {//默认提醒周期
        alarmList = new ArrayList<>();
        for (int j = 0; j <= 6; j++) {
            AlarmModel alarm = new AlarmModel();
            alarm.setAlarmId(0);
            alarm.setDay(DateUtil2.getWeekdayName(j, this));
            if (HeartUtils.isBitSet(j, repeatNum)) {
                alarm.setIsCheck(true);
            } else {
                alarm.setIsCheck(false);
            }
            alarmList.add(alarm);
        }
    }

    /**
     * Returns bit 7 of this device's stored mask; an empty preference, no entry for the device, or
     * a parse error each give false.
     */
    private boolean isSwitchOn() {
        String str = PrefUtil.getString(SedentaryAct.this, "param_jiuzuo_json", "");//读取保存的提醒时间
        if (HeartUtils.isEmptyValue(str)) return false;
        try {
            if (!HeartUtils.isEmptyValue(str)) {
                JSONObject jsonObjectTemp = new JSONObject(str);
                String json = jsonObjectTemp.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
                if (!HeartUtils.isEmptyValue(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    int JiuZuoValue = jsonObject.optInt("alerm_week_day");
                    if (HeartUtils.isBitSet(7, JiuZuoValue)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Names the set days in bit order, Sunday (bit 0) down to Monday (bit 6), comma separated; bit
     * 7 is ignored and a mask with no day bits gives an empty string.
     */
    private String weekDaysToString(int value) {
        StringBuffer tempStrBuff = new StringBuffer();
        if (HeartUtils.isBitSet(0, value)) tempStrBuff.append(getResources().getString(R.string.sunday) + ",");
        if (HeartUtils.isBitSet(1, value)) tempStrBuff.append(getResources().getString(R.string.saturday) + ",");
        if (HeartUtils.isBitSet(2, value)) tempStrBuff.append(getResources().getString(R.string.friday) + ",");
        if (HeartUtils.isBitSet(3, value)) tempStrBuff.append(getResources().getString(R.string.thursday) + ",");
        if (HeartUtils.isBitSet(4, value)) tempStrBuff.append(getResources().getString(R.string.wednesday) + ",");
        if (HeartUtils.isBitSet(5, value)) tempStrBuff.append(getResources().getString(R.string.tuesday) + ",");
        if (HeartUtils.isBitSet(6, value)) tempStrBuff.append(getResources().getString(R.string.monday) + ",");
        if (tempStrBuff.length() > 0) {
            return tempStrBuff.toString().substring(0, tempStrBuff.length() - 1);
        }
        return tempStrBuff.toString();
    }

    /**
     * No result is requested from DataPickerAct; a new selection reaches this screen only through
     * handNotification.
     */
    private void openWeekDayPicker() {
        Intent intent = new Intent(SedentaryAct.this, DataPickerAct.class);
        intent.putExtra("key", DataPickerAct.DataType.WEEK_DAY);
        // Empty when loading stopped before buildWeekList, for example with no device id.
        ArrayList<AlarmModel> alarmList = this.alarmList == null ? new ArrayList<>() : this.alarmList;
        intent.putExtra("dataList", alarmList);
        startActivity(intent);

    }

    /**
     * The listener only updates the start fields and label; nothing is stored until saveAlarm
     * runs.
     */
    private void showStartTimePicker() {
        TimePickerDialog.OnTimeSetListener timePickerListener1 = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                startHour = hourOfDay;
                startMinute = minute;
                int startTimeNum = hourOfDay * 60 + minute;  // 起始时间（分钟）
                String startFormat = DateUtil2.formatMinutes(startTimeNum, is24Hour);
                tvStartTime.setText(startFormat);
            }
        };
        TimePickerDialog startTimePicker = TimePickerDialog.newInstance(timePickerListener1, startHour, startMinute, is24Hour);
        startTimePicker.show(getSupportFragmentManager(), "timeStartPicker");
    }

    /**
     * Same as the start picker but for the end time; the 24:00 cap used when loading is not
     * applied here.
     */
    private void showEndTimePicker() {
        TimePickerDialog.OnTimeSetListener timePickerListener2 = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                endHour = hourOfDay;
                endMinute = minute;
                int endTimeNum = hourOfDay * 60 + minute;  // 结束时间（分钟）
                String endFormat = DateUtil2.formatMinutes(endTimeNum, is24Hour);
                tvEndTime.setText(endFormat);
            }
        };
        TimePickerDialog endTimePicker = TimePickerDialog.newInstance(timePickerListener2, endHour, endMinute, is24Hour);
        endTimePicker.show(getSupportFragmentManager(), "timeEndPicker");
    }

    /**
     * After validation, sets or clears bit 7 from the checkbox, merges the five values into this
     * device's entry of the stored JSON while other devices' entries are kept, writes the
     * preference, sends the type 1048582 notification and closes the screen.
     */
    private void saveAlarm() {
        if (saveAlarmValidate()) {
            try {
                if (jiuZuoCheckBox.isChecked()) {
                    JiuZuoValue = HeartUtils.setBit(7, JiuZuoValue);//开关
                } else {
                    JiuZuoValue = HeartUtils.clearBit(7, JiuZuoValue);//开关
                }
                String str = PrefUtil.getString(SedentaryAct.this, "param_jiuzuo_json", "");//读取保存的提醒时间

                // With no device id nothing is written and the screen stays open, though bit 7 has
                // already been updated in the field.
                if (HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId())) return;

                JSONObject jsonObjectTemp = HeartUtils.isEmptyValue(str) ? new JSONObject() : new JSONObject(str);
                String json = jsonObjectTemp.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
                // The existing entry is reused, so keys not written below are kept across saves.
                JSONObject jsonObject = HeartUtils.isEmptyValue(json) ? new JSONObject() : new JSONObject(json);

                // 基本参数
                jsonObject.put("alerm_week_day", JiuZuoValue);//字节
                jsonObject.put("START_HOUR", startHour);//起始
                jsonObject.put("END_HOUR", endHour);//结束时间
                jsonObject.put("START_MINUTE", startMinute);
                jsonObject.put("END_MINUTE", endMinute);

                // Stored as a string inside the outer object, matching the two-step parse in
                // loadSedentarySettings and isSwitchOn.
                jsonObjectTemp.put(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), jsonObject.toString());

                PrefUtil.putString(SedentaryAct.this, "param_jiuzuo_json", jsonObjectTemp.toString());
                //保存
                // 通知服务
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048582, toAlarmMap(jsonObject)));

                // The toast and finish come after the store and notification; an exception earlier
                // skips both and the screen stays open.
                showToast(R.string.datapicker_act_setting_success);//保存成功

                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 保存提醒数据校验
     */

    private boolean saveAlarmValidate() {
        // Times are compared in minutes since midnight and the end must be strictly later, so
        // equal times or a span over midnight are rejected, e.g. 22:00 to 06:00 gives 360 <= 1320.
        if (endHour * 60 + endMinute <= startHour * 60 + startMinute) {
            showToast(R.string.starttime_not_more_endtime);
            return false;
        }
        // Checked before saveAlarm adds bit 7, so it rejects a mask with no day and no switch bit.
        if (JiuZuoValue == 0) {
            showToast(R.string.plsease_choosen_repleat_week);
            return false;
        }
        return true;
    }


    @Override
    public void initView(View arg0, Bundle arg1) {
        //是否为24小时制
        Session session= ZeronerMyApplication.getInstance().getSession();
        // This must be read before loadSedentarySettings, which formats the times with it. An empty
        // device id falls back to "".
        is24Hour= SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(),""), "target_hour");
        // Runs before the listeners are attached, so the setChecked calls inside it reach no
        // onCheckedChanged.
        loadSedentarySettings();
        back.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        jiuZuoCheckBox.setOnCheckedChangeListener(this);
        buttonAdd.setOnClickListener(this);
        titleTextView.setText(R.string.jiu_zuo_ti_xing);
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void handleException(SoftException e) {
    }

    /**
     * Only type 1048609 on RES_PROJECT_PUBLIC is acted on; its object is taken as the new weekday
     * list.
     */
    @Override
    public void handNotification(INotification in) {
        if ("RES_PROJECT_PUBLIC".equals(in.getName())) {
            switch (in.getType()) {
                case 1048609:
                    //刷新列表
                    applyAlarmList(in);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The same name handNotification filters on.
        return new String[]{"RES_PROJECT_PUBLIC"};
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.startTimeLayout:
                showStartTimePicker();
                break;
            case R.id.endTimeLayout:
                showEndTimePicker();
                break;
            case R.id.repeatLayout:
                openWeekDayPicker();
                break;
            case R.id.btnAddAlarm:
                saveAlarm();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //选择框回调监听
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The save prompt appears only when the switch differs from its state at load. Changes
            // to the times or days alone do not prompt. When it appears, the key is consumed here;
            // closing the prompt without saving leaves the screen.
            if (jiuZuoCheckBox.isChecked() != checkValue) {
                showTipDialog(getResources().getString(R.string.is_save_setting),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveAlarm();
                            }
                        });
                getDialogHelper().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                return true;
            }
        }
        // Other keys, and back with the switch unchanged, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
