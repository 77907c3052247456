/*
 * Shows the app version, the bound bracelet's firmware version and, when the HADI5_BIND preference
 * is set, an entry to a DFU aid screen. The firmware text first comes from the stored
 * GUJIAN_VERSION setting. A type 1048618 request is then sent, and the type 1048594 reply replaces
 * the text and writes a device record with the new version through BraceletDeviceDao. Tapping the
 * firmware row opens one of two update screens, and only when a device is connected.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.heart.R;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.i6update.DeviceActivity;
import com.pelmenex.android_pelmenex_ble.util.AppConstants;

import org.belveto.framework.controller.util.imp.DevicesUtils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 设备信息
 *
 */
@ELayout(Layout = R.layout.activity_device_info)
public class DeviceInfoAct extends PELMENEXBaseAct implements OnClickListener {
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.appVersionTextView)
    private TextView appVersionView;
    @EWidget(id = R.id.gujianLayout)
    private RelativeLayout firmwareLayout;
    @EWidget(id = R.id.gujianTextView)
    private TextView firmwareTextView;

    @EWidget(id = R.id.DFUAid)
    private RelativeLayout dfuLayout ;

    /**
     * Kept across recreation through the "bean" key in the saved bundle; handNotification uses a
     * local of the same name and leaves this field unchanged.
     */
    BluetoothDeviceModel deviceModel;

    /**
     * With no bracelet bound, only a toast is shown. Otherwise an i6 bracelet opens DeviceActivity
     * and any other opens DFUAct.
     */
    private void openFirmwareUpdate() {

        if (HeartUtils.isNoBraceletBound(DeviceInfoAct.this)){
            Toast.makeText(this, R.string.device_update_tip, Toast.LENGTH_SHORT).show();

        }else {
          if (HeartUtils.isI6Bracelet(this)){
              Intent intent = new Intent(DeviceInfoAct.this, DeviceActivity.class);
              startActivity(intent);
          }else {
              Intent intent = new Intent(DeviceInfoAct.this, DFUAct.class);
              startActivity(intent);
          }

        }

    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                case 1048594:// 获取固件版本
                    BluetoothDeviceModel deviceModel = (BluetoothDeviceModel) notification.getObj();

                    if (null != deviceModel) {
                        firmwareTextView.setText(deviceModel.getDeviceVersion());
                        Session s = ZeronerMyApplication.getInstance().getSession();
                        // The record is built from the session's device name, id, user id and
                        // image path, with today's date as yyyy-MM-dd and the string "1".
                        TbV3BraceletDeviceModel device = new TbV3BraceletDeviceModel(s.getBluetoothDeviceName(), s.getBluetoothDeviceId(), "","", DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"), String.valueOf(s.getUid()), String.valueOf(1), s.getDeviceImagePath());
                        device.setBluetoothDeviceVersion(deviceModel.getDeviceVersion());
                        // The model is copied only when the reply carries a non-empty one, so a
                        // blank model never reaches updateDevice.
                        if (deviceModel.getDeviceModel() != null && !deviceModel.getDeviceModel().equals("")) {
                            device.setBluetoothDeviceModel(deviceModel.getDeviceModel());
                        }
                        BraceletDeviceDao.getInstance().updateDevice(String.valueOf(s.getUid()), s.getBluetoothDeviceId(), device);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void handleException(SoftException arg0) {

    }

    @Override
    public void initView(View arg0, Bundle arg1) {
        // arg1 is the saved state, so deviceModel is restored only when the activity is being
        // recreated.
        if (arg1 != null) {
            deviceModel = (BluetoothDeviceModel) arg1.getSerializable("bean");
        }
        titleView.setText(R.string.version_info);

        backButton.setOnClickListener(this);
        firmwareLayout.setOnClickListener(this);
        // The DFU aid row is shown and clickable only when the HADI5_BIND preference is true,
        // which defaults to false.
        boolean hadi5 = PrefUtil.getBoolean(ZeronerMyApplication.getInstance(),"HADI5_BIND",false);
        if (hadi5) {
            dfuLayout.setOnClickListener(this);
            dfuLayout.setVisibility(View.VISIBLE);
        } else  {
            dfuLayout.setVisibility(View.GONE);

        }
        // Shown as the app version followed by the BLE library's version in parentheses.
        appVersionView.setText(DevicesUtils.getVersion(this) + "(" + AppConstants.getVersion() + ")");

        String firmwareCode = SettingsStore.getSettingString(this,
                ZeronerMyApplication.getInstance().getSession()
                        .getBluetoothDeviceId(), "GUJIAN_VERSION");


        // Falls back to the "unknown" text when no firmware version is stored for the current
        // device.
        if (!HeartUtils.isEmptyValue(firmwareCode)) {
            firmwareTextView.setText(firmwareCode);
        } else {
            firmwareTextView.setText(R.string.unknow);
        }
        // The request is sent after the stored value is shown, so the screen shows the stored
        // version until the reply arrives.
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.goBack:
                finish();
                break;

            case R.id.gujianLayout:// 点击固件升级
                // The connection is checked before openFirmwareUpdate checks whether any bracelet
                // is bound.
                if (!checkDeviceConnected()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                openFirmwareUpdate();
                break;

            case R.id.DFUAid:
                Intent intent = new Intent(DeviceInfoAct.this,DFUAidAct.class);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_PROJECT_PUBLIC"
        };
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deviceModel != null) {
            outState.putSerializable("bean", deviceModel);
        }
    }
}
