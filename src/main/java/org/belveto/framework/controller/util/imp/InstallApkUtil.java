/*
 * Builds InstallApkInfo records for installed packages, filtered by the system flag and an
 * optional excluded package name. getInstallApkList walks PackageManager's installed list and
 * decides inclusion per APK_TYPE. It hands each kept PackageInfo to getApkInfos, which copies
 * label, package name, version name and code, and icon.
 */
package org.belveto.framework.controller.util.imp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.model.controlMode.imp.InstallApkInfo;

public class InstallApkUtil {

	/**
	 * Label and icon are loaded through PackageManager on each call; the size field is always set
	 * to an empty string, since the buffer gets no content.
	 */
	private static InstallApkInfo getApkInfos(Context context, PackageInfo packageInfo) {
		PackageManager pm = context.getPackageManager();
		InstallApkInfo packageinfo = new InstallApkInfo();
		// 获取应用程序信息
		String mApkName = packageInfo.applicationInfo.loadLabel(pm).toString(); // 返回应用程序名
		String mApkPackage = packageInfo.packageName; // 获取包名
		String mVersionName = packageInfo.versionName; // 获取版本名
		int mVersionCode = packageInfo.versionCode; // 获取版本号

		Drawable mIcomBmp = packageInfo.applicationInfo.loadIcon(pm);

		packageinfo.setmApkName(mApkName);
		packageinfo.setmApkPackage(mApkPackage);
		packageinfo.setmVersionName(mVersionName);
		packageinfo.setmVersionCode(mVersionCode);

		packageinfo.setmIcomBmp(mIcomBmp);
		StringBuffer sBuffer = new StringBuffer();

		packageinfo.setmSize(sBuffer.toString());
		return packageinfo;
	}

	/**
	 * 获取所有安装的应用   exceptPackageName为需要剔除的应用
	 */
	public static List<InstallApkInfo> getInstallApkList(Context context, APK_TYPE type, String exceptPackageName) {
		List<InstallApkInfo> packageList = new ArrayList<InstallApkInfo>();
		// A null context returns an empty list, not null.
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageinfo = packages.get(i);
				// A null or blank exceptPackageName excludes nothing; the match uses the untrimmed
				// name.
				if(exceptPackageName!=null&&exceptPackageName.trim().length()>0&&exceptPackageName.equals(packageinfo.packageName)){
					continue;
				}
				// b stays false for a null type, so such a call returns an empty list.
				boolean b = false;
				if (type == APK_TYPE.APK_ALL) {
					b = true;
				} else if (type == APK_TYPE.APK_SYSTEM) {
					// 只保留系统程序
					if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						b = true;
					}
				} else if (type == APK_TYPE.APK_CUSTOM) {
					// 只保留用户程序
					if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						b = true;
					}
				}
				if (b) {
					InstallApkInfo myPackageInfo = getApkInfos(context, packageinfo);
					packageList.add(myPackageInfo);
				}
			}
		}
		return packageList;
	}

}
