/*
 * Checked exception that carries a framework error type and the notification that caused it.
 */
package org.belveto.framework.model.controlMode.imp;

import org.belveto.framework.controller.control.imp.EXCEPTION_TYPE;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 框架异常：类型与引起它的通知
 */
public class SoftException extends Exception {

	private static final long serialVersionUID = 1L;

	private EXCEPTION_TYPE mType;
	/**
	 * transient, so the notification is not serialized and a deserialized exception returns null
	 * for it.
	 */
	private transient INotification mNotification;

	public SoftException(EXCEPTION_TYPE type, String msg, INotification notification) {
		super(msg);
		mType = type;
		mNotification = notification;
	}

	public SoftException(EXCEPTION_TYPE type, INotification notification) {
		// The message defaults to the type's string form, or "null" when the type is null.
		this(type, String.valueOf(type), notification);
	}

	public EXCEPTION_TYPE getType() {
		return mType;
	}

	public INotification getNotification() {
		return mNotification;
	}

}
