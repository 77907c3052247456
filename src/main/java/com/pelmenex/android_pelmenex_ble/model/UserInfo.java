/*
 * Holds the user profile read from the band as five integer fields, each set through its own
 * setter. The class does no conversion or range checking on any of them.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * The user profile stored on the band (reply 0x21).
 */
public class UserInfo extends Result {
	private static final long serialVersionUID = 1L;

	private int height;
	private int weight;
	private int gender;
	private int age;
	private int target;

	public UserInfo() {
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setTarget(int target) {
		this.target = target;
	}
}
