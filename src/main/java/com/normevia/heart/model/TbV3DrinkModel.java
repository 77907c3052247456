/*
 * Holds one drink reminder as a serializable bean: the constructor takes every field except id,
 * which stays 0 until setId, and each field has its own getter and setter.
 */
package com.normevia.heart.model;

import java.io.Serializable;

/**
 * One drink (schedule) reminder: date, time, text and whether it is on (enable 1).
 */
public class TbV3DrinkModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	/**
	 * enable is an int here (1 means on), unlike the text flag of the band bean, so the two flags
	 * are compared differently.
	 */
	private int enable;
	/**
	 * Date and time are kept as separate ints with no range checks; a reminder at 07:05 stores
	 * hour 7 and minute 5, and any value a caller passes is kept as given.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private String reserved = "";
	private String pushContent = "";

	public TbV3DrinkModel() {
	}

	/**
	 * Parameter order follows the field order, starting at uid.
	 */
	public TbV3DrinkModel(String uid, String bluetoothDeviceId, int enable, int year, int month, int day, int hour,
			int minute, String reserved, String pushContent) {
		this.uid = uid;
		this.bluetoothDeviceId = bluetoothDeviceId;
		this.enable = enable;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.reserved = reserved;
		this.pushContent = pushContent;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBluetoothDeviceId() {
		return bluetoothDeviceId;
	}

	public void setBluetoothDeviceId(String bluetoothDeviceId) {
		this.bluetoothDeviceId = bluetoothDeviceId;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getReserved() {
		return reserved;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public String getPushContent() {
		return pushContent;
	}

	public void setPushContent(String pushContent) {
		this.pushContent = pushContent;
	}

}
