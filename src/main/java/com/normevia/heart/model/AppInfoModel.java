package com.normevia.heart.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the push-message list: icon, package, label and whether it is chosen.
 */
public class AppInfoModel {

	private Drawable icon;
	private String packageName = "";
	private String appName = "";
	private boolean checked;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
