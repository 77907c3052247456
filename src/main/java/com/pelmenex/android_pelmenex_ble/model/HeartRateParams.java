/*
 * Holds five heart-rate settings, filled one setter at a time. With no getters they are read only
 * through serialisation such as Result.toJson, and any setter not called leaves its field at 0.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * Heart-rate settings of the band (reply 0x50).
 */
public class HeartRateParams extends Result {
	private static final long serialVersionUID = 1L;

	private int heartrateExist;
	private int strong;
	private int time;
	private int statue;
	private int version;

	public HeartRateParams() {
	}

	public void setHeartrateExist(int heartrateExist) {
		this.heartrateExist = heartrateExist;
	}

	public void setStrong(int strong) {
		this.strong = strong;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setStatue(int statue) {
		this.statue = statue;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
