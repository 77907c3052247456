/*
 * Settings screen for the bound wristband. On resume, or when the fragment is shown again, it
 * reads per-device flags from SettingsStore and the language index from PrefUtil. It turns them
 * into on/off switch drawables, value labels and Boolean view tags. User changes go through
 * onClick: most items first pass checkDeviceReady, then toggle a switch, open a bottom action
 * sheet or confirm dialog, or navigate to another screen. Changes are written back to storage and
 * announced as "CMD_PROJECT_PUBLIC" notifications carrying numeric command codes. The only replies
 * handled are "RES_PROJECT_PUBLIC" notifications, which refresh the connection label and send a
 * broadcast.
 */
package com.normevia.heart.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindNameAct;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.DeviceInfoAct;
import com.normevia.heart.activity.common.DrinkListAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.PushMessageAct;
import com.normevia.heart.activity.common.SedentaryAct;
import com.normevia.heart.activity.setting.AlarmSettingAct;
import com.normevia.heart.activity.setting.ShockAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.BottomActionSheet;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

/**
 * 设置
 */
@ELayout(Layout = R.layout.fragment_setting)
public class SettingFragment extends PELMENEXBaseFragment implements View.OnClickListener {

    /**
     * Shows whether the bound device is connected or not; written only by onRefreshComplete.
     */
    @EWidget(id = R.id.tvBindName)
    private TextView bindStateView;
    /**
     * Shows the session's device name, or a fallback string when that name is empty.
     */
    @EWidget(id = R.id.tvBind)
    private TextView deviceNameView;
    /**
     * Row whose click asks for confirmation before syncing the device clock with the phone.
     */
    @EWidget(id = R.id.bluetoothTimeLayout)
    private RelativeLayout syncTimeLayout;
    /**
     * Created lazily and shared by the unbind and time-sync flows; each show replaces its title
     * and its confirm listener, so the most recently opened flow decides what the confirm button
     * does.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Each bottom sheet below is built once on first use and reused; its option listeners are
     * rebound on every open, so they capture the session current at that moment.
     */
    private BottomActionSheet unitDialog;
    private BottomActionSheet colorDialog;
    private BottomActionSheet languageDialog;
    private BottomActionSheet dateFormatDialog;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    /**
     * Hidden in initView; onClick still maps its id to the unbind confirmation.
     */
    @EWidget(id = R.id.tvRight)
    private TextView rightView;
    @EWidget(id = R.id.alarmLayout)
    private RelativeLayout alarmLayout;
    @EWidget(id = R.id.jiuZuoLayout)
    private RelativeLayout jiuZuoLayout;
    @EWidget(id = R.id.bindLayout)
    private RelativeLayout bindLayout;
    @EWidget(id = R.id.bluetoothMsgLayout)
    private RelativeLayout bluetoothMsgLayout;
    @EWidget(id = R.id.versionInfoLayout)
    private RelativeLayout versionInfoLayout;
    @EWidget(id = R.id.customPushMsgLayout)
    private RelativeLayout customPushMsgLayout;
    @EWidget(id = R.id.ShockLayout)
    private RelativeLayout shockLayout;
    /**
     * Displays open or close depending on isJiuZuoAlarmOn.
     */
    @EWidget(id = R.id.jiuZuoValueTextView)
    private TextView jiuZuoValueView;
    @EWidget(id = R.id.lightLayout)
    private RelativeLayout lightLayout;
    /**
     * A TextView used as a switch: the background drawable shows on/off and the tag holds the
     * current Boolean state read by onCheckBoxToggled.
     */
    @EWidget(id = R.id.lightCheckBox)
    private TextView lightCheckBox;
    @EWidget(id = R.id.fanzhuanCheckBox)
    private TextView gestureCheckBox;
    @EWidget(id = R.id.checkSportCheckBox)
    private TextView checkSportCheckBox;
    @EWidget(id = R.id.sleepCheckBox)
    private TextView sleepCheckBox;
    /**
     * Its tag is true when the per-device "target_yingzhi" flag is set, matching the english_unit
     * text.
     */
    @EWidget(id = R.id.unitValueTextView)
    private TextView unitValueView;
    @EWidget(id = R.id.changeColorTextView)
    private TextView colorValueView;
    @EWidget(id = R.id.changeLanguageTextView)
    private TextView languageValueView;
    /**
     * Its tag is the inverse of the stored "TARGET_FORMAT" flag: false while DD_MM is shown, true
     * while MM_DD is shown.
     */
    @EWidget(id = R.id.dateFormatTextView)
    private TextView dateFormatValueView;
    @EWidget(id = R.id.dateFormatLayout)
    private RelativeLayout dateFormatLayout;
    @EWidget(id = R.id.yingzhiLayout)
    private RelativeLayout unitLayout;
    @EWidget(id = R.id.heibaiqiehuanLayout)
    private RelativeLayout colorLayout;
    @EWidget(id = R.id.zhongyingqiehuanlayout)
    private RelativeLayout languageLayout;
    /**
     * Visible only for I6 models, decided in initView rather than by the model lists.
     */
    @EWidget(id = R.id.checkSportLayout)
    private RelativeLayout checkSportLayout;
    /**
     * Unlike most rows, this switch has no model-based visibility rule here.
     */
    @EWidget(id = R.id.hourCheckBox)
    private TextView hourCheckBox;

