/*
 * Reads images with power-of-two downsampling, writes bitmaps as JPEG files, and reads a file's
 * raw bytes. readBitmap decodes twice: first a bounds-only pass that fills outWidth and outHeight,
 * then a real decode using the sample size computed from those bounds.
 */
package org.belveto.framework.controller.util.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * @description 图片读写
 */
public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * 按不超过maxWidth x maxHeight的比例采样读取；文件无法解码时返回null
	 */
	public static Bitmap readBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 最大的2的幂，使采样后的宽高仍不小于要求（要求为0或负数时不采样）
	 */
	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		if (maxWidth <= 0 || maxHeight <= 0) {
			return sample;
		}
		// Doubles the sample while the next halving still meets both limits. For a 4000x3000 image
		// limited to 1000x1000, halving to 2000x1500 passes but 1000x750 fails on height, so the
		// sample is 2.
		while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * 保存为JPEG
	 */
	public static boolean saveBitmapToImg(Bitmap bitmap, String path, int quality) throws IOException {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		// Creates any missing parent directories so that FileOutputStream can open the path.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			return ok;
		} finally {
			out.close();
		}
	}

	/**
	 * 文件的全部字节；文件不存在或读取失败时返回null
	 */
	public static byte[] getBitmapByteFromPath(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// isFile rejects both missing paths and directories, so only a regular file is read.
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			Logs.logE(e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

}
