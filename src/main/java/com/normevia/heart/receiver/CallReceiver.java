/*
 * Forwards the caller's name to the paired device while the phone is ringing, unless the
 * per-device settings turn call alerts off. Each broadcast reads the call state from
 * TelephonyManager. In the ringing state it resolves the incoming number to a contact name through
 * resolveCaller and sends that name with type 1. An instance flag, cleared on the main looper
 * after one second, blocks repeat sends.
 */
package com.normevia.heart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.lang.ref.WeakReference;

public class CallReceiver extends BroadcastReceiver {

    private final String tag = getClass().getSimpleName();

    private WeakReference<Context> contextRef;
    private TelephonyManager telephonyManager;
    private AudioManager audioManager;

    private static String lastIncomingNumber;

    private boolean isNotifying = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both flags are keyed by the current Bluetooth device id, so each paired device keeps its
        // own settings; CLOSE_ALL defaults to false and PHONE_CALL to true.
        boolean closeAll = SettingsStore.getSettingBoolean(context,ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "CLOSE_ALL", false);
        boolean closePhone = SettingsStore.getSettingBoolean(context,ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "PHONE_CALL", true);

        // A true closePhone means call alerts are on, so the receiver returns before touching any
        // system service when everything is muted or call alerts are off.
        if (closeAll || !closePhone) {
            return;
        }


        this.contextRef = new WeakReference<Context>(context);
        this.telephonyManager = (TelephonyManager)contextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
        this.audioManager = (AudioManager)contextRef.get().getSystemService(Context.AUDIO_SERVICE);

        int callState = telephonyManager.getCallState();


        // Only the ringing state is handled; idle and off-hook states fall through the switch and
        // do nothing.
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                // The extra can be null, for example when the number is withheld; the result is
                // kept in a static field shared by all instances.
                lastIncomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                CallerInfo callerInfo = resolveCaller(context, lastIncomingNumber);
                String name = callerInfo.getDisplayName();
                // If two ringing broadcasts reach this instance 300 ms apart, the first sends the
                // name and sets the flag, and the second sees the flag and skips.
                if(!HeartUtils.isEmptyValue(name) && !isNotifying) {
                    isNotifying = true;
                    HeartUtils.sendCommandData(context, name, 1);
                    // Suppress repeated notifications for one second
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Runs 1000 ms after the send and reopens the gate for the next
                            // ringing broadcast.
                            isNotifying = false;
                        }

                    }, 1000);
                }
                break;
        }
    }

    /**
     * The result starts with the raw number as its name. A matching contact row replaces it with
     * that contact's display name, and an exception puts the number back, so an unknown caller
     * still yields the number.
     */
    public static CallerInfo resolveCaller(Context context, String incomingNumber) {
        CallerInfo callerInfo = new CallerInfo(incomingNumber);
        if (TextUtils.isEmpty(incomingNumber)) {
            callerInfo.setDisplayName("");
        }

        Cursor cursor = null;

        try {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));

            String[] projection = new String[] {
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.TYPE,
                    PhoneLookup.LABEL
            };

            // LIMIT 1 is appended to the sort clause so the provider returns at most one row.
            cursor = context.getContentResolver().query(lookupUri, projection,
                    null, null, PhoneLookup.DISPLAY_NAME + " LIMIT 1");

            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                callerInfo.setDisplayName(name);
            }
        } catch (Exception e) {
            callerInfo.setDisplayName(incomingNumber);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callerInfo;
    }

    /**
     * The constructor copies the number into displayName, so a lookup that finds no contact still
     * leaves a usable name.
     */
    public static class CallerInfo {
        private String displayName;
        private String number;

        public CallerInfo(String number) {
            this.number = number;
            this.displayName = number;
        }

        public String getDisplayName() {
            return displayName;
        }
        public void setDisplayName(String name) {
            this.displayName = name;
        }
    }

}
