package com.normevia.heart.util.i6update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the update's broadcasts ("BluetoothGattUpdate", "ProgressUpdate", "ConnectionState");
 * the screens say what each one does.
 */
public class BluetoothGattReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
