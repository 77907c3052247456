/*
 * Checks that a session and its stored settings outlive the application object: values are written
 * through the first app, then a fresh ZeronerMyApplication on the same base context is created and
 * everything is read back from it. The session values not set here (uid, device address, birth
 * date) are expected to come through from what the AppTest fixture put in the session.
 */
package com.normevia.heart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.normevia.heart.AppTest;
import com.normevia.heart.model.Session;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class PrefUtilTest extends AppTest {

	@Test
	public void sessionAndSettingsSurviveARestart() {
		session.setFirmware("1.0.2");
		session.setWeight("75");
		app.setSession(session);
		// Steps are stored as the string "8000", yet the reloaded session reports them as the int
		// 8000.
		PrefUtil.put(app, "target_steps", 8000 + "");
		PrefUtil.put(app, "sdk_version", 2);
		PrefUtil.putValue(app, "isbind", true);
		SettingsStore.putSettingValue(app, MAC, "target_yingzhi", true);
		ArrayList<HashMap<String, Integer>> modes = new ArrayList<HashMap<String, Integer>>();
		modes.add(new HashMap<String, Integer>());
		modes.get(0).put("shock", 3);
		PrefUtil.saveObject(app, "shock", modes);

		// The new instance shares only the base context, and with it the stored data; onCreate
		// must run before getSession for the session to be loaded.
		ZeronerMyApplication restarted = new ZeronerMyApplication();
		restarted.attachBaseContext(app.getBaseContext());
		restarted.onCreate();

		Session read = restarted.getSession();
		// A different object proves the session was rebuilt from storage, not handed over in
		// memory.
		assertNotSame(session, read);
		assertEquals(7, read.getUid());
		assertEquals(MAC, read.getBluetoothDeviceId());
		assertEquals("1990-05-01", read.getBirth());
		assertEquals(8000, read.getTargetSteps());
		assertEquals("1.0.2", read.getFirmware());
		assertEquals("8000", PrefUtil.getString(restarted, "target_steps", ""));
		assertEquals(2, PrefUtil.getInt(restarted, "sdk_version", 0));
		// getSetting reads the same key that put and getInt use.
		assertEquals(2, PrefUtil.getSetting(restarted, "sdk_version", 0));
		assertTrue(PrefUtil.get(restarted, "isbind", false));
		assertTrue(SettingsStore.getSettingFlag(restarted, MAC, "target_yingzhi"));
		// The list read back is compared by value: one map with shock = 3.
		assertEquals(modes, PrefUtil.readObject(restarted, "shock"));
		// imperial units chosen: the band is given the profile's weight, kept in kg
		assertEquals(75, HeartUtils.getTargetValue(restarted, read, 10001));
	}
}
