/*
 * Holds one alarm's id, flag, repeat, hour and minute through setters only. With no getters, the
 * values can be read only through serialisation such as Result.toJson.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * One alarm as stored on the band (reply 0x15).
 */
public class Alerm extends Result {
	private static final long serialVersionUID = 1L;

	private int id;
	private int flag;
	private int repeat;
	private int hour;
	private int min;

	public Alerm() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setMin(int min) {
		this.min = min;
	}
}
