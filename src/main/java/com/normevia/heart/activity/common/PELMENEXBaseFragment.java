/*
 * Base for the app's fragments, mirroring the activity base but checking getActivity for null
 * before touching dialogs or starting anything. A single ConfirmDialog, created lazily through
 * onRefreshComplete while the fragment is attached, carries every tip. checkDeviceReady first
 * checks a stored sdk_version value and then follows the same Bluetooth path as the activity's
 * check: confirm the link, prompt to enable or bind, or restart the service and ask for a connect.
 * onHiddenChanged re-syncs the language when the fragment is shown again.
 */
package com.normevia.heart.activity.common;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normevia.heart.R;
import com.normevia.heart.service.BluetoothService;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.UiUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.view.BaseFragment;

/**
 * 所有Fragment基类
 */
public abstract class PELMENEXBaseFragment extends BaseFragment {

    /**
     * Stays null until onRefreshComplete is called while the fragment is attached to an activity.
     */
    private ConfirmDialog dialogHelper;

    /**
     * Skipped when no dialog can be obtained, i.e. the fragment is detached, or when the activity
     * is finishing.
     */
    private void showTipDialog(String tip, View.OnClickListener listener) {
        if (onRefreshComplete() != null && getActivity() != null) {
            if(!getActivity().isFinishing()){
                onRefreshComplete().setTitleTail(tip);
                onRefreshComplete().setSureClickListener(listener);
                onRefreshComplete().show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtil.applyFont(getActivity(), "");
    }

    /**
     * Builds the dialog on first call when attached; if it was never built and the fragment is
     * detached, it returns null, which every caller checks for.
     */
    private ConfirmDialog onRefreshComplete() {
        if (dialogHelper == null && getActivity() != null) {
            dialogHelper = new ConfirmDialog(getActivity());
        }
        return dialogHelper;
    }

    /**
     * Does nothing when detached, finishing, null or already showing; any exception from show is
     * printed and not rethrown.
     */
    public void showDialog(Dialog dialog) {
        try {
            if(getActivity() != null){
                if(!getActivity().isFinishing()){
                    if(dialog!=null&&!dialog.isShowing()){
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when sdk_version is not 2, Bluetooth is on and the link is up. With
     * sdk_version equal to 2 it shows the DFUAct tip and returns false even when connected. The
     * Bluetooth-off case also sets tip and listener and falls through to the shared showTipDialog
     * below.
     */
    public boolean checkDeviceReady() {
        String tip;
        View.OnClickListener listener;
        int in=PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(),"sdk_version",0);
        if(in==2){
            tip = getResources().getString(R.string.intent_sdk_tip);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(), DFUAct.class);
                    startActivity(in);
                }
            };
        }else {
            if (ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
                boolean isConnected = ZeronerMyApplication.getInstance().getBluetoothState().isConnect();
                if (isConnected) {
                    return true;
                } else {
                    final String deviceId = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId();
                    if (HeartUtils.isEmptyValue(deviceId)) {//如果没有绑定设备直接跳到绑定页面

                        showTipDialog(getResources().getString(R.string.device_not_bind), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The fragment may have been detached while the dialog was open,
                                // so getActivity is checked again before dismissing or starting
                                // the bind screen.
                                if(getActivity()!=null&&!getActivity().isFinishing()){
                                    if (onRefreshComplete().isShowing()) {
                                        onRefreshComplete().dismiss();
                                    }
                                }
                                if(getActivity()!=null){
                                    boolean isConnected = ZeronerMyApplication.getInstance().getBluetoothState().isConnect();
                                    if (isConnected) {
                                        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                                    }
                                    Intent intent = new Intent(getActivity(), DeviceBindNewAct.class);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {//如果该服务没有启动，而此时有绑定手表，则重新启动服务，并主动连接该设备
                        // Runs the same service check and 500 ms delayed connect request as the
                        // activity version, only using the host activity to start the service.
                        boolean isServRun = HeartUtils.isBluetoothServiceRunning(getActivity());
                        if (!isServRun) {
                            Logs.logPint("8888","服务已经关闭,正在启动....");
                            Intent bs = new Intent(getActivity(), BluetoothService.class);
                            if(Build.VERSION.SDK_INT>=26){
                                getActivity().startForegroundService(bs);
                            }else {
                                getActivity().startService(bs);
                            }
                        }
                        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logs.logPint("8888","正在主动连接蓝牙服务....");
                                HashMap<String, String> map = new HashMap<>();
                                map.put("device_id", deviceId);
                                map.put("device_name", ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName());
                                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, map));
                            }
                        }, 500);
                    }
                }
                // Leaves here, skipping the shared showTipDialog below, because this branch has
                // already shown its own dialog or begun a reconnect.
                return false;
            } else {
                //蓝牙没有打开，提示打开蓝牙
                tip = getResources().getString(R.string.open_bluetooth_device);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity()!=null&&!getActivity().isFinishing()){
                            if (onRefreshComplete().isShowing()) {
                                onRefreshComplete().dismiss();
                            }
                        }
                        Intent enri = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enri);
                    }
                };
            }
        }
        showTipDialog(tip, listener);
        return false;

    }

    /**
     * Does nothing when detached, finishing, or when the dialog is null or not showing; any
     * exception from dismiss is printed.
     */
    public void dismissDialog(Dialog dialog) {
        try {
            if(getActivity() != null){
                if(!getActivity().isFinishing()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleException(SoftException ex) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the change to visible re-syncs the language, so a fragment shown again after a
        // language change picks it up.
        super.onHiddenChanged(hidden);
        if(!hidden){
            HeartUtils.syncLanguageSetting(getActivity());
        }
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }


}
