/*
 * Decodes one fixed-layout heart-rate-zone record from a received byte array into a Result
 * subclass. parse reads every field from a set byte offset, starting at 9, and the getters and
 * setters then hold the decoded values. The record covers the whole session and then five zones,
 * R1 to R5, each with a duration, an energy figure and an average heart rate. A short array is
 * zero-padded to 41 bytes first, so missing trailing fields come out as 0 rather than throwing.
 */
package com.pelmenex.android_pelmenex_ble.model;

import android.content.Context;

import com.pelmenex.android_pelmenex_ble.util.ByteUtils;

import java.util.Arrays;

/**
 * 心率区间
 */
public class HeartRateDetial extends Result{
	
	private static final long serialVersionUID = 1L;
	
	private int sport_type;    		//             运动模式
	private int start_time;	 		//开始运动时间
	private int end_time;			//结束运动时间
	/**
	 * Holds the raw two-byte value divided by ten, so it carries one decimal place; the same
	 * scaling applies to r1Energy through r5Energy.
	 */
	private float energy;				//总运动消耗
	private int r1Time;			//R1心率区间时长
	private int r2Time;			//R2心率区间时长
	private int r3Time;			//R3心率区间时长
	private int r4Time;			//R4心率区间时长
	private int r5Time;			//R5心率区间时长
	private float r1Energy;		    //R1心率区间卡路里 
	private float r2Energy;		    //R2心率区间卡路里
	private float r3Energy;		    //R3心率区间卡路里
	private float r4Energy;		    //R4心率区间卡路里
	private float r5Energy;		    //R5心率区间卡路里
	private int r1Hr;			//R1心率区间卡平均心率
	private int r2Hr;			//R2心率区间卡平均心率
	private int r3Hr;			//R3心率区间卡平均心率
	private int r4Hr;			//R4心率区间卡平均心率
	private int r5Hr;			//R5心率区间卡平均心率
	
