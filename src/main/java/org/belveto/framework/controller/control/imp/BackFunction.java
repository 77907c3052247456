/*
 * Delivers a notification to one mediator. excute passes the notification on to that mediator's
 * handNotification.
 */
package org.belveto.framework.controller.control.imp;

import org.belveto.framework.controller.control.interf.IFunction;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * Mediator-side twin of SendFunction: hands a notification to the mediator's handNotification.
 */
public class BackFunction implements IFunction {

	private IMediator mMediator;

	public BackFunction(IMediator mediator) {
		super();
		mMediator = mediator;
	}

	@Override
	public void excute(INotification target) {
		// A null mediator from the constructor, or a null notification, is dropped silently
		// instead of throwing.
		if (mMediator == null || target == null) {
			return;
		}
		mMediator.handNotification(target);
	}

}
