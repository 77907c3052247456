/*
 * Carries the band's self-reported details as three strings, set one by one, and can be written
 * with Java serialization.
 */
package com.normevia.heart.model;

import java.io.Serializable;

/**
 * What the band reports about itself: model name, firmware version and address.
 */
public class BluetoothDeviceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each string starts as "", so the getters return "" rather than null until set.
	 */
	private String deviceModel = "";
	private String deviceVersion = "";
	private String bleAddr = "";

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public void setBleAddr(String bleAddr) {
		this.bleAddr = bleAddr;
	}
}
