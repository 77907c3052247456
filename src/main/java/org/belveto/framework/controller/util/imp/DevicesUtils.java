/*
 * Reads device and app identity values from Android services and Build. The MAC, IMEI and version
 * getters catch failures, log them and return an empty string rather than null; the model and
 * release getters return Build fields directly.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * @description 设备信息
 */
public class DevicesUtils {

	private DevicesUtils() {
	}

	/**
	 * WLAN MAC地址；取不到时返回""
	 */
	public static String getDeviceMacAdr(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			Logs.logE(e);
		}
		return "";
	}

	/**
	 * IMEI；没有权限或取不到时返回""
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException when the phone-state permission is missing;
			// that case is logged and yields an empty string.
			if (tm != null && tm.getDeviceId() != null) {
				return tm.getDeviceId();
			}
		} catch (SecurityException e) {
			Logs.logE(e);
		} catch (Exception e) {
			Logs.logE(e);
		}
		return "";
	}

	public static String getDeviceMode() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 应用版本名（versionName）；取不到时返回""
	 */
	public static String getVersion(Context context) {
		try {
			// Flag 0 asks only for basic package info, which includes versionName. An unknown
			// package throws and a null versionName maps to an empty string, so the caller never
			// gets null.
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			Logs.logE(e);
			return "";
		}
	}

}
