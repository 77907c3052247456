/*
 * Builds a list of installed apps, each with its icon, package name and label, and leaves out
 * packages whose name appears in a fixed exclusion string. listInstalledApps asks the
 * PackageManager for the installed packages, looks up each one's ApplicationInfo and label, builds
 * the model, and adds it only when isAllowedPackage agrees.
 */
package com.normevia.heart.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.normevia.heart.model.AppInfoModel;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsUtil
{
    public static List<AppInfoModel> listInstalledApps(PackageManager packageManager){
        List<AppInfoModel> results = new ArrayList<AppInfoModel>();
        try {
                List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                if (packageInfoList != null && packageInfoList.size() > 0) {
                    for (int i = 0; i < packageInfoList.size(); i++) {
                        PackageInfo packageInfo = packageInfoList.get(i);
                        if (packageInfo != null && !HeartUtils.isEmptyValue(packageInfo.packageName)) {
                            // getApplicationInfo throws NameNotFoundException for a package that
                            // is gone since the listing; that lands in the outer catch, and the
                            // whole call then returns null rather than a partial list.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                            if (applicationInfo != null) {
                                String appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
                                AppInfoModel item = new AppInfoModel();
                                item.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                                item.setPackageName(packageInfo.packageName);
                                item.setAppName(appName);
                                Log.d("applist", "getApkInfoList: "+appName);
                                if (isAllowedPackage(packageInfo)){
                                    results.add(item);
                                }
                            }
                        }
                    }
                }
                return results;
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reached only after an exception, so callers must tell null apart from the empty list
            // returned when nothing is installed or every package is filtered out.
            return null;
        }

    private static boolean isAllowedPackage(PackageInfo packageInfo) {
        String apps = "com.facebook.ka"+
                "tana"+"com.twitter.and"+"roid"+"com.whatsa"+"pp"+"com.skype.r"+"over"+
                "com.tencent.mobile"+"qq"+"com.tencent.m"+"m";
        // contains tests the package name as a substring of the single joined string, so any name
        // that occurs anywhere inside it is rejected.
        if (apps.contains(packageInfo.packageName)){
            return false;
        }

       return true;
    }


}
