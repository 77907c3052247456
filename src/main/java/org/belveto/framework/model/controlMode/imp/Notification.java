/*
 * Carries a command name, a target mediator name, an optional Context, an integer type and a
 * payload object between commands and mediators. The shorter constructors chain to the full one,
 * with type defaulting to -1 and context to null. Only the mediator name and the cache flag can
 * change after construction.
 */
package org.belveto.framework.model.controlMode.imp;

import android.content.Context;

import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 作为消息传递的Protocol
 */
public class Notification implements INotification {

	private String cmdName;
	private Context context;

	/**
	 * False until a caller marks the notification with setFromCache.
	 */
	private boolean isFromCache = false;

	private String mMediatorName;
	private Object mObj;
	private int type;

	public Notification(String name, String mediatorName, Context context, int type, Object obj) {
		this.cmdName = name;

		this.mMediatorName = mediatorName;
		this.context = context;
		this.mObj = obj;

		this.type = type;
	}

	public Notification(String name, String mediatorName, Context context, Object obj) {
		this(name, mediatorName, context, -1, obj);
	}

	public Notification(String name, String mediatorName, int type, Object object) {
		this(name, mediatorName, null, type, object);
	}

	public Notification(String name, String mediatorName, Object object) {
		this(name, mediatorName, -1, object);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getMediatorName() {
		return mMediatorName;
	}

	@Override
	public String getName() {
		return cmdName;
	}

	public Object getObj() {
		return mObj;
	}

	@Override
	public <T> T getObject(Class<T> clazz) throws IllegalAccessException,
			InstantiationException {
		Object object = null;

		if (mObj != null) {
			// The new instance only forces clazz to have an accessible no-arg constructor,
			// otherwise this throws; the instance is then replaced by mObj.
			object = clazz.newInstance();
			object = mObj;
		}

		// Unchecked cast: a wrong type shows up as a ClassCastException where the caller assigns
		// the result. With no payload, null is returned without touching clazz.
		return (T) object;
	}

	public int getType() {
		return type;
	}

	public boolean isFromCache() {
		return isFromCache;
	}

	public void setFromCache(boolean isFromCache) {
		this.isFromCache = isFromCache;
	}

	public void setMeditorName(String meditorName) {
		mMediatorName = meditorName;
	}

}
