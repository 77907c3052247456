/*
 * Abstract base that only forwards the context to BleDataReceiver's constructor.
 */
package com.normevia.heart.service;

import android.content.Context;

import com.normevia.heart.task.BleDataReceiver;

public abstract class ServiceTask extends BleDataReceiver {

    public ServiceTask(Context context) {
        super(context);
    }
}
