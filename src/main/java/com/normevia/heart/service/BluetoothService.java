/*
 * Keeps a foreground service alive that, under a wake lock, runs drink and reminder checks on a
 * repeating timer and, when no bind is in progress, broadcasts a scan action. Its own receiver
 * turns that broadcast into a bracelet scan when a bound device is disconnected. onCreate
 * registers the receiver and, 1.5 s later, an SMS content observer. onStartCommand puts up the
 * foreground notice and (re)starts the timer. onDestroy undoes the registrations and then starts
 * the service again, and onTaskRemoved schedules a restart through AlarmManager.
 */
package com.normevia.heart.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.bluetooth.ReminderManager;
import com.normevia.heart.receiver.DrinkReminder;
import com.normevia.heart.receiver.SmsContentObserver;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.interf.INotification;

public class BluetoothService extends BluetoothAbsService {

    /**
     * Set to the application instance in onCreate; startForegroundNotice reads it for the
     * NotificationManager before a local String of the same name shadows it.
     */
    private Context context;
    /**
     * Created once and reused by every onStartCommand; only timerTask is replaced on each call.
     */
    private Timer timer;
    private TimerTask timerTask;
    private ZeronerReceiver zeronerReceiver;

    /**
     * Created lazily by acquireWakeLock and set back to null after each release, so a later tick
     * builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;
    private SmsContentObserver smsObserver;

    /**
     * Created on the timer thread on the first tick and reused by the ticks after it.
     */
    private DrinkReminder receiver;

