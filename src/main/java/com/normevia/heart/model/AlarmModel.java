/*
 * Holds one alarm or sedentary-reminder row as plain fields with getters and setters. Nothing is
 * checked, so hour, minute and the weekday bits take whatever the caller sets. Being Serializable,
 * it can be written with Java serialization.
 */
package com.normevia.heart.model;

import java.io.Serializable;

/**
 * An alarm or a sedentary reminder: id, time, weekday bits (and whether a row is checked), the
 * weekday label shown in lists, and the start/end of a sedentary window.
 */
public class AlarmModel implements Serializable {
	/**
	 * Fixed, so serialized instances stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * alarmId, like every other int field here, is 0 until set.
	 */
	private int alarmId;
	private int hour;
	private int minute;
	private int week;
	private boolean isCheck;
	/**
	 * Starts as "", so getDay returns "" rather than null until a label is set.
	 */
	private String day = "";
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;

	public int getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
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

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
