/*
 * Downloads an update APK in a foreground service. onCreate posts the foreground notice and calls
 * startDownload, which picks the target file, empties it, shows a progress notification and starts
 * the HTTP download. Progress callbacks refresh notification 120001, and a failure cancels it and
 * stops the service. On success the installer is opened only if the archive's package name and
 * signing certificates match the running app; otherwise the file is deleted. The service stops
 * itself after success or failure.
 */
package com.normevia.heart.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.belveto.framework.controller.net.file.filedown.FileDownLoad;
import org.belveto.framework.controller.net.file.http.AjaxCallBack;
import org.belveto.framework.controller.util.imp.SDCardUtils;

public class DownService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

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
        Bitmap icon = BitmapFactory.decodeResource(ZeronerMyApplication.getInstance().getResources(), R.drawable.ic_launcher);
        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String title = getString(R.string.app_name);
        String context = getResources().getString(R.string.server_name);
        bigTextStyle.bigText(context);
        bigTextStyle.setBigContentTitle(title);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle((CharSequence)title)
                .setContentText(context)
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setLargeIcon(icon)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti")
                .setWhen(System.currentTimeMillis())
                .build();
        // Uses the same notification id as BluetoothService's foreground notice.
        startForeground(1193046, notification);

        // The download begins in onCreate, so a fresh download starts only when a new instance is
        // created, not on further start calls to a running one.
        startDownload();
    }

    /**
     * Shared by the download callbacks, showProgress and the signature check, which all read the
     * file at this path.
     */
    private String apkPath = "";

    private void startDownload() {

        apkPath = "";
        // External storage is used when the SD card is available, otherwise the app's internal
        // files directory; the file name is the same in both cases.
        if (SDCardUtils.sdIsAvailable() && Environment.getExternalStorageDirectory().exists()) {
            apkPath = ZeronerMyApplication.pelmenexDir + File.separator + "pelmenex.apk";
        } else {
            apkPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "pelmenex.apk";
        }
        File file = new File(apkPath);
        try {
            // Parent folders are created and any old file is replaced by an empty one; an
            // IOException is only printed and the download is still attempted.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Shows 0% before the request starts.
        showProgress("正在下载", 0);

        new FileDownLoad().download(HeartUtils.getServerHost() + "/apk/app.apk", apkPath, true, new AjaxCallBack() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A failure ends the service and removes the progress notification.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(120001);
                        stopSelf();
                    }
                });
            }

            @Override
            public void onSuccess(Object t) {
                // The callback's result is cast to File, but onDownloaded then works on apkPath.
                onDownloaded((File) t);
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Percentage is current/count*100 truncated, e.g. 512 of 2048 bytes gives
                        // 25. With count 0 the float math yields NaN (shown as 0) or Infinity
                        // (cast to Integer.MAX_VALUE).
                        showProgress("正下下载", (int) ((current * 1F / count) * 100));
                    }
                });

            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public AjaxCallBack<File> progress(boolean progress, int rate) {
                return super.progress(progress, rate);

            }

            public void onDownloaded(File file) {
                // Runs the base class's success handling before the install step.
                super.onSuccess(file);
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        // A package whose name or signatures differ from this app is deleted and
                        // the installer is never opened.
                        if (!matchesInstalledSignature(apkPath)) {
                            new File(apkPath).delete();
                            stopSelf();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context.
                        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                                "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        stopSelf();
                    }
                });
            }

        });

    }

    /**
     * Rebuilds the whole notification on each call; notifying under one id replaces the previous
     * one.
     */
    private void showProgress(String text, int progress) {
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.ic_launcher_alpha, text, when);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.ui_notivication_view);

        views.setTextViewText(R.id.tv, text);
        views.setTextViewText(R.id.tvGress, progress + "/100");
        views.setProgressBar(R.id.gress, 100, progress, false);

        // The notification cannot be swiped away while the download runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // At exactly 100 the notification becomes tap-to-dismiss, the progress container is
        // hidden, and a tap opens the installer only if the signature check passes.
        if (progress == 100) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            views.setViewVisibility(R.id.container, View.GONE);
            views.setTextViewText(R.id.tv, "下载完毕,点击安装");

            if (matchesInstalledSignature(apkPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }
        }
        notification.contentView = views;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        manager.notify(120001, notification);
    }

    private boolean matchesInstalledSignature(String path) {
        PackageManager pm = getPackageManager();
        // Reads package metadata from the file on disk; a partial or corrupt archive yields null
        // and therefore false.
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures pairwise in order, so both must have the same
            // certificates in the same order.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
