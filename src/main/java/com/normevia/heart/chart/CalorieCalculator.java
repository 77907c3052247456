package com.normevia.heart.chart;

import android.content.Context;

import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the chart points the DAOs build ({x_point, y_point} maps) into the value arrays the
 * charts draw, as JSON array text: one value per slot of the period, 0 where no point falls.
 * x_point is an hour, a day of the month, a month, or a weekday name (the week charts); points on
 * the same slot add up. Distances are shown in miles when imperial units are chosen.
 */
public class CalorieCalculator {

	public static final int TYPE_DAY = 0;
	public static final int TYPE_SLEEP_DAY = 1;
	public static final int TYPE_WEEK = 2;
	public static final int TYPE_MONTH = 3;
	public static final int TYPE_YEAR = 4;

	public static final int WEEK = TYPE_WEEK;
	public static final int MONTH = TYPE_MONTH;
	public static final int YEAR = TYPE_YEAR;
	/** The hourly day chart. */
	public static final int FORMAT_KEY = TYPE_DAY;

	/** Weekdays, Sunday 0 to Saturday 6. */
	public static double[] weekScales = {0, 1, 2, 3, 4, 5, 6};
	/** Days of a month, 1 to 31. */
	public static double[] dailyScales = range(1, 31);

	private static final double[] hourScales = range(0, 23);
	/** The night, from 19:00 to 11:00. */
	private static final double[] sleepHourScales = {19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	private static final double[] monthScales = range(1, 12);
	/** A Sunday, the first day of the weekday labels. */
	private static final String SUNDAY = "20240107";

	private final ArrayList<HashMap<String, Object>> points;
	private final SportType sportType;

	public CalorieCalculator(ArrayList<HashMap<String, Object>> points, SportType sportType) {
		this.points = points;
		this.sportType = sportType;
	}

	public String toJsonString(double[] scales, boolean imperial) {
		double[] values = new double[scales.length];
		if (points != null) {
			String[] weekdays = null;
			for (HashMap<String, Object> point : points) {
				Object x = point.get("x_point");
				double position;
				try {
					position = Double.parseDouble(String.valueOf(x).trim());
				} catch (NumberFormatException e) {
					if (weekdays == null) {
						weekdays = weekdayNames();
					}
					position = indexOf(weekdays, String.valueOf(x));
				}
				for (int i = 0; i < scales.length; i++) {
					if (scales[i] == position) {
						values[i] += valueOf(point.get("y_point"), imperial);
						break;
					}
				}
			}
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			json.append(i == 0 ? "" : ",").append(Math.round(values[i] * 10) / 10.0);
		}
		return json.append("]").toString();
	}

	public String buildChart(int type) {
		return toJsonString(scalesOf(type), false);
	}

	public String buildEmptyChart(int type) {
		return new CalorieCalculator(null, sportType).buildChart(type);
	}

	public String buildTargetChart(boolean imperial, int type) {
		return toJsonString(scalesOf(type), imperial);
	}

	public String buildPeriodChart(int type, boolean imperial) {
		return toJsonString(scalesOf(type), imperial);
	}

	public String calculate(int type, boolean imperial) {
		return buildPeriodChart(type, imperial);
	}

	public String calculate(int type) {
		return buildChart(type);
	}

	public String calculate(boolean imperial, int type) {
		return buildTargetChart(imperial, type);
	}

	private double valueOf(Object y, boolean imperial) {
		double value;
		try {
			value = Double.parseDouble(String.valueOf(y));
		} catch (NumberFormatException e) {
			return 0;
		}
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return 0;
		}
		return imperial && sportType == SportType.SPORT_DISTANCE ? value * 0.621 : value;
	}

	private static double[] scalesOf(int type) {
		switch (type) {
			case TYPE_SLEEP_DAY:
				return sleepHourScales;
			case TYPE_WEEK:
				return weekScales;
			case TYPE_MONTH:
				return dailyScales;
			case TYPE_YEAR:
				return monthScales;
			default:
				return hourScales;
		}
	}

	private static String[] weekdayNames() {
		Context context = ZeronerMyApplication.getInstance();
		String[] names = new String[7];
		for (int i = 0; i < 7; i++) {
			names[i] = DateUtil2.getWeekdayNameOf(DateUtil2.addDays(SUNDAY, i), context);
		}
		return names;
	}

	private static double indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static double[] range(int from, int to) {
		double[] values = new double[to - from + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = from + i;
		}
		return values;
	}
}
