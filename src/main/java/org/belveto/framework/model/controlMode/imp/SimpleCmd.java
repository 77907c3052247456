/*
 * Base for commands that answer by passing a response notification to
 * Facede.getInstance().sendBackNotification; subclasses supply excute.
 */
package org.belveto.framework.model.controlMode.imp;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 简单命令
 */
public abstract class SimpleCmd implements ICommand {

	/**
	 * 把响应通知（RES_*）发给关心它的界面；带mediatorName时只发给该界面
	 */
	public void sendNotification(INotification notification) {
		Facede.getInstance().sendBackNotification(notification);
	}

}
