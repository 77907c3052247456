/*
 * Listens to posted status-bar notifications and forwards selected ones to the wristband as
 * "app:title:text" through HeartUtils.sendCommandData. onNotificationPosted maps known package
 * names to a display name when that app's per-device setting is on (default on), or else uses the
 * installed app label when a per-package preference is set. saveNotificationText then extracts the
 * title and text, drops empty or ignored content, suppresses an identical message within one
 * second, and sends it. On creation the service also starts BluetoothService and runs in the
 * foreground, and on destroy it starts itself again.
 */
package com.normevia.heart.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.imp.log.Logs;

public class MyNotificationListenerService extends NotificationListenerService {
    private boolean isEnabled = true;

    private void startAsForeground() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), importance);
            channel.setLightColor(getResources().getColor(R.color.color_gray_base));
            channel.setDescription(getString(R.string.server_name));
            notificationManager.createNotificationChannel(channel);
        }
        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Bitmap icon = BitmapFactory.decodeResource(ZeronerMyApplication.getInstance().getResources(), R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker(getString(R.string.app_name))
                .setContentTitle((CharSequence)getString(R.string.app_name))
                .setContentText(getString(R.string.server_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setOngoing(true)
                .setChannelId("hinteen_noti")
                .setContentIntent(pendingIntent)
                .build();

        // BluetoothService is started before this service enters the foreground; on API 26+ it
        // must then call startForeground itself, which its onStartCommand does.
        Intent intent = new Intent(MyNotificationListenerService.this, BluetoothService.class);
        // 兼容8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Same notification id as BluetoothService and DownService.
        startForeground(1193046, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the base binder lets the system bind the listener; without it no notifications
        // would be delivered.
        return super.onBind(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("8888", "onCreate: +++++++++++++读取通知栏的服务已经启动+++++++++");
        Logs.logPint("8888", "+++++++++++++读取通知栏的服务已经启动+++++++++");
        startAsForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("8888", "onDestroy: ++++++++读取通知栏的服务已经死亡+++++++");
        Logs.logPint("8888", "++++++++读取通知栏的服务已经死亡+++++++");
        // The listener starts itself again after being destroyed, using startForegroundService on
        // API 26+.
        Intent intent = new Intent(MyNotificationListenerService.this, MyNotificationListenerService.class);
        // 兼容8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }


    /**
     * lastPostTime and lastPostKey describe the last message actually sent; isDuplicatePost
     * compares against them and they change only after a send passes all checks.
     */
    long lastPostTime = 0;
    String lastPostKey = "";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();

        if (notification == null)
            return;

        Session session = ZeronerMyApplication.getInstance().getSession();
        String name;
        Log.d("8888", "onNotificationPosted: " + sbn.getPackageName());
        //关闭所有通知的推送，则不需要对任何状态栏的未读消息进行监听
        if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "CLOSE_ALL", false)) {
            return;
        }

        // Branches are tried in order and the first match wins. An app whose toggle is off falls
        // through to the generic case, so WhatsApp with WHATAPP off is still forwarded, under its
        // app label, if a per-package preference for com.whatsapp is true.
        if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "FACEBOOK", true)
                && (sbn.getPackageName().contains("com.facebook.katana")
                || sbn.getPackageName().contains("com.facebook.orca"))) {
            name = "Facebook";
        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "TWITTER", true)
                && sbn.getPackageName().contains("com.twitter.android")) {
            name = "Twitter";
        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "WHATAPP", true)
                && sbn.getPackageName().contains("com.whatsapp")) {
            name = "WhatsApp";
        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "SKYPE", true)
                && (sbn.getPackageName().contains("com.skype.rover")
                || sbn.getPackageName().contains("com.skype.raider"))) {
            // Only Skype notifications with priority 2 (PRIORITY_MAX) are forwarded; the rest are
            // dropped.
            if (notification.priority == 2) {
                name = "Skype";
            } else {
                return;
            }
        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "QQ", true)
                && (sbn.getPackageName().contains("com.tencent.mobileqq") ||
                sbn.getPackageName().contains("com.tencent.qqlite"))) {
            name = "QQ";


        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "WECHAT", true)
                && sbn.getPackageName().contains("com.tencent.mm")) {
            name = "WeChat";
        } else if (SettingsStore.getSettingBoolean(MyNotificationListenerService.this,
                session.getBluetoothDeviceId(), "GMAIL", true)
                && sbn.getPackageName().contains("com.google.android.gm")) {
            name = "G-mail";
        } else {
            // Keyed by package name and false by default, so unlisted apps are ignored unless
            // enabled one by one.
            boolean isUseful = PrefUtil.getBoolean(MyNotificationListenerService.this, sbn.getPackageName(), false);

            if (isUseful) {
                String tmp = "";
                Log.d("8888", "onNotificationPosted: ");
                try {
                    // If the package cannot be found, tmp stays empty and the message starts with
                    // ":".
                    ApplicationInfo info = getPackageManager().getApplicationInfo(sbn.getPackageName(), 0);
                    if (info != null)
                        tmp = getPackageManager().getApplicationLabel(info).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                saveNotificationText(notification, tmp);
                return;
            } else {
                return;
            }
        }

        saveNotificationText(notification, name);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @TargetApi(19)
    private void saveNotificationText(final Notification notification, final String appName) {
        // Notification.extras needs API 19, hence the TargetApi annotation.
        final Bundle extras = notification.extras;

        if (extras == null || extras.isEmpty() == true)
            return;

        CharSequence ctitle = extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = (ctitle == null) ? null : ctitle.toString();
        CharSequence ctext = extras.getCharSequence(Notification.EXTRA_TEXT);
        // Falls back to the summary text when the notification has no main text.
        if (ctext == null) {
            ctext = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        }
        String content = (ctext == null) ? "" : ctext.toString().trim();

        // 不处理空字符串
        if (HeartUtils.isEmptyValue(content) || isIgnoredApp(appName, content))
            return;

        if (HeartUtils.isEmptyValue(title)) {
            title = "";
        }

        Logs.logPint("通知的消息:", "标题:" + title + ",内容:" + content);
        // For example, WeChat with title "Team" and text "hi" gives "WeChat:Team:hi".
        String msg = appName + ":" + title + ":" + content;

        // 一秒内重复的通知不再发送
        if (isDuplicatePost(msg)) return;
        // The time and key are recorded only for messages that are actually sent.
        lastPostTime = System.currentTimeMillis();
        lastPostKey = msg;

        HeartUtils.sendCommandData(MyNotificationListenerService.this,
                msg, 2);
    }

    private boolean isDuplicatePost(String newText) {
        long currentSystemTime = System.currentTimeMillis();
        // abs also treats a clock set back by less than a second as recent; any change in the text
        // lets the message through at once.
        if (Math.abs(currentSystemTime - lastPostTime) < 1000L
                && lastPostKey.equals(newText)) {
            return true;
        }
        return false;
    }

    private boolean isIgnoredApp(String appName, String content) {
        // Skype status texts are matched ignoring case in English and exactly in Chinese; WeChat
        // texts are dropped if they contain the running marker anywhere.
        if (appName.equals("Skype")
                && (content.toUpperCase().equals("AVAILABLE") || content.toUpperCase().equals("NOT CONNECTED"))) {
            return true;
        } else if (appName.equals("Skype") && (content.equals("在线") || content.equals("未接通"))) {
            return true;
        } else if (appName.equals("WeChat") && content.toUpperCase().contains("RUNNING")) {
            return true;
        } else if (appName.equals("WeChat") && content.contains("正在运行")) {
            return true;
        }
        return false;
    }


}
