package org.belveto.framework.controller.control.imp;

import org.belveto.framework.controller.net.http.complet.OnBackDataListener;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * Posted to the main looper by ComplexCmd.addComplexResult: sends the command's result
 * notification back to the mediators on the UI thread.
 */
public class ExcutionRespone implements Runnable {

	private INotification mNotification;
	private OnBackDataListener mCmd;

	public ExcutionRespone(INotification notification, OnBackDataListener cmd) {
		mNotification = notification;
		mCmd = cmd;
	}

	@Override
	public void run() {
		if (mCmd != null) {
			mCmd.sendResponeNotification(mNotification);
		}
	}

}
