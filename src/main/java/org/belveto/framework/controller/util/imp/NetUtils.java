/*
 * Reports network availability and connection kind from ConnectivityManager's active network.
 * getInstance lazily creates one shared instance for checkNetIsAvailable, while checkNetMehod is
 * static and needs no instance.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * 这个工具类 主要用于判断网络是否可用
 * 
 */
public class NetUtils {

	private NetUtils() {

	};

	private static NetUtils netUtils;

	public static NetUtils getInstance() {
		if (netUtils == null) {
			netUtils = new NetUtils();
		}
		return netUtils;
	}

	/**
	 * 判断网络是否连接成功（不一定可用）
	 * 
	 * @param aContext
	 * @return
	 */
	public boolean checkNetIsAvailable(Context aContext) {
		// A null context or no active network gives false.
		if (aContext != null) {
			ConnectivityManager connMgr = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			if (netInfo != null) {
				return netInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 判断当前网络的连接方式
	 * 
	 * @param pContext
	 * @return
	 */
	public static NET_TYPE checkNetMehod(Context pContext) {
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				if (mNetworkInfo.isAvailable()) {
					// Any available active network counts as PHONE unless the Wi-Fi network info
					// reports CONNECTED, so other transports also map to PHONE.
					NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					State pState = wifiInfo != null ? wifiInfo.getState() : null;
					if (State.CONNECTED == pState) {
						return NET_TYPE.WIFI;
					}
					return NET_TYPE.PHONE;
				} else {
					return NET_TYPE.DISCONNECT;
				}
			} else {
				return NET_TYPE.DISCONNECT;
			}
		} catch (Exception e) {

			// Any exception, including the one a null context causes, maps to DISCONNECT after
			// logging.
			Logs.logE(e);
			return NET_TYPE.DISCONNECT;
		}

	}

}
