/*
 * Single-method handler type through which an observer hands a notification on to its receiver.
 */
package org.belveto.framework.controller.control.interf;

import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 消息处理函数：命令端（SendFunction）与界面端（BackFunction）
 */
public interface IFunction {

	void excute(INotification target);

}
