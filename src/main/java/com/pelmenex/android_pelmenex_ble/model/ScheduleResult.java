package com.pelmenex.android_pelmenex_ble.model;

/**
 * Answer to a schedule command: a single result code (reply 0x1D) or three values (reply 0x1E).
 */
public class ScheduleResult extends Result {
	private static final long serialVersionUID = 1L;

	private int result;
	private int first;
	private int second;
	private int third;

	public ScheduleResult() {
	}

	public ScheduleResult(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
