package com.pelmenex.android_pelmenex_ble.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The fields of one moment, read once: now, for the time-sync frame.
 */
public class DateUtil {
	private final Calendar calendar;

	public DateUtil() {
		calendar = Calendar.getInstance();
	}

	public String getDateString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
	}

	/** full year, e.g. 2024 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** 1..12 */
	public int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	/** 1..31 */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Week of the year of a record's date (month 1..12), weeks starting on Sunday, counted the way
	 * the app counts them when it files and queries records by week.
	 */
	static int getWeekOfYear(int year, int month, int day) {
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.clear();
		cal.set(year, month - 1, day);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		return cal.getMinimalDaysInFirstWeek() == 1 ? week - 1 : week;
	}
}
