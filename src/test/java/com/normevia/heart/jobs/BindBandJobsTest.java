package com.normevia.heart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.normevia.heart.AppRun;
import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindListAct;
import com.normevia.heart.activity.common.DeviceBindNameAct;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.PhotoClipAct;
import com.normevia.heart.activity.common.QRCodeActivity;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.zxing.camera.CameraManager;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import band.StandInBand;

/** Find and bind a band, QR binding, stored bands, unbind, rename. */
public class BindBandJobsTest extends JobsBase {
	/**
	 * Differs from ADDRESS only in its last byte, so two bands can be in reach and stored side by
	 * side.
	 */
	static final String OTHER = "C0:FF:EE:12:34:57";

	@Test
	public void launchWithNoBandScansShowsItBindsItAndSendsTheSetup() {
		band = run.startBand("I7S", ADDRESS);
		// The sex is set before launch, so the profile frame sent after connecting carries it at
		// profile[6].
		Session woman = run.app.getSession();
		woman.setSex("1");
		run.app.setSession(woman);
		launch();
		// NewFrameAct sends a user with no band to the bind screen; it starts the band service and scans
		Activity bind = run.follow();
		assertEquals(DeviceBindNewAct.class, bind.getClass());
		ViewGroup bubbles = (ViewGroup) bind.findViewById(R.id.layout);
		// Scanning is asynchronous: wait until exactly one bubble exists, one for the single band
		// in reach.
		run.await("the band's bubble", () -> bubbles.getChildCount() == 1);
		View bubble = bubbles.getChildAt(0);
		assertTrue(run.texts().contains("I7S"));

		bubble.performClick();
		// Lets the confirmation dialog come up before confirm answers it.
		run.idle(100);
		confirm();
		run.await("bind success", bind::isFinishing);
		assertEquals(bind.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());

		// held by the Session, the prefs and the database
		assertEquals(ADDRESS, run.app.getSession().getBluetoothDeviceId());
		assertEquals("I7S", run.app.getSession().getBluetoothDeviceName());
		assertTrue(PrefUtil.getBoolean(run.app, "isbind", false));
		// The value is compared as an exact constant that binding writes; unbinding writes a
		// different one.
		assertEquals(214375, PrefUtil.getInt(run.app, "from_where", 0));
		List<TbV3BraceletDeviceModel> stored = BraceletDeviceDao.getInstance().findAllDevices();
		assertEquals(1, stored.size());
		assertEquals(ADDRESS, stored.get(0).getBluetoothDeviceId());
		assertEquals("1", stored.get(0).getEnable());

		// the post-connect steps reached the band: 7 empty alarms, sedentary off (hours 8-23), settings 10 s after connecting
		run.await("settings frame", () -> !band.getReceivedFrames(0x18).isEmpty());
		assertFalse(band.getReceivedFrames(0x10).isEmpty());
		// 170 cm, 60 kg, female, age, goal 8000
		byte[] profile = band.getReceivedFrames(0x20).get(0);
		// Masking with 0xff reads the byte unsigned, so values above 127 would still compare
		// right.
		assertEquals(170, profile[4] & 0xff);
		assertEquals(60, profile[5] & 0xff);
		assertEquals(1, profile[6]);
		// The goal is little-endian over bytes 8 and 9: 8000 is 0x1F40, so byte 8 is 0x40 and byte
		// 9 is 0x1F.
		assertEquals(8000, (profile[8] & 0xff) | (profile[9] & 0xff) << 8);
		assertFalse(band.getReceivedFrames(0x29).isEmpty());
		assertFalse(band.getReceivedFrames(0x28).isEmpty());
		// One 0x14 frame per alarm slot; the first one is then checked byte for byte.
		assertEquals(7, band.getReceivedFrames(0x14).size());
		assertArrayEquals(new byte[]{0x21, (byte) 0xFF, 0x14, 8, 0, 0, 0, 0, 0, 2, 0x20, 0x20}, band.getReceivedFrames(0x14).get(0));
		// Per the note above, bytes 6 and 7 hold the sedentary hours 8 and 23.
		assertArrayEquals(new byte[]{0x21, (byte) 0xFF, 0x16, 7, 0, 0, 8, 23, 0x0C, (byte) 0xC8, 0}, band.getReceivedFrames(0x16).get(0));
	}

