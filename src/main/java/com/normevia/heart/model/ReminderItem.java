package com.normevia.heart.model;

/**
 * A phone-side reminder for a sport target: its title, the time in minutes of the day, the target
 * id, and whether the target is the default one.
 */
public class ReminderItem {

	private String title;
	private int time;
	private int id;
	private boolean isDefault;

	public ReminderItem(String title, int time, int id, boolean isDefault) {
		this.title = title;
		this.time = time;
		this.id = id;
		this.isDefault = isDefault;
	}

	public String getTitle() {
		return title;
	}

	public int getTime() {
		return time;
	}
}
