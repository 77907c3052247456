/*
 * Edits the vibration settings of five reminder kinds: phone call, alarm, schedule, long sitting
 * and message. Each setting is a map holding a 0-based mode "index", a repeat count "number" and a
 * device "type" code. The list is read from the PrefUtil object stored under "shock" and is filled
 * with defaults when that object is absent. Each tapped row opens ShockModeSettingAct with a
 * request type from 0 to 9 and the current value, and the value it returns replaces the matching
 * map. Save stores the list and sends it as bytes through a Facede notification. Going back drops
 * unsaved edits, because only save writes the list.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_shock)
public class ShockAct extends PELMENEXBaseAct implements View.OnClickListener {
    /**
     * Each reminder kind has a mode row and a count row, each paired with a value label below.
     */
    @EWidget(id = R.id.shock_phone_model)
    RelativeLayout shockPhoneModel;
    @EWidget(id = R.id.shock_phone_times)
    RelativeLayout shockPhoneTimes;
    @EWidget(id = R.id.shock_alarm_model)
    RelativeLayout shockAlarmModel;
    @EWidget(id = R.id.shock_alarm_times)
    RelativeLayout shockAlarmTimes;
    @EWidget(id = R.id.shock_schedule_model)
    RelativeLayout shockScheduleModel;
    @EWidget(id = R.id.shock_schedule_times)
    RelativeLayout shockScheduleTimes;
    @EWidget(id = R.id.shock_longsit_model)
    RelativeLayout shockLongsitModel;
    @EWidget(id = R.id.shock_longsit_times)
    RelativeLayout shockLongsitTimes;
    @EWidget(id = R.id.shock_message_model)
    RelativeLayout shockMessageModel;
    @EWidget(id = R.id.shock_message_times)
    RelativeLayout shockMessageTimes;
    @EWidget(id = R.id.shock_phone_modelValue)
    TextView shockPhoneModelValue;
    @EWidget(id = R.id.shock_phone_timeValue)
    TextView shockPhoneTimeValue;
    @EWidget(id = R.id.shock_alarm_modelValue)
    TextView shockAlarmModelValue;
    @EWidget(id = R.id.shock_alarm_timeValue)
    TextView shockAlarmTimeValue;
    @EWidget(id = R.id.shock_schedule_modelValue)
    TextView shockScheduleModelValue;
    @EWidget(id = R.id.shock_schedule_timeValue)
    TextView shockScheduleTimeValue;
    @EWidget(id = R.id.shock_longsit_modelValue)
    TextView shockLongsitModelValue;
    @EWidget(id = R.id.shock_longsit_timeValue)
    TextView shockLongsitTimeValue;
    @EWidget(id = R.id.shock_message_modelValue)
    TextView shockMessageModelValue;
    @EWidget(id = R.id.shock_message_timeValue)
    TextView shockMessageTimeValue;

    @EWidget(id = R.id.goBack)
    ImageView backButton;
    @EWidget(id = R.id.tvRight)
    TextView saveText;

    /**
     * Five maps in fixed positions: 0 phone, 1 alarm, 2 schedule, 3 long sitting, 4 message.
     * Display, click and result handling all rely on this order.
     */
    ArrayList<Map<String, Integer>> modes;

    /**
     * 读取已保存的震动设置（没有时写入默认值）并显示
     */
    private void loadShockModes() {
        // The stored object must be a list of at least five maps, each with "index", "number" and
        // "type"; a shorter list fails on get and a missing key fails when it is unboxed.
        modes = (ArrayList<Map<String, Integer>>) PrefUtil.readObject(ZeronerMyApplication.getInstance(), "shock");
        HashMap<String, Integer> defShock1 = null;
        HashMap<String, Integer> defShock2 = null;
        HashMap<String, Integer> defShock3 = null;
        HashMap<String, Integer> defShock4 = null;
        HashMap<String, Integer> defShock5 = null;
        // Only when nothing is stored: each kind gets mode index 0 and count 5, with type codes 1,
        // 0, 5, 3, 2 for positions 0 to 4, and the defaults are saved at once.
        if (modes == null) {
            modes = new ArrayList<Map<String, Integer>>();
            defShock1 = new HashMap<String, Integer>();
            defShock1.put("index", 0);
            defShock1.put("number", 5);
            defShock1.put("type", 1);
            defShock2 = new HashMap<String, Integer>();
            defShock2.put("index", 0);
            defShock2.put("number", 5);
            defShock2.put("type", 0);
            defShock3 = new HashMap<String, Integer>();
            defShock3.put("index", 0);
            defShock3.put("number", 5);
            defShock3.put("type", 5);
            defShock4 = new HashMap<String, Integer>();
            defShock4.put("index", 0);
            defShock4.put("number", 5);
            defShock4.put("type", 3);
            defShock5 = new HashMap<String, Integer>();
            defShock5.put("index", 0);
            defShock5.put("number", 5);
            defShock5.put("type", 2);
            modes.add(defShock1);
            modes.add(defShock2);
            modes.add(defShock3);
            modes.add(defShock4);
            modes.add(defShock5);
            PrefUtil.saveObject(ZeronerMyApplication.getInstance(), "shock", modes);
        }
        Map<String, Integer> defShock1Map = modes.get(0);
        Map<String, Integer> defShock2Map = modes.get(1);
        Map<String, Integer> defShock3Map = modes.get(2);
        Map<String, Integer> defShock4Map = modes.get(3);
        Map<String, Integer> defShock5Map = modes.get(4);

        //闹钟
        shockAlarmModelValue.setText("mode " + (defShock2Map.get("index") + 1));
        shockAlarmTimeValue.setText(defShock2Map.get("number")
                + " "
                + getResources().getString(R.string.ci));

        //久坐
        shockLongsitModelValue.setText("mode " + (defShock4Map.get("index") + 1));
        shockLongsitTimeValue.setText(defShock4Map.get("number")
                + " "
                + getResources().getString(R.string.ci));

        //来电
        shockPhoneModelValue.setText("mode " + (defShock1Map.get("index") + 1));
        shockPhoneTimeValue.setText(defShock1Map.get("number")
                + " "
                + getResources().getString(R.string.ci));

        //日程
        shockScheduleModelValue.setText("mode " + (defShock3Map.get("index") + 1));
        shockScheduleTimeValue.setText(defShock3Map.get("number")
                + " "
                + getResources().getString(R.string.ci));

        //短信
        shockMessageModelValue.setText("mode " + (defShock5Map.get("index") + 1));
        shockMessageTimeValue.setText(defShock5Map.get("number")
                + " "
                + getResources().getString(R.string.ci));
    }

    /**
     * Replaces the map at position with a new map that keeps its type. When mdofiType is 1 the
     * count changes and the mode stays; any other value changes the mode and keeps the count. On
     * {index 0, number 5, type 0}, replaceMode(1, 1, 8) gives {index 0, number 8, type 0}.
     * Removing and then inserting at the same position keeps the list order and size.
     */
    private void replaceMode(int position, int mdofiType, int index) {
        Map<String, Integer> dataMode = modes.remove(position);
        int modeIndex = dataMode.get("index");
        int number = dataMode.get("number");
        int type = dataMode.get("type");

        Map<String, Integer> map = null;
        if (mdofiType == 1) {
            map = new HashMap<String, Integer>();
            map.put("index", modeIndex);
            map.put("number", index);
        } else {
            map = new HashMap<String, Integer>();
            map.put("index", index);
            map.put("number", number);
        }
        map.put("type", type);
        modes.add(position, map);
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void initView(View parent, Bundle savedInstanceState) {
        // The right-hand title text serves as the save button.
        saveText.setVisibility(View.VISIBLE);
        saveText.setText(getString(R.string.save));
        loadShockModes();
        bindClicks();
    }

    private void bindClicks() {
        shockPhoneModel.setOnClickListener(this);
        shockPhoneTimes.setOnClickListener(this);

        shockAlarmModel.setOnClickListener(this);
        shockAlarmTimes.setOnClickListener(this);

        shockScheduleModel.setOnClickListener(this);
        shockScheduleTimes.setOnClickListener(this);

        shockLongsitModel.setOnClickListener(this);
        shockLongsitTimes.setOnClickListener(this);

        shockMessageModel.setOnClickListener(this);
        shockMessageTimes.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveText.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShockModeSettingAct uses result code 0 on every exit, so this branch handles both its
        // save and its back; back returns the unchanged value, so the label and list stay as they
        // were.
        if (resultCode == 0) {
            // type / 2 is the list position and type % 2 selects mode (0) or count (1); type 7
            // updates the count of position 3, long sitting.
            switch (data.getIntExtra("type", 0)) {
                case 0:
                    shockPhoneModelValue.setText("mode " + (data.getIntExtra("number", 0) + 1));
                    replaceMode(0, 0, data.getIntExtra("number", 0));
                    break;
                case 1:
                    shockPhoneTimeValue.setText(data.getIntExtra("number", 0)
                            + " "
                            + getResources().getString(R.string.ci));
                    replaceMode(0, 1, data.getIntExtra("number", 0));
                    break;
                case 2:
                    shockAlarmModelValue.setText("mode " + (data.getIntExtra("number", 0) + 1));
                    replaceMode(1, 0, data.getIntExtra("number", 0));
                    break;
                case 3:
                    shockAlarmTimeValue.setText(data.getIntExtra("number", 0)
                            + " "
                            + getResources().getString(R.string.ci));
                    replaceMode(1, 1, data.getIntExtra("number", 0));
                    break;
                case 4:
                    shockScheduleModelValue.setText("mode " + (data.getIntExtra("number", 0) + 1));
                    replaceMode(2, 0, data.getIntExtra("number", 0));
                    break;
                case 5:
                    shockScheduleTimeValue.setText(data.getIntExtra("number", 0)
                            + " "
                            + getResources().getString(R.string.ci));
                    replaceMode(2, 1, data.getIntExtra("number", 0));
                    break;
                case 6:
                    shockLongsitModelValue.setText("mode " + (data.getIntExtra("number", 0) + 1));
                    replaceMode(3, 0, data.getIntExtra("number", 0));
                    break;
                case 7:
                    shockLongsitTimeValue.setText(data.getIntExtra("number", 0)
                            + " "
                            + getResources().getString(R.string.ci));
                    replaceMode(3, 1, data.getIntExtra("number", 0));
                    break;
                case 8:
                    shockMessageModelValue.setText("mode " + (data.getIntExtra("number", 0) + 1));
                    replaceMode(4, 0, data.getIntExtra("number", 0));
                    break;
                case 9:
                    shockMessageTimeValue.setText(data.getIntExtra("number", 0)
                            + " "
                            + getResources().getString(R.string.ci));
                    replaceMode(4, 1, data.getIntExtra("number", 0));
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every row opens the picker with request code 0, and the "type" extra identifies the row;
        // back and save build this intent but never use it.
        Intent intent = new Intent(this, ShockModeSettingAct.class);
        switch (v.getId()) {
            case R.id.shock_phone_model:
                intent.putExtra("type", 0);
                // Mode rows pass the current mode index and count rows pass the current count, and
                // the picker marks that row as selected.
                intent.putExtra("number", modes.get(0).get("index"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_phone_times:
                intent.putExtra("type", 1);
                intent.putExtra("number", modes.get(0).get("number"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_alarm_model:
                intent.putExtra("type", 2);
                intent.putExtra("number", modes.get(1).get("index"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_alarm_times:
                intent.putExtra("type", 3);
                intent.putExtra("number", modes.get(1).get("number"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_schedule_model:
                intent.putExtra("type", 4);
                intent.putExtra("number", modes.get(2).get("index"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_schedule_times:
                intent.putExtra("type", 5);
                intent.putExtra("number", modes.get(2).get("number"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_longsit_model:
                intent.putExtra("type", 6);
                intent.putExtra("number", modes.get(3).get("index"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_longsit_times:
                intent.putExtra("type", 7);
                intent.putExtra("number", modes.get(3).get("number"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_message_model:
                intent.putExtra("type", 8);
                intent.putExtra("number", modes.get(4).get("index"));
                startActivityForResult(intent, 0);
                break;
            case R.id.shock_message_times:
                intent.putExtra("type", 9);
                intent.putExtra("number", modes.get(4).get("number"));
                startActivityForResult(intent, 0);
                break;
            // Leaves without saving; edits made here were only in memory, so the next visit
            // reloads the stored list.
            case R.id.goBack:
                finish();
                break;
            // Save persists the whole list and then sends it with notification type 1048646, as
            // the bytes type, index, number of each mode in list order.
            case R.id.tvRight:
                PrefUtil.saveObject(ZeronerMyApplication.getInstance(), "shock", modes);
                ArrayList<Byte> modeBytes = new ArrayList<Byte>();
                for (Map<String, Integer> mode : modes) {
                    // byteValue keeps only the low 8 bits; the picker returns 0 to 15, so these
                    // values fit. The defaults send the bytes 1,0,5, 0,0,5, 5,0,5, 3,0,5, 2,0,5.
                    modeBytes.add(mode.get("type").byteValue());
                    modeBytes.add(mode.get("index").byteValue());
                    modeBytes.add(mode.get("number").byteValue());
                }
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048646,modeBytes));
                finish();
                break;
        }
    }
}
