/*
 * Supplies empty bodies for the BaseService hooks that a Bluetooth service does not use: init
 * returns 0, and the full-screen, exception and notification-registration callbacks do nothing, so
 * subclasses override only what they need.
 */
package com.normevia.heart.service;

import android.content.Intent;

import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.view.BaseService;

public abstract class BluetoothAbsService extends BaseService {
    @Override
    public int init(Intent intent) {
        return 0;
    }

    @Override
    public void setFullScreen() {
    }

    @Override
    public void quitFullScreen() {
    }

    @Override
    public void handleException(SoftException e) {
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }
}
