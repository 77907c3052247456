/*
 * Holds one sleep segment as a serializable bean tied to its table by @Table. The long constructor
 * fills every field except id. sleep_type and data_from can only be given there, as they have
 * getters but no setters, while the other fields can be changed later.
 */
package com.normevia.heart.model;

import java.io.Serializable;

import org.belveto.framework.controller.database.annotation.Table;

/**
 * One sleep segment from the band, stored in tb_v3_sleep_date. sleep_type: 1 falling asleep,
 * 2 waking up, 3 deep, 4 light, 5 not worn; activity is in minutes; times are minutes of the day.
 */
@Table(name = "tb_v3_sleep_date")
public class TbV3SleepModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	/**
	 * The type codes are stored as a plain int; nothing here rejects values outside 1 to 5.
	 */
	private int sleep_type;
	private int activity;
	private String data_from = "";
	private int year;
	private int month;
	private int day;
	private int week;
	/**
	 * start_time and end_time count minutes from midnight, so 23:30 is 1410 and 06:15 is 375.
	 */
	private int start_time;
	private int end_time;
	/**
	 * _uploaded and reserved are free text starting as ""; this class gives their values no
	 * meaning.
	 */
	private String _uploaded = "";
	private String reserved = "";
	/**
	 * date is a long kept alongside year, month, day and week; they are stored separately and not
	 * kept in step here.
	 */
	private long date;

	public TbV3SleepModel() {
	}

	/**
	 * Parameter order differs from the fields: sleep_type comes before bluetoothDeviceId, so
	 * positional calls must follow this signature.
	 */
	public TbV3SleepModel(String uid, int sleep_type, String bluetoothDeviceId, int activity, String data_from,
			int year, int month, int day, int week, int start_time, int end_time, String _uploaded, String reserved,
			long date) {
		this.uid = uid;
		this.sleep_type = sleep_type;
		this.bluetoothDeviceId = bluetoothDeviceId;
		this.activity = activity;
		this.data_from = data_from;
		this.year = year;
		this.month = month;
		this.day = day;
		this.week = week;
		this.start_time = start_time;
		this.end_time = end_time;
		this._uploaded = _uploaded;
		this.reserved = reserved;
		this.date = date;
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

	public int getSleep_type() {
		return sleep_type;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public String getData_from() {
		return data_from;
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

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getStart_time() {
		return start_time;
	}

	public void setStart_time(int start_time) {
		this.start_time = start_time;
	}

	public int getEnd_time() {
		return end_time;
	}

	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}

	public String get_uploaded() {
		return _uploaded;
	}

	public void set_uploaded(String _uploaded) {
		this._uploaded = _uploaded;
	}

	public String getReserved() {
		return reserved;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

}
