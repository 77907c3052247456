package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.DeviceInfoAct;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.service.BluetoothService;
import com.normevia.heart.service.TimeService;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import band.StandInBand;

/** Device home, device info, staying connected. */
public class DeviceJobsTest extends JobsBase {

	int image(int id) {
		return shadowOf(((ImageView) run.current.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The drink reminders' setting, as DrinkReminder reads it. */
	boolean drink() {
		return SettingsStore.getSettingBoolean(run.app, ADDRESS, "DRINK", true);
	}

	/** The scan requests broadcast so far (BluetoothService's and TimeService's tick). */
	long scansAskedFor() {
		return shadowOf(run.app).getBroadcastIntents().stream().filter(i -> "COM.ACTION.TIMESERVICE".equals(i.getAction())).count();
	}

	@Test
	public void deviceTabShowsTheBandItsBatteryVersionsAndLastSyncTheDrinkSwitchNeedsItReady() {
		band = run.startBand("I7S", ADDRESS);
		band.setBattery(76);
		band.setFirmware("I7S", "2.3.1.0");
		run.bindBand(band);
		launchConnected();
		run.click(R.id.hisstoryButton);

		// connected: the battery and the firmware version the band reports
		run.awaitInRealTime("battery shown", () -> run.text(R.id.device_battery).equals("76%"));
		run.awaitInRealTime("version shown", () -> run.text(R.id.device_version).endsWith("2.3.1.0"));
		assertEquals(R.drawable.home_img_connection, image(R.id.connect_state));
		assertEquals(run.current.getString(R.string.unbind_device), run.text(R.id.tv_new_bind));
		assertEquals("I7S", run.text(R.id.device_name));
		assertEquals(run.current.getString(R.string.pelmenex_version) + ": 2.3.1.0", run.text(R.id.device_version));
		assertEquals(run.current.getString(R.string.app_version_title) + " 1.0", run.text(R.id.App_version));
		assertTrue(run.text(R.id.device_time), run.text(R.id.device_time).matches(run.current.getString(R.string.synchronization_time_1)
				+ " \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));

		// the drink switch shows the reminders on (a fresh install has them) and turns with a ready band
		assertEquals(R.drawable.ic_switch_on1, shadowOf(run.current.findViewById(R.id.drinkCheckBox).getBackground()).getCreatedFromResId());
		run.click(R.id.drinkCheckBox);
		assertFalse(drink());

		// the link drops: shown disconnected; the switch stays, and the screen asks the band to connect again
		band.dropLink();
		run.await("disconnected", () -> !run.app.getBluetoothState().isConnect());
		assertEquals(R.drawable.home_img_disconnect, image(R.id.connect_state));
		run.click(R.id.drinkCheckBox);
		assertEquals(run.current.getString(R.string.try_aglin_connect_device), ShadowToast.getTextOfLatestToast());
		assertFalse(drink());
		run.awaitInRealTime("connected again", () -> band.isConnected() && run.app.getBluetoothState().isConnect());
	}

	@Test
	public void deviceInfoShowsTheFirmwareVersionTheBandReports() {
		band = run.startBand("I7S", ADDRESS);
		band.setFirmware("I7S", "2.3.1.0");
		run.bindBand(band);
		launch();
		run.awaitInRealTime("firmware stored", () -> "2.3.1.0".equals(SettingsStore.getSettingString(run.app, ADDRESS, "GUJIAN_VERSION")));
		// the band was updated since
		band.setFirmware("I7S", "2.4.0.0");
		int queries = band.getReceivedFrames(0x00).size();
		run.click(R.id.hisstoryButton);
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.versionInfoLayout);
		Activity info = run.follow();
		assertEquals(DeviceInfoAct.class, info.getClass());
		assertTrue(run.text(R.id.appVersionTextView).startsWith("1.0("));

		run.await("version shown", () -> run.text(R.id.gujianTextView).equals("2.4.0.0"));
		assertEquals(queries + 1, band.getReceivedFrames(0x00).size());
		TbV3BraceletDeviceModel stored = BraceletDeviceDao.getInstance().findDevice("7", ADDRESS);
		assertEquals("2.4.0.0", stored.getBluetoothDeviceVersion());
		assertEquals("I7S", stored.getBluetoothDeviceModel());
	}

	@Test
	public void bandServiceRunsInTheForegroundTicksAndReconnectsAfterALinkLoss() {
		band = run.startBand("I7S", ADDRESS);
		// the band shows imperial units; the profile it is given stays metric
		SettingsStore.putSettingValue(run.app, ADDRESS, "target_yingzhi", true);
		run.bindBand(band);
		Session session = run.app.getSession();
		session.setHeight("176");
		session.setWeight("77");
		PrefUtil.putObject(run.app, "PARAM_SESSION", session);
		launchConnected();

		BluetoothService service = run.service(BluetoothService.class);
		assertEquals(1193046, shadowOf(service).getLastForegroundNotificationId());
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals(run.app.getString(R.string.app_name), notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SplshAct.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		// its tick asks for a scan while a band is bound
		assertTrue(scansAskedFor() > 0);

		band.dropLink();
		run.await("disconnected", () -> !band.isConnected() && !run.app.getBluetoothState().isConnect());
		// the next tick (within 15 s) scans, finds the bound band and connects it
		long ticks = scansAskedFor();
		run.await("the next tick", () -> scansAskedFor() > ticks);
		run.await("reconnected", () -> band.isConnected() && run.app.getBluetoothState().isConnect());
		byte[] profile = awaitFrame(0x20, 1);
		assertEquals(176, u(profile[4]));
		assertEquals(77, u(profile[5]));
	}

	@Test
	public void timeServiceAsksForAScanEvery15Seconds() {
		band = new StandInBand(run.app, "I7S", ADDRESS);
		run.bindBand(band);
		long started = System.currentTimeMillis();
		ServiceController<TimeService> service = Robolectric.buildService(TimeService.class).create().startCommand(0, 1);
		run.await("a scan asked for", () -> scansAskedFor() == 1);
		// not at once: after its first 15 s
		assertTrue(System.currentTimeMillis() - started > 14500);
		service.destroy();
		// its thread sees the end at its next wake-up: wake it now, so no scan request outlives the run
		ReflectionHelpers.<Thread>getField(service.get(), "thread").interrupt();
	}

	@Test
	public void withNoBandOrBluetoothOffTheChecksAskForThem() {
		band = run.startBand("I7S", ADDRESS);
		launch();
		// no band bound: the device tab's drink switch offers the bind screen
		run.click(R.id.hisstoryButton);
		run.click(R.id.drinkCheckBox);
		assertEquals(run.current.getString(R.string.device_not_bind), confirm());
		assertEquals(DeviceBindNewAct.class.getName(), run.nextStarted().getComponent().getClassName());
		assertEquals(DeviceBindNewAct.class.getName(), run.nextStarted().getComponent().getClassName());

		// Bluetooth off: the switch and the firmware row of the version screen ask to turn it on
		BluetoothAdapter adapter = ((BluetoothManager) run.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(false);
		run.click(R.id.drinkCheckBox);
		assertEquals(run.current.getString(R.string.open_bluetooth_device), confirm());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(run.app).getNextStartedActivity().getAction());
		assertTrue(drink());
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.versionInfoLayout);
		run.follow();
		run.click(R.id.gujianLayout);
		assertEquals(run.current.getString(R.string.try_aglin_connect_device), ShadowToast.getTextOfLatestToast());
		assertEquals(run.current.getString(R.string.open_bluetooth_device), confirm());
		Intent enable = shadowOf(run.app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
	}
}
