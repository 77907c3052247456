/*
 * Wraps android.util.Log and prefixes messages with the caller's file, line and method, read from
 * a stack trace. Each public logging method calls one helper, so at index 2 of that helper's trace
 * sits the code that called the logging method.
 */
package com.pelmenex.android_pelmenex_ble.util;

import android.util.Log;

public class LogUtil {

    /**
     * The caller's file name serves as the log tag.
     */
    public static void logInfo(String log) {

        Log.i(getCallerFileName(), log);
    }

    public static void logDebug(String sign, String msg) {

        Log.d(sign, "[" + getCallerInfo() + "]" + msg);
    }

    public static void logInfoWithCaller(String sign, String msg) {

        Log.i(sign, "[" + getCallerInfo() + "]" + msg);
    }

    public static String getCallerInfo() {

        // Index 0 is this helper and index 1 the LogUtil method that called it; calling this
        // helper directly from elsewhere shifts index 2 one frame further up.
        StackTraceElement st = new Exception().getStackTrace()[2];

        StringBuffer sb = new StringBuffer();
        sb.append("[")
                .append(st.getFileName())
                .append(" | ")
                .append(st.getLineNumber())
                .append(" | ")
                .append(st.getMethodName())
                .append("]");
		return sb.toString();
    }

    public static void logError(String log) {

        // The tag is the caller's file name, and the message starts with its line and method.
        Log.e(getCallerFileName(), getCallerLineInfo() + log);
    }

    public static void logWarn(String sign, String msg) {

        Log.w(sign, "[" + getCallerInfo() + "]" + msg);
    }


    public static void logErrorWithCaller(String sign, String msg) {
        Log.e(sign, getCallerLineInfo() + msg);
    }

    public static String getCallerFileName() {
        StackTraceElement st = new Exception().getStackTrace()[2];
        return st.getFileName();
    }

    public static String getCallerLineInfo() {
        // Gives a "[line | method]" prefix.
        StackTraceElement st = new Exception().getStackTrace()[2];
        return "[" + st.getLineNumber() + " | " + st.getMethodName() + "]";
    }
}
