package com.pelmenex.android_pelmenex_ble.model;

import android.content.Context;

import com.pelmenex.android_pelmenex_ble.util.ByteUtils;

import java.util.Arrays;

/**
 * 日数据: the day's totals (reply 0x29, 24 bytes).
 * <pre>
 * [0..3]   header 22|23 FF 29 14
 * [4..5]   record index, little-endian (0)
 * [6..8]   year-2000, month-1, day-1 (FF FF FF: no date, the phone's day is meant)
 * [9]      sport type (1 = steps)
 * [10..13] steps, little-endian
 * [14..17] calories in kcal, little-endian
 * [18..21] distance in metres, little-endian
 * [22..23] active minutes, little-endian
 * </pre>
 */
public class CurrData_0x29 extends Result {
	private static final long serialVersionUID = 1L;

	private int sportType;
	private String totalCalories;
	private String totalSteps;
	private int startTime;
	private int endTime;
	private int count;
	private int activityTime;
	private int year;
	private int month;
	private int day;
	private String sportCalories;
	private String sportDistances;
	private String sportSteps;

	/**
	 * A short frame is zero-padded, so missing fields read as 0. Year is the full year and month
	 * 1..12, except the no-date mark, which leaves year, month and day at 0xFF.
	 */
	public static CurrData_0x29 parse(byte[] array, Context context) {
		if (array.length < 24) {
			array = Arrays.copyOf(array, 24);
		}
		CurrData_0x29 data = new CurrData_0x29();
		int y = array[6] & 0xff, m = array[7] & 0xff, d = array[8] & 0xff;
		if (y == 0xff && m == 0xff && d == 0xff) {
			data.setYear(0xff);
			data.setMonth(0xff);
			data.setDay(0xff);
		} else {
			data.setYear(y + 2000);
			data.setMonth(m + 1);
			data.setDay(d + 1);
		}
		data.setSportType(array[9] & 0xff);
		String steps = String.valueOf(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 10, 14)));
		String calories = String.valueOf(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 14, 18)));
		data.setTotalSteps(steps);
		data.setSportSteps(steps);
		data.setTotalCalories(calories);
		data.setSportCalories(calories);
		data.setSportDistances(String.valueOf(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 18, 22))));
		data.setActivityTime(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 22, 24)));
		return data;
	}

	public CurrData_0x29() {
	}

	public int getSportType() {
		return sportType;
	}

	public void setSportType(int sportType) {
		this.sportType = sportType;
	}

	public String getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(String totalCalories) {
		this.totalCalories = totalCalories;
	}

	public String getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(String totalSteps) {
		this.totalSteps = totalSteps;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setActivityTime(int activityTime) {
		this.activityTime = activityTime;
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

	public String getSportCalories() {
		return sportCalories;
	}

	public void setSportCalories(String sportCalories) {
		this.sportCalories = sportCalories;
	}

	public String getSportDistances() {
		return sportDistances;
	}

	public void setSportDistances(String sportDistances) {
		this.sportDistances = sportDistances;
	}

	public String getSportSteps() {
		return sportSteps;
	}

	public void setSportSteps(String sportSteps) {
		this.sportSteps = sportSteps;
	}
}
