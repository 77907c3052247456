package com.pelmenex.android_pelmenex_ble.model;

/**
 * A key pressed on the band (reply 0x40, byte 4): 1 or 7 camera shutter, 2 find phone, 9 action.
 */
public class KeyModel extends Result {
	private static final long serialVersionUID = 1L;

	private int keyCode;

	public KeyModel(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
