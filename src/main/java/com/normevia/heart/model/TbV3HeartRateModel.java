/*
 * Holds one heart-rate sport record as a serializable bean, with its table name given by the
 * @Table annotation. The long constructor fills every field except id, and afterwards each field
 * has its own getter and setter. Zone data come as three parallel sets of five fields, and the day
 * is kept both as year, month, day and week and as a single long date.
 */
package com.normevia.heart.model;

import java.io.Serializable;

import org.belveto.framework.controller.database.annotation.Table;

/**
 * One heart-rate sport record (reply 0x51), stored in tb_v3_heart_rate_data: the sport type, its
 * start and end (minutes of the day), the energy, and time, energy and average rate in each of the
 * five zones r1..r5.
 */
@Table(name = "tb_v3_heart_rate_data")
public class TbV3HeartRateModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id stays 0 until setId is called, since no constructor takes it.
	 */
	private int id;
	private String uid = "";
	private String bluetoothDeviceId = "";
	/**
	 * type is the sport type code kept as an int; its values are not defined in this class.
	 */
	private int type;
	/**
	 * Start and end share the minute-of-day scale, so 18:30 is 1110; nothing here checks that the
	 * end is not before the start.
	 */
	private int startTime;
	private int endTime;
	/**
	 * Total and per-zone energy are floats, while zone times and rates are ints.
	 */
	private float energy;
	/**
	 * Zone fields are matched by their digit: r1Time, r1Energy and r1Hr describe zone 1, and
	 * likewise up to r5.
	 */
	private int r1Time;
	private int r2Time;
	private int r3Time;
	private int r4Time;
	private int r5Time;
	private float r1Energy;
	private float r2Energy;
	private float r3Energy;
	private float r4Energy;
	private float r5Energy;
	private int r1Hr;
	private int r2Hr;
	private int r3Hr;
	private int r4Hr;
	private int r5Hr;
	/**
	 * week, year, month, day and date describe the same day but are set separately; no code here
	 * keeps them in step, so a change to one needs the others updated too.
	 */
	private int week;
	private int year;
	private int month;
	private int day;
	private long date;

	public TbV3HeartRateModel() {
	}

	/**
	 * Twenty-six parameters: type comes first and bluetoothDeviceId precedes uid, against the
	 * field order, so positional calls must follow this signature exactly.
	 */
	public TbV3HeartRateModel(int type, String bluetoothDeviceId, String uid, int startTime, int endTime, float energy,
			int r1Time, int r2Time, int r3Time, int r4Time, int r5Time, float r1Energy, float r2Energy,
			float r3Energy, float r4Energy, float r5Energy, int r1Hr, int r2Hr, int r3Hr, int r4Hr, int r5Hr,
			int week, int year, int month, int day, long date) {
		this.type = type;
		this.bluetoothDeviceId = bluetoothDeviceId;
		this.uid = uid;
		this.startTime = startTime;
		this.endTime = endTime;
		this.energy = energy;
		this.r1Time = r1Time;
		this.r2Time = r2Time;
		this.r3Time = r3Time;
		this.r4Time = r4Time;
		this.r5Time = r5Time;
		this.r1Energy = r1Energy;
		this.r2Energy = r2Energy;
		this.r3Energy = r3Energy;
		this.r4Energy = r4Energy;
		this.r5Energy = r5Energy;
		this.r1Hr = r1Hr;
		this.r2Hr = r2Hr;
		this.r3Hr = r3Hr;
		this.r4Hr = r4Hr;
		this.r5Hr = r5Hr;
		this.week = week;
		this.year = year;
		this.month = month;
		this.day = day;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public float getEnergy() {
		return energy;
	}

	public void setEnergy(float energy) {
		this.energy = energy;
	}

	public int getR1Time() {
		return r1Time;
	}

	public void setR1Time(int r1Time) {
		this.r1Time = r1Time;
	}

	public int getR2Time() {
		return r2Time;
	}

	public void setR2Time(int r2Time) {
		this.r2Time = r2Time;
	}

	public int getR3Time() {
		return r3Time;
	}

	public void setR3Time(int r3Time) {
		this.r3Time = r3Time;
	}

	public int getR4Time() {
		return r4Time;
	}

	public void setR4Time(int r4Time) {
		this.r4Time = r4Time;
	}

	public int getR5Time() {
		return r5Time;
	}

	public void setR5Time(int r5Time) {
		this.r5Time = r5Time;
	}

	public float getR1Energy() {
		return r1Energy;
	}

	public void setR1Energy(float r1Energy) {
		this.r1Energy = r1Energy;
	}

	public float getR2Energy() {
		return r2Energy;
	}

	public void setR2Energy(float r2Energy) {
		this.r2Energy = r2Energy;
	}

	public float getR3Energy() {
		return r3Energy;
	}

	public void setR3Energy(float r3Energy) {
		this.r3Energy = r3Energy;
	}

	public float getR4Energy() {
		return r4Energy;
	}

	public void setR4Energy(float r4Energy) {
		this.r4Energy = r4Energy;
	}

	public float getR5Energy() {
		return r5Energy;
	}

	public void setR5Energy(float r5Energy) {
		this.r5Energy = r5Energy;
	}

	public int getR1Hr() {
		return r1Hr;
	}

	public void setR1Hr(int r1Hr) {
		this.r1Hr = r1Hr;
	}

	public int getR2Hr() {
		return r2Hr;
	}

	public void setR2Hr(int r2Hr) {
		this.r2Hr = r2Hr;
	}

	public int getR3Hr() {
		return r3Hr;
	}

	public void setR3Hr(int r3Hr) {
		this.r3Hr = r3Hr;
	}

	public int getR4Hr() {
		return r4Hr;
	}

	public void setR4Hr(int r4Hr) {
		this.r4Hr = r4Hr;
	}

	public int getR5Hr() {
		return r5Hr;
	}

	public void setR5Hr(int r5Hr) {
		this.r5Hr = r5Hr;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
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

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

}
