/*
 * Holds one bound band as a serializable bean whose text fields start as empty strings and whose
 * id starts at 0. The eight-argument constructor runs the seven-argument one and then sets the
 * picture path, so both constructors fill the shared fields the same way. Getters and setters read
 * and change the fields afterwards.
 */
package com.normevia.heart.model;

import java.io.Serializable;

/**
 * One band a user has bound: its name, address, model, firmware version, the day it was added
 * (yyyy-MM-dd), whether it is the current one (enable "1") and the path of its picture.
 */
public class TbV3BraceletDeviceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Text fields start as "" so a bean from the no-argument constructor never returns null, but
	 * the constructors store whatever they receive, null included.
	 */
	private String uid = "";
	private String bluetoothDeviceId = "";
	private String bluetoothDeviceName = "";
	private String bluetoothDeviceModel = "";
	private String bluetoothDeviceVersion = "";
	private String addTime = "";
	/**
	 * The current-band flag is text, so callers must compare it as a string such as "1", not as a
	 * number.
	 */
	private String enable = "";
	private String path = "";

	public TbV3BraceletDeviceModel() {
	}

	/**
	 * Parameters put the name before the address and uid after addTime, which differs from the
	 * field order, so positional calls must follow this signature; id is not taken and stays 0
	 * until setId.
	 */
	public TbV3BraceletDeviceModel(String bluetoothDeviceName, String bluetoothDeviceId, String bluetoothDeviceModel,
			String bluetoothDeviceVersion, String addTime, String uid, String enable) {
		this.bluetoothDeviceName = bluetoothDeviceName;
		this.bluetoothDeviceId = bluetoothDeviceId;
		this.bluetoothDeviceModel = bluetoothDeviceModel;
		this.bluetoothDeviceVersion = bluetoothDeviceVersion;
		this.addTime = addTime;
		this.uid = uid;
		this.enable = enable;
	}

	public TbV3BraceletDeviceModel(String bluetoothDeviceName, String bluetoothDeviceId, String bluetoothDeviceModel,
			String bluetoothDeviceVersion, String addTime, String uid, String enable, String path) {
		this(bluetoothDeviceName, bluetoothDeviceId, bluetoothDeviceModel, bluetoothDeviceVersion, addTime, uid, enable);
		this.path = path;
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

	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		this.bluetoothDeviceName = bluetoothDeviceName;
	}

	public String getBluetoothDeviceModel() {
		return bluetoothDeviceModel;
	}

	public void setBluetoothDeviceModel(String bluetoothDeviceModel) {
		this.bluetoothDeviceModel = bluetoothDeviceModel;
	}

	public String getBluetoothDeviceVersion() {
		return bluetoothDeviceVersion;
	}

	public void setBluetoothDeviceVersion(String bluetoothDeviceVersion) {
		this.bluetoothDeviceVersion = bluetoothDeviceVersion;
	}

	public String getAddTime() {
		return addTime;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