    /**
     * Saves the chosen language index app-wide, not per device. It then highlights the matching
     * option red and the other three blue_font: 0 Chinese, 1 English, 2 simple style, 3 Italian,
     * the same mapping refreshSettings uses for the label. For example, language 2 turns
     * simpleView red. An index outside 0..3 is still saved and sent, but no colors change.
     */
    private void setLanguageColors(int language, TextView chineseView, TextView englishView, TextView simpleView, TextView italianView) {
        PrefUtil.putInt(ZeronerMyApplication.getInstance(), "target_language", language);
        switch (language) {
            case 0:
                chineseView.setTextColor(getResources().getColor(R.color.red));
                englishView.setTextColor(getResources().getColor(R.color.blue_font));
                simpleView.setTextColor(getResources().getColor(R.color.blue_font));
                italianView.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 1:
                chineseView.setTextColor(getResources().getColor(R.color.blue_font));
                englishView.setTextColor(getResources().getColor(R.color.red));
                simpleView.setTextColor(getResources().getColor(R.color.blue_font));
                italianView.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 2:
                chineseView.setTextColor(getResources().getColor(R.color.blue_font));
                englishView.setTextColor(getResources().getColor(R.color.blue_font));
                simpleView.setTextColor(getResources().getColor(R.color.red));
                italianView.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 3:
                chineseView.setTextColor(getResources().getColor(R.color.blue_font));
                englishView.setTextColor(getResources().getColor(R.color.blue_font));
                simpleView.setTextColor(getResources().getColor(R.color.blue_font));
                italianView.setTextColor(getResources().getColor(R.color.red));
                break;
        }
        // Runs on every call, including the call showLanguageDialog makes just to paint the
        // current choice, so merely opening that sheet also sends the command once.
        sendProjectCommand(1048581, true);
    }

