package com.normevia.heart.service;

import android.content.Intent;

import com.normevia.heart.AppRun;
import com.normevia.heart.model.TbV3SportTotalModel;

import org.belveto.framework.controller.control.imp.Facede;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;

import band.StandInBand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's band service as the app runs it: BluetoothService started as the screens start it,
 * BraceletService handling the CMD_PROJECT_PUBLIC types it gets through
 * BluetoothService.handNotification, the stand-in band in reach.
 */
public class BandServiceTest extends BandAppTest {
	StandInBand band;
	ServiceController<BluetoothService> service;

	@Before
	public void switchBandOn() {
		band = new StandInBand(app, "I7S", ADDRESS);
		band.switchOn();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** as PELMENEXBaseAct and MyNotificationListenerService start it */
	void startService() {
		service = Robolectric.buildService(BluetoothService.class, new Intent(app, BluetoothService.class))
				.create().startCommand(0, 1);
	}

	@Test
	public void startedServiceConnectsTheBoundBandSyncsTheDayAndSendsAnAlarm() {
		band.setDayTotals(2024, 3, 7, 8421, 312, 6050, 95);
		startService();

		// onStartCommand asks to connect the bound band (1048597); once the link is up the connect
		// timer sends the day query (1048620) and the totals land in tb_v3_sport_total_data, then are
		// announced (1048598; both on the band service's pool thread)
		AppRun.waitFor("day totals stored and announced", () -> !app.getDatabase().findAll(TbV3SportTotalModel.class).isEmpty()
				&& !published(1048598).isEmpty());
		assertTrue(band.isConnected());
		assertTrue(app.getBluetoothState().isConnect());
		TbV3SportTotalModel day = app.getDatabase().findAll(TbV3SportTotalModel.class).get(0);
		assertEquals(20240307L, day.getDate());
		assertEquals(ADDRESS, day.getBluetoothDeviceId());
		assertEquals(8421, day.getSportSteps(), 0);
		assertEquals(312, day.getSportCalories(), 0);
		assertEquals(6050, day.getSportDistances(), 0);
		assertEquals("20240307", published(1048598).get(0));

		// an alarm as AlarmAddAct sends it: id 1, Monday..Friday (0x3E), 07:30
		HashMap<String, Object> alarm = new HashMap<String, Object>();
		alarm.put("alermId", "1");
		alarm.put("ALERM_HOUR", "7");
		alarm.put("ALERM_MINUE", "30");
		alarm.put("alerm_week_day", "62");
		Facede.getInstance().sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", "alarm", 1048583, alarm));
		AppRun.waitFor("alarm frame", () -> !band.getReceivedFrames(0x14).isEmpty());
		assertArrayEquals(new byte[]{0x21, (byte) 0xFF, 0x14, 8, 1, 0, 0x3E, 7, 30, 2, 0x20, 0x20},
				band.getReceivedFrames(0x14).get(0));
	}
}
