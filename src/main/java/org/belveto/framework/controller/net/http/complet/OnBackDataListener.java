/*
 * Accepts a response notification to deliver back toward the screens.
 */
package org.belveto.framework.controller.net.http.complet;

import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 命令把结果通知（RES_*）送回界面
 */
public interface OnBackDataListener {

	void sendResponeNotification(INotification notification);

}