	/** Launches with the band bound and, once it is ready if in reach, opens the device tab and taps the band card: the stored bands. */
	Activity openStoredBands(StandInBand band, boolean inReach) {
		run.bindBand(band);
		// In reach, launchConnected waits for the band to be ready; otherwise launch only starts
		// the app.
		if (inReach) {
			launchConnected();
		} else {
			launch();
		}
		// Opens the device tab, then the band card; follow returns the stored-bands activity it
		// started.
		run.click(R.id.hisstoryButton);
		run.click(R.id.device_info);
		return run.follow();
	}

	/** The camera sees a QR code holding that text in the middle of its next preview frame (if one is asked for). */
	public static void shown(String text) throws WriterException {
		// Reads CameraManager's private camera field, so this only works once the scanner has
		// opened the camera.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A square code half the preview height fits inside the frame with margin; for a 640×480
		// preview it would be 240×240.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		// A YUV 4:2:0 frame is a full luminance plane plus half as much chroma: 640×480 gives
		// 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All 0xff makes a white luminance background for the dark modules.
		java.util.Arrays.fill(frame, (byte) 0xff);
		// Centres the code: for 640×480 and 240, left is 200 and top is 120.
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Only the row-major luminance plane is written; each dark module becomes
					// black (0).
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void qrCodeWithAMacBindsThatBandAMalformedOneIsRefused() throws WriterException {
		// a phone with a back camera
		Camera.CameraInfo camera = new Camera.CameraInfo();
		// A back-facing camera at id 0 gives the scanner a camera to open.
		camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, camera);
		StandInBand first = run.startBand("I7S", ADDRESS);
		// A second band in reach but unbound; the QR code names it.
		run.startBand("I7S-2", OTHER);
		openStoredBands(first, true);
		run.click(R.id.ivScanCode);
		QRCodeActivity scanner = (QRCodeActivity) run.follow();
		// the preview surface comes up: the camera opens and decoding starts
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		// The shadow surface holder does not fire its callbacks itself; calling surfaceCreated on
		// each starts the camera and decoding.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		run.idle(100);

		// each refused code: the scanner takes the next frame
		shown("not a mac");
		run.await("refused", () -> scanner.getString(R.string.mac_address_is_error).equals(ShadowToast.getTextOfLatestToast()));
		// The text "null" yields the empty-address message, distinct from the malformed one.
		shown("null");
		run.await("refused as empty", () -> scanner.getString(R.string.mac_address_is_empty).equals(ShadowToast.getTextOfLatestToast()));

		shown(OTHER);
		run.await("bound by code", scanner::isFinishing);
		assertEquals(OTHER, run.app.getSession().getBluetoothDeviceId());
		assertEquals("I7S-2", run.app.getSession().getBluetoothDeviceName());
		assertTrue(run.band.isConnected());
		// Enable "1" marks the band in use and "0" the others; the same "7" is the first lookup
		// key throughout.
		assertEquals("1", BraceletDeviceDao.getInstance().findDevice("7", OTHER).getEnable());
		assertEquals("0", BraceletDeviceDao.getInstance().findDevice("7", ADDRESS).getEnable());
	}

	/** The rows of the stored-band list (after its header), laid out. */
	static List<View> rows(AppRun run) {
		ListView list = (ListView) run.current.findViewById(R.id.listView);
		// Children exist only once laid out, so the list is idled before they are counted.
		run.idle(100);
		List<View> rows = new ArrayList<View>();
		// Header views come first among the children, so counting starts after them.
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString();
	}

