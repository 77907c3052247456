package com.normevia.heart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DFUAct;
import com.normevia.heart.activity.common.DFUAidAct;
import com.normevia.heart.activity.common.DeviceInfoAct;
import com.normevia.heart.activity.common.SettingAct;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.dfu.DfuService;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.i6update.DeviceActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Firmware update by Nordic DFU (DFUAct), the rescue of a band left in DFU mode
 * (DFUAidAct), the custom update (util/i6update/DeviceActivity), and the update's refusals.
 * The band's side is the stand-in band (its bootloader for DFU, its update service for the custom update); the
 * DFU transfer is the Nordic library's own DfuBaseService.
 */
public class FirmwareUpdateTest extends JobsBase {
	private final List<String> shown = new ArrayList<String>();

	@Before
	public void mountStorage() {
		// the phone's storage is there: the firmware goes to its disk cache
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void nordicDfuFromTheUpdateTip() {
		byte[] image = image(1, 0, 1, 0);
		run.server.setFirmware("I5", "1.0.1.0", "app.hex", hex(image));
		startWithBand("I5+5", "1.0.0.0");

		// the main screen asks firmware_check, downloads the newer firmware and shows its tip
		PopupWindow tip = awaitTip();
		assertEquals("A new version is available. Update now?",
				((TextView) tip.getContentView().findViewById(R.id.dialog_title_tail)).getText().toString());
		assertEquals(Arrays.asList("/firmware/I5/1.0.1.0/app.hex"), run.server.downloads());
		tip.getContentView().findViewById(R.id.sure).performClick();
		assertTrue(run.follow() instanceof DFUAct);
		watchStatus();
		Dialog offer = awaitDialog();
		assertTrue(shown.contains(text(R.string.click_update)));
		offer.findViewById(R.id.sure).performClick();

		// DFU-mode command, the band found in DFU mode, DfuService started with the file
		run.awaitInRealTime("DfuService started", () -> started(DfuService.class) != null);
		assertEquals(1, band.getReceivedFrames(0x02).size());
		assertTrue(band.isInDfuMode());
		Intent dfu = started(DfuService.class);
		assertEquals(band.getDfuAddress(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		assertTrue(dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH").endsWith("I5.1.0.1.0.app.hex"));
		run.startServices();

		run.awaitInRealTime("the update done", () -> run.current.isFinishing());
		assertEquals("1.0.1.0", band.getVersion());
		assertArrayEquals(image, band.getInstalledImage());
		assertTrue(shown.toString(), shown.contains(text(R.string.dfu_status_starting)));
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Updating: \\d+%")));
		assertTrue(shown.toString(), shown.contains(text(R.string.dfu_status_completed)));
		assertEquals(text(R.string.last_version), shown.get(shown.size() - 1));
	}

	@Test
	public void refusedBelowHalfBattery() {
		run.server.setFirmware("I5", "1.0.1.0", "app.hex", hex(image(1, 0, 1, 0)));
		startWithBand("I5+5", "1.0.0.0");
		band.setBattery(40);

		awaitTip().getContentView().findViewById(R.id.sure).performClick();
		run.follow();
		watchStatus();
		run.awaitInRealTime("the offer", () -> shown.contains(text(R.string.click_update)));
		assertEquals(text(R.string.device_power), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		run.click(R.id.sleepView);
		assertEquals(text(R.string.device_power), ShadowToast.getTextOfLatestToast());
		run.idle(5000);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(band.getReceivedFrames(0x02).isEmpty());
		assertFalse(band.isInDfuMode());
	}

	@Test
	public void lastVersionWhenTheServerHasNothingNewer() {
		run.server.setFirmware("I5", "1.0.0.0", "app.hex", hex(image(1, 0, 0, 0)));
		startWithBand("I5+5", "1.0.0.0");

		// no tip: the user goes Device tab, settings, version info, firmware row
		run.click(R.id.hisstoryButton);
		run.click(R.id.device_setting);
		assertTrue(run.follow() instanceof SettingAct);
		run.click(R.id.versionInfoLayout);
		assertTrue(run.follow() instanceof DeviceInfoAct);
		run.click(R.id.gujianLayout);
		assertTrue(run.follow() instanceof DFUAct);
		watchStatus();
		run.awaitInRealTime("the answer", () -> shown.contains(text(R.string.last_version)));
		assertEquals(4096, run.current.findViewById(R.id.sleepView).getTag());
		assertTrue(run.server.downloads().isEmpty());
		assertNull(shadowOf(run.app).getLatestPopupWindow());
	}

	/** Device tab, band settings, version info, then its rescue row: DFUAidAct. */
	private void openRescue() {
		run.click(R.id.hisstoryButton);
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.versionInfoLayout);
		run.follow();
		run.click(R.id.DFUAid);
		assertTrue(run.follow() instanceof DFUAidAct);
	}

	@Test
	public void rescueOfABandLeftInDfuMode() {
		byte[] image = image(1, 0, 1, 0);
		run.server.setFirmware("I5", "1.0.1.0", "app.hex", hex(image));
		startWithBand("I5+5", "1.0.0.0");
		awaitTip().getContentView().findViewById(R.id.cancel).performClick();
		// an update that did not end leaves the band in its bootloader
		band.enterDfuMode();

		// the rescue row is there because an I5 band was bound
		openRescue();
		watchStatus();
		run.awaitInRealTime("the firmware ready", () -> run.current.findViewById(R.id.sleepView).isEnabled());
		assertEquals(text(R.string.add_ready), shown.get(shown.size() - 1));
		run.click(R.id.sleepView);
		awaitDialog().findViewById(R.id.sure).performClick();

		run.awaitInRealTime("DfuService started", () -> started(DfuService.class) != null);
		assertEquals(band.getDfuAddress(), started(DfuService.class).getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		run.startServices();
		run.awaitInRealTime("the update done", () -> run.current.isFinishing());
		assertFalse(band.isInDfuMode());
		assertEquals("1.0.1.0", band.getVersion());
		assertArrayEquals(image, band.getInstalledImage());
		assertTrue(shown.toString(), shown.contains(text(R.string.dfu_status_completed)));
	}

	@Test
	public void rescueEndsQuietlyWhenTheServerHasNoFirmwareForTheBand() {
		startWithBand("I5+5", "1.0.0.0"); // the server has no firmware at all
		run.awaitInRealTime("an I5 band read", () -> PrefUtil.getBoolean(run.app, "HADI5_BIND", false));
		band.enterDfuMode();
		openRescue();
		// the refusal (code != 0) ends as no answer does: nothing downloaded, no crash, nothing to start
		run.idleInRealTime(3000);
		assertTrue(run.server.downloads().isEmpty());
		assertFalse(run.current.findViewById(R.id.sleepView).isEnabled());
	}

	@Test
	public void customUpdateOfAnI6Band() {
		byte[] image = image(2, 1, 0, 0);
		run.server.setFirmware("I6HR", "2.1.0.0", "i6hr.bin", image);
		startWithBand("I6HR", "2.0.0.0");

		awaitTip().getContentView().findViewById(R.id.sure).performClick();
		assertTrue(run.follow() instanceof DeviceActivity);
		watchStatus();
		awaitDialog().findViewById(R.id.sure).performClick();

		// the file read into the UpdateManager, the link dropped, the band found again and the
		// image sent to its update service through GattUpdateTask and GattHolder
		run.awaitInRealTime("the update done", () -> run.current.isFinishing());
		assertEquals("2.1.0.0", band.getVersion());
		assertArrayEquals(image, band.getInstalledImage());
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Updating: \\d+%")));
		assertTrue(shown.toString(), shown.contains(text(R.string.dfu_status_completed)));
	}

	// ---- the run ----

	/** A user whose band (of that model and version) is bound, launched with the band connected. */
	private void startWithBand(String model, String version) {
		band = run.startBand(model, ADDRESS);
		band.setFirmware(model, version);
		run.bindBand(band);
		// the band's row as its first connection left it
		BraceletDeviceDao.getInstance().saveDevice(new TbV3BraceletDeviceModel(model, ADDRESS, model, version,
				"2024-01-01", "7", "1"));
		launch();
		run.awaitInRealTime("the band connected", () -> run.app.getBluetoothState().isConnect());
	}

	private PopupWindow awaitTip() {
		run.awaitInRealTime("the update tip", () -> shadowOf(run.app).getLatestPopupWindow() != null
				&& shadowOf(run.app).getLatestPopupWindow().isShowing());
		return shadowOf(run.app).getLatestPopupWindow();
	}

	private Dialog awaitDialog() {
		run.awaitInRealTime("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Records every status text the update screen shows. */
	private void watchStatus() {
		((TextView) run.current.findViewById(R.id.tvError)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
	}

	private Intent started(Class<?> service) {
		for (Intent intent : shadowOf(run.app).getAllStartedServices()) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private String text(int id) {
		return run.app.getString(id);
	}

	/** A firmware image: its first four bytes are its version (as the stand-in band reads it). */
	private static byte[] image(int a, int b, int c, int d) {
		byte[] image = new byte[64];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		image[0] = (byte) a;
		image[1] = (byte) b;
		image[2] = (byte) c;
		image[3] = (byte) d;
		return image;
	}

	/** The image as an Intel HEX file at 0x1000, above the 4 kB MBR the DFU library leaves out. */
	private static byte[] hex(byte[] data) {
		StringBuilder hex = new StringBuilder(":020000040000FA\n");
		for (int at = 0; at < data.length; at += 16) {
			int n = Math.min(16, data.length - at);
			int address = 0x1000 + at;
			int sum = n + (address >> 8) + (address & 0xff);
			hex.append(String.format(":%02X%04X00", n, address));
			for (int i = 0; i < n; i++) {
				hex.append(String.format("%02X", data[at + i] & 0xff));
				sum += data[at + i] & 0xff;
			}
			hex.append(String.format("%02X%n", -sum & 0xff));
		}
		return hex.append(":00000001FF\n").toString().getBytes(StandardCharsets.US_ASCII);
	}
}
