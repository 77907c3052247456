/*
 * Measures total, free and used space of the data partition and of external storage into
 * StorageMdl objects, and reports SDK level and mount state. Both storage methods multiply StatFs
 * block size by block counts. Internal sizes are formatted by the local fileSize helper and
 * external ones by Android's Formatter. getSdkStorage reads external storage only after
 * sdIsAvailable confirms it is mounted.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

import org.belveto.framework.model.controlMode.imp.StorageMdl;

public class SDCardUtils {

	/**
	 * Divides by 1024 at most three times, so GB is the largest unit: 1536 gives "1.50KB",
	 * 5368709120 gives "5.00GB", and 512 stays "512.00B".
	 */
	private static String fileSize(double mSize) {
		String fileSizeString = "";
		double size = mSize;
		String postfix = "B";
		if (size >= 1024) {
			size /= 1024;
			postfix = "KB";
			if (size >= 1024) {
				size /= 1024;
				postfix = "MB";
				if (size >= 1024) {
					size /= 1024;
					postfix = "GB";
				}
			}
		}
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(3);
		fileSizeString = new DecimalFormat("#0.00").format(size);
		String[] pats = { fileSizeString, postfix };
		return pats[0] + pats[1];
	}

	/**
	 * 获取手机硬件SDK的版本号
	 * 
	 * @return 返回SDK的版本号,默认返回1
	 */
	public static int getAndroidSDKVersion() {
		int version = 1;
		try {
			// Parses the string SDK field; if parsing throws, the default 1 is returned.
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取手机的内部存储空间
	 */
	public static StorageMdl getPhoneSystemStorage() {
		StorageMdl storageMdl = new StorageMdl();
		String pathone = Environment.getDataDirectory().getPath();
		StatFs statFsone = new StatFs(pathone);
		long blockSizeone = statFsone.getBlockSize();
		long blockCountone = statFsone.getBlockCount();
		long availableBlocksone = statFsone.getAvailableBlocks();
		// The products are computed in long, so large partitions do not overflow int.
		long allOneStorageData = blockSizeone * blockCountone;
		String allOneStorage = fileSize(allOneStorageData);
		long remainOneStorageData = blockSizeone * availableBlocksone;
		String remainOneStorage = fileSize(remainOneStorageData);
		long usedOneStorageData = allOneStorageData - remainOneStorageData;
		String usedOneStorage = fileSize(usedOneStorageData);
		storageMdl.setAllStorageData(allOneStorageData);
		storageMdl.setAllStorageStr(allOneStorage);
		storageMdl.setRemainStorageData(remainOneStorageData);
		storageMdl.setRemainStorageStr(remainOneStorage);
		storageMdl.setUsedStorageData(usedOneStorageData);
		storageMdl.setUsedStorageStr(usedOneStorage);
		// Stored as the free fraction, not a percentage: 2 GB free of 8 GB formats as "0.25".
		double d = (double) remainOneStorageData / allOneStorageData;
		storageMdl.setPersent(new DecimalFormat("#0.00").format(d));
		return storageMdl;
	}

	/**
	 * 获取手机的SDK卡存储空间(内置存储)
	 */
	public static StorageMdl getSdkStorage(Context context) {
		StorageMdl storageMdl = new StorageMdl();
		// When external storage is not mounted, the returned StorageMdl keeps whatever its
		// constructor set.
		if (sdIsAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blockSize = statFs.getBlockSize();
			long blockCount = statFs.getBlockCount();
			// 剩余空间
			long availableBlocks = statFs.getAvailableBlocks();
			File[] listFiles = path.listFiles();
			for (int i = 0; listFiles != null && i < listFiles.length; i++) {
			}
			long allSdSatrage = blockSize * blockCount;
			storageMdl.setAllStorageData(allSdSatrage);
			// Formatter chooses units and decimals by platform rules and the context's locale, so
			// these strings can differ in form from getPhoneSystemStorage's.
			storageMdl.setAllStorageStr(android.text.format.Formatter.formatFileSize(context, allSdSatrage));
			long remainSdStorage = blockSize * availableBlocks;
			storageMdl.setRemainStorageData(remainSdStorage);
			storageMdl.setRemainStorageStr(android.text.format.Formatter.formatFileSize(context, remainSdStorage));
			long usedSdStorage = allSdSatrage - remainSdStorage;
			storageMdl.setUsedStorageData(usedSdStorage);
			storageMdl.setUsedStorageStr(android.text.format.Formatter.formatFileSize(context, usedSdStorage));
			// Same free-fraction form as the internal figure, e.g. 16 GB free of 32 GB gives
			// "0.50".
			double d = (double) remainSdStorage / allSdSatrage;
			storageMdl.setPersent(new DecimalFormat("#0.00").format(d));
		}
		return storageMdl;
	}

	/**
	 * 获取SD卡是否可用
	 * 
	 * @return 返回一个是否可用的布尔值
	 */
	public static boolean sdIsAvailable() {
		boolean sdStatus = false;
		String sdStringStatus = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
		if (sdStringStatus.equals(Environment.MEDIA_MOUNTED)) {
			sdStatus = true;
		} else {
			sdStatus = false;
		}
		return sdStatus;
	}
}
