/*
 * Holds the profile and band state as plain fields that screens read and write through getters and
 * setters, with no checks between fields. The no-argument constructor leaves every text "" and
 * every number 0, while the login constructor fills in the profile and derives the age from the
 * birth date. UserInfoAct changes a field and then passes the whole object back to the
 * application's setSession.
 */
package com.normevia.heart.model;

import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;

import java.io.Serializable;

/**
 * The signed-in user and the bound band, kept by PrefUtil under "PARAM_SESSION". Unset texts are
 * "", not null. birth is "yyyy-MM-dd", sex "0" or "1", height and weight are metric numbers and
 * englishHeight/englishWeight their imperial form; targetSleep is in minutes.
 */
public class Session implements Serializable {
	/**
	 * Fixed, so a serialized Session stays readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private boolean update;
	private int uid;
	private String nick_name = "";
	private String sex = "";
	private String birth = "";
	private String height = "";
	private String weight = "";
	private String englishHeight = "";
	private String englishWeight = "";
	private String age = "";
	private String bluetoothDeviceId = "";
	private String bluetoothDeviceName = "";
	private int targetSteps;
	/**
	 * In minutes; UserInfoAct treats 0 as unset and shows a blank sleep row.
	 */
	private int targetSleep;
	private String firmware = "";
	private String firmwareFileName = "";
	private String deviceImagePath = "";
	/**
	 * Path of the cropped avatar picture, which UserInfoAct loads through ImageHelper; "" means
	 * the default head picture.
	 */
	private String url = "";
	private boolean runBind;

	public Session() {
	}

	/**
	 * Arguments are stored as given, so a null argument replaces the "" default; fields not
	 * passed, such as targetSleep and url, keep their defaults.
	 */
	public Session(boolean update, int uid, String nick_name, String sex, String birth, String height, String weight) {
		this.update = update;
		this.uid = uid;
		this.nick_name = nick_name;
		this.sex = sex;
		this.birth = birth;
		// login answers a birth but no age: the age goes with the birth, as the age screen keeps them
		this.age = HeartUtils.isEmptyValue(birth) ? "" : DateUtil2.getAgeInYears(birth, "yyyy-MM-dd") + "";
		this.height = height;
		this.weight = weight;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getSex() {
		return sex;
	}

	/**
	 * UserInfoAct reads "1" as women and any other non-empty value as men.
	 */
	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getEnglishHeight() {
		return englishHeight;
	}

	public void setEnglishHeight(String englishHeight) {
		this.englishHeight = englishHeight;
	}

	public String getEnglishWeight() {
		return englishWeight;
	}

	public void setEnglishWeight(String englishWeight) {
		this.englishWeight = englishWeight;
	}

	public String getAge() {
		return age;
	}

	/**
	 * Age and birth are independent here: setAge does not change birth and setBirth does not
	 * change age, so callers must keep them paired.
	 */
	public void setAge(String age) {
		this.age = age;
	}

	public String getBluetoothDeviceId() {
		return bluetoothDeviceId;
	}

	public void setBluetoothDeviceId(String bluetoothDeviceId) {
		this.bluetoothDeviceId = bluetoothDeviceId;
	}

	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		this.bluetoothDeviceName = bluetoothDeviceName;
	}

	public int getTargetSteps() {
		return targetSteps;
	}

	public void setTargetSteps(int targetSteps) {
		this.targetSteps = targetSteps;
	}

	public int getTargetSleep() {
		return targetSleep;
	}

	public void setTargetSleep(int targetSleep) {
		this.targetSleep = targetSleep;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmwareFileName() {
		return firmwareFileName;
	}

	public void setFirmwareFileName(String firmwareFileName) {
		this.firmwareFileName = firmwareFileName;
	}

	public String getDeviceImagePath() {
		return deviceImagePath;
	}

	public void setDeviceImagePath(String deviceImagePath) {
		this.deviceImagePath = deviceImagePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isRunBind() {
		return runBind;
	}

	public void setRunBind(boolean runBind) {
		this.runBind = runBind;
	}

}
