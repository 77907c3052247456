/*
 * A started service whose worker thread wakes every 15 seconds and, while the session has a device
 * id, broadcasts the COM.ACTION.TIMESERVICE intent to request a scan and reconnect. onBind returns
 * null, so the service can only be started, not bound. onDestroy clears the loop flag, and the
 * thread exits after its current sleep ends.
 */
package com.normevia.heart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.imp.log.Logs;

public class TimeService extends Service {

    private Thread thread;
    /**
     * Written on the main thread by onDestroy and read by the worker loop; volatile makes the
     * write visible to the worker.
     */
    private volatile boolean FLAG=true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        thread=new Thread(){

            @Override
            public void run() {
                while (FLAG) {
                    try {
                        // The sleep comes first, so the first broadcast happens at least 15
                        // seconds after creation. An interrupt is printed, and the loop goes on
                        // while FLAG is still true.
                        sleep(15000);
                        // Without a device id the cycle sends nothing and just sleeps again.
                        if (!HeartUtils.isEmptyValue(ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId())){
                            final Intent intent = new Intent("COM.ACTION.TIMESERVICE");
                            TimeService.this.sendBroadcast(intent);
                            Logs.logPint("8888", "15秒后发出扫描连接...");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        FLAG=false;
        Logs.logPint("8888", "15秒钟扫描服务已被销魂了");
        super.onDestroy();

    }
}
