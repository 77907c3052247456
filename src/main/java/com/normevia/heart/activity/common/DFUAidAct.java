/*
 * Runs a firmware update for a nearby Bluetooth device. When the screen opens it checks that
 * Bluetooth is on, then scans once a second for a device in update mode, asks the server for
 * firmware that matches the device's model, and downloads it. updateHandler receives the
 * downloaded path and enables the round view. Tapping the view and confirming starts DfuService
 * with the found device and that file. The service reports back through local broadcasts to
 * dfuReceiver, and updateProgress turns these into text and progress. On completion,
 * updateProgress stops the service and closes the screen.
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
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.dfu.DfuScanner;
import com.normevia.heart.dfu.DfuService;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.http.HttpResultEntry;
import com.normevia.heart.ui.SleepRoundView;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONException;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_dfu_aid)
public class DFUAidAct extends PELMENEXBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.sleepView)
    public SleepRoundView sleepView;
    @EWidget(id = R.id.tvError)
    private TextView errorText;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    /**
     * Only carried across recreation under the "bean" key. Nothing else in this class reads it.
     */
    BluetoothDeviceModel deviceModel;
    /**
     * Written by the scan timer thread on every tick, and read by startDfuService for the address
     * and name sent to the service.
     */
    private BluetoothDevice device;
    private DfuScanner deviceScanner;
    /**
     * Stays empty until updateHandler receives a download path. startDfuService builds the
     * firmware file from whatever it holds at that moment.
     */
    private String firmwarePath = "";

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // A first launch has no saved state, so deviceModel stays null.
        if (savedInstanceState != null) {
            deviceModel = (BluetoothDeviceModel) savedInstanceState.getSerializable("bean");
        }
        // This tag is replaced by a different value in showLastVersion once an update completes.
        sleepView.setTag(4099);
        titleView.setText(R.string.pelmenex_update);
        backButton.setOnClickListener(this);
        sleepView.setOnClickListener(this);
        // Runs on every initView, including after recreation, so the scan starts over each time.
        startUpdateCheck();

    }


    private void startUpdateCheck() {
        // The round view opens the confirm dialog when tapped, so it stays disabled until
        // updateHandler has a firmware path.
        sleepView.setEnabled(false);
        sleepView.setCurrentArc(0, 0);
        // When Bluetooth is off, only an error is shown after 3 seconds. No scan starts, and
        // nothing in this class checks again.
        if (!ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    errorText.setText(R.string.bluetooth_device_not_open);
                    errorText.setVisibility(View.VISIBLE);
                    sleepView.setCurrentArc(0, 720);
                    return;
                }
            }, 3000);
        } else {
            startScan();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When deviceModel is null no key is written, so the restored activity also gets null.
        if (deviceModel != null) {
            outState.putSerializable("bean", deviceModel);
        }
    }

    @Override
    public void handleException(SoftException anException) {
    }

    @Override
    public void handNotification(INotification aNoti) {
        // Only logs the notification type, and takes no other action.
        if ("RES_PROJECT_PUBLIC".equals(aNoti.getName())) {
            Log.d("hinteen", "handNotification: " + aNoti.getType());
            aNoti.getType();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reads a stored int that defaults to 0 when absent. When it is 2, finish() runs after the
        // default back handling.
        int sdkVersion = PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(), "sdk_version", 0);

        if (sdkVersion == 2) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sleepView:
            showUpdateConfirm();
            break;
        case R.id.goBack:
            finish();
            break;
        }
    }

    /**
     * Created on the thread that builds the activity, so messages from the download run on the
     * main thread. A message with a positive what carries the file path in obj. Any other message
     * is ignored, which leaves the "uploading" text on screen.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > 0) {
                firmwarePath = (String) msg.obj;
                errorText.setText(getString(R.string.add_ready));
                sleepView.setEnabled(true);
            }
        }

    };

    private void downloadFirmware(final String modelName) {
        // When there is no network this returns after a toast. Nothing restarts the check or the
        // download later.
        if (!ServerSyncUtil.isNetworkConnected(ZeronerMyApplication.getInstance())) {
            showToast("Network error!");
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // "I5+3" is the value detectModel returns for names it does not recognise, so
                // those devices never query the server.
                if (modelName.equals("I5+3")) {
                    return;
                }

                JSONObject jo = new JSONObject();

                try {
                    jo.put("company", "Iwon3");
                    // Maps the detected name to the model the server expects. For example, a
                    // device named "I7S-x" becomes "I7S2" and is sent as model "I72". A name
                    // matching no branch sends only the company field.
                    if (modelName.equals("I7S")) {
                        jo.put("model", "I7");
                    } else if (modelName.equals("I7S2")) {
                        jo.put("model", "I72");
                    } else if (modelName.equals("I5+5")) {
                        jo.put("model", "I5");
                    } else if (modelName.equals("V6")) {
                        jo.put("model", "V6");
                    }

                    // A blocking request that runs on this worker thread. Its InterruptedException
                    // and ExecutionException are only printed below.
                    HttpResultEntry entry = ServerSyncUtil.sendApiRequest("firmware_check", jo.toString());
                    // A null entry or a refusal (code != 0, no path) ends silently and the screen
                    // keeps its previous text.
                    if (entry != null && entry.getCode() == 0) {
                        // This runs on a worker thread, so the text change is posted to the main
                        // looper.
                        Handler mainThreadHandler = new Handler(DFUAidAct.this.getMainLooper());

                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // UI代码
                                errorText.setText(getString(R.string.uploading));
                            }
                        });

                        // The downloaded file's path comes back through updateHandler.
                        ServerSyncUtil.downloadFirmwareWithHandler(entry.getPath(), updateHandler);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The checks run in order, so the first match wins. A name containing both "I5" and "V6" gives
     * "I5+5", and "I7S" only matches when "I5" is absent.
     */
    private String detectModel(String namve) {
        if (namve.contains("I5")) {
            return "I5+5";
        } else if (namve.contains("I7S")) {
            return "I7S2";
        } else if (namve.contains("V6")) {
            return "V6";
        } else {
            return "I5+3";
        }
    }

    private void showUpdateConfirm() {
        showTipDialog(getResources().getString(R.string.sure_update), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the view before the service starts, so a second tap cannot launch a
                // second update run.
                sleepView.setEnabled(false);
                getDialogHelper().dismiss();
                errorText.setVisibility(View.VISIBLE);
                startDfuService(); // 开始升级
            }
        });
    }

    // negative values are DFU states, others are progress percentages or error codes
    private void updateProgress(final int progress, final int currentPart, final int totalParts, final boolean error) {
        // Cases -1 to -7 are service states, and any other value goes to default. For example, a
        // broadcast with progress 42 and no error sets the round view to 42 and shows the progress
        // string with 42.
        switch (progress) {
        case -1:
            errorText.setText(R.string.dfu_status_connecting);
            break;
        case -2:
            errorText.setText(R.string.dfu_status_starting);
            break;
        case -3:
            errorText.setText(R.string.dfu_status_switching_to_dfu);
            break;
        case -5:
            errorText.setText(R.string.dfu_status_disconnecting);
            break;
        case -4:
            errorText.setText(R.string.dfu_status_validating);
            break;
        // On completion, after 200 ms, this cancels notification 283, stops the service and shows
        // the last-version text. It closes the screen one second later.
        case -6:
            errorText.setText(R.string.dfu_status_completed);
            // Created without a looper, so it posts to the calling thread. Here that is the main
            // thread, where local broadcasts are delivered.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(283);
                    stopDfuService();
                    showLastVersion();
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            }, 200);
            break;
        case -7:
            errorText.setText(R.string.dfu_status_aborted);
            // Switch cases share one block, so the handler declared in case -6 is in scope here.
            // It is assigned, not declared again.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(283);
                }
            }, 200);
            // Re-enabling the view after an abort lets the user start the update again with the
            // same device and file.
            sleepView.setEnabled(true);
            break;
        default:
            // In this branch the value is the error code sent by the service, not a percentage.
            if (error) {
                sleepView.setEnabled(true);
                showUploadError(progress);
            } else {
                Handler mainThreadHandler = new Handler(getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // UI代码
                        sleepView.setProgress(progress);

                    }
                });
                errorText.setText(getString(R.string.progress, progress));
            }
        }
    }

    /**
     * GattError.parse gives the readable name for the code. In the printed number, 0x1005 shows as
     * 5.
     */
    private void showUploadError(int errorCode) {
        // the printed code has the error type flags cleared
        showToast("Upload failed: " + no.nordicsemi.android.error.GattError.parse(errorCode) + " (" + (errorCode & ~0x3000) + ")");
    }

    /**
     * The view is disabled and its tag is changed, so the finished screen cannot start another
     * update.
     */
    private void showLastVersion() {
        errorText.setText(R.string.last_version);
        errorText.setVisibility(View.VISIBLE);
        sleepView.setTag(4096);
        sleepView.setEnabled(false);
    }

    /**
     * The timer and its state below are used from the timer thread.
     */
    private Timer scanTimer = null;
    /**
     * Guards the download so it starts at most once, even if a tick is already running when the
     * timer is cancelled.
     */
    private boolean deviceFound = false;
    /**
     * Counts timer ticks and goes back to 0 when the scan gives up.
     */
    int scanCount = 0;

    @TargetApi(11)
    private void startScan() {
        errorText.setText(getString(R.string.scanner_devices));
        errorText.setVisibility(View.VISIBLE);
        deviceScanner = new DfuScanner(this, null, false);

        deviceScanner.startScanIfIdle();

        scanTimer = new Timer();
        // The first tick runs at once and then one runs every 1000 ms. The count passes 20 on the
        // 21st tick, at about 20 seconds, and the scan then stops with the can_not_scan text.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanCount += 1;
                // Overwritten on every tick, so a tick that finds nothing sets device back to
                // null.
                device = deviceScanner.findUpdateDevice();

                Logs.logPint("DFU升级-->", "+++++++++++++++++++++++" + 1);

                if (device != null && !deviceFound) {
                    Logs.logPint("DFU升级-->", "+++++++++++++++++++++++" + 2);
                    deviceFound = true;
                    scanTimer.cancel();
                    // Called on the timer thread. The network check and the worker thread start
                    // from there.
                    downloadFirmware(detectModel(device.getName()));
                } else {
                    if (scanCount > 20) {
                        scanCount = 0;
                        scanTimer.cancel();
                        Handler mainThreadHandler = new Handler(getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // UI代码
                                errorText.setText(getString(R.string.can_not_scan));
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Everything runs inside a main-looper post, and reads device and firmwarePath as they stand
     * when the post runs.
     */
    private void startDfuService() {
        Handler mainThreadHandler = new Handler(getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // UI代码
                errorText.setText(R.string.dfu_updateing);

                final Intent intent = new Intent(DFUAidAct.this, DfuService.class);

                final File file = new File(firmwarePath);
                final Uri uri = Uri.fromFile(file);
                // The DFU library reads these extras by key to know which device to update and
                // which file to send.
                intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
                intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
                intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
                // The file type comes from the text after the last dot: "hex" sends type 4 with
                // octet-stream, and "zip" sends type 0 with application/zip. Any other extension
                // sends no type. A path with no dot compares the whole path. The library opens
                // the file by its path (a file URI would go first).
                if ("hex".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
                    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                } else if ("zip".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
                    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
                }
                // From API 26 the service is started as a foreground service. The platform then
                // requires it to call startForeground shortly after.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        });

    }

    /**
     * Only called after the completed state, 200 ms after the broadcast arrives.
     */
    private void stopDfuService() {
        stopService(new Intent(this, DfuService.class));
    }

    /**
     * The log action is registered as well, but dfuReceiver acts only on progress and error.
     */
    private static IntentFilter createDfuIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return filter;
    }

    /**
     * BroadcastReceiver that listens for DFU progress and error broadcasts and
     * updates the UI accordingly.
     */
    private final BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any other action, including the log broadcast, falls through and nothing happens.
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // A missing value defaults to 0, which reaches updateProgress's default branch as
                // 0 percent.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                updateProgress(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                updateProgress(error, 0, 0, true);

                // Local broadcasts arrive on the main thread, so this handler posts there. It
                // cancels the service's notification 200 ms after the error.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(283);
                    }
                }, 200);

            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is only registered while the screen is resumed. Broadcasts sent while
        // paused are lost, and the screen catches up only with the next broadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, createDfuIntentFilter());

    }

    @Override
    protected void onDestroy() {
        // Stops further timer ticks, so no scan result can start a download after the activity is
        // gone.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        super.onDestroy();
    }

}
