/*
 * Static logging helpers that send each message two ways: to the console or the Android log when
 * LogConfig.Debug is set, and to LogRecodeUtils as a LogMode when LogConfig.recodeAble is set.
 * Null tags and messages are replaced with placeholders, so neither sink gets null. Both flags are
 * read on every call, so changing them takes effect at once.
 */
package org.belveto.framework.controller.util.imp.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.belveto.framework.controller.util.imp.log.action.LogMode;
import org.belveto.framework.controller.util.imp.log.action.LogRecodeUtils;

/**
 * 打印日志
 * 
 * 
 */
public class Logs {

	public static void logE(Exception e) {
		// A null exception is ignored, even when recording is on.
		if (e == null) {
			return;
		}

		if (LogConfig.Debug) {
			e.printStackTrace();
		}
		if (LogConfig.recodeAble) {
			// Renders the stack trace into a string so it can be stored as one entry tagged ERROR.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// Appends the full trace of each nested cause in turn, down to the innermost one.
			Throwable t = e.getCause();
			while (t != null) {
				t.printStackTrace(pw);
				t = t.getCause();
			}
			pw.close();
			String result = sw.toString();

			LogRecodeUtils.getInstance().addLog(new LogMode("ERROR", result));
		}
	}

	public static void logError(String tag, String msg) {
		tag = tag == null ? "noTag" : tag;
		msg = msg == null ? "null" : msg;

		if (LogConfig.Debug) {
			Log.e(tag, msg);
		}

		if (LogConfig.recodeAble) {
			LogRecodeUtils.getInstance().addLog(new LogMode(tag, msg));
		}
	}

	public static void logI(String tag, String msg) {
		tag = tag == null ? "noTag" : tag;
		msg = msg == null ? "null" : msg;

		if (LogConfig.Debug) {
			Log.i(tag, msg);
		}

		if (LogConfig.recodeAble) {
			LogRecodeUtils.getInstance().addLog(new LogMode(tag, msg));
		}

	}

	/**
	 * Object overload: for the recorded entry the payload is converted with toString, and for the
	 * console it goes through string concatenation.
	 */
	public static void logPint(String tag, Object msg) {
		tag = tag == null ? "noTag" : tag;
		msg = msg == null ? "null" : msg;

		if (LogConfig.Debug) {
			System.out.println(tag + "  " + msg);
		}

		if (LogConfig.recodeAble) {
			LogRecodeUtils.getInstance().addLog(new LogMode(tag, msg.toString()));
		}

	}

	public static void logPint(String tag, String msg) {
		tag = tag == null ? "noTag" : tag;
		msg = msg == null ? "null" : msg;

		if (LogConfig.Debug) {
			System.out.println(tag + "  " + msg);
		}

		if (LogConfig.recodeAble) {
			LogRecodeUtils.getInstance().addLog(new LogMode(tag, msg));
		}

	}

}
