/*
 * Screen for adding or editing one scheduled drink reminder. initView chooses edit mode when the
 * launching intent carries any extras, and in that case fills the labels and the shared date and
 * time fields from the passed model. The date and time pickers write those fields and the labels.
 * The save button then runs validation. storeDrinkSchedule writes the entry into the per-device
 * JSON kept in the schedule_json preference and sends the alarm command. Finally the model is
 * saved or updated through DrinkDao and the activity finishes.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.dao.DrinkDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.EditTextByteLimitWatcher;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.zenkun.datetimepicker.date.DatePickerDialog;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：定时喝水一个子功能界面，用于新增定时喝水分组
 */
@ELayout(Layout = R.layout.activity_add_drink)
public class AddDrinkAct extends PELMENEXBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.tvCustomDate)
    private TextView tvCustomDate;

    @EWidget(id = R.id.tvCustomTime)
    private TextView tvCustomTime;

    @EWidget(id = R.id.etPushContent)
    private EditText etPushContent;

    @EWidget(id = R.id.goBack)
    private ImageView goBack;

    @EWidget(id = R.id.tvRight)
    private TextView tvRight;

    /**
     * Drink_SAVE makes storeDrinkSchedule append a new entry; any other value, which initView sets
     * as Drink_DELETE when editing, makes it replace the entry whose id matches the selected
     * drink.
     */
    public enum DrinkType {
        Drink_DELETE,
        Drink_SAVE
    }

    // edit current
    private DrinkType drinkType = DrinkType.Drink_SAVE;
    /**
     * In edit mode this is the same model as drink; storeDrinkSchedule uses its id to find the
     * JSON entry to replace.
     */
    private TbV3DrinkModel mSelectedDrink = null;

    /**
     * The chosen reminder moment, with hour 0-23 and month 1-based; a zero year, month or day
     * means no date is set and fails checkDateTime.
     */
    int hour = 0, minute = 0, year = 0, month = 0, day = 0;
    /**
     * Written by checkDateTime: dateTime comes from the date label, and timeMills is hour and
     * minute in milliseconds.
     */
    long dateTime = 0, timeMills = 0;
    // 推送内容
    String pushContent = "";
    /**
     * Set from the intent extra in edit mode; saveEditedDrink copies the picked values into it and
     * writes it back through DrinkDao.
     */
    TbV3DrinkModel drink = null;
    /**
     * Read once in initView and handed to the time picker dialog; the picker callback reads the
     * flag again for its label.
     */
    private boolean isHourType24 = false;

    /**
     * Formats a stored hour and minute for the time label the same way the time picker callback
     * does, so edit mode shows the saved time in the device's clock style. In 24-hour style 9 and
     * 5 give 09:05; in 12-hour style 13 becomes 1 PM, 12 stays 12 PM and 0 becomes 12 AM.
     */
    private String getFinallyTime(int hour, int minute, boolean isHourType24) {
        String retTime = "";
        if (isHourType24) { // 24小时
            String finalHour = hour < 10 ? "0" + hour + ":" : hour + ":";
            String finalMinute = (minute >= 0 && minute < 10) ? "0" + minute : "" + minute;
            retTime = finalHour + finalMinute;
        } else {
            String amORpm = hour >= 12 ? "PM" : "AM";
            hour = hour >= 12 ? (hour == 12 ? 12 : hour - 12) : hour;
            hour = hour == 0 ? 12 : hour;
            retTime = HeartUtils.formatTwoDigits(hour) + ":" + HeartUtils.formatTwoDigits(minute) + " " + amORpm;
        }
        return retTime;
    }

    /**
     * Copies one schedule entry into the map carried by the alarm command; the values stay the
     * strings written by getSetAlermMessage. A missing key throws JSONException, which is only
     * logged, and the map comes back with the keys put so far.
     */
    private HashMap<String, Object> getAlermMac(JSONObject oRequest) {
        HashMap<String, Object> alermObjMapList = new HashMap<String, Object>();
        try {
            alermObjMapList.put("ALERM_HOUR", oRequest.get("hour"));
            alermObjMapList.put("ALERM_MINUE", oRequest.get("minute"));
            alermObjMapList.put("ALERM_MONTH", oRequest.get("month"));
            alermObjMapList.put("ALERM_DAY", oRequest.get("day"));
            alermObjMapList.put("ALERM_CONTENT", oRequest.get("content"));
            alermObjMapList.put("ALERM_YEAR", oRequest.get("year"));
            alermObjMapList.put("alermId", oRequest.get("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alermObjMapList;
    }

    /**
     * 设置定时列表显示数据
     */
    private void storeDrinkSchedule() {
        // Validation runs again here even though both save paths already called checkDateTime; a
        // failure ends without storing or notifying.
        if (!checkDateTime()) {
            return;
        }
        // The preference holds one JSON object keyed by Bluetooth device id, and each value is a
        // JSON array serialized as a string rather than a nested array.
        final String mRealyAlermList = PrefUtil.getSettingString(this, "schedule_json", "");
        JSONObject mObjParser = null;
        JSONArray mArraParser = null;
        String mHaveAlermList = null;
        // Unparsable JSON is only logged, leaving mObjParser and mHaveAlermList null so that the
        // new-list branch below runs.
        if (!HeartUtils.isEmptyValue(mRealyAlermList)) {
            try {
                mObjParser = new JSONObject(mRealyAlermList);
                mHaveAlermList = mObjParser.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject mObjInfo = null;
            // Taken only when this device already has a stored list; otherwise the else branch
            // starts a new one.
            if (!HeartUtils.isEmptyValue(mRealyAlermList) && !HeartUtils.isEmptyValue(mHaveAlermList)) {
                if (drinkType == DrinkType.Drink_SAVE) {// 新增喝水提醒项
                    if (mObjParser == null) {
                        mObjParser = new JSONObject();
                    }
                    mHaveAlermList = mObjParser.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
                    if (HeartUtils.isEmptyValue(mHaveAlermList)) return;
                    mArraParser = new JSONArray(mHaveAlermList);
                    // A new entry's id is the array length before the append, so with 3 stored
                    // entries it gets id 3.
                    mObjInfo = getSetAlermMessage(mArraParser.length());
                    mArraParser.put(mObjInfo);

                    mObjParser.put(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), mArraParser.toString());
                    PrefUtil.putSettingValue(this, "schedule_json", mObjParser.toString());
                } else {// 编辑喝水提醒项
                    if (mSelectedDrink == null) return;
                    if (mObjParser == null) {
                        mObjParser = new JSONObject();
                    }
                    mHaveAlermList = mObjParser.optString(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
                    if (HeartUtils.isEmptyValue(mHaveAlermList)) return;
                    mArraParser = new JSONArray(mHaveAlermList);
                    // 找到与所选提醒id相同的位置，找不到则替换第一项
                    int mJsonPositon = 0;
                    for (int i = 0; i < mArraParser.length(); i++) {
                        JSONObject mTempObj = mArraParser.optJSONObject(i);
                        // Ids are stored as strings, and one that does not parse counts as 0.
                        if (HeartUtils.parseIntOrDefault(mTempObj.optString("id"), 0) == mSelectedDrink.getId()) {
                            mJsonPositon = i;
                            break;
                        }
                    }
                    mObjInfo = getSetAlermMessage(mSelectedDrink.getId());
                    // put with an index overwrites the element at that position instead of
                    // inserting.
                    mArraParser.put(mJsonPositon, mObjInfo);
                    mObjParser.put(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), mArraParser.toString());
                    PrefUtil.putSettingValue(AddDrinkAct.this, "schedule_json", mObjParser.toString());
                }
                // Command 1048584 carries the entry's fields as a map; the success toast follows
                // only when nothing above threw.
                HashMap<String, Object> mAlermeList = getAlermMac(mObjInfo);
                Notification setAlermMessage = new Notification(
                        "CMD_PROJECT_PUBLIC", mediatorName,
                        1048584, mAlermeList);
                sendNotification(setAlermMessage);
                showToast(R.string.datapicker_act_setting_success);
            } else {
                // Also reached in edit mode, where the entry is appended with id 0 instead of
                // replacing anything.
                if (HeartUtils.isEmptyValue(mHaveAlermList)) {
                    mArraParser = new JSONArray();
                } else {
                    mArraParser = new JSONArray(mHaveAlermList);
                }
                mObjInfo = getSetAlermMessage(0);
                mArraParser.put(mObjInfo);

                if (mObjParser == null) {
                    mObjParser = new JSONObject();
                }
                // With no device id there is no key to store under, so nothing is saved and no
                // alarm is sent.
                if (HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId()))
                    return;
                mObjParser.put(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), mArraParser.toString());
                PrefUtil.putSettingValue(this, "schedule_json", mObjParser.toString());
                HashMap<String, Object> mAlermeList = getAlermMac(mObjInfo);
                Notification setAlermMessage = new Notification(
                        "CMD_PROJECT_PUBLIC", mediatorName,
                        1048584, mAlermeList);
                sendNotification(setAlermMessage);
                showToast(R.string.datapicker_act_setting_success);
            }
        } catch (Exception e) {
            // Failures are only logged; the callers go on to their DrinkDao write either way.
            e.printStackTrace();
        }
    }

    /**
     * Builds one stored schedule entry from the current fields and pushContent, writing every
     * value as a string, so pushContent must be set before this runs.
     */
    private JSONObject getSetAlermMessage(int mId) {
        JSONObject mObjSubPram = new JSONObject();
        try {
            mObjSubPram.put("hour", hour + "");
            mObjSubPram.put("minute", minute + "");
            mObjSubPram.put("month", month + "");
            mObjSubPram.put("day", day + "");
            mObjSubPram.put("content", pushContent);
            mObjSubPram.put("year", year + "");
            mObjSubPram.put("id", mId + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mObjSubPram;
    }

    /**
     * Returns true only when a date is set and the label's date plus hour and minute is not before
     * now. For 08:30 the offset is 8*3600000 + 30*60000 = 30,600,000 ms; even 23:59 gives
     * 86,340,000, which still fits in the int arithmetic.
     */
    private boolean checkDateTime() {
        Long curDateTime = new Date().getTime();
        dateTime = DateUtil2.parseToMillis(tvCustomDate.getText().toString(), "yyyy-MM-dd");
        timeMills = hour * 60 * 60 * 1000 + minute * 60 * 1000;
        long dateTimeAll = dateTime + timeMills;

        if (year == 0 || month == 0 || day == 0) {
            showToast(R.string.choosen_alerm_schedule_date);
            return false;
        }
        if (dateTimeAll < curDateTime) {
            showToast(R.string.choosen_error_date);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Set once in initView from whether the intent carries extras; it chooses the save path and
     * makes isDayLimitReached skip the entry being edited.
     */
    boolean isEditMode = false;

    private void showDatePicker() {
        // month stays 1-based (in edit mode the stored value); the dialog gets it 0-based and the
        // callback adds 1 back, so a cancelled dialog leaves it as it was.
        if (!isEditMode) {
            long currentTimeMillis;
            // In add mode the fields are reseeded on every opening: from today while the label
            // still shows the placeholder text, otherwise from the label's date. In edit mode the
            // stored or last picked values are used as they are.
            if (tvCustomDate.getText().toString().equals(getResources().getString(R.string.plsase_choosen))) {
                year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
                month = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH) + 1;
                currentTimeMillis = System.currentTimeMillis();
            } else {
                dateTime = DateUtil2.parseToMillis(tvCustomDate.getText().toString(), "yyyy-MM-dd");
                year = DateUtil2.getCalendarField(dateTime, Calendar.YEAR);
                month = DateUtil2.getCalendarField(dateTime, Calendar.MONTH) + 1;
                currentTimeMillis = dateTime;
            }
            day = DateUtil2.getCalendarField(currentTimeMillis, Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog pickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                dialog.dismiss();
                AddDrinkAct.this.year = year;
                AddDrinkAct.this.month = month + 1;
                AddDrinkAct.this.day = day;
                // The text must stay in the yyyy-MM-dd form that checkDateTime parses and
                // isDayLimitReached compares against.
                String dateAndTime = AddDrinkAct.this.year + "-" + HeartUtils.formatTwoDigits(AddDrinkAct.this.month) + "-" + HeartUtils.formatTwoDigits(AddDrinkAct.this.day);
                tvCustomDate.setText(dateAndTime);
            }
        }, year, month - 1, day);

        pickerDialog.show(getSupportFragmentManager(), "pickerDialog");
    }

    /**
     * Checks run in the order content, date and time, per-day count, total count; the first
     * failure shows its toast and returns.
     */
    private void saveNewDrink() {
        if (HeartUtils.isEmptyValue(etPushContent.getText().toString().trim())) {
            showToast(R.string.input_push_content);
            return;
        }
        if (!checkDateTime()) {
            showToast(R.string.input_push_date_and_time);
            return;
        }

        if (isDayLimitReached()) {
            showToast(R.string.maximum_number_of_times);
            return;
        }
        if (isTotalLimitReached()) {
            showToast(R.string.schedules_total);
            return;
        }
        // Must be set before storeDrinkSchedule, which reads it into the stored entry.
        pushContent = etPushContent.getText().toString();
        storeDrinkSchedule();
        Session session = ZeronerMyApplication.getInstance().getSession();

        // The DrinkDao save runs whether or not storeDrinkSchedule stored the entry.
        TbV3DrinkModel tbV3DrinkModel = new TbV3DrinkModel(session.getUid() + "", session.getBluetoothDeviceId(), 1, year, month, day, hour, minute, "", etPushContent.getText().toString());
        DrinkDao.getInstance().saveDrink(tbV3DrinkModel);
        DrinkDao.getInstance().refreshDrinks();
        finish();
    }

    private boolean isDayLimitReached() {
        // Counts stored entries whose date equals the chosen date text. A count of 4 or more
        // blocks the save. In edit mode the entry being edited is not counted.
        int count = 0;
        List<TbV3DrinkModel> drinks = DrinkDao.getInstance().queryDrinks(2);
        for (int i = 0; i < drinks.size(); i++) {
            TbV3DrinkModel drink = drinks.get(i);
            // Builds yyyy-MM-dd with manual zero padding so it can equal the label text; month 3
            // becomes 03.
            String tmp = drink.getYear() + "-" + (drink.getMonth() < 10 ? "0" + drink.getMonth() : drink.getMonth()) + "-" + (drink.getDay() < 10 ? "0" + drink.getDay() : drink.getDay());
            if (tvCustomDate.getText().toString().equals(tmp) && !(isEditMode && drink.getId() == this.drink.getId())) {
                count++;
            }
        }
        return count >= 4;
    }

    private boolean isTotalLimitReached() {
        List<TbV3DrinkModel> drinks = DrinkDao.getInstance().queryDrinks(2);
        // Twenty or more entries from the same query block the save, and in edit mode the entry
        // being edited is included in that count.
        return drinks.size() >= 20;
    }

    /**
     * The dialog opens on the current hour and minute fields and uses the clock style read in
     * initView.
     */
    private void showTimePicker() {
        TimePickerDialog pickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                Session session = ZeronerMyApplication.getInstance().getSession();
                // The clock style is read again when a time is picked, so the label follows the
                // current setting even if it changed after initView.
                boolean isHourType24 = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""), "target_hour");
                if (isHourType24) {//24小时
                    AddDrinkAct.this.hour = hourOfDay;
                    AddDrinkAct.this.minute = minute;
                    tvCustomTime.setText(HeartUtils.formatTwoDigits(hourOfDay) + ":" + HeartUtils.formatTwoDigits(minute));
                } else {
                    // The fields keep the 0-23 hour in both styles and only the label is
                    // converted: 15 shows as 03 PM and 0 as 12 AM.
                    AddDrinkAct.this.hour = hourOfDay;
                    AddDrinkAct.this.minute = minute;
                    String amORpm = hourOfDay >= 12 ? "PM" : "AM";
                    hourOfDay = hourOfDay >= 12 ? (hourOfDay == 12 ? 12 : hourOfDay - 12) : hourOfDay;
                    String timeStr = hourOfDay == 0 ? "12" : (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "");
                    tvCustomTime.setText(timeStr + ":" + HeartUtils.formatTwoDigits(minute) + " " + amORpm);
                }
            }
        }, hour, minute, isHourType24);
        pickerDialog.show(getSupportFragmentManager(), "pickerDialog");
        Log.d("DrinkDebug", "showTimeDialog: " + hour + ":" + minute);
    }

    private void saveEditedDrink() {
        if (HeartUtils.isEmptyValue(etPushContent.getText().toString().trim())) {
            showToast(R.string.input_push_content);
            return;
        }
        if (!checkDateTime()) {
            showToast(R.string.input_push_date_and_time);
            return;
        }
        if (isDayLimitReached()) {
            showToast(R.string.maximum_number_of_times);
            return;
        }
        if (isTotalLimitReached()) {
            showToast(R.string.schedules_total);
        }
        // Set before updateDrink because storeDrinkSchedule reads it.
        pushContent = etPushContent.getText().toString();
        updateDrink();

        // After 300 ms on the main thread, the picked values are copied into drink, the same
        // object already passed with command 10000, and written through DrinkDao before the screen
        // closes.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Session session = ZeronerMyApplication.getInstance().getSession();

                drink.setBluetoothDeviceId(session.getBluetoothDeviceId());
                drink.setDay(day);
                drink.setEnable(1);
                drink.setMonth(month);
                drink.setYear(year);
                drink.setHour(hour);
                drink.setMinute(minute);
                drink.setPushContent(etPushContent.getText().toString());
                DrinkDao.getInstance().updateDrink(drink);
                DrinkDao.getInstance().refreshDrinks();
                finish();
            }
        }, 300);
    }

    private void updateDrink() {
        // Sends the drink under command 10000 before storeDrinkSchedule stores and announces the
        // alarm.
        Notification drinkMessage = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 10000, drink);
        sendNotification(drinkMessage);
        storeDrinkSchedule();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only hour and minute are kept. initView restores them before reading the intent, so in
        // edit mode the intent's values replace them.
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
    }

    @Override
    public void handNotification(INotification inotification) {
    }

    @Override
    public String[] listNotificationInterests() {
        // No interests are registered; this screen only sends notifications.
        return new String[0];
    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
        }
        goBack.setOnClickListener(this);
        tvRight.setText(R.string.save);
        tvRight.setOnClickListener(this);
        tvRight.setVisibility(View.VISIBLE);
        tvCustomDate.setOnClickListener(this);
        tvCustomTime.setOnClickListener(this);
        //判断显示12小时或24小时系统
        Session session = ZeronerMyApplication.getInstance().getSession();
        isHourType24 = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""), "target_hour");

        //判断是新增喝水项目还是编辑喝水项目
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Any extras at all switch to edit mode, and the model is taken from the data_value extra.
        if (extras != null) {
            isEditMode = true;
            drink = (TbV3DrinkModel) intent.getExtras().get("data_value");
            // Any value other than Drink_SAVE sends storeDrinkSchedule down its replace-by-id
            // path.
            drinkType = DrinkType.Drink_DELETE;
            mSelectedDrink = drink;
            // The label gets the yyyy-MM-dd text that checkDateTime parses and isDayLimitReached
            // compares against.
            tvCustomDate.setText(drink.getYear() + "-" + DateUtil2.padTwoDigits(drink.getMonth()) + "-" + DateUtil2.padTwoDigits(drink.getDay()));
            String finallyTime = getFinallyTime(drink.getHour(), drink.getMinute(), isHourType24);
            tvCustomTime.setText(finallyTime);
            etPushContent.setText(drink.getPushContent());
            hour = drink.getHour();
            minute = drink.getMinute();
            year = drink.getYear();
            month = drink.getMonth();
            day = drink.getDay();

        } else {
            isEditMode = false;
        }

        TextWatcher textWatch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // EditTextByteLimitWatcher wraps the empty watcher above with a limit of 52 for
        // etPushContent.
        EditTextByteLimitWatcher editTextByteLimitWatcher = new EditTextByteLimitWatcher(etPushContent, textWatch, 52);

        etPushContent.addTextChangedListener(editTextByteLimitWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.goBack:
                finish();
                break;
            case R.id.tvCustomDate:
                showDatePicker();
                break;
            case R.id.tvCustomTime://时间
                showTimePicker();
                break;
            case R.id.tvRight:
                // The save path is chosen by isEditMode, which initView set from the intent.
                if (isEditMode) {
                    saveEditedDrink();
                } else {
                    saveNewDrink();
                }
                break;
        }
    }
}
