/*
 * Base for the app's activities. onCreate locks portrait, adds the activity to the application's
 * activity list, colours or clears the status and nav bars according to fullScreen, and applies
 * the app font; finish and onDestroy remove it from that list again. onResume and onPause report
 * to PageTracker, and onResume also re-syncs the language. onStart may lay a one-time guide
 * overlay over the content. One lazily built ConfirmDialog carries every tip, and
 * checkDeviceConnected either confirms a live Bluetooth link or starts the matching prompt or
 * reconnect and returns false.
 */
package com.normevia.heart.activity.common;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.analytics.tracker.PageTracker;
import com.normevia.heart.R;
import com.normevia.heart.service.BluetoothService;
import com.normevia.heart.util.ConfirmDialog;
import com.normevia.heart.util.GuideRecord;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.UiUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.view.BaseActivity;

/**
 * 所有activity基类
 */
public abstract class PELMENEXBaseAct extends BaseActivity {
    /**
     * Subclasses set this before calling super.onCreate, because it is read there to pick
     * translucent bars and colours versus a plain full-screen window.
     */
    protected boolean fullScreen = false;

    /**
     * A single dialog is shared by all tips, so each showTipDialog call overwrites the title text
     * and the confirm listener of the last one.
     */
    private ConfirmDialog dialogHelper;
    /**
     * 0 keeps the guide overlay off; any other value, set through setGuideMode before onStart,
     * lets it be added.
     */
    private int guideMode = 0;
    /**
     * The overlay added last; while it is still attached, a repeat onStart does not add a second
     * one.
     */
    private View guideOverlay;

