/*
 * Holds one exercise target as a serializable bean tied to its table by @Table. There is no
 * explicit constructor, so a new bean has id and every number at 0 and both strings empty until
 * setters fill them.
 */
package com.normevia.heart.model;

import java.io.Serializable;

import org.belveto.framework.controller.database.annotation.Table;

/**
 * One exercise target (tb_v3_sport_group). weekRepeat bit 6 is Monday ... bit 0 Sunday;
 * clockTime is the reminder time in minutes of the day; goalCalorie is the weekly goal.
 */
@Table(name = "tb_v3_sport_group")
public class TbV3SportGroupModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	/**
	 * sportType is an int code whose values are not defined in this class.
	 */
	private int sportType;
	/**
	 * With bit 6 for Monday down to bit 0 for Sunday, Monday, Wednesday and Friday give 64 + 16 +
	 * 4 = 84, and every day gives 127.
	 */
	private int weekRepeat;
	/**
	 * goalCalorie is an int while the seven daily goals are doubles; no code here derives one from
	 * the others, so each is set on its own.
	 */
	private int goalCalorie;
	private double monGoalCal;
	private double tueGoalCal;
	private double wedGoalCal;
	private double thurGoalCal;
	private double friGoalCal;
	private double satGoalCal;
	private double sunGoalCal;
	private int clockSwitch;
	/**
	 * A reminder at 07:30 stores clockTime 450 (7 × 60 + 30).
	 */
	private int clockTime;
	private int defaultSport;
	/**
	 * duration, count and sportSteps are plain ints that start at 0; their units are not set by
	 * this class.
	 */
	private int duration;
	private int count;
	private int sportSteps;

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

	public int getWeekRepeat() {
		return weekRepeat;
	}

	public void setWeekRepeat(int weekRepeat) {
		this.weekRepeat = weekRepeat;
	}

	public int getGoalCalorie() {
		return goalCalorie;
	}

	public void setGoalCalorie(int goalCalorie) {
		this.goalCalorie = goalCalorie;
	}

	public double getMonGoalCal() {
		return monGoalCal;
	}

	public void setMonGoalCal(double monGoalCal) {
		this.monGoalCal = monGoalCal;
	}

	public void setTueGoalCal(double tueGoalCal) {
		this.tueGoalCal = tueGoalCal;
	}

	public void setWedGoalCal(double wedGoalCal) {
		this.wedGoalCal = wedGoalCal;
	}

	public void setThurGoalCal(double thurGoalCal) {
		this.thurGoalCal = thurGoalCal;
	}

	public void setFriGoalCal(double friGoalCal) {
		this.friGoalCal = friGoalCal;
	}

	public void setSatGoalCal(double satGoalCal) {
		this.satGoalCal = satGoalCal;
	}

	public void setSunGoalCal(double sunGoalCal) {
		this.sunGoalCal = sunGoalCal;
	}

	public int getClockSwitch() {
		return clockSwitch;
	}

	public void setClockSwitch(int clockSwitch) {
		this.clockSwitch = clockSwitch;
	}

	public int getClockTime() {
		return clockTime;
	}

	public void setClockTime(int clockTime) {
		this.clockTime = clockTime;
	}

	public int getDefaultSport() {
		return defaultSport;
	}

	public void setDefaultSport(int defaultSport) {
		this.defaultSport = defaultSport;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSportSteps() {
		return sportSteps;
	}

	public void setSportSteps(int sportSteps) {
		this.sportSteps = sportSteps;
	}

}