	@Test
	public void storedBandsAreListedSwitchedAndDeletedButNotTheOneInUse() {
		StandInBand first = run.startBand("I7S", ADDRESS);
		StandInBand second = run.startBand("I7S-2", OTHER);
		// bound once before
		BraceletDeviceDao.getInstance().saveDevice(new TbV3BraceletDeviceModel("I7S-2", OTHER, "", "", "2024-03-01", "7", "0"));
		openStoredBands(first, true);
		List<View> rows = rows(run);
		assertEquals(2, rows.size());
		assertEquals("I7S-2", name(rows.get(0)));
		assertEquals("I7S", name(rows.get(1)));

		// the one in use stays
		rows.get(1).findViewById(R.id.item_right).performClick();
		run.idle(100);
		assertEquals(run.current.getString(R.string.not_delete_using_device), ShadowToast.getTextOfLatestToast());

		// switch to the other: confirmed, connected, now the one in use
		ListView list = (ListView) run.current.findViewById(R.id.listView);
		// Item clicks take positions that count the headers, so the first row sits at
		// getHeaderViewsCount().
		list.performItemClick(rows.get(0), list.getHeaderViewsCount(), 0);
		run.idle(100);
		confirm();
		run.await("switched", () -> second.isConnected() && run.app.getBluetoothState().isConnect());
		assertEquals(OTHER, run.app.getSession().getBluetoothDeviceId());
		assertEquals("1", BraceletDeviceDao.getInstance().findDevice("7", OTHER).getEnable());
		assertEquals("0", BraceletDeviceDao.getInstance().findDevice("7", ADDRESS).getEnable());

		// the first one can go now
		rows(run).get(1).findViewById(R.id.item_right).performClick();
		run.idle(100);
		assertEquals(1, BraceletDeviceDao.getInstance().findAllDevices().size());
		assertEquals(1, rows(run).size());
		assertEquals("I7S-2", name(rows(run).get(0)));
	}

	@Test
	public void theLastStoredBandIsNotDeleted() {
		// one band stored, not marked in use, and not in reach
		BraceletDeviceDao.getInstance().saveDevice(new TbV3BraceletDeviceModel("I7S", ADDRESS, "", "", "2024-03-01", "7", "0"));
		// This band is never started, so it stays out of reach and the plain launch path is taken.
		openStoredBands(new StandInBand(run.app, "I7S", ADDRESS), false);
		rows(run).get(0).findViewById(R.id.item_right).performClick();
		run.idle(100);
		// Refused as the last stored band, so the count below stays at 1.
		assertEquals(run.current.getString(R.string.not_delete_last_device), ShadowToast.getTextOfLatestToast());
		assertEquals(1, BraceletDeviceDao.getInstance().findAllDevices().size());
	}

	@Test
	public void pastTenBandsTheRestAreListedAndOneIsBoundFromTheList() {
		Map<String, StandInBand> bands = new HashMap<String, StandInBand>();
		// Eleven bands, addresses ending 10 to 20, one more than the bind screen shows as bubbles.
		for (int i = 0; i < 11; i++) {
			StandInBand band = run.startBand("I7S", "C0:FF:EE:12:34:" + (10 + i));
			bands.put(band.getAddress(), band);
		}
		launch();
		Activity bind = run.follow();
		TextView more = (TextView) bind.findViewById(R.id.tvRight);
		run.await("the list button", () -> more.getVisibility() == View.VISIBLE);
		assertEquals(bind.getString(R.string.more_device), more.getText().toString());
		run.click(R.id.tvRight);
		Activity list = run.follow();
		assertEquals(DeviceBindListAct.class, list.getClass());
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// The list holds only the bands left over past ten: 11 − 10 = 1.
		assertEquals(1, rows.getCount());
		WristBand last = (WristBand) rows.getItemAtPosition(0);
		rows.performItemClick(null, 0, 0);
		// This binding is waited for on the wall clock rather than by idling the scheduler.
		run.awaitInRealTime("bound from the list", list::isFinishing);
		assertEquals(last.getAddress(), run.app.getSession().getBluetoothDeviceId());
		assertTrue(bands.get(last.getAddress()).isConnected());
	}

