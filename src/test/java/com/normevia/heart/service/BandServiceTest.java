package com.normevia.heart.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.PrefUtil;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import org.belveto.framework.controller.control.imp.Facede;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import band.StandInBand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		// timer sends the day query (1048620) and the totals land in tb_v3_sport_total_data
		await("day totals stored", () -> !app.getDatabase().findAll(TbV3SportTotalModel.class).isEmpty());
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
		await("alarm frame", () -> !band.getReceivedFrames(0x14).isEmpty());
		assertArrayEquals(new byte[]{0x21, (byte) 0xFF, 0x14, 8, 1, 0, 0x3E, 7, 30, 2, 0x20, 0x20},
				band.getReceivedFrames(0x14).get(0));
	}

	@Test
	public void scanFindsTheBandOnceBindingConnectsAndSavesItDisconnectDropsIt() {
		// no band bound yet: the service starts without connecting
		app.setSession(new Session(false, 7, "Ann", "0", "1990-05-01", "170", "60"));
		PrefUtil.putBoolean(app, "isbind", false);
		startService();

		// DeviceBindNewAct's search (1048576): each band is announced once (1048596)
		Facede.getInstance().sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", "bind", 1048576, null));
		await("band announced", () -> !published(1048596).isEmpty());
		band.switchOn(); // seen by the running scan again
		assertEquals(1, published(1048596).size());
		WristBand found = (WristBand) published(1048596).get(0);
		assertEquals("I7S", found.getName());
		assertEquals(ADDRESS, found.getAddress());

		// the user picks it (1048597): connected, bind success (1048599), band saved in the session
		HashMap<String, Object> pick = new HashMap<String, Object>();
		pick.put("device_id", found.getAddress());
		pick.put("device_name", found.getName());
		Facede.getInstance().sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", "bind", 1048597, pick));
		await("bind success", () -> !published(1048599).isEmpty());
		assertTrue(band.isConnected());
		assertTrue(app.getBluetoothState().isConnect());
		assertEquals(ADDRESS, app.getSession().getBluetoothDeviceId());
		assertEquals(214375, PrefUtil.getInt(app, "from_where", 0));

		// unbind (1048612): link dropped, announced (1048626)
		Facede.getInstance().sendNotification(new org.belveto.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", "bind", 1048612, null));
		await("disconnected", () -> !published(1048626).isEmpty());
		assertFalse(app.getBluetoothState().isConnect());
		await("band dropped", () -> !band.isConnected());
	}

	/** The text of a 0x31 frame: 21 FF 31 LEN mode FF text */
	static String pushed(byte[] frame) {
		return frame[4] + ":" + new String(Arrays.copyOfRange(frame, 6, frame.length), StandardCharsets.UTF_8);
	}

	@Test
	public void callsAndAppNotificationsAreForwardedToTheBand() {
		// SplshAct starts the notification listener, which starts BluetoothService
		ServiceController<MyNotificationListenerService> listener = Robolectric.buildService(MyNotificationListenerService.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
		await("connected", () -> app.getBluetoothState().isConnect());

		// a ringing call, through the manifest's CallReceiver (no contact: the number is sent)
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		await("call pushed", () -> !band.getReceivedFrames(0x31).isEmpty());
		assertEquals("1:5551234", pushed(band.getReceivedFrames(0x31).get(0)));

		// a WhatsApp message in the status bar
		Notification message = new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText("Hi there").build();
		listener.get().onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0,
				message, Process.myUserHandle(), System.currentTimeMillis()));
		await("message pushed", () -> band.getReceivedFrames(0x31).size() == 2);
		assertEquals("2:WhatsApp:Bob:Hi there", pushed(band.getReceivedFrames(0x31).get(1)));
	}
}
