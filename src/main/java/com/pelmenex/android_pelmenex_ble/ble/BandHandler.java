/*
 * Unpacks messages posted to a handler and forwards them to empty callback hooks, which a subclass
 * overrides to react to band events. The message's what picks the callback, and obj must be an
 * Object[] whose elements carry the arguments in order.
 */
package com.pelmenex.android_pelmenex_ble.ble;

import android.os.Handler;
import android.os.Message;

import com.pelmenex.android_pelmenex_ble.model.WristBand;

public class BandHandler extends Handler {
    public void onBandConnected(WristBand wristBand) {
    }

    public void onDataReceived(int command, byte[] data) {
    }

    public void onProgress(int progress, int total) {
    }

    public void onStateChanged(boolean state) {
    }

    public void onStatus(int status) {
    }

    public void onTimeout() {
    }

    public void handleMessage(Message message) {
        super.handleMessage(message);
        // Each case casts message.obj to Object[], so a sender passing anything else throws
        // ClassCastException; unknown what values are ignored.
        switch (message.what) {
            case 1:
                onBandConnected((WristBand) ((Object[]) message.obj)[0]);
                return;
            case 2:
                onTimeout();
                return;
            case 3:
                onStateChanged(((Boolean) ((Object[]) message.obj)[0]).booleanValue());
                return;
            case 4:
                Object[] args = (Object[]) message.obj;
                // The command arrives boxed as a Byte and is widened with sign extension, so 0xA0
                // reaches onDataReceived as -96.
                onDataReceived(((Byte) args[0]).byteValue(), (byte[]) args[1]);
                return;
            case 5:
                args = (Object[]) message.obj;
                // Element 0 is the progress and element 1 the total, both boxed Integers.
                onProgress(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
                return;
            case 6:
                onStatus(((Integer) ((Object[]) message.obj)[0]).intValue());
                return;
            default:
                return;
        }
    }
}
