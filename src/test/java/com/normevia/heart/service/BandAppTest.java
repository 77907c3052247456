package com.normevia.heart.service;

import com.normevia.heart.AppRun;
import com.normevia.heart.AppTest;
import com.normevia.heart.util.PrefUtil;

import org.belveto.framework.model.controlMode.interf.INotification;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as the band tests need it: the data-layer base (tables checked, user uid 7) with the
 * band bound as the bind screen leaves it, and a screen that records the public notifications
 * (RES_PROJECT_PUBLIC) the band services send.
 */
public abstract class BandAppTest extends AppTest {
	static final String ADDRESS = "C0:FF:EE:12:34:56";

	private Screen screen;

	@Before
	public void bindBand() {
		screen = new Screen("screen", "RES_PROJECT_PUBLIC");
		session.setBluetoothDeviceId(ADDRESS);
		app.setSession(session);
		PrefUtil.putBoolean(app, "isbind", true);
	}

	/** The public notifications of that type, in order. */
	List<Object> published(int type) {
		AppRun.idleMainLooper(0);
		List<Object> found = new ArrayList<Object>();
		for (INotification n : screen.received) {
			if ("RES_PROJECT_PUBLIC".equals(n.getName()) && n.getType() == type) {
				found.add(n.getObj());
			}
		}
		return found;
	}
}
