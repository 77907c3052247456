/*
 * Holds one day's totals as a serializable bean tied to its table by @Table. There is no explicit
 * constructor, so every number starts at 0 and both strings start empty until setters fill them.
 * complete_progress in particular stays 0 until the loading code sets it.
 */
package com.normevia.heart.model;

import java.io.Serializable;

import org.belveto.framework.controller.database.annotation.Table;

/**
 * One day's totals (sportType 1 is the day row), stored in tb_v3_sport_total_data. sleepTime and
 * activity_time are minutes; complete_progress is filled after loading (10000 = goal met).
 */
@Table(name = "tb_v3_sport_total_data")
public class TbV3SportTotalModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	/**
	 * sportType is an int, and only the value 1 is given a meaning here, as the day row.
	 */
	private int sportType;
	/**
	 * date is a long next to year, month, day and week, each set separately and not kept in step
	 * here.
	 */
	private long date;
	private int year;
	private int month;
	private int day;
	private int week;
	private int start_time;
	private int end_time;
	/**
	 * Sport figures and day totals are separate doubles; nothing here derives totalSteps or
	 * totalCalories from the sport ones.
	 */
	private double sportSteps;
	private double sportCalories;
	private double sportDistances;
	private double totalCalories;
	private double totalSteps;
	private int activity_time;
	/**
	 * On the minute scale, 7 h 30 min of sleep is 450; activity_time is counted in minutes too.
	 */
	private int sleepTime;
	/**
	 * count is an int starting at 0, and this class gives it no meaning.
	 */
	private int count;
	/**
	 * On the 10000 scale, 2500 is a quarter of the goal and 10000 is the goal met.
	 */
	private double complete_progress;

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

	public int getSportType() {
		return sportType;
	}

	public void setSportType(int sportType) {
		this.sportType = sportType;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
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

	public double getSportSteps() {
		return sportSteps;
	}

	public void setSportSteps(double sportSteps) {
		this.sportSteps = sportSteps;
	}

	public double getSportCalories() {
		return sportCalories;
	}

	public void setSportCalories(double sportCalories) {
		this.sportCalories = sportCalories;
	}

	public double getSportDistances() {
		return sportDistances;
	}

	public void setSportDistances(double sportDistances) {
		this.sportDistances = sportDistances;
	}

	public double getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(double totalCalories) {
		this.totalCalories = totalCalories;
	}

	public double getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(double totalSteps) {
		this.totalSteps = totalSteps;
	}

	public int getActivity_time() {
		return activity_time;
	}

	public void setActivity_time(int activity_time) {
		this.activity_time = activity_time;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getComplete_progress() {
		return complete_progress;
	}

	public void setComplete_progress(double complete_progress) {
		this.complete_progress = complete_progress;
	}

}
