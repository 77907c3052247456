package com.normevia.heart.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	/**
	 * Returns no activity class for the DFU notification to open.
	 */
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return null;
	}
}
