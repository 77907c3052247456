package com.pelmenex.android_pelmenex_ble.model;

import android.content.Context;

import com.pelmenex.android_pelmenex_ble.util.ByteUtils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 运动分段数据: one sport segment (reply 0x28 whose byte 9 is neither 0 nor 0xFF, 22 bytes).
 * <pre>
 * [0..3]   header 22|23 FF 28 12
 * [4..5]   record index, little-endian
 * [6..8]   year-2000, month-1, day-1 (FF FF FF: no date)
 * [9]      sport type
 * [10..11] start, minute of the day, little-endian
 * [12..13] end, minute of the day, little-endian
 * [14..15] calories in kcal, little-endian
 * [16..17] steps, little-endian
 * [18..19] distance in metres, little-endian
 * [20..21] count (repetitions), little-endian
 * </pre>
 */
public class TB_v3_sport_data extends Result {
	private static final long serialVersionUID = 1L;

	private int sport_type;
	private String data_from = "";
	private double calorie;
	private double complete_progress;
	private int year;
	private int month;
	private int day;
	private int week;
	private int start_time;
	private int end_time;
	private String detail_data;
	private int _uploaded;
	private String reserved = "";

	/**
	 * Year is the full year and month 1..12, except the no-date mark, which leaves year, month and
	 * day at 0xFF (the week is then today's). The progress is the steps in percent of stepGoal;
	 * detail_data holds {"activity","distance","step","count"}, activity being the segment's
	 * minutes.
	 */
	public static TB_v3_sport_data parse(byte[] array, Context context, int stepGoal) {
		if (array.length < 22) {
			array = Arrays.copyOf(array, 22);
		}
		TB_v3_sport_data sport = new TB_v3_sport_data();
		int y = array[6] & 0xff, m = array[7] & 0xff, d = array[8] & 0xff;
		if (y == 0xff && m == 0xff && d == 0xff) {
			sport.setYear(0xff);
			sport.setMonth(0xff);
			sport.setDay(0xff);
			Calendar now = Calendar.getInstance();
			sport.week = DateUtil.getWeekOfYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		} else {
			sport.setYear(y + 2000);
			sport.setMonth(m + 1);
			sport.setDay(d + 1);
			sport.week = DateUtil.getWeekOfYear(y + 2000, m + 1, d + 1);
		}
		sport.sport_type = array[9] & 0xff;
		sport.start_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 10, 12));
		sport.end_time = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 12, 14));
		sport.calorie = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 14, 16));
		int steps = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 16, 18));
		int distance = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 18, 20));
		int count = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 20, 22));
		// a segment ending after midnight ends on the next day
		int activity = sport.end_time - sport.start_time;
		if (activity < 0) {
			activity += 24 * 60;
		}
		sport.complete_progress = stepGoal > 0 ? steps * 100.0 / stepGoal : 0;
		sport.detail_data = "{\"activity\":" + activity + ",\"distance\":" + distance + ",\"step\":" + steps
				+ ",\"count\":" + count + "}";
		return sport;
	}

	public double getCalorie() {
		return calorie;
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

	public int getSport_type() {
		return sport_type;
	}

	public String getData_from() {
		return data_from;
	}

	public double getComplete_progress() {
		return complete_progress;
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

	public String getDetail_data() {
		return detail_data;
	}

	public int get_uploaded() {
		return _uploaded;
	}

	public String getReserved() {
		return reserved;
	}

	@Override
	public String toString() {
		return "TB_v3_sport_data [sport_type=" + sport_type + ", date=" + year + "-" + month + "-" + day
				+ ", week=" + week + ", start_time=" + start_time + ", end_time=" + end_time + ", calorie="
				+ calorie + ", complete_progress=" + complete_progress + ", detail_data=" + detail_data + "]";
	}
}
