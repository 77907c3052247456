package com.normevia.heart.util;

import android.content.Context;
import android.content.Intent;

import com.normevia.heart.service.BluetoothService;

/**
 * Starts and stops the app's band service, BluetoothService.
 */
public class ServiceHelper {

    private static ServiceHelper instance;
    private final Context context;

    private ServiceHelper(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized ServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceHelper(context);
        }
        return instance;
    }

    public void start() {
        context.startService(new Intent(context, BluetoothService.class));
    }

    public void stop() {
        context.stopService(new Intent(context, BluetoothService.class));
    }
}
