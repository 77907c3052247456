package org.belveto.framework.controller.net.http.client;

import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * Posted to the main looper by ApplicationControler.ExcetionNotify: gives the exception to the
 * mediator on the UI thread.
 */
public class ExceptionRespone implements Runnable {

	private IMediator mMediator;
	private SoftException mException;

	public ExceptionRespone(IMediator mediator, SoftException e) {
		mMediator = mediator;
		mException = e;
	}

	@Override
	public void run() {
		if (mMediator != null) {
			mMediator.handleException(mException);
		}
	}

}