    /**
     * Lays guide_bg over the FrameLayout that holds my_content_view, once per activity class name.
     * It is marked shown only when tapped, so each onStart re-adds it, if it is not already on
     * screen, until the user taps it.
     */
    private void showGuideOverlay() {
        View view = getWindow().getDecorView().findViewById(R.id.my_content_view);
        // Layouts that have no my_content_view view get no overlay.
        if (view == null) {
            return;
        }
        if (GuideRecord.isShown(this, getClass().getName())) {
            return;
        }
        if (guideOverlay != null && guideOverlay.getParent() != null) {
            return;
        }
        ViewParent parent = view.getParent();
        // The overlay is added only when the content's parent is a FrameLayout, so it can stack on
        // top; any other parent means no overlay.
        if (parent instanceof FrameLayout) {
            final FrameLayout frameLayout = (FrameLayout) parent;
            final View guideView = getLayoutInflater().inflate(R.layout.guide_bg, null);
            // With guideMode 0 the inflated view is dropped here and nothing is added to the
            // screen.
            if (guideMode == 0) {
                return;
            }
            // Removing the overlay and marking it shown happen together on the tap, so from then
            // on the check above returns early for this activity class.
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frameLayout.removeView(guideView);
                    GuideRecord.markShown(getApplicationContext(), PELMENEXBaseAct.this.getClass().getName());
                }
            });
            guideOverlay = guideView;
            frameLayout.addView(guideView);
        }
    }

    /**
     * Takes effect at the next onStart, which is where showGuideOverlay runs.
     */
    protected void setGuideMode(int guideMode) {
        this.guideMode = guideMode;
    }


    /**
     * Sets or clears only the translucent-status bit and keeps the other window flags; it needs
     * API 19, which the caller checks.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Does nothing while the activity is finishing or when the dialog is null or already on
     * screen; any exception from show is printed and not rethrown.
     */
    public void showDialog(Dialog dialog) {
        try {
            if(!isFinishing()){
                if(dialog!=null&&!dialog.isShowing()){
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the shared dialog, replacing its title tail and confirm listener, and is skipped
     * while the activity is finishing.
     */
    public void showTipDialog(String tip, View.OnClickListener listener) {
        if (!isFinishing()) {
            getDialogHelper().setTitleTail(tip);
            getDialogHelper().setSureClickListener(listener);
            getDialogHelper().show();
        }
    }

    public void dismissDialog(Dialog dialog) {
        try {
            if(!isFinishing()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when Bluetooth is on and the link is up; every other path returns false
     * after starting something. With Bluetooth off it asks the user to enable it. With no bound
     * device it offers the bind screen. With a bound device it makes sure BluetoothService is
     * running and then asks for a connect.
     */
    public boolean checkDeviceConnected() {
        if (ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
            boolean isConnected = ZeronerMyApplication.getInstance().getBluetoothState().isConnect();
            if (isConnected) {
                return true;
            } else {
                final String deviceId = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId();
                if (HeartUtils.isEmptyValue(deviceId)) {//如果没有绑定设备直接跳到绑定页面
                    String tip = getResources().getString(R.string.device_not_bind);
                    showTipDialog(tip, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFinishing() && getDialogHelper().isShowing()) {
                                getDialogHelper().dismiss();
                            }
                            // The connection is checked again when the user taps, since it may
                            // have changed while the dialog was open; notification 1048612 is sent
                            // only if it is connected.
                            boolean isConnected = ZeronerMyApplication.getInstance().getBluetoothState().isConnect();
                            if (isConnected) {
                                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                            }
                            Intent it = new Intent(PELMENEXBaseAct.this, DeviceBindNewAct.class);
                            startActivity(it);
                        }
                    });
                } else {//如果该服务没有启动，而此时有绑定手表，则重新启动服务，并主动连接该设备
                   final boolean isServRun = HeartUtils.isBluetoothServiceRunning(this);
                    if (!isServRun) {
                        Logs.logPint("8888","服务已经关闭,正在启动....");
                        Intent it = new Intent(this, BluetoothService.class);
                        // From API 26 on, the service is started with startForegroundService;
                        // earlier versions use startService.
                        if(Build.VERSION.SDK_INT>=26){
                            startForegroundService(it);
                        }else {
                            startService(it);
                        }
                    }
                    // The 500 ms delay gives a just-started service time to come up before the
                    // connect request, which carries the bound device's id and name, is sent.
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
        } else {
            showEnableBluetoothTip();
        }
        return false;
    }


    /**
     * 通用的对话框
     *
     * @return ConfirmDialog
     */
    public ConfirmDialog getDialogHelper() {
        // Built on first use and tied to this activity.
        if (dialogHelper == null) {
            dialogHelper = new ConfirmDialog(this);
        }
        return dialogHelper;
    }

    /**
     * 蓝牙没有打开，提示打开蓝牙
     */
    protected void showEnableBluetoothTip() {
        String tip = getResources().getString(R.string.open_bluetooth_device);
        showTipDialog(tip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing() && getDialogHelper().isShowing()) {
                    getDialogHelper().dismiss();
                }
                // Opens the system request to turn on Bluetooth; no result is awaited, so the
                // caller has to check again later.
                Intent enri = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enri);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // onDestroy removes the activity too, so it leaves the list even when it is destroyed
        // without finish being called.
        ZeronerMyApplication.getInstance().getActivities().remove(this);
    }

    @Override
    protected void onDestroy() {
        ZeronerMyApplication.getInstance().getActivities().remove(this);
        super.onDestroy();
    }

    @Override
    public void handleException(SoftException ex) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so a subclass that changes fullScreen must do so before
        // calling this method.
        super.onCreate(savedInstanceState);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ZeronerMyApplication.getInstance().getActivities().add(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, normal screens get a translucent status bar and the
            // layout_middle_color bars, while full-screen ones get neither, with colour 0.
            setTranslucentStatus(!fullScreen);
            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            statusBarHelper.setStatusBarEnabled(!fullScreen);
            statusBarHelper.setStatusBarColor(fullScreen ? 0 : R.color.layout_middle_color);
            statusBarHelper.setNavBarEnabled(!fullScreen);
            statusBarHelper.setNavBarColor(fullScreen ? 0 : R.color.layout_middle_color);
        }
        UiUtil.applyFont(this, "fonts/HAL.ttf");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the PageTracker.onResume call below, so each visible period is reported.
        PageTracker.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onResume(this);
        // The language is re-synced on every resume, so a change made on another screen applies
        // when the user returns.
        HeartUtils.syncLanguageSetting(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay is checked on each start, so it reappears until the user taps it away.
        showGuideOverlay();
    }

    @Override
    public void registNotifications() {

    }


    @Override
    public void removeNotifications() {

    }
}
