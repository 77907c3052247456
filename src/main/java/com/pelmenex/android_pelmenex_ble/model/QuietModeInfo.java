/*
 * Holds an on/off value and the start and end hour and minute of the quiet period. With setters
 * only, these are read back through serialisation such as Result.toJson, and unset fields stay 0.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * Do-not-disturb period of the band (reply 0x06).
 */
public class QuietModeInfo extends Result {
	private static final long serialVersionUID = 1L;

	private int opened;
	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;

	public QuietModeInfo() {
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}
}