	/**
	 * Builds a new instance on each call; a null array throws at the length check.
	 */
	public static HeartRateDetial parse(byte[] array, Context context)
	{
		HeartRateDetial userInfo = null;
		userInfo = new HeartRateDetial();
		// Offset 40 is the last byte read, so 41 is the minimum length. Arrays.copyOf fills the
		// extra slots with zeros, so a truncated record yields zeros for the absent fields. Bytes
		// past 40 are ignored.
		if (array.length < 41) {
			array = Arrays.copyOf(array, 41);
		}
		
		// Bytes 0 to 8 are not read here. Each copyOfRange slice is one or two bytes wide, and
		// that width sets the size of the field.
		userInfo.setSport_type(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 9, 10)));  
		userInfo.setStart_time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 10, 12)));			 		//开始运动时间
		userInfo.setEnd_time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 12, 14))); 
		// Math.round(raw * 0.1 * 10) gives back the raw integer, and dividing by 10.0F scales it
		// to tenths. For example, raw 123 gives 12.3 * 10 = 123.00000000000001, which rounds to
		// 123, and 123 / 10.0F = 12.3f.
		userInfo.setEnergy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 14, 16)) * 0.1 * 10) / 10.0F);
		// Five consecutive two-byte zone durations occupy offsets 16 to 25, with R1 first.
		userInfo.setR1Time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 16, 18)));
		userInfo.setR2Time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 18, 20)));
		userInfo.setR3Time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 20, 22)));
		userInfo.setR4Time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 22, 24)));
		userInfo.setR5Time(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 24, 26)));
		// Five two-byte zone energies occupy offsets 26 to 35 and use the same tenths scaling as
		// the total energy.
		userInfo.setR1Energy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 26, 28)) * 0.1 * 10) / 10.0F);
		userInfo.setR2Energy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 28, 30)) * 0.1 * 10) / 10.0F);
		userInfo.setR3Energy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 30, 32)) * 0.1 * 10) / 10.0F);
		userInfo.setR4Energy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 32, 34)) * 0.1 * 10) / 10.0F);
		userInfo.setR5Energy(Math.round(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 34, 36)) * 0.1* 10) / 10.0F);
		// The zone heart rates are single bytes at offsets 36 to 40, one per zone in R1 to R5
		// order.
		userInfo.setR1Hr(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 36, 37))); 
		userInfo.setR2Hr(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 37, 38))); 
		userInfo.setR3Hr(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 38, 39)));  
		userInfo.setR4Hr(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 39, 40))); 
		userInfo.setR5Hr(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 40, 41))); 
	
		return userInfo;

	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public int getEnd_time() {
		return end_time;
	}
	public float getEnergy() {
		return energy;
	}
	public float getR1Energy() {
		return r1Energy;
	}
	public int getR1Hr() {
		return r1Hr;
	}
	public int getR1Time() {
		return r1Time;
	}
	public float getR2Energy() {
		return r2Energy;
	}
	public int getR2Hr() {
		return r2Hr;
	}
	public int getR2Time() {
		return r2Time;
	}
	public float getR3Energy() {
		return r3Energy;
	}
	public int getR3Hr() {
		return r3Hr;
	}
	public int getR3Time() {
		return r3Time;
	}
	public float getR4Energy() {
		return r4Energy;
	}
	public int getR4Hr() {
		return r4Hr;
	}
	public int getR4Time() {
		return r4Time;
	}
	public float getR5Energy() {
		return r5Energy;
	}
	public int getR5Hr() {
		return r5Hr;
	}
	public int getR5Time() {
		return r5Time;
	}
	public int getSport_type() {
		return sport_type;
	}
	public int getStart_time() {
		return start_time;
	}
	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}
	public void setEnergy(float energy) {
		this.energy = energy;
	}
	public void setR1Energy(float r1Energy) {
		this.r1Energy = r1Energy;
	}
	public void setR1Hr(int r1Hr) {
		this.r1Hr = r1Hr;
	}
	public void setR1Time(int r1Time) {
		this.r1Time = r1Time;
	}
	public void setR2Energy(float r2Energy) {
		this.r2Energy = r2Energy;
	}
	public void setR2Hr(int r2Hr) {
		this.r2Hr = r2Hr;
	}
	public void setR2Time(int r2Time) {
		this.r2Time = r2Time;
	}
	public void setR3Energy(float r3Energy) {
		this.r3Energy = r3Energy;
	}
	public void setR3Hr(int r3Hr) {
		this.r3Hr = r3Hr;
	}
	public void setR3Time(int r3Time) {
		this.r3Time = r3Time;
	}
	public void setR4Energy(float r4Energy) {
		this.r4Energy = r4Energy;
	}
	public void setR4Hr(int r4Hr) {
		this.r4Hr = r4Hr;
	}
	public void setR4Time(int r4Time) {
		this.r4Time = r4Time;
	}
	public void setR5Energy(float r5Energy) {
		this.r5Energy = r5Energy;
	}
	public void setR5Hr(int r5Hr) {
		this.r5Hr = r5Hr;
	}
	public void setR5Time(int r5Time) {
		this.r5Time = r5Time;
	}
	public void setSport_type(int sport_type) {
		this.sport_type = sport_type;
	}
	public void setStart_time(int start_time) {
		this.start_time = start_time;
	}
	@Override
	public String toString() {
		// Lists every decoded field with the scaled energy values, which makes it useful for
		// checking a parse against the raw packet.
		return "HeartRateDetial [sport_type=" + sport_type + ", start_time="
				+ start_time + ", end_time=" + end_time + ", energy=" + energy
				+ ", r1Time=" + r1Time + ", r2Time=" + r2Time + ", r3Time="
				+ r3Time + ", r4Time=" + r4Time + ", r5Time=" + r5Time
				+ ", r1Energy=" + r1Energy + ", r2Energy=" + r2Energy
				+ ", r3Energy=" + r3Energy + ", r4Energy=" + r4Energy
				+ ", r5Energy=" + r5Energy + ", r1Hr=" + r1Hr + ", r2Hr="
				+ r2Hr + ", r3Hr=" + r3Hr + ", r4Hr=" + r4Hr + ", r5Hr=" + r5Hr
				+ "]";
	}

}
