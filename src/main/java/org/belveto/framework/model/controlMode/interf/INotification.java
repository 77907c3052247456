/*
 * Read-only view of one message: its name, the sender's mediator name, a context, a numeric type
 * and a payload.
 */
package org.belveto.framework.model.controlMode.interf;

import android.content.Context;

/**
 * @description 消息：名称（CMD_* / RES_*）、发送者的mediatorName、类型与数据
 */
public interface INotification {

	String getName();

	String getMediatorName();

	Context getContext();

	int getType();

	Object getObj();

	<T> T getObject(Class<T> clazz) throws IllegalAccessException, InstantiationException;

}
