/*
 * Checks whether the connected band has newer firmware and, if so, installs it through the Nordic
 * DFU service while showing each stage on a round progress view. initView sends two command
 * notifications and starts startUpdateCheck. A RES_PROJECT_PUBLIC reply carrying a
 * BluetoothDeviceModel starts a worker-thread check that compares the server version with the
 * device version and requires the firmware file to exist locally. Power replies set powerState,
 * and only the high state lets the user confirm. The round view's tag (4096 to 4099) selects what
 * a click does. confirmUpdate leads to prepareUpdate, then startDfuService, which polls once a
 * second for the device in DFU mode before starting DfuService; progress broadcasts come back
 * through dfuReceiver while the activity is resumed.
 */
package com.normevia.heart.activity.common;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.dfu.DfuScanner;
import com.normevia.heart.dfu.DfuService;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.http.HttpResultEntry;
import com.normevia.heart.ui.MetaballView;
import com.normevia.heart.ui.SleepRoundView;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.Power;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import no.nordicsemi.android.error.GattError;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.belveto.framework.controller.util.imp.SDCardUtils;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONException;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_dfu)
public class DFUAct extends PELMENEXBaseAct implements OnClickListener{
    /**
     * Stays empty until isUpdateAvailable finds a newer server version; prepareUpdate and the
     * polling task both refuse to start an update while it is empty.
     */
    private String firmwarePath = "";
    @EWidget(id = R.id.tvError)
    private TextView errorText;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.goBack)
    private ImageView goBackView;
    @EWidget(id = R.id.sleepView)
    public SleepRoundView sleepRoundView;

    @EWidget(id = R.id.metaballView)
    private MetaballView metaballView;
    /**
     * Null means no device info has arrived yet. It is set by notification type 1048594 or
     * restored from the saved state, and the 10-second timeout in startUpdateCheck tests it.
     */
    BluetoothDeviceModel bluetoothDeviceModel;

    /**
     * Written on the Timer thread in startDfuService and read later on the main thread when the
     * service intent is built.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * -1 means no power reply yet, 0 means the reported key code was 50 or less, and 1 means it
     * was above 50. Only 1 lets confirmUpdate run.
     */
    private int powerState = -1;

    private Timer pollTimer = null;
    /**
     * Reset to false on each startDfuService call and set once a DFU device is found, so that a
     * tick which is already running when the timer is cancelled cannot start a second service.
     */
    private boolean updateStarted = false;
    private DfuScanner dfuDeviceFinder;

    /**
     * Runs the pre-checks with a 3-second delay before each outcome. If Bluetooth is off or the
     * band is not connected, it shows an error. Otherwise it sends command 1048618 and, 10 seconds
     * later, reports a timeout if no device model has arrived. If the link drops during the first
     * delay, no branch runs and the view stays disabled with the animation showing.
     */
    private void startUpdateCheck(){
        sleepRoundView.setEnabled(false);
        sleepRoundView.setCurrentArc(0, 0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                metaballView.setVisibility(View.VISIBLE);
            }
        });

        if (!ZeronerMyApplication.getInstance().isBluetoothEnabled()){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 本地蓝牙没打开
                    metaballView.setVisibility(View.GONE);
                    errorText.setText(R.string.bluetooth_device_not_open);
                    errorText.setVisibility(View.VISIBLE);
                    sleepRoundView.setCurrentArc(0, 720);
                }
            }, 3000);
        }else {
            if (!ZeronerMyApplication.getInstance().getBluetoothState().isConnect()){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText(R.string.pelmenex_not_connect);
                        errorText.setVisibility(View.VISIBLE);
                        metaballView.setVisibility(View.GONE);
                        sleepRoundView.setCurrentArc(0, 720);
                    }
                }, 3000);
            }else {
                errorText.setVisibility(View.GONE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Connection is checked again because it may have changed during the
                        // 3-second delay.
                        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A model restored in initView is already non-null, so in that
                                    // case this timeout never shows.
                                    if (bluetoothDeviceModel == null) {
                                        metaballView.setVisibility(View.GONE);
                                        errorText.setText(R.string.connect_time_out);
                                        errorText.setVisibility(View.VISIBLE);
                                        // Tag 4097 makes the next click on the round view call
                                        // startUpdateCheck again.
                                        sleepRoundView.setTag(4097);
                                        sleepRoundView.setEnabled(true);
                                        sleepRoundView.setCurrentArc(0, 720);
                                    }
                                }
                            }, 10000);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Only progress and error broadcasts are handled. Log broadcasts also pass the filter but fall
     * through both branches.
     */
    private BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // EXTRA_DATA is either a percentage or a negative stage code. It goes to
                // updateProgress as its first argument, and the part counts are passed but never
                // used there.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);


                updateProgress(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // The error code is passed with isError true, so it reaches the default branch
                // unless it equals one of the stage codes -1 to -7.
                updateProgress(error, 0, 0, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(283);
                    }
                },200);
            }
        }
    };

    /**
     * Despite its name, the first parameter holds the value being reported: -1 to -7 are DFU
     * stages, and other values are a percentage or, when isError is true, an error code. The
     * second and third parameters are not read.
     */
    private void updateProgress(final int currentPart, int currentPart1, int totalParts,boolean isError) {
        switch (currentPart) {
            case -1:
                errorText.setText(R.string.dfu_status_connecting);
                break;
            case -2:
                errorText.setText(R.string.dfu_status_starting);
                break;
            case -3:
                errorText.setText(R.string.dfu_status_switching_to_dfu);
                break;
            case -4:
                errorText.setText(R.string.dfu_status_validating);
                break;
            case -5:
                errorText.setText(R.string.dfu_status_disconnecting);
                break;
            case -6:
                // On completion it sends command 1048618 again. After 200 ms it cancels
                // notification 283, stops the service and shows the up-to-date state, then closes
                // the screen a second later.
                errorText.setText(R.string.dfu_status_completed);

                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(283);
                        stopDfuService();
                        showLastVersion();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DFUAct.this.finish();
                            }
                        }, 1000);
                    }
                }, 200);
                break;
            case -7:
                errorText.setText(R.string.dfu_status_aborted);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(283);
                    }
                },200);
                // After an abort the view is re-enabled, but its tag is left unchanged, so a click
                // repeats whatever action the tag last selected.
                sleepRoundView.setEnabled(true);
                break;

            default:
                if (isError){
                    sleepRoundView.setEnabled(true);
                    showUploadError(currentPart);
                }else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a progress broadcast of 37 sets the arc to 37 and shows
                            // 37 through the R.string.progress format.
                            sleepRoundView.setProgress(currentPart);
                        }
                    });

                    errorText.setText(getString(R.string.progress, currentPart));
                }
        }
    }

    @Override
    public void handleException(SoftException arg0) {

    }

    /**
     * Only RES_PROJECT_PUBLIC notifications are handled. Type 1048594 carries the device model and
     * type 1048640 carries the battery power.
     */
    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            Log.d("hinteen", "handNotification: "+notification.getType());
            switch (notification.getType()) {
                case 1048594:
                    bluetoothDeviceModel = (BluetoothDeviceModel) notification.getObj();
                    metaballView.setVisibility(View.GONE);
                    final BluetoothDeviceModel deviceModel = bluetoothDeviceModel;
                    // The version check runs off the main thread because fetchFirmwareVersion
                    // makes a network request that waits for its result. The UI changes are then
                    // posted back to the main looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //如果版本没有变化则显示最新版本界面
                            final boolean isUpdate = deviceModel != null && isUpdateAvailable(deviceModel);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceModel != null) {
                                        if (!isUpdate) {
                                            errorText.setText(R.string.last_version);
                                            errorText.setVisibility(View.VISIBLE);
                                            metaballView.setVisibility(View.GONE);
                                            // Tag 4096 means up to date, and clicking the view
                                            // does nothing.
                                            sleepRoundView.setTag(4096);
                                            sleepRoundView.setEnabled(false);
                                            sleepRoundView.setCurrentArc(0, 720);
                                            return;
                                        }
                                    }
                                    if (deviceModel != null) {
                                        sleepRoundView.setEnabled(true);
                                        errorText.setText(R.string.click_update);
                                        errorText.setVisibility(View.VISIBLE);
                                        // Tag 4098 means an update is available. If power is
                                        // already known to be high, the confirm dialog opens at
                                        // once. Otherwise a toast shows: device_power when
                                        // powerState is 0, getting_device_power when it is still
                                        // -1.
                                        sleepRoundView.setTag(4098);
                                        sleepRoundView.setCurrentArc(0, 720);
                                        if (powerState == 1) {
                                            confirmUpdate();
                                            return;
                                        }
                                        int tmpData = powerState == 0 ? R.string.device_power : R.string.getting_device_power;
                                        showToast(tmpData);
                                        return;
                                    } else {
                                        errorText.setText(R.string.device_info_not_get);
                                        errorText.setVisibility(View.VISIBLE);
                                        // With no model, tag 4097 lets a click restart the whole
                                        // check.
                                        sleepRoundView.setTag(4097);
                                        sleepRoundView.setEnabled(true);
                                    }
                                    sleepRoundView.setCurrentArc(0, 720);
                                }
                            });
                        }
                    }).start();
                    break;
                case 1048640:
                    if (notification.getObj() instanceof Power) {
                        if (notification.getObj() != null) {
                            // Values above 50 count as high. For example, a key code of 51 sets
                            // powerState to 1, and 50 sets it to 0.
                            if (((Power) notification.getObj()).getKeyCode() > 50) {
                                powerState = 1;
                            } else {
                                powerState = 0;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the tag set by the other handlers. initView sets tag 4099 before attaching the
     * listener, so the cast always sees an Integer, and 4099 matches no case, so early clicks do
     * nothing.
     */
    private void onUpdateButtonClick(View view) {
        int code = (int) view.getTag();
        switch (code) {
            case 4097:
                startUpdateCheck();
                break;
            case 4096:

                break;
            case 4098:
                if (powerState == 1) {
                    confirmUpdate();
                    return;
                }
                int tmpData = powerState == 0 ? R.string.device_power : R.string.getting_device_power;
                showToast(tmpData);
                break;
        }
    }

    /**
     * Returns true only when the server version is newer and the firmware file exists at the path
     * built from the session. The model "I5+3" is never offered an update. getDeviceModel must not
     * return null, because equals is called on it. When the server is not newer, firmwarePath
     * keeps its previous value.
     */
    private boolean isUpdateAvailable(BluetoothDeviceModel deviceModel) {
        String deviceModelStr = deviceModel.getDeviceModel();
        String deviceVersion = deviceModel.getDeviceVersion();
        if (deviceModelStr.equals("I5+3")){
            return false;
        }
        String serverVersion = fetchFirmwareVersion(deviceModelStr);
        if (isVersionNewer(serverVersion, deviceVersion)) {
            firmwarePath = getFirmwarePath(deviceModel.getDeviceModel());
            if (!HeartUtils.isEmptyValue(firmwarePath)) {
                File file = new File(firmwarePath);
                if (!file.exists()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compares dot-separated parts numerically from left to right, and the first part that differs
     * decides. Parts that cannot be parsed count as 0 through the default passed in. Examples:
     * "1.2.10" against "1.2.9" gives true, because 10 is greater than 9. "1.3" against "1.3" gives
     * false. "2.0" against "1.9.9" gives false, because the part counts differ. An empty value on
     * either side also gives false.
     */
    private boolean isVersionNewer(String serverVersion, String deviceVersion) {
        if (!HeartUtils.isEmptyValue(serverVersion) && !HeartUtils.isEmptyValue(deviceVersion)) {
            String[] serverVersionSplitData = serverVersion.split("\\.");
            String[] deviceVersionSplitData = deviceVersion.split("\\.");
            if (serverVersionSplitData.length != deviceVersionSplitData.length) {
                return false;
            }
            for (int i = 0; i < serverVersionSplitData.length; i++) {
                String iSplitDataServer = serverVersionSplitData[i];
                String iSplitDataDevice = deviceVersionSplitData[i];
                if (HeartUtils.parseIntOrDefault(iSplitDataServer, 0) > HeartUtils.parseIntOrDefault(iSplitDataDevice, 0)) {
                    return true;
                } else if (HeartUtils.parseIntOrDefault(iSplitDataServer, 0) < HeartUtils.parseIntOrDefault(iSplitDataDevice, 0)) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string with no network, on a null reply, or on any caught exception, and
     * isVersionNewer treats that as not newer. Only "I7S", "I7S2", "I5+5" and "V6" are mapped to a
     * request model; for example, "I7S" is sent as "I7". Any other model is sent with no model
     * key.
     */
    private String fetchFirmwareVersion(String deviceModelStr) {
        if (!ServerSyncUtil.isNetworkConnected(ZeronerMyApplication.getInstance())) {
            return "";
        }
        String serverVersion = "";
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("company", "Iwon3");
            if (deviceModelStr.equals("I7S")) {
                jsonObj.put("model", "I7");
            } else if (deviceModelStr.equals("I7S2")) {
                jsonObj.put("model", "I72");
            } else if (deviceModelStr.equals("I5+5")) {
                jsonObj.put("model", "I5");
            } else if (deviceModelStr.equals("V6")) {
                jsonObj.put("model", "V6");
            }
            // The caught InterruptedException and ExecutionException show that this call waits for
            // the reply, which is why it must stay off the main thread.
            HttpResultEntry entry = ServerSyncUtil.sendApiRequest("firmware_check", jsonObj.toString());
            if (entry != null) {
                serverVersion = entry.getVersion();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return serverVersion;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When the stored sdk_version is 2, the activity is also finished explicitly after the
        // default back handling.
        int sdkVersion = PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(), "sdk_version", 0);
        if(sdkVersion == 2){
            this.finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                DFUAct.this.finish();
                break;
            case R.id.sleepView:
                onUpdateButtonClick(v);
                break;
        }
    }

    private void requestDeviceInfo() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048632, null));
    }

    private void showUploadError(int error) {
        // The shown number has bits 0x3000 cleared; for example, an error of 0x3005 is displayed
        // with the number 5 after the name from GattError.parse.
        showToast("Upload failed: " + GattError.parse(error) + " (" + (error & ~0x3000) + ")");
    }

    /**
     * Opens the dialog only while the band is connected. The dialog text changes when sdk_version
     * is 2. Confirming disables the view and shows the scanning text before prepareUpdate runs.
     */
    private void confirmUpdate() {
        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
            String tipTxt = getResources().getString(R.string.sure_update);
            int sdkVersion = PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(), "sdk_version", 0);
            if(sdkVersion == 2){
                tipTxt = getString(R.string.app_sdk_tip);
            }
            showTipDialog(tipTxt, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sleepRoundView.setEnabled(false);
                    getDialogHelper().dismiss();
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.scanner_devices);
                    prepareUpdate();
                }
            });
        } else {
            showToast(R.string.pelmenex_not_connect);
        }
    }

    private void prepareUpdate() {
        sleepRoundView.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a firmware path set, command 1048621 is sent, and DfuService setup begins 4
                // seconds later on the main looper. Without a path, the file error is shown and
                // the view is re-enabled so the user can try again.
                if (!HeartUtils.isEmptyValue(firmwarePath)) {
                    sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048621, null));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDfuService();
                        }
                    }, 4000);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setText(R.string.dfu_status_file_error);
                            sleepRoundView.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // the screen is paused never reach updateProgress.
        super.onResume();
        // Listen for DFU progress and errors
        LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, createDfuIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the polling task if the screen closes before a DFU device was found.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bluetoothDeviceModel != null) {
            // Saved under "bean", which is the key initView reads back after the activity is
            // recreated.
            outState.putSerializable("bean", bluetoothDeviceModel);
        }
    }

    /**
     * Shows the same up-to-date state that handNotification uses, but leaves the arc as it is.
     */
    private void showLastVersion() {
        errorText.setText(R.string.last_version);
        errorText.setVisibility(View.VISIBLE);
        metaballView.setVisibility(View.GONE);
        sleepRoundView.setTag(4096);
        sleepRoundView.setEnabled(false);
    }

    /**
     * Starts a scan, then polls every second starting at once, on the Timer's thread, for the DFU
     * device that matches the session's device id. The first tick that finds it, with a firmware
     * path still set, cancels the timer and posts the DfuService start to the main thread. If no
     * device is found, polling continues until onDestroy.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startDfuService() {
        dfuDeviceFinder = new DfuScanner(this, null, false);
        dfuDeviceFinder.startScanIfIdle();

        updateStarted = false;
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                bluetoothDevice = dfuDeviceFinder.findDfuDevice(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId());
                Logs.logPint("DFU升级-->", "+++++++++++++++++++++++1");
                if (bluetoothDevice != null && !HeartUtils.isEmptyValue(firmwarePath) && !updateStarted) {
                    Logs.logPint("DFU升级-->", "+++++++++++++++++++++++2");
                    updateStarted = true;
                    pollTimer.cancel();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setText(R.string.dfu_updateing);
                            final Intent service = new Intent(DFUAct.this, DfuService.class);
                            final File file = new File(firmwarePath);
                                final Uri uri = Uri.fromFile(file);
                                // The address and name come from the device found in DFU mode, not
                                // from the bonded band.
                                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", bluetoothDevice.getAddress());
                                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", bluetoothDevice.getName());
                                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
                                // The file type is chosen by the extension after the last dot:
                                // "hex" gives type 4 and "zip" gives type 0. Any other extension
                                // starts the service with no file type or MIME type extras. The
                                // library opens the file by its path (a file URI would go first).
                                if("hex".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))){
                                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
                                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                                }else if("zip".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))){
                                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
                                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
                                }
                            // From Android O, a service started while the app may be in the
                            // background has to be started as a foreground service.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(service);
                            } else {
                                startService(service);
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Registers the progress, error and log actions, and these broadcasts reach dfuReceiver
     * through LocalBroadcastManager only.
     */
    private static IntentFilter createDfuIntentFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

        return filter;
    }

    private void stopDfuService() {
        stopService(new Intent(this, DfuService.class));
    }

    /**
     * Builds the path as the framework disk cache "dfu" folder, a separator, and the file name
     * stored in the session. It returns an empty string when the SD card is not available, when no
     * file name is stored, or when any exception is thrown. The deviceModel argument is not used.
     */
    public String getFirmwarePath(String deviceModel) {
        Session session = ZeronerMyApplication.getInstance().getSession();
        String filePath = "";
        try {
            //没有内存卡时返回空路径
            if (SDCardUtils.sdIsAvailable()) {
                String firmwareFileName = session.getFirmwareFileName();
                if (!HeartUtils.isEmptyValue(firmwareFileName)) {
                    File f = BitmapUtils.getDiskCacheDir(
                            FrameworkApplication.getFrameworkInstance(),
                            "dfu");
                    String dfuFolderPath = f.getAbsolutePath();
                    filePath = dfuFolderPath + File.separator
                            + firmwareFileName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            filePath = "";
        }
        return filePath;
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }
    @Override
    public void initView(View view, Bundle arg1) {
        // A model restored here means the 10-second timeout in startUpdateCheck will not fire,
        // even if no fresh reply arrives.
        if (arg1 != null) {
            bluetoothDeviceModel = (BluetoothDeviceModel) arg1.getSerializable("bean");
        }
        sleepRoundView.setTag(4099);
        titleText.setText(R.string.pelmenex_update);
        goBackView.setOnClickListener(this);
        sleepRoundView.setOnClickListener(this);
        // Command 1048632 is sent before the checks start, and its reply is handled in
        // handNotification like any other.
        requestDeviceInfo();
        startUpdateCheck();
    }
}
