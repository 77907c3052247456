/*
 * Pairs a handler function with the name of the mediator it was registered for. notifyObserver
 * passes each notification to that function.
 */
package org.belveto.framework.controller.control.imp;

import org.belveto.framework.controller.control.interf.IFunction;
import org.belveto.framework.controller.control.interf.IObserver;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * One mediator's registration for one notification name.
 */
public class Observer implements IObserver {

	private IFunction mFunction;
	private String mMeditorName;

	public Observer(IFunction function, String meditorName) {
		super();
		mFunction = function;
		mMeditorName = meditorName;
	}

	public String getMeditorName() {
		return mMeditorName;
	}

	/**
	 * A null function makes this observer a no-op instead of failing.
	 */
	@Override
	public void notifyObserver(INotification notification) {
		if (mFunction != null) {
			mFunction.excute(notification);
		}
	}

}
