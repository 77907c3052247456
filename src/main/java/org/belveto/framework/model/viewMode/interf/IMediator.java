/*
 * Screen-side endpoint that names itself and its interests, and receives the notifications and
 * exceptions delivered to it.
 */
package org.belveto.framework.model.viewMode.interf;

import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 界面中介：注册时列出关心的通知名，在主线程收到通知与异常
 */
public interface IMediator {

	String getMediatorName();

	/**
	 * 注册时读取一次；可返回null或空数组
	 */
	String[] listNotificationInterests();

	void handNotification(INotification notification);

	void handleException(SoftException e);

}
