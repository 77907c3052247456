package com.pelmenex.android_pelmenex_ble.model;

import android.content.Context;

import com.pelmenex.android_pelmenex_ble.util.ByteUtils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 睡眠分段数据: one sleep segment (reply 0x28 whose byte 9 is 0, 17 bytes).
 * <pre>
 * [0..3]   header 22|23 FF 28 0D
 * [4..5]   record index, little-endian
 * [6..8]   year-2000, month-1, day-1 (FF FF FF: no date)
 * [9]      0 (sleep record)
 * [10..11] start, minute of the day, little-endian
 * [12..13] end, minute of the day, little-endian
 * [14]     sleep type: 1 falling asleep, 2 waking up, 3 deep, 4 light, 5 not worn
 * [15..16] activity (minutes), little-endian
 * </pre>
 */
public class TB_v3_sleep_data extends Result {
	private static final long serialVersionUID = 1L;

	private int sleep_type;
	private int activity;
	private String data_from = "";
	private int year;
	private int month;
	private int day;
	private int week;
	private int start_time;
	private int end_time;
	private int _uploaded;
	private String reserved = "";

	/**
	 * Same date rule as the sport segments: full year and month 1..12, or 0xFF three times for no
	 * date (the week is then today's).
	 */
	public static TB_v3_sleep_data parse(byte[] array, Context context) {
		if (array.length < 17) {
			array = Arrays.copyOf(array, 17);
		}
		TB_v3_sleep_data sleep = new TB_v3_sleep_data();
		int y = array[6] & 0xff, m = array[7] & 0xff, d = array[8] & 0xff;
		if (y == 0xff && m == 0xff && d == 0xff) {
			sleep.setYear(0xff);
			sleep.setMonth(0xff);
			sleep.setDay(0xff);
			Calendar now = Calendar.getInstance();
			sleep.week = DateUtil.getWeekOfYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		} else {
			sleep.setYear(y + 2000);
			sleep.setMonth(m + 1);
			sleep.setDay(d + 1);
			sleep.week = DateUtil.getWeekOfYear(y + 2000, m + 1, d + 1);
		}
		sleep.start_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 10, 12));
		sleep.end_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 12, 14));
		sleep.sleep_type = array[14] & 0xff;
		sleep.activity = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 15, 17));
		return sleep;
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

	public int getSleep_type() {
		return sleep_type;
	}

	public int getActivity() {
		return activity;
	}

	public String getData_from() {
		return data_from;
	}

	public int getWeek() {
		return week;
	}

	public int getStart_time() {
		return start_time;
	}

	public int getEnd_time() {
		return end_time;
	}

	public int get_uploaded() {
		return _uploaded;
	}

	public String getReserved() {
		return reserved;
	}

	@Override
	public String toString() {
		return "TB_v3_sleep_data [sleep_type=" + sleep_type + ", date=" + year + "-" + month + "-" + day
				+ ", week=" + week + ", start_time=" + start_time + ", end_time=" + end_time + ", activity="
				+ activity + "]";
	}
}
