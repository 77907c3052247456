/*
 * Holds the static logging settings: a log directory under the application's disk cache, plus the
 * two switches that the logging methods check.
 */
package org.belveto.framework.controller.util.imp.log;

import java.io.File;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.imp.FrameworkApplication;

public class LogConfig {
	/**
	 * Computed once at class load, so the framework application instance must already exist when
	 * this class is first used.
	 */
	public static final String SAVE_PATH = BitmapUtils.getDiskCacheDir(
			FrameworkApplication.getFrameworkInstance(), "log")
			.getAbsolutePath() + File.separator;
	public static boolean Debug;
	public static boolean recodeAble;
}
