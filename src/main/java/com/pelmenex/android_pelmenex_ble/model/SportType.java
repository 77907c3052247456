/*
 * Decodes a list of sport modes from a byte packet, or rebuilds one from JSON with Gson.
 */
package com.pelmenex.android_pelmenex_ble.model;

import android.content.Context;

import com.google.gson.Gson;
import com.pelmenex.android_pelmenex_ble.util.ByteUtils;

import java.util.Arrays;

public class SportType extends Result{
	
	private static final long serialVersionUID = 1L;
	private int[] types;
	private int maxSuport; 
	
	/**
	 * 解析运动模式组
	 */
	public static SportType parse(byte[] array, Context context)
	{
		SportType sportType = new SportType();
		
		// Byte 3, read as unsigned, minus one gives the number of mode bytes from offset 5, capped
		// by what the array holds. For example, with byte3 = 10 and length 8, count is min(9, 3) =
		// 3.
		int count = array.length > 5 ? Math.min((array[3] & 0xFF) - 1, array.length - 5) : 0;
		// A byte 3 of 0 gives -1, which is clamped to 0.
		if (count < 0) {
			count = 0;
		}
		int[] types = new int[count]; 
		for (int i = 0; i < types.length; i++) {
			types[i] = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array, 5 + 1 * i, 5 + 1 * (i+1)));
		} 
		// Byte 4 holds maxSuport; for shorter arrays it stays 0.
		if (array.length > 4) {
			sportType.setMaxSuport(ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(array,4, 5)));
		}
		sportType.setTypes(types);		
		return sportType;

	}
	public int getMaxSuport() {
		return maxSuport;
	}
	public int[] getTypes() {
		return types;
	}
	public void setMaxSuport(int maxSuport) {
		this.maxSuport = maxSuport;
	}
	public void setTypes(int[] types) {
		this.types = types;
	}
	/**
	 * Gson fills types and maxSuport by their field names.
	 */
	public static SportType toParse(String sportType){

		Gson gson = new Gson();
		return gson.fromJson(sportType, SportType.class);
	}
	

}
