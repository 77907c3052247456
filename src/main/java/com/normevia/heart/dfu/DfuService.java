package com.normevia.heart.dfu;

import android.app.Activity;

import com.normevia.heart.activity.common.SplshAct;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	/**
	 * The DFU notification opens the app, as its other notifications do (the library needs a
	 * screen while its notification is on).
	 */
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return SplshAct.class;
	}
}
