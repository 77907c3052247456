/*
 * A unit of work run with the notification that triggered it.
 */
package org.belveto.framework.model.controlMode.interf;

/**
 * @description 命令：按CMD_*名称注册，收到通知时执行
 */
public interface ICommand {

	void excute(INotification notification);

}
