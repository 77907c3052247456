/*
 * Lists the alarms stored for the connected Bluetooth device and opens AlarmAddAct to add or edit
 * one. loadAlarms parses this device's JSON array from the "param_json" preference into AlarmModel
 * rows for AlarmListAdapter, turning each stored week mask into a repeat flag and a day string.
 * The title-bar text opens AlarmAddAct in ALARM_SAVE mode unless six alarms already exist. A
 * tapped row opens it in ALARM_DELETE mode with that alarm. RES_PROJECT_PUBLIC notifications of
 * types 1048583 and 1048610 make the list reload.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.adapter.AlarmListAdapter;
import com.normevia.heart.model.AlarmModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONObject;

@ELayout(Layout = R.layout.acitivty_alarm_setting)
public class AlarmSettingAct extends PELMENEXBaseAct
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    @EWidget(id = R.id.title)
    private TextView titleView;

    @EWidget(id = R.id.listView)
    private ListView alarmList;

    @EWidget(id = R.id.tvRight)
    private TextView addTextView;

    @EWidget(id = R.id.btnAddAlarm)
    private Button addAlarmButton;

    private AlarmListAdapter alarmAdapter;
    /**
     * Created once in initView and handed to the adapter. loadAlarms empties and refills this same
     * list object rather than assigning a new one.
     */
    private ArrayList<AlarmModel> alarmModels;

    private void loadAlarms() {
        String param = PrefUtil.getString(this, "param_json", "");
        // Cleared first so that a missing preference or device entry leaves an empty list instead
        // of stale rows.
        alarmModels.clear();
        if (HeartUtils.isEmptyValue(param)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(param);
            String alarm = jsonObject.optString(
                    ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
            if (HeartUtils.isEmptyValue(alarm)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(alarm);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that are not JSON objects are skipped. Fields are parsed from their
                // string values with a default of 0.
                JSONObject tempObj = jsonArray.optJSONObject(i);
                if (tempObj != null) {
                    AlarmModel model = new AlarmModel();
                    model.setAlarmId(HeartUtils.parseIntOrDefault(tempObj.optString("id"), 0));
                    model.setHour(HeartUtils.parseIntOrDefault(tempObj.optString("hour"), 0));
                    model.setMinute(HeartUtils.parseIntOrDefault(tempObj.optString("minute"), 0));

                    // Bit 7 of the mask becomes the row's checked flag and bits 0 to 6 its day
                    // text. The full mask is kept so that AlarmAddAct.loadAlarm can rebuild the
                    // day list from it.
                    int week = HeartUtils.parseIntOrDefault(tempObj.optString("week"), 0);
                    model.setIsCheck(isRepeatEnabled(week));
                    model.setDay(formatWeekDays(week));
                    model.setWeek(week);
                    alarmModels.add(model);
                }
            }
        } catch (Exception e) {
            // A parse error stops the reading, and rows already added stay in the list.
            e.printStackTrace();
        }
    }

    private void onAlarmsUpdated(INotification mINotification) {
        // Reloads from the preference before telling the adapter, so the rows show what
        // AlarmAddAct just wrote; the notification payload is not used.
        loadAlarms();
        alarmAdapter.notifyDataSetChanged();
    }

    private boolean isAlarmEmpty(String param) {
        // The store counts as empty with no preference, no device id, no entry for the device, or
        // an empty array. A parse error falls through and returns false.
        if (HeartUtils.isEmptyValue(param)) {
            return true;
        }
        if (HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().
                getSession().getBluetoothDeviceId())) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(param);
            String alarm = jsonObject.optString(
                    ZeronerMyApplication.getInstance().
                            getSession().getBluetoothDeviceId());
            if (HeartUtils.isEmptyValue(alarm)) {
                return true;
            }
            JSONArray jsonArray = new JSONArray(alarm);
            if (jsonArray.length() == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openAddAlarm() {
        String param = PrefUtil.getString(this, "param_json", "");
        // An empty store skips the limit check and opens the add screen directly.
        if (isAlarmEmpty(param)) {
            Intent intent = new Intent(this, AlarmAddAct.class);
            intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_SAVE);
            startActivity(intent);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String alarm = jsonObject.optString(
                        ZeronerMyApplication.getInstance().
                                getSession().getBluetoothDeviceId());
                if (HeartUtils.isEmptyValue(alarm)) {
                    return;
                }
                JSONArray jsonArray = new JSONArray(alarm);
                // At most six alarms are allowed per device; with six or more stored, only a toast
                // is shown.
                if (jsonArray.length() >= 6) {
                    showToast(R.string.alerm_more);
                } else {
                    Intent intent = new Intent(this, AlarmAddAct.class);
                    intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_SAVE);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Bit 7 of the week mask holds the repeat flag
    private boolean isRepeatEnabled(int week) {
        return HeartUtils.isBitSet(7, week);
    }

    private String formatWeekDays(int week) {
        // Names follow a fixed bit order: bit 0 uses the sunday string, bit 1 saturday, and so on
        // down to bit 6 monday. With bits 0 and 6 set, the result is sunday then monday, joined by
        // a comma with the trailing comma cut. Bit 7 adds no text.
        StringBuffer buffer = new StringBuffer();
        if (HeartUtils.isBitSet(7, week)) {
            buffer.append("");
        }
        if (HeartUtils.isBitSet(0, week)) {
            buffer.append(getResources().
                    getString(R.string.sunday) + ",");
        }
        if (HeartUtils.isBitSet(1, week)) {
            buffer.append(getResources().
                    getString(R.string.saturday) + ",");
        }
        if (HeartUtils.isBitSet(2, week)) {
            buffer.append(getResources().getString(R.string.friday) + ",");
        }
        if (HeartUtils.isBitSet(3, week)) {
            buffer.append(getResources().getString(R.string.thursday) + ",");
        }
        if (HeartUtils.isBitSet(4, week)) {
            buffer.append(getResources().getString(R.string.wednesday) + ",");
        }
        if (HeartUtils.isBitSet(5, week)) {
            buffer.append(getResources().getString(R.string.tuesday) + ",");
        }
        if (HeartUtils.isBitSet(6, week)) {
            buffer.append(getResources().getString(R.string.monday) + ",");
        }
        if (buffer.length() > 0) {
            return buffer.toString().substring(0, buffer.length() - 1);
        }
        return buffer.toString();
    }

    @Override
    public void handNotification(INotification mINotification) {
        if ("RES_PROJECT_PUBLIC".
                equals(mINotification.getName())) {
            int type = mINotification.getType();
            // These are the same type numbers AlarmAddAct uses after a save and after a delete.
            if (type == 1048583 ||
                    type == 1048610) {
                onAlarmsUpdated(mINotification);
            }
        }
    }

    @Override
    public void handleException(SoftException mException) {
    }

    @Override
    public void initView(View convertView, Bundle savedInstanceState) {
        backButton.setOnClickListener(this);
        addTextView.setOnClickListener(this);
        this.titleView.setText(R.string.alerm_setting);

        alarmModels = new ArrayList<AlarmModel>();
        loadAlarms();
        final Session mSession = ZeronerMyApplication.getInstance().getSession();
        // The 24-hour choice is read once here for the current device and passed to the adapter.
        final boolean use24Hour = SettingsStore.getSettingFlag(
                ZeronerMyApplication.getInstance(),
                HeartUtils.defaultIfEmpty(mSession.getBluetoothDeviceId(), ""),
                "target_hour");
        alarmAdapter = new AlarmListAdapter(this, alarmModels, use24Hour);
        alarmList.setAdapter(alarmAdapter);
        alarmList.setDivider(null);
        alarmList.setDividerHeight(0);
        alarmList.setOnItemClickListener(this);
        addTextView.setVisibility(View.VISIBLE);
        addTextView.setText(R.string.add_alerm);
        // New alarms are added through the title-bar text view, and the separate add button stays
        // hidden.
        addAlarmButton.setVisibility(View.GONE);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                this.finish();
                break;
            case R.id.tvRight:
                openAddAlarm();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The model carries the id, the time and the full week mask, which AlarmAddAct reads in
        // ALARM_DELETE mode to edit or delete that entry.
        AlarmModel tempModel = (AlarmModel) parent.getItemAtPosition(position);
        if (tempModel == null) {
            return;
        }
        Intent intent = new Intent(this, AlarmAddAct.class);
        intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_DELETE);
        intent.putExtra("data_value", tempModel);
        startActivity(intent);
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }
}
