package com.normevia.heart.util.i6update;

import android.content.Context;

import java.util.UUID;

/**
 * The band's firmware-update service (values of our own choosing, as for the band SDK's
 * BleUuids) and the update results kept between runs (100: the application image, 101: the
 * second image).
 */
public final class DfuConfig {
	public static final UUID DFU_SERVICE_UUID = UUID.fromString("8e9a0001-3c2d-4f61-9b7e-5a1c0de4f201");
	/** commands and their answers: see UpdateManager */
	public static final UUID CONTROL_UUID = UUID.fromString("8e9a0002-3c2d-4f61-9b7e-5a1c0de4f201");
	/** the image, in packets */
	public static final UUID PACKET_UUID = UUID.fromString("8e9a0003-3c2d-4f61-9b7e-5a1c0de4f201");
	public static final UUID VERSION_UUID = UUID.fromString("8e9a0004-3c2d-4f61-9b7e-5a1c0de4f201");
	public static final UUID STATUS_UUID = UUID.fromString("8e9a0005-3c2d-4f61-9b7e-5a1c0de4f201");
	/** the band's answers (notify) */
	public static final UUID NOTIFY_UUID = UUID.fromString("8e9a0006-3c2d-4f61-9b7e-5a1c0de4f201");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String PREFS = "dfu_config";

	private DfuConfig() {
	}

	public static void storeValue(Context context, int id, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(String.valueOf(id), value).apply();
	}

	/** "0" when nothing is stored */
	public static String getStoredValue(Context context, int id) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(String.valueOf(id), "0");
	}
}
