/*
 * Holds the band's firmware and device information: model, OAD mode, version string, integer
 * version and BLE address. intSwversion has a setter but no getter, so it appears only in toString
 * and serialised output.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * Firmware and device information (reply 0x00).
 */
public class FMdeviceInfo extends Result {
	private static final long serialVersionUID = 1L;

	private String model;
	private int oadmode;
	private String swversion;
	private int intSwversion;
	private String bleAddr;

	public FMdeviceInfo() {
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getOadmode() {
		return oadmode;
	}

	public void setOadmode(int oadmode) {
		this.oadmode = oadmode;
	}

	public String getSwversion() {
		return swversion;
	}

	public void setSwversion(String swversion) {
		this.swversion = swversion;
	}

	/**
	 * There is no getter for intSwversion.
	 */
	public void setIntSwversion(int intSwversion) {
		this.intSwversion = intSwversion;
	}

	/** MAC as hex, least significant octet first, lowercase */
	public String getBleAddr() {
		return bleAddr;
	}

	public void setBleAddr(String bleAddr) {
		this.bleAddr = bleAddr;
	}

	@Override
	public String toString() {
		// Lists all five fields, including intSwversion, which has no getter.
		return "FMdeviceInfo [model=" + model + ", oadmode=" + oadmode + ", swversion=" + swversion
				+ ", intSwversion=" + intSwversion + ", bleAddr=" + bleAddr + "]";
	}
}