    /**
     * 以前台服务方式运行，已绑定手环时同时发送设备名称
     */
    private void startForegroundNotice() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must equal the one passed to setChannelId below; DownService and
            // MyNotificationListenerService create and use the same id.
            NotificationChannel channel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), importance);
            channel.setLightColor(getResources().getColor(R.color.color_gray_base));
            channel.setDescription(getString(R.string.server_name));
            notificationManager.createNotificationChannel(channel);
        }
        Bitmap icon = BitmapFactory.decodeResource(ZeronerMyApplication.getInstance().getResources(),R.drawable.ic_launcher);
        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String title = getString(R.string.app_name);
        // This local shadows the context field and holds the server_name text used as the
        // notification body.
        String context = getResources().getString(R.string.server_name);
        bigTextStyle.bigText(context);
        bigTextStyle.setBigContentTitle(title);
        Notification notification = new
                NotificationCompat.Builder(this)
                .setContentTitle((CharSequence)title)
                .setContentText(context)
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setLargeIcon(icon)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti")
                .setWhen(System.currentTimeMillis())
                .build();

        // A missing preference defaults to 214375 and counts as a match, so device details are
        // sent unless from_where was stored with some other value.
        int from_where = PrefUtil.getInt(BluetoothService.this ,"from_where" ,214375 );
        String addr = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId();
        boolean isbind = PrefUtil.getBoolean(ZeronerMyApplication.getInstance(), "isbind", false);
        if(!HeartUtils.isEmptyValue(addr) && isbind && from_where == 214375){
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("device_id", addr);
            map.put("device_name",ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName());
            // The map carries the stored device id and name; it is sent only when an address
            // exists and the bind flag is set.
            sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", this.mediatorName, 1048597, map));
        }

        // Called on every onStartCommand, which also covers the startForegroundService calls in
        // onDestroy and in MyNotificationListenerService; the id matches the one DownService and
        // the listener service use.
        startForeground(1193046, notification);
    }

    /**
     * 开启定时任务，向系统发送广播，连接蓝牙设备
     */
    private void startScanTimer() {
        // One Timer thread serves the service for its whole life.
        if (timer == null) {
            timer = new Timer();
        }
        // Cancelling the previous task keeps repeated onStartCommand calls from stacking several
        // 15 s tasks on the same timer.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; the lock keeps the CPU awake while the checks and
                // the broadcast run.
                acquireWakeLock();
                if(receiver==null)
                receiver=new DrinkReminder();
                receiver.checkAndNotify(BluetoothService.this);

                ReminderManager.getInstance().checkReminders(BluetoothService.this);

                // The scan broadcast is skipped while a bind is running, so scanning does not
                // interfere with it.
                if (!ZeronerMyApplication.getInstance().getSession().isRunBind()) {
                    sendScanBroadcast();
                    System.out.println("************" + 15 + "秒一次的扫描***************");
                }
                //延迟释放锁
                Handler mHandler = new Handler(Looper.getMainLooper());
                // The release is posted to the main looper 10 s later, so with 15 s ticks the lock
                // is held for about 10 s of each period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                    }
                }, 10 * 1000);
            }
        };
        // A delay of 0 runs the first tick at once, then every 15000 ms.
        timer.schedule(timerTask, 0, 15*1000);
    }

    /**
     * 向系统发送广播，连接蓝牙设备
     */
    private void sendScanBroadcast() {
        // Only a device id that is already stored triggers the broadcast; ZeronerReceiver receives
        // this action and calls scanForDevices.
        if (!HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId())) {
            sendBroadcast(new Intent("COM.ACTION.TIMESERVICE"));
            Logs.logPint("8888","15秒后发出扫描连接...");
        }
    }


    /**
     * 注册时间广播接收器
     */
    private void registerTimeReceiver() {
        // The null check keeps the receiver registered once even if this is called again;
        // onReceive acts only on the scan action and on timezone changes.
        if (zeronerReceiver == null) {
            zeronerReceiver = new ZeronerReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.WRISTBAND_CONNECT");
            filter.addAction("com.WRISTBAND_DISCONNECT");
            filter.addAction("COM.ACTION.TIMESERVICE");//扫描服务
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED); // 监听时区变动
            this.registerReceiver(zeronerReceiver, filter);
        }
    }

    /**
     * 扫描蓝牙设备
     */
    private void scanForDevices() {
        // A scan starts only when the bracelet is neither connected nor binding and the bind
        // preference is true.
        if (!ZeronerMyApplication.getInstance().getBluetoothState().isConnect()
                && !ZeronerMyApplication.getInstance().getBluetoothState().isBinding()) {
            boolean isbind = PrefUtil.getBoolean(
                    ZeronerMyApplication.getInstance().getApplicationContext(), "isbind", false);
            if (isbind) {
                Logs.logPint("8888","检测到手环未连接,正在扫描可用设备...");
                // Any scan still running is stopped first, so each tick starts the scan afresh.
                if (BraceletService.getInstance(this).getSdk().isScanning()) {
                    BraceletService.getInstance(this).getSdk().stopScan();
                }
                BraceletService.getInstance(this).getSdk().startScan();
            }
        }
    }

    /**
     * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
     */
    @SuppressLint("InvalidWakeLockTag")
    public void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off; ON_AFTER_RELEASE has no
            // effect on partial locks.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ATSS");
        }
        // Acquired without a timeout; the only release is the delayed runnable posted by the timer
        // task, or onDestroy.
        wakeLock.acquire();
        Logs.logPint(getClass().getSimpleName(), "----->已经申请锁....");
    }

    /**
     * 释放设备电源锁
     */

    public void releaseWakeLock() {
        // The isHeld check matters because releasing a lock that is not held throws a
        // RuntimeException.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        Logs.logPint(getClass().getSimpleName(), "----->锁已经释放....");
    }

    @Override
    public void handNotification(INotification notification) {
        // Only the one name returned by listNotificationInterests is forwarded to BraceletService.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            BraceletService.getInstance(this).handleNotification(notification);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_PROJECT_PUBLIC"};
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Logs.logPint("8888", "BlueoothService被创建了,并注册了广播....");
        // onCreate always runs before onStartCommand, so the field is set before
        // startForegroundNotice reads it.
        context = ZeronerMyApplication.getInstance();
        registerTimeReceiver();
        // The Handler binds to the main looper, since onCreate runs there; any exception while
        // registering the SMS observer is printed and the service carries on without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    smsObserver = new SmsContentObserver(ZeronerMyApplication.getInstance(),new Handler(Looper.getMainLooper()));
                    Uri uri = Uri.parse("content://sms");
                    BluetoothService.this.getContentResolver().registerContentObserver(uri, true, smsObserver);
                }catch (Exception e){
                    e.printStackTrace();

                }

            }
        },1500);
    }

    @Override
    public void onDestroy() {
        // Teardown releases the lock, observer, foreground notice, receiver and the bracelet
        // resources and timer before the restart below.
        releaseWakeLock();
        if (smsObserver != null)
            this.getContentResolver().unregisterContentObserver(smsObserver);
        stopForeground(true);
        if (zeronerReceiver != null)
            unregisterReceiver(zeronerReceiver);
        BraceletService.getInstance(this).releaseResources();
        BraceletService.getInstance(this).cancelTimer(timer, timerTask);
        Logs.logPint("8888", "BlueoothService被销毁了....");
        super.onDestroy();
        // The service restarts itself after destruction; on API 26+ it must then reach
        // startForeground, which onStartCommand does.
        Intent localIntent = new Intent(this, BluetoothService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(localIntent);
        } else {
            startService(localIntent);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotice();
        System.out.println("hinteen onStartCommand被执行了 1");
        Logs.logPint("8888", "onStartCommand被执行了....");
        startScanTimer();
        System.out.println("hinteen onStartCommand被执行了 2");
        // START_STICKY replaces the flags argument passed to the base class; the start mode
        // returned is whatever the base class returns.
        return super.onStartCommand(intent, START_STICKY, startId); //...START_STICKY
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away, a one-shot PendingIntent restarts this service one second
        // later; ELAPSED_REALTIME does not wake a sleeping device.
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
    }

    /**
     * 接收系统广播
     */
    public class ZeronerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Sent by sendScanBroadcast on the timer ticks.
            if ("COM.ACTION.TIMESERVICE".equals(intent.getAction())) {
                scanForDevices();
            }
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {// 监听时区变动
                // After a timezone change, the command is sent to the connected bracelet one
                // second later through the framework facade; nothing is sent while disconnected.
                if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Facede.getInstance().sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", " ", 1048579, null));
                        }
                    }, 1000);

                }
            }

        }

    }

}
