/*
 * Reads a whole asset file or raw resource into a String, returning null for a null context, an
 * asset name FrameWorkStringUtils.isEmpty reports empty, or an IOException.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.belveto.framework.controller.util.imp.log.Logs;

public class ResourceUtils {

	public static String geFileFromAssets(Context context, String fileName) {
		if (context == null || FrameWorkStringUtils.isEmpty(fileName)) {
			return null;
		}
		StringBuilder s = new StringBuilder("");
		BufferedReader br = null;
		try {
			// Bytes are decoded with the platform default charset; closeQuietly in finally closes
			// the reader even when reading fails.
			InputStreamReader in = new InputStreamReader(context.getResources().getAssets().open(fileName));
			br = new BufferedReader(in);
			s.append(IOUtils.toString(br));
		} catch (IOException e) {
			Logs.logE(e);
			return null;
		} finally {
			IOUtils.closeQuietly(br);
		}
		return s.toString();
	}

	/**
	 * fileName is a raw resource id; only IOException is caught, so a missing id's
	 * Resources.NotFoundException reaches the caller.
	 */
	public static String geFileFromRaw(Context context, int fileName) {
		if (context == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		BufferedReader br = null;
		try {
			InputStreamReader in = new InputStreamReader(context.getResources().openRawResource(fileName));
			br = new BufferedReader(in);
			s.append(IOUtils.toString(br));
		} catch (IOException e) {
			Logs.logE(e);
			return null;
		} finally {
			IOUtils.closeQuietly(br);
		}
		return s.toString();
	}

}
