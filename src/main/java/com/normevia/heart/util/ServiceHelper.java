/*
 * Starts and stops a service named only by its class string, through one lazily created instance
 * that keeps the Context of the first getInstance call; later calls ignore the Context they pass.
 */
package com.normevia.heart.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the app's band service, service.BluetoothService (named, not linked, so this
 * helper loads nothing of it).
 */
public class ServiceHelper {

    private static final String SERVICE = "com.normevia.heart.service.BluetoothService";

    private static ServiceHelper instance;
    private final Context context;

    private ServiceHelper(Context context) {
        this.context = context;
    }

    public static synchronized ServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceHelper(context);
        }
        return instance;
    }

    private Intent intent() {
        // A new explicit intent is built on each call, and start and stop both target the same
        // component, so stopService matches the service that startService started.
        return new Intent().setComponent(new ComponentName(context, SERVICE));
    }

    public void start() {
        context.startService(intent());
    }

    public void stop() {
        context.stopService(intent());
    }
}
