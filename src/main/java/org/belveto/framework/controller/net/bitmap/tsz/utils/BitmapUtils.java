/*
 * Resolves a named cache subdirectory and creates it if absent. It prefers the external cache when
 * SDCardUtils reports a card, and otherwise uses the internal cache.
 */
package org.belveto.framework.controller.net.bitmap.tsz.utils;

import android.content.Context;

import java.io.File;

import org.belveto.framework.controller.util.imp.SDCardUtils;

/**
 * @description 缓存目录
 */
public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * 外部缓存目录（SD卡可用时）或内部缓存目录下的uniqueName子目录，不存在时创建
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (SDCardUtils.sdIsAvailable()) {
			cacheDir = context.getExternalCacheDir();
		}
		// getExternalCacheDir returns null when external storage is not currently usable, so the
		// internal cache is also the fallback in that case.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, uniqueName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

}
