/*
 * Selects which installed applications a listing includes.
 */
package org.belveto.framework.controller.util.imp;

/**
 * @description 已安装应用的筛选：全部、系统应用、用户应用
 */
public enum APK_TYPE {
	APK_ALL, APK_SYSTEM, APK_CUSTOM
}
