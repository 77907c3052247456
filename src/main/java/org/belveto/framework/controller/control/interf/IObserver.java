/*
 * Callback type that an observer implements to receive each notification sent to it.
 */
package org.belveto.framework.controller.control.interf;

import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 观察者：收到通知后交给自己的处理函数
 */
public interface IObserver {

	void notifyObserver(INotification notification);

}
