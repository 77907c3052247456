/*
 * Opens the GATT connection on an AsyncTask worker. doInBackground connects, then blocks for up to
 * 20 seconds on a latch that service discovery releases. It then publishes the gatt as progress,
 * which arrives on the main thread. On a timeout, an interruption or a null connection it
 * disconnects and closes the gatt instead. The callback lives on after the task and turns each
 * later GATT event into a broadcast on the application context.
 */
package com.normevia.heart.util.i6update;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the band in update mode and hands the GATT, once its services are known, to
 * onGattReady (through publishProgress, on the main thread). What the link does afterwards goes
 * out as broadcasts: "ConnectionState" {state}, and "BluetoothGattUpdate" {step} for UpdateManager
 * (2: notifications on, 3: a write done, 4: an answer, with "value").
 */
public abstract class GattUpdateTask extends AsyncTask<Void, Object, Void> {
	private final Context context;
	private final BluetoothDevice device;

	public GattUpdateTask(Context context, BluetoothDevice device) {
		// The application context keeps the task and its long-lived callback from holding on to an
		// activity.
		this.context = context.getApplicationContext();
		this.device = device;
	}

	protected abstract void onGattReady(BluetoothGatt... gatt);

	private void step(int step, byte[] value) {
		context.sendBroadcast(new Intent("BluetoothGattUpdate").putExtra("step", step).putExtra("value", value));
	}

	@Override
	protected Void doInBackground(Void... params) {
		final CountDownLatch discovered = new CountDownLatch(1);
		BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				// Every change is broadcast, disconnects included, as the raw BluetoothProfile
				// state value.
				context.sendBroadcast(new Intent("ConnectionState").putExtra("state", newState));
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					g.discoverServices();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				// Counts down whatever the status is, so a failed discovery also ends the wait and
				// the gatt is still handed on.
				discovered.countDown();
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				step(2, null);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				// The status and the characteristic are dropped, so a failed write is still
				// reported as step 3.
				step(3, null);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
				step(4, characteristic.getValue());
			}
		});
		try {
			// connectGatt can return null. The wait gives discovery 20 seconds, after which the
			// connection is dropped.
			if (gatt != null && discovered.await(20, TimeUnit.SECONDS)) {
				// The cast to Object[] makes the one-element array the varargs array itself, so
				// the receiver gets the gatt at index 0.
				publishProgress((Object[]) new BluetoothGatt[]{gatt});
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		return null;
	}
}
