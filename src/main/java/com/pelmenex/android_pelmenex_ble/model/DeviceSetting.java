/*
 * Holds the band's settings as plain int fields. There are six constructors, taking 7, 10, 11, 13,
 * 14 or 15 values. Each longer constructor delegates to the next shorter one and then sets only
 * its own extra fields, so any field the chosen constructor does not take stays 0. There are no
 * getters or setters, so the values leave the object only through serialisation such as
 * Result.toJson.
 */
package com.pelmenex.android_pelmenex_ble.model;

/**
 * The band's display and behaviour settings (reply 0x19). Newer firmware sends longer frames,
 * so each constructor adds the fields of the next longer layout.
 */
public class DeviceSetting extends Result {
	private static final long serialVersionUID = 1L;

	private int brightness;
	private int displayTime;
	private int lleDisplayTime;
	private int defaultDisplay;
	private int stepGoal;
	private int unit;
	private int timeFormat;
	private int language;
	private int shock;
	private int dndMode;
	private int antiLost;
	private int pillIntervalUnit;
	private int pillActiveTime;
	private int autoSleep;
	private int autoRecognizeSport;

	/**
	 * This is the shortest layout: all later fields stay 0.
	 */
	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat) {
		this.brightness = brightness;
		this.displayTime = displayTime;
		this.lleDisplayTime = lleDisplayTime;
		this.defaultDisplay = defaultDisplay;
		this.stepGoal = stepGoal;
		this.unit = unit;
		this.timeFormat = timeFormat;
	}

	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat, int language, int shock, int dndMode) {
		// The chain runs downward: a 15-argument call goes through the 14-, 13-, 11-, 10- and
		// 7-argument constructors before setting autoRecognizeSport. The shared leading parameters
		// must therefore keep the same order in every constructor.
		this(brightness, displayTime, lleDisplayTime, defaultDisplay, stepGoal, unit, timeFormat);
		this.language = language;
		this.shock = shock;
		this.dndMode = dndMode;
	}

	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat, int language, int shock, int dndMode, int antiLost) {
		this(brightness, displayTime, lleDisplayTime, defaultDisplay, stepGoal, unit, timeFormat, language, shock,
				dndMode);
		// This layout adds only antiLost to the 10-value one.
		this.antiLost = antiLost;
	}

	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat, int language, int shock, int dndMode, int antiLost, int pillIntervalUnit,
			int pillActiveTime) {
		this(brightness, displayTime, lleDisplayTime, defaultDisplay, stepGoal, unit, timeFormat, language, shock,
				dndMode, antiLost);
		// The two pill fields arrive together; no constructor sets just one of them.
		this.pillIntervalUnit = pillIntervalUnit;
		this.pillActiveTime = pillActiveTime;
	}

	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat, int language, int shock, int dndMode, int antiLost, int pillIntervalUnit,
			int pillActiveTime, int autoSleep) {
		this(brightness, displayTime, lleDisplayTime, defaultDisplay, stepGoal, unit, timeFormat, language, shock,
				dndMode, antiLost, pillIntervalUnit, pillActiveTime);
		// This layout adds only autoSleep to the 13-value one.
		this.autoSleep = autoSleep;
	}

	public DeviceSetting(int brightness, int displayTime, int lleDisplayTime, int defaultDisplay, int stepGoal,
			int unit, int timeFormat, int language, int shock, int dndMode, int antiLost, int pillIntervalUnit,
			int pillActiveTime, int autoSleep, int autoRecognizeSport) {
		this(brightness, displayTime, lleDisplayTime, defaultDisplay, stepGoal, unit, timeFormat, language, shock,
				dndMode, antiLost, pillIntervalUnit, pillActiveTime, autoSleep);
		// This is the longest layout and sets every field.
		this.autoRecognizeSport = autoRecognizeSport;
	}
}
