package com.pelmenex.android_pelmenex_ble.model;

import java.io.Serializable;

/**
 * A band seen in a scan (or named by address for a connect).
 */
public class WristBand implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	private int rssi;

	public WristBand() {
	}

	public WristBand(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRssi() {
		return rssi;
	}
}
