/*
 * Holds one sport segment as a serializable bean tied to its table by @Table. The long constructor
 * fills every field except id, and data_from is only set there, as it has a getter but no setter.
 * toString prints a short summary for logs rather than every field.
 */
package com.normevia.heart.model;

import java.io.Serializable;

import org.belveto.framework.controller.database.annotation.Table;

/**
 * One sport segment from the band (reply 0x28), stored in tb_v3_sport_data. start_time and
 * end_time are minutes of the day; date is yyyyMMdd as a number; detail_data is the JSON
 * {"activity","distance","step","count"}.
 */
@Table(name = "tb_v3_sport_data")
public class TbV3SportModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id stays 0 until setId, as no constructor takes it.
	 */
	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	private int sport_type;
	private String data_from = "";
	/**
	 * calorie and complete_progress are doubles; this class sets no unit or range for them.
	 */
	private double calorie;
	private double complete_progress;
	private int year;
	private int month;
	private int day;
	private int week;
	/**
	 * On the minute-of-day scale, a segment from 08:00 to 08:45 has start_time 480 and end_time
	 * 525.
	 */
	private int start_time;
	private int end_time;
	/**
	 * detail_data is held as text: this class neither builds nor checks the JSON, and a bean from
	 * the no-argument constructor holds an empty string there.
	 */
	private String detail_data = "";
	private String _uploaded = "";
	private String reserved = "";
	/**
	 * yyyyMMdd as a number is year * 10000 + month * 100 + day, so it must agree with the separate
	 * year, month and day fields, which nothing here enforces.
	 */
	private long date;

	public TbV3SportModel() {
	}

	/**
	 * Sixteen parameters: sport_type comes before bluetoothDeviceId, against the field order, so
	 * positional calls must follow this signature.
	 */
	public TbV3SportModel(String uid, int sport_type, String bluetoothDeviceId, String data_from, double calorie,
			double complete_progress, int year, int month, int day, int week, int start_time, int end_time,
			String detail_data, String _uploaded, String reserved, long date) {
		this.uid = uid;
		this.sport_type = sport_type;
		this.bluetoothDeviceId = bluetoothDeviceId;
		this.data_from = data_from;
		this.calorie = calorie;
		this.complete_progress = complete_progress;
		this.year = year;
		this.month = month;
		this.day = day;
		this.week = week;
		this.start_time = start_time;
		this.end_time = end_time;
		this.detail_data = detail_data;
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

	public int getSport_type() {
		return sport_type;
	}

	public void setSport_type(int sport_type) {
		this.sport_type = sport_type;
	}

	public String getData_from() {
		return data_from;
	}

	public double getCalorie() {
		return calorie;
	}

	public void setCalorie(double calorie) {
		this.calorie = calorie;
	}

	public double getComplete_progress() {
		return complete_progress;
	}

	public void setComplete_progress(double complete_progress) {
		this.complete_progress = complete_progress;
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

	public String getDetail_data() {
		return detail_data;
	}

	public void setDetail_data(String detail_data) {
		this.detail_data = detail_data;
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

	@Override
	public String toString() {
		// Leaves out data_from, complete_progress, year, month, day, week, _uploaded and reserved,
		// so log lines show none of them.
		return "TbV3SportModel{id=" + id + ", uid=" + uid + ", bluetoothDeviceId=" + bluetoothDeviceId
				+ ", sport_type=" + sport_type + ", calorie=" + calorie + ", date=" + date + ", start_time="
				+ start_time + ", end_time=" + end_time + ", detail_data=" + detail_data + "}";
	}
}