	@Test
	public void unbindFromTheDeviceTabDropsTheBandAndOpensTheBindScreen() {
		band = run.startBand("I7S", ADDRESS);
		run.bindBand(band);
		launchConnected();
		run.click(R.id.hisstoryButton);
		Activity tabs = run.current;
		TextView unbind = (TextView) run.current.findViewById(R.id.tv_new_bind);
		assertEquals(run.current.getString(R.string.unbind_device), unbind.getText().toString());
		run.click(R.id.tv_new_bind);
		confirm();
		// The default true makes this fail unless "isbind" was written false.
		assertFalse(PrefUtil.getBoolean(run.app, "isbind", true));
		assertEquals(284280, PrefUtil.getInt(run.app, "from_where", 0));
		// The link drop reaches the band asynchronously, so it is awaited.
		run.await("band dropped", () -> !band.isConnected());
		assertFalse(run.app.getBluetoothState().isConnect());
		assertEquals(DeviceBindNewAct.class, run.follow().getClass());

		// Back: the tab offers a new bind, and the drink switch does not bring the unbound band back
		run.back();
		// Returns to the tab instance captured earlier, so the held unbind view is still the one
		// on screen.
		run.backTo(tabs);
		assertEquals(tabs.getString(R.string.add_device), unbind.getText().toString());
		run.click(R.id.drinkCheckBox);
		// Three real seconds leave time for any reconnect attempt before the band is checked.
		run.idleInRealTime(3000);
		assertFalse(band.isConnected());
	}

	@Test
	public void unbindFromTheStoredBandsDropsTheBandAndOpensTheBindScreen() {
		band = run.startBand("I7S", ADDRESS);
		openStoredBands(band, true);
		// On the stored-bands screen tvRight starts the unbind and its confirmation.
		run.click(R.id.tvRight);
		confirm();
		// unbound as from the device tab: no scan of the service connects it again
		assertFalse(PrefUtil.getBoolean(run.app, "isbind", true));
		// Unbinding clears the stored device id to an empty string.
		assertEquals("", run.app.getSession().getBluetoothDeviceId());
		run.await("band dropped", () -> !band.isConnected());
		assertEquals(DeviceBindNewAct.class, run.follow().getClass());
	}

	@Test
	public void renameTheBandAndGiveItAPictureFromTheGallery() throws Exception {
		band = run.startBand("I7S", ADDRESS);
		run.bindBand(band);
		launchConnected();
		run.click(R.id.hisstoryButton);
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.bindLayout);
		Activity rename = run.follow();
		assertEquals(DeviceBindNameAct.class, rename.getClass());
		EditText name = (EditText) rename.findViewById(R.id.etDeviceName);
		assertEquals("I7S", name.getText().toString());

		// a picture in the phone's gallery; the crop is saved to its storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "band.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserts a gallery row and queries its DATA path, so a real file can be written where the
		// picked URI points.
		Uri picked = run.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		Cursor row = run.app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		assertTrue(row.moveToFirst());
		File picture = new File(row.getString(0));
		row.close();
		// The parent folders may not exist yet in the test file system.
		picture.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(picture);
		// A 64×48 PNG gives the crop screen an image to decode.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		run.click(R.id.iv_device);
		// chosen_photo in the picture dialog asks for a gallery pick, checked as ACTION_PICK
		// below.
		ShadowDialog.getLatestDialog().findViewById(R.id.chosen_photo).performClick();
		Intent pick = shadowOf(rename).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the picked URI as the pick's result, which opens the crop screen.
		shadowOf(rename).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Activity clip = run.follow();
		assertEquals(PhotoClipAct.class, clip.getClass());
		// rightImageView confirms the crop, which then finishes.
		run.click(R.id.rightImageView);
		run.await("cropped", clip::isFinishing);
		run.backTo(rename);

		name.setText("Ann's band");
		// Saving is checked right after the click, without awaiting.
		run.click(R.id.tvRight);
		assertTrue(rename.isFinishing());
		assertEquals("Ann's band", run.app.getSession().getBluetoothDeviceName());
		String path = run.app.getSession().getDeviceImagePath();
		// The path is the assertion message, so a failure shows which file is empty.
		assertTrue(path, new File(path).length() > 0);
		TbV3BraceletDeviceModel stored = BraceletDeviceDao.getInstance().findDevice("7", ADDRESS);
		assertEquals("Ann's band", stored.getBluetoothDeviceName());
		assertEquals(path, stored.getPath());
		// Renaming updates the existing row rather than adding one.
		assertEquals(1, BraceletDeviceDao.getInstance().findAllDevices().size());
	}
}
