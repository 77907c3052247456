/*
 * Holds the app version string and the external storage root path, and turns bytes into text one
 * char per byte.
 */
package com.pelmenex.android_pelmenex_ble.util;

import android.os.Environment;

public class AppConstants {
	private static String version = "3.1.5";

    public static String getVersion() {
        return version;
    }

	private static String storageDir = Environment
			.getExternalStorageDirectory() + "/";

	public static char toChar(int i) {
		return (char) i;
	}

	/**
	 * Skips zero bytes, so {0x41,0,0x42} gives "AB"; a negative byte such as -1 becomes char
	 * 0xFFFF.
	 */
	public static String bytesToString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			if (toChar(data[i]) != 0) {
				sb.append(toChar(data[i]));
			}
		return sb.toString();
	}

}