    /**
     * Posts a "CMD_PROJECT_PUBLIC" notification tagged with this mediator's name, passing the
     * command code and the boxed flag to the Notification.
     */
    private void sendProjectCommand(int command, boolean value) {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, command,
                Boolean.valueOf(value)));
    }

    /**
     * Flips one of the five switches. It reads the current state from the view tag, stores its
     * negation under the per-device key, and redraws from the value read back. It sends command
     * 1048581 with the new state, then flips the tag. Trace: tag true stores false, reads false,
     * shows ic_switch_off, sends false, and the tag becomes false.
     */
    private void onCheckBoxToggled(View checkbox) {
        final Session session = ZeronerMyApplication.getInstance().getSession();
        // Precondition: the tag must already hold a Boolean, as set by refreshSettings; unboxing a
        // null tag in the negation below would throw.
        Boolean isChecked = (Boolean)checkbox.getTag();
        Log.d("isChecked","checkBoxClick: "+isChecked);
        switch (checkbox.getId()) {
            case R.id.lightCheckBox:
                // Light and hour are read back with getSettingFlag, while gesture, check-sport and
                // sleep use getSettingBoolean with default true, the same readers refreshSettings
                // uses for each key.
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_light", !isChecked);
                if (SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_light")) {
                    lightCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                    // Both branches end the case with their own break; the command sent is the
                    // same either way, so only the drawable depends on the read-back value.
                    break;
                } else {
                    lightCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                    break;
                }
            case R.id.fanzhuanCheckBox:
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_gesture", !isChecked);
                if (SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_gesture", true)) {
                    gestureCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    gestureCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.checkSportCheckBox:
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_check_sport", !isChecked);
                if (SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_check_sport", true)) {
                    checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.sleepCheckBox:
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_sleep", !isChecked);
                if (SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_sleep", true)) {
                    sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            // Last case of the switch, so leaving its if/else simply exits the switch.
            case R.id.hourCheckBox:
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_hour", !isChecked);
                if (SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_hour")) {
                    hourCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    hourCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                }
        }
        // Updating the tag last keeps it in step with the stored value, so the next click negates
        // the state just saved.
        checkbox.setTag(Boolean.valueOf(!isChecked));
    }

    /**
     * Paints a two-option sheet and echoes the stored choice to the device. By default,
     * enabledOptionView gets blue_font and disabledOptionView the dialog text color. When the flag
     * for the option is true, the two are swapped and 1048581 is sent with true; otherwise it is
     * sent with false. Options: 1 "target_yingzhi", 2 "target_colorscreen", 3 "target_language";
     * any other value leaves the flag false. Callers use it both on open and after a choice, so
     * each sends a command.
     */
    private void setOptionColors(Session session, TextView enabledOptionView, TextView disabledOptionView, int option) {
        enabledOptionView.setTextColor(getResources().getColor(R.color.blue_font));
        disabledOptionView.setTextColor(getResources().getColor(R.color.buttom_dialog_text_color));
        boolean isSelected = false;
        switch (option) {
            case 1:
                isSelected = SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi");
                break;
            case 2:
                isSelected = SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen");
                break;
            case 3:
                isSelected = SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_language");
                break;
        }

        // Example: unit sheet with "target_yingzhi" true puts englishView in the dialog text color
        // and chineseView in blue_font, then sends true.
        if (isSelected) {
            enabledOptionView.setTextColor(getResources().getColor(R.color.buttom_dialog_text_color));
            disabledOptionView.setTextColor(getResources().getColor(R.color.blue_font));
            sendProjectCommand(1048581, true);
        } else {
            sendProjectCommand(1048581, false);
        }
    }

    /**
     * Shows each optional row only when the model string is an exact, case-sensitive entry of that
     * row's list. For example, "I6HR" shows the push, unit, shock and language rows but hides
     * color and light. "I5+5" shows only unit and light. A null or unknown model hides them all.
     */
    private void updateItemVisibility(String deviceModel) {
        List<String> customPushMsgList = new ArrayList<>();
        customPushMsgList.add("I7S");
        customPushMsgList.add("I7S2");
        customPushMsgList.add("I6HR");
        customPushMsgList.add("I6H9");
        customPushMsgList.add("I6NH");
        customPushMsgList.add("V6");
        List<String> unitList = new ArrayList<>();
        unitList.add("I7S");
        unitList.add("I7S2");
        unitList.add("I6HR");
        unitList.add("I6H9");
        unitList.add("I6NH");
        unitList.add("I5+5");
        new HashMap<>();
        List<String> colorList = new ArrayList<>();
        colorList.add("I7S");
        colorList.add("I7S2");
        List<String> lightList = new ArrayList<>();
        lightList.add("I5+5");

        List<String> shockList = new ArrayList<>();
        shockList.add("I6HR");
        shockList.add("I6H9");
        shockList.add("I6NH");
        List<String> languageList = new ArrayList<>();
        languageList.add("I7S");
        languageList.add("I7S2");
        languageList.add("I6HR");
        languageList.add("I6H9");
        languageList.add("I6NH");
        languageList.add("V6");
        List<String> dateFormatList = new ArrayList<>();
        languageList.add("I6HR");
        languageList.add("I6H9");
        languageList.add("I6NH");
        // Visibility is set for every row in one pass, so calling this again with another model
        // fully replaces the earlier result.
        customPushMsgLayout.setVisibility(customPushMsgList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        unitLayout.setVisibility(unitList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        colorLayout.setVisibility(colorList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        lightLayout.setVisibility(lightList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        shockLayout.setVisibility(shockList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        languageLayout.setVisibility(languageList.contains(deviceModel) ? View.VISIBLE : View.GONE);
        dateFormatLayout.setVisibility(dateFormatList.contains(deviceModel) ? View.VISIBLE : View.GONE);
    }

    /**
     * 刷新已绑定的手表状态
     */
    private void onRefreshComplete() {
        // Touches only the bind-state label; other labels are refreshed by refreshSettings.
        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
            bindStateView.setText(R.string.already_bind_connect);
        } else {
            bindStateView.setText(R.string.already_bind_not_connect);
        }
    }

    /**
     * Reads the "param_jiuzuo_json" preference: a JSON object keyed by Bluetooth device id whose
     * values are JSON strings holding "alerm_week_day". Returns true only when
     * HeartUtils.isBitSet(7, weekday value) holds. A missing preference, a missing device key
     * (optString gives an empty string) or unparsable JSON all yield false.
     */
    private boolean isJiuZuoAlarmOn() {
        String jiuZuoJson = PrefUtil.getString(getActivity(), "param_jiuzuo_json", "");

        // Returns early so an empty preference never reaches the JSON parser.
        if (HeartUtils.isEmptyValue(jiuZuoJson)) return false;

        try {
            if (!HeartUtils.isEmptyValue(jiuZuoJson)) {
                JSONObject obj = new JSONObject(jiuZuoJson);
                Session session = ZeronerMyApplication.getInstance().getSession();
                String jiuZuoValue = obj.optString(session.getBluetoothDeviceId());
                if (!HeartUtils.isEmptyValue(jiuZuoValue)) {
                    JSONObject jiuZuoObj = new JSONObject(jiuZuoValue);
                    int weekdayStatus = jiuZuoObj.optInt("alerm_week_day");
                    if (HeartUtils.isBitSet(7, weekdayStatus)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures are logged and swallowed; control falls to the final return false, so
            // the label shows close.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reloads every label, switch drawable and tag from storage; onCheckBoxToggled and the dialogs
     * depend on the tags set here. When connected, it also sends command 1048618 with no payload
     * before updating the views.
     */
    private void refreshSettings() {
        Session session = ZeronerMyApplication.getInstance().getSession();
        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect())
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
        onRefreshComplete();
        // The fallback string is used whenever HeartUtils reports the stored name as empty.
        deviceNameView.setText(HeartUtils.defaultIfEmpty(session.getBluetoothDeviceName(), getResources().getString(R.string.not_deivice_name)));
        deviceNameView.setVisibility(View.VISIBLE);

        if(!isJiuZuoAlarmOn())
        {
            jiuZuoValueView.setText(R.string.close);
        }
        else{
            jiuZuoValueView.setText(R.string.open);
        }

        // Light and hour use getSettingFlag with no explicit default, while gesture, check-sport
        // and sleep fall back to true when nothing is stored.
        boolean isLightOn = SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_light");
        if (isLightOn) {
            lightCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            lightCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        // The tag is set to the same value the drawable shows, which is what the next toggle
        // negates.
        lightCheckBox.setTag(isLightOn);

        boolean isFanZhuanOn = SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_gesture", true);
        if (isFanZhuanOn) {
            gestureCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            gestureCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        gestureCheckBox.setTag(isFanZhuanOn);

        boolean isCheckSportOn = SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_check_sport", true);
        if (isCheckSportOn) {
            checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        checkSportCheckBox.setTag(isCheckSportOn);

        boolean isSleepOn = SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "target_sleep", true);
        if (isSleepOn) {
            sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        sleepCheckBox.setTag(isSleepOn);

        // The default text is set first and replaced only when the flag is true, so a missing flag
        // shows the Chinese unit with tag false.
        unitValueView.setText(R.string.chinese_unit);
        if (SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi")) {
            unitValueView.setText(R.string.english_unit);
            unitValueView.setTag(true);
        } else {
            unitValueView.setTag(false);
        }
        colorValueView.setText(R.string.blcak_screen);
        if (SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen")) {
            colorValueView.setText(R.string.white_screen);
            colorValueView.setTag(true);
        } else {
            colorValueView.setTag(false);
        }
        // Default 2 applies when nothing is stored. Trace: a non-I6 model with 2 shows
        // Language_english, an I6 model with 2 shows simplestyle, and 3 shows Italian on any
        // model. Values outside 0..3 leave the label as it was.
        int language = PrefUtil.getInt(ZeronerMyApplication.getInstance(), "target_language", 2);
        // Without the simple style option, the default is shown as English
        switch (!HeartUtils.isI6Model() && language == 2 ? 1 : language) {
            case 0:
                languageValueView.setText(getResources().getString(R.string.Language_chinese));
                break;
            case 1:
                languageValueView.setText(getResources().getString(R.string.Language_english));
                break;
            case 2:
                languageValueView.setText(getResources().getString(R.string.simplestyle));
                break;
            case 3:
                languageValueView.setText(getResources().getString(R.string.language_italian));
                break;
        }

        // Read with the same getSettingFlag call onCheckBoxToggled uses for "target_hour", so the
        // redraw and the toggle agree.
        boolean isHourOn = SettingsStore.getSettingFlag(getActivity(), session.getBluetoothDeviceId(), "target_hour");
        if (isHourOn) {
            hourCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            hourCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        hourCheckBox.setTag(isHourOn);

        // "TARGET_FORMAT" defaults to true, so a device with no stored choice shows DD_MM.
        if (SettingsStore.getSettingBoolean(getActivity(), session.getBluetoothDeviceId(), "TARGET_FORMAT", true)) {
            dateFormatValueView.setText(getString(R.string.DD_MM));
            dateFormatValueView.setTag(false);
        } else {
            dateFormatValueView.setText(getString(R.string.MM_DD));
            dateFormatValueView.setTag(true);
        }
    }

    /**
     * Navigates through the base fragment's changeView, while the sedentary screen below is opened
     * with a plain startActivity.
     */
    private void openAlarmSetting(){
        changeView(AlarmSettingAct.class);
    }

    private void openSedentarySetting(){
        Intent intent = new Intent(getActivity(), SedentaryAct.class);
        startActivity(intent);
    }

    /**
     * Asks before unbinding; the dialog is shown only while the activity exists and is not
     * finishing.
     */
    private void showUnbindConfirm() {
        if (confirmDialog == null && getActivity() != null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        confirmDialog.setTitleTail(getResources().getString(R.string.is_aglin_bind_device));

        confirmDialog.setSureClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The order here is: mark the state disconnected, send 1048612, drop the session's
                // band id, record "from_where", and only then open the bind screen. Navigation is posted 200 ms
                // later instead of running inside the click.
                confirmDialog.dismiss();
                if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                    ZeronerMyApplication.getInstance().getBluetoothState().setConnect(false);
                    sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                }
                Session session = ZeronerMyApplication.getInstance().getSession();
                // The session is written back to the application after its device id is cleared,
                // so later reads of getSession see the unbound state.
                session.setBluetoothDeviceId("");
                ZeronerMyApplication.getInstance().setSession(session);
                // Stored only while the fragment is attached, since PrefUtil needs the activity as
                // context here.
                if(getActivity() != null)PrefUtil.putInt(getActivity(), "from_where", 284280);
                // Looper.myLooper is the looper of the thread running the click, so the delayed
                // navigation runs on that same thread.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    public void run() {
                        changeView(DeviceBindNewAct.class);
                    }
                }, 200);
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) confirmDialog.show();
    }

    /**
     * Confirms before sending 1048579, and that command goes out only while connected. The success
     * toast follows the send directly rather than waiting for any reply.
     */
    private void showTimeSyncConfirm() {
        if (confirmDialog == null && getActivity() != null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        confirmDialog.setTitleTail(getResources().getString(R.string.is_asyc_bluetooth_device_and_mobile_time));

        confirmDialog.setSureClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                    sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048579, null));
                    showToast(R.string.time_async_success);
                }
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) confirmDialog.show();

    }

    /**
     * Unit sheet built on the shared ui_ios_dialog layout; its make_photo and chosen_photo views
     * serve as the Chinese and English unit options. A choice stores "target_yingzhi" (true for
     * English), updates the row label, and repaints through setOptionColors, which also sends
     * 1048581.
     */
    private void showUnitDialog() {
        if (unitDialog == null) {
            unitDialog = new BottomActionSheet(getActivity(), R.layout.ui_ios_dialog);
        }
        final Session session = ZeronerMyApplication.getInstance().getSession();
        Window dialogWindow = unitDialog.getWindow();
        final TextView englishView = (TextView) dialogWindow.findViewById(R.id.chosen_photo);
        final TextView chineseView = (TextView) dialogWindow.findViewById(R.id.make_photo);

        chineseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(unitDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi", false);
                unitValueView.setText(R.string.chinese_unit);
                setOptionColors(session, englishView, chineseView, 1);
            }
        });
        chineseView.setText(R.string.chinese_unit);
        englishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(unitDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi", true);
                unitValueView.setText(R.string.english_unit);
                setOptionColors(session, englishView, chineseView, 1);

            }
        });
        englishView.setText(R.string.english_unit);

        TextView cancleView = (TextView) dialogWindow.findViewById(R.id.cancel);
        // Painting the current choice on open also sends 1048581 with the stored flag, before the
        // user picks anything.
        setOptionColors(session, englishView, chineseView, 1);
        cancleView.setTextColor(getResources().getColor(R.color.blue_font));
        showDialog(unitDialog);
    }

    /**
     * Date-format sheet on the same layout. Choosing MM/DD stores "TARGET_FORMAT" false and
     * choosing DD/MM stores true; either choice sends 1048581 with true. Unlike the unit and color
     * sheets, it applies no option coloring.
     */
    private void showDateFormatDialog() {
        if (dateFormatDialog == null) {
            dateFormatDialog = new BottomActionSheet(getActivity(), R.layout.ui_ios_dialog);
        }
        final Session session = ZeronerMyApplication.getInstance().getSession();
        Window dialogWindow = dateFormatDialog.getWindow();
        final TextView mmDdView = (TextView) dialogWindow.findViewById(R.id.make_photo);
        final TextView ddMmView = (TextView) dialogWindow.findViewById(R.id.chosen_photo);

        mmDdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(dateFormatDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "TARGET_FORMAT", false);
                dateFormatValueView.setText(getString(R.string.MM_DD));
                // The flag sent is true for both choices; the selected format is carried only by
                // the stored "TARGET_FORMAT" value.
                sendProjectCommand(1048581, true);
            }
        });

        mmDdView.setText(getString(R.string.MM_DD));
        ddMmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(dateFormatDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "TARGET_FORMAT", true);
                dateFormatValueView.setText(getString(R.string.DD_MM));
                sendProjectCommand(1048581, true);
            }
        });

        ddMmView.setText(getString(R.string.DD_MM));

        TextView cancleView = (TextView) dialogWindow.findViewById(R.id.cancel);
        cancleView.setTextColor(getResources().getColor(R.color.blue_font));
        showDialog(dateFormatDialog);
    }

    /**
     * Screen-color sheet: "target_colorscreen" true means white screen and false means black,
     * mirroring the label logic in refreshSettings.
     */
    private void showColorDialog() {
        if (colorDialog == null) {
            colorDialog = new BottomActionSheet(getActivity(), R.layout.ui_ios_dialog);
        }
        final Session session = ZeronerMyApplication.getInstance().getSession();
        Window dialogWindow = colorDialog.getWindow();
        final TextView blackScreenView = (TextView) dialogWindow.findViewById(R.id.make_photo);
        final TextView whiteScreenView = (TextView) dialogWindow.findViewById(R.id.chosen_photo);

        blackScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(colorDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen", false);
                colorValueView.setText(R.string.blcak_screen);
                setOptionColors(session, whiteScreenView, blackScreenView, 2);
            }
        });

        blackScreenView.setText(R.string.blcak_screen);
        whiteScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(colorDialog);
                SettingsStore.putSettingValue(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen", true);
                colorValueView.setText(R.string.white_screen);
                setOptionColors(session, whiteScreenView, blackScreenView, 2);
            }
        });

        whiteScreenView.setText(R.string.white_screen);

        TextView cancleView = (TextView) dialogWindow.findViewById(R.id.cancel);
        // As with the unit sheet, opening repaints from the stored flag and sends 1048581 with it.
        setOptionColors(session, whiteScreenView, blackScreenView, 2);
        cancleView.setTextColor(getResources().getColor(R.color.blue_font));
        showDialog(colorDialog);
    }

    /**
     * Language sheet: I6 models see the simple-style option in place of Chinese, and other models
     * see Chinese; English is shown for both. Each choice updates the row label and calls
     * setLanguageColors with its index, which saves the preference and sends the command.
     */
    private void showLanguageDialog() {
        if (languageDialog == null) {
            languageDialog = new BottomActionSheet(getActivity(), R.layout.ui_ios_dialog);
        }
        Window dialogWindow = languageDialog.getWindow();
        final TextView chineseView = (TextView) dialogWindow.findViewById(R.id.make_photo);
        TextView chineseLineView = (TextView) dialogWindow.findViewById(R.id.view_line_buttom);
        final TextView englishView = (TextView) dialogWindow.findViewById(R.id.chosen_photo);
        final TextView simpleView = (TextView) dialogWindow.findViewById(R.id.simpleStyle);
        TextView simpleLineView = (TextView) dialogWindow.findViewById(R.id.line_simple);
        TextView italianLineView = (TextView) dialogWindow.findViewById(R.id.italian_line);
        final TextView italianView = (TextView) dialogWindow.findViewById(R.id.italian_text);
        // The Italian option and its divider are hidden here for every model, whatever the stored
        // language.
        italianLineView.setVisibility(View.GONE);
        italianView.setVisibility(View.GONE);
        italianView.setText(getString(R.string.language_italian));
        if(HeartUtils.isI6Model())
        {
            simpleView.setVisibility(View.VISIBLE);
            simpleLineView.setVisibility(View.VISIBLE);
            chineseView.setVisibility(View.GONE);
            chineseLineView.setVisibility(View.GONE);
        }
        else
        {
            simpleView.setVisibility(View.GONE);
            simpleLineView.setVisibility(View.GONE);
            chineseView.setVisibility(View.VISIBLE);
            chineseLineView.setVisibility(View.VISIBLE);
        }

        simpleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(languageDialog);
                languageValueView.setText(R.string.simplestyle);
                setLanguageColors(2, chineseView, englishView,simpleView,italianView);
            }
        });
        simpleView.setText(R.string.simplestyle);
        chineseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(languageDialog);
                languageValueView.setText(R.string.Language_chinese);
                setLanguageColors(0, chineseView, englishView,simpleView,italianView);
            }
        });
        chineseView.setText(R.string.Language_chinese);
        englishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(languageDialog);
                languageValueView.setText(R.string.Language_english);
                setLanguageColors(1, chineseView, englishView,simpleView,italianView);

            }
        });
        italianView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(languageDialog);
                languageValueView.setText(R.string.language_italian);
                setLanguageColors(3, chineseView, englishView, simpleView, italianView);

            }
        });

        // Paints the current stored language (default 2) on open. This also rewrites the same
        // value and sends 1048581, as setLanguageColors always does.
        setLanguageColors(PrefUtil.getInt(ZeronerMyApplication.getInstance(), "target_language", 2), chineseView, englishView, simpleView,italianView);
        englishView.setText(R.string.Language_english);
        ((TextView) dialogWindow.findViewById(R.id.cancel)).setTextColor(getResources().getColor(R.color.blue_font));
        showDialog(languageDialog);
    }

    /**
     * Reacts only to "RES_PROJECT_PUBLIC" replies whose type is 1048599 or 1048626. It refreshes
     * the connection label, then sends a broadcast with a fixed action so other receivers can
     * react. Every other reply is ignored.
     */
    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            int command = notification.getType();
            if(command == 1048599 || command == 1048626) {
                onRefreshComplete();
                Intent intent = new Intent();
                intent.setAction("com.hinteen.time.broadcast");
                // getActivity is dereferenced directly, so this path needs the fragment to be
                // attached when the reply arrives.
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Framework errors delivered here are ignored.
     */
    @Override
    public void handleException(SoftException exception) {
    }

    /**
     * Runs after the annotated widgets are bound: it makes this fragment the click handler for
     * switches and rows, sets the title, hides the right-hand text, and applies model-based
     * visibility.
     */
    @Override
    public void initView(View view, Bundle bundle) {
        lightCheckBox.setOnClickListener(this);
        gestureCheckBox.setOnClickListener(this);
        checkSportCheckBox.setOnClickListener(this);
        sleepCheckBox.setOnClickListener(this);
        unitLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        hourCheckBox.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        jiuZuoLayout.setOnClickListener(this);
        customPushMsgLayout.setOnClickListener(this);
        bindLayout.setOnClickListener(this);
        syncTimeLayout.setOnClickListener(this);
        bluetoothMsgLayout.setOnClickListener(this);
        versionInfoLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shockLayout.setOnClickListener(this);
        titleView.setText(R.string.tv_setting);
        rightView.setVisibility(View.GONE);
        updateItemVisibility(HeartUtils.getBraceletModel());
        // Overrides the date-format visibility just set by updateItemVisibility, so that row
        // follows isI6Model alone.
        dateFormatLayout.setVisibility(HeartUtils.isI6Model() ? View.VISIBLE : View.GONE);
        dateFormatLayout.setOnClickListener(this);
        if(HeartUtils.isI6Model())
        {
            checkSportLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            checkSportLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only this name is subscribed, which is why handNotification checks for just
     * "RES_PROJECT_PUBLIC".
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    /**
     * Central click dispatcher. Cases that return handle the click themselves; cases that break
     * may set intentClass for the changeView call at the end. Device-dependent items run only when
     * checkDeviceReady is true and otherwise show a reconnect toast. The push-message,
     * version-info and date-format rows skip that check.
     */
    @Override
    public void onClick(View v) {
        Class intentClass = null;
        switch (v.getId()) {
            case R.id.lightCheckBox:
            case R.id.fanzhuanCheckBox:
            case R.id.checkSportCheckBox:
            case R.id.sleepCheckBox:
            case R.id.hourCheckBox:
                if(checkDeviceReady()) {
                    // Switch toggles go through this guard, so stored flags and tags change only
                    // while the device is ready.
                    onCheckBoxToggled(v);
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.tvRight:
                showUnbindConfirm();
                return;
            case R.id.bluetoothTimeLayout:
                if(checkDeviceReady()) {
                    showTimeSyncConfirm();
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.alarmLayout:
                if(checkDeviceReady()) {
                    openAlarmSetting();
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.jiuZuoLayout:
                if(checkDeviceReady()) {
                    openSedentarySetting();
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.bindLayout:
                if(checkDeviceReady()) {
                    // When the readiness check fails, intentClass stays null and the shared tail
                    // does not navigate.
                    intentClass = DeviceBindNameAct.class;
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                break;
            case R.id.bluetoothMsgLayout:
                intentClass = PushMessageAct.class;
                break;
            case R.id.customPushMsgLayout:
                if(checkDeviceReady()) {
                    intentClass = DrinkListAct.class;
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                break;
            case R.id.dateFormatLayout:
                // Opens its sheet directly and then breaks with intentClass still null, so no
                // navigation follows.
                showDateFormatDialog();
                break;
            case R.id.versionInfoLayout:
                intentClass = DeviceInfoAct.class;
                break;
            case R.id.goBack:
                getActivity().finish();
                return;
            case R.id.ShockLayout:
                if(checkDeviceReady()) {
                    intentClass = ShockAct.class;
                } else {
                    showToast(R.string.try_aglin_connect_device);
                }
                break;
            case R.id.yingzhiLayout:
                if(checkDeviceReady()){
                    showUnitDialog();
                }else{
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.heibaiqiehuanLayout:
                if(checkDeviceReady()){
                    showColorDialog();
                }else{
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            case R.id.zhongyingqiehuanlayout:
                if(checkDeviceReady()){
                    showLanguageDialog();
                }else{
                    showToast(R.string.try_aglin_connect_device);
                }
                return;
            default:
                break;
        }
        // Null means either the case needs no screen change or its readiness check failed.
        if(intentClass != null)
            changeView(intentClass);
    }

    /**
     * A fragment toggled with hide/show gets no onResume, so the settings are reloaded here each
     * time it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (!isHidden) {
            refreshSettings();
        }
    }

    /**
     * Reloads the settings on every resume, which also sets the switch tags that toggles read.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
    }

    /**
     * Left empty; the subscription comes from listNotificationInterests.
     */
    @Override
    public void registNotifications() {

    }

    /**
     * Left empty, with no extra cleanup on removal.
     */
    @Override
    public void removeNotifications() {

    }
}
