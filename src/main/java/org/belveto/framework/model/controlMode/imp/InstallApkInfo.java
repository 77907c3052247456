/*
 * Mutable bean for one installed application's label, package, version name, version code, icon
 * and size text. Every field starts null or 0 until its m-prefixed setter is called, and nothing
 * here checks the values.
 */
package org.belveto.framework.model.controlMode.imp;

import android.graphics.drawable.Drawable;

/**
 * @description 已安装应用的信息
 */
public class InstallApkInfo {

	private String mApkName;
	private String mApkPackage;
	private String mVersionName;
	private int mVersionCode;
	private Drawable mIcomBmp;
	/**
	 * The size is kept as display text, not as a byte count.
	 */
	private String mSize;

	public InstallApkInfo() {
	}

	public String getmApkName() {
		return mApkName;
	}

	public void setmApkName(String mApkName) {
		this.mApkName = mApkName;
	}

	public String getmApkPackage() {
		return mApkPackage;
	}

	public void setmApkPackage(String mApkPackage) {
		this.mApkPackage = mApkPackage;
	}

	public String getmVersionName() {
		return mVersionName;
	}

	public void setmVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public int getmVersionCode() {
		return mVersionCode;
	}

	public void setmVersionCode(int mVersionCode) {
		this.mVersionCode = mVersionCode;
	}

	public Drawable getmIcomBmp() {
		return mIcomBmp;
	}

	public void setmIcomBmp(Drawable mIcomBmp) {
		this.mIcomBmp = mIcomBmp;
	}

	public String getmSize() {
		return mSize;
	}

	public void setmSize(String mSize) {
		this.mSize = mSize;
	}

}
