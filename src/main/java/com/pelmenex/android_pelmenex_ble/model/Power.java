package com.pelmenex.android_pelmenex_ble.model;

/**
 * Battery level in percent (reply 0x01, byte 4).
 */
public class Power extends Result {
	private static final long serialVersionUID = 1L;

	private int keyCode;

	public Power(int level) {
		this.keyCode = level;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
