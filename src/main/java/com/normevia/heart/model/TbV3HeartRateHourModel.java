package com.normevia.heart.model;

import com.normevia.heart.util.DateUtil2;
import com.pelmenex.android_pelmenex_ble.model.Result;

import org.belveto.framework.controller.database.annotation.Table;
import org.json.JSONArray;

/**
 * One hour of per-minute heart rates (reply 0x53), stored in tb_v3_heart_rate_hour_data.
 * <pre>
 * [0..3]   header 22|23 FF 53 LEN
 * [4..5]   record index, little-endian
 * [6..8]   year-2000, month-1, day-1 (FF FF FF: no record)
 * [9]      hour of the day, 0..23
 * [10..69] the 60 minutes' heart rates, one unsigned byte each (0: no reading)
 * </pre>
 * heartRateArray is the JSON array of the 60 values; avgHr is the mean of the non-zero ones, or
 * 255 when the hour has none.
 */
@Table(name = "tb_v3_heart_rate_hour_data")
public class TbV3HeartRateHourModel extends Result {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	private int year;
	private int month;
	private int day;
	private int hour;
	private int week;
	private String heartRateArray = "[]";
	private int avgHr = 255;

	/**
	 * Returns null for a frame shorter than 70 bytes, an empty date or an hour past 23.
	 */
	public static TbV3HeartRateHourModel parse(byte[] data) {
		if (data == null || data.length < 70) {
			return null;
		}
		int y = data[6] & 0xff, m = data[7] & 0xff, d = data[8] & 0xff, h = data[9] & 0xff;
		if ((y == 0xff && m == 0xff && d == 0xff) || h > 23) {
			return null;
		}
		TbV3HeartRateHourModel model = new TbV3HeartRateHourModel();
		model.year = y + 2000;
		model.month = m + 1;
		model.day = d + 1;
		model.hour = h;
		model.week = DateUtil2.getWeekOfYearFor(String.valueOf(model.year * 10000 + model.month * 100 + model.day));
		JSONArray minutes = new JSONArray();
		int sum = 0, count = 0;
		for (int i = 10; i < 70; i++) {
			int rate = data[i] & 0xff;
			minutes.put(rate);
			if (rate != 0) {
				sum += rate;
				count++;
			}
		}
		model.heartRateArray = minutes.toString();
		model.avgHr = count == 0 ? 255 : sum / count;
		return model;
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

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getHeartRateArray() {
		return heartRateArray;
	}

	public int getAvgHr() {
		return avgHr;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
