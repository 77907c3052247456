package com.normevia.heart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.CameraAct;
import com.normevia.heart.activity.common.MirrorActivity;
import com.normevia.heart.bluetooth.ReminderManager;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.service.BraceletService;
import com.normevia.heart.ui.PreviewView;
import com.normevia.heart.util.SportNewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The band's keys (camera shutter, find phone, action key) and the phone-side reminders,
 * from the launcher with a bound band. The phone's camera, its media scanner and its GPU are
 * stand-ins (shadows below): Robolectric's camera gives empty pictures, its media scanner never
 * calls back, and there is no OpenGL on the JVM for GPUImage's filtered copy.
 */
@Config(shadows = {BandKeysAndRemindersJobsTest.PhoneCamera.class, BandKeysAndRemindersJobsTest.MediaScanner.class,
		BandKeysAndRemindersJobsTest.NoGpu.class}, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class BandKeysAndRemindersJobsTest extends JobsBase {

	/** The phone's camera: a picture is a small red JPEG. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		static byte[] jpeg;
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg = out.toByteArray();
			picture.onPictureTaken(jpeg, camera);
		}
	}

	/** The phone's media scanner: each file is scanned and the caller told, as the system does. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScanner {
		public static final List<String> scanned = new ArrayList<String>();

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				scanned.add(path);
				if (callback != null) {
					callback.onScanCompleted(path, Uri.fromFile(new File(path)));
				}
			}
		}
	}

	/** No GPU on the JVM: GPUImage's filtered copy is the picture itself; the filter it would use is noted. */
	@Implements(GPUImage.class)
	public static class NoGpu {
		static GPUImageFilter filterUsed;
		@RealObject
		GPUImage gpuImage;

		@Implementation
		protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
			filterUsed = ReflectionHelpers.getField(gpuImage, "mFilter");
			return bitmap;
		}
	}

	@Before
	public void phoneWithBoundBand() {
		// a phone with OpenGL ES 2 (GPUImage) and a back and a front camera
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = facing;
			camera.orientation = 90;
			ShadowCamera.addCameraInfo(facing, camera);
		}
		MediaScanner.scanned.clear();
		NoGpu.filterUsed = null;
		band = run.startBand("I7S", ADDRESS);
		run.bindBand(band);
	}

	/** The camera modes the band was switched to (0x40 frames: 21 FF 40 01 mode). */
	List<Integer> cameraModes() {
		List<Integer> modes = new ArrayList<Integer>();
		for (byte[] frame : band.getReceivedFrames(0x40)) {
			modes.add((int) frame[4]);
		}
		return modes;
	}

	File album() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				run.app.getString(R.string.app_name));
	}

	@Test
	public void mirrorTurnsTheBandsCameraOnItsKeyTakesThePhotoBackTurnsItOff() throws IOException {
		launchConnected();
		run.click(R.id.hisstoryButton);
		run.click(R.id.smart_camera);
		Activity mirror = run.follow();
		assertTrue(mirror instanceof MirrorActivity);
		run.await("camera mode on", () -> cameraModes().equals(Arrays.asList(1)));
		// the preview surface comes up: the camera opens
		ViewGroup layout = mirror.findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof PreviewView) {
				PreviewView preview = (PreviewView) layout.getChildAt(i);
				for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(preview.getHolder());
				}
			}
		}

		band.pressKey(1);
		run.await("photo saved", () -> album().list() != null && album().list().length == 1);
		File photo = album().listFiles()[0];
		assertTrue(photo.getName().matches("\\d+\\.jpg"));
		assertArrayEquals(PhoneCamera.jpeg, Files.readAllBytes(photo.toPath()));
		List<Intent> broadcasts = shadowOf(run.app).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());

		// Back sends the band's camera off itself; the closing screen says it again
		run.back();
		run.closeFinished();
		assertTrue(mirror.isFinishing());
		run.await("camera mode off", () -> cameraModes().equals(Arrays.asList(1, 0, 0)));
	}

	@Test
	public void cameraWithFiltersTakesTheBandsShotWithThePickedFilter() {
		launchConnected();
		run.click(R.id.hisstoryButton);
		assertTrue(run.current.findViewById(R.id.smart_camera).performLongClick());
		Activity camera = run.follow();
		assertTrue(camera instanceof CameraAct);
		run.await("camera mode on", () -> cameraModes().equals(Arrays.asList(1)));

		// sepia picked in the filter strip
		AdapterView<?> filters = camera.findViewById(R.id.listView);
		filters.performItemClick(null, 2, filters.getItemIdAtPosition(2));

		band.pressKey(7);
		run.await("photo saved", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
		assertTrue(NoGpu.filterUsed instanceof GPUImageSepiaFilter);
		// the filtered copy stays under the name the toast shows; the camera's own picture is deleted
		assertEquals(Arrays.asList(ShadowToast.getTextOfLatestToast()), Arrays.asList(album().list()));
		assertEquals(Arrays.asList(new File(album(), ShadowToast.getTextOfLatestToast()).getPath()), MediaScanner.scanned);
		// Share offers that picture
		Uri photo = Uri.fromFile(new File(album(), ShadowToast.getTextOfLatestToast()));
		run.click(R.id.btn_share);
		Intent chooser = shadowOf(run.app).getNextStartedActivity();
		assertEquals(photo, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

		run.back();
		run.closeFinished();
		run.await("camera mode off", () -> cameraModes().equals(Arrays.asList(1, 0)));
	}

	@Test
	public void findPhoneKeyRingsAndVibratesActionKeyPlaysOrPausesTheMusic() {
		launchConnected();
		band.pressKey(2);
		Vibrator vibrator = run.app.getSystemService(Vibrator.class);
		run.await("vibrating", () -> shadowOf(vibrator).isVibrating());
		assertEquals(5000, shadowOf(vibrator).getMilliseconds());
		run.idle(600);
		assertTrue(shadowOf(BraceletService.getInstance(run.app).getSoundPool()).wasResourcePlayed(R.raw.song));

		band.pressKey(9);
		AudioManager audio = run.app.getSystemService(AudioManager.class);
		run.await("media key", () -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
		KeyEvent down = shadowOf(audio).getDispatchedMediaKeyEvents().get(0);
		KeyEvent up = shadowOf(audio).getDispatchedMediaKeyEvents().get(1);
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, down.getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, up.getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
	}

	/** The texts of the notifications posted so far. */
	List<String> notified() {
		List<String> texts = new ArrayList<String>();
		NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "");
		}
		return texts;
	}

	/** The phone's clock shows hh:mm and a few seconds (the time zone moved to get there; ReminderManager's kept calendar too). */
	static void clockAt(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		long offset = Math.floorMod((hour * 3600 + minute * 60 + 3) * 1000L - System.currentTimeMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "clock"));
		ReflectionHelpers.setField(ReminderManager.getInstance(), "calendar", Calendar.getInstance());
	}

	@Test
	public void serviceTickRaisesTheDrinkAndSportClockRemindersAtTheirTime() {
		TimeZone zone = TimeZone.getDefault();
		try {
			clockAt(7, 0);
			run.launch();
			// a sit-up clock at 07:00 every day, saved as AddActivity saves it
			TbV3SportGroupModel situps = new TbV3SportGroupModel();
			situps.setUid(String.valueOf(run.app.getSession().getUid()));
			situps.setBluetoothDeviceId(ADDRESS);
			situps.setSportType(SportNewType.SPORT_TYPE_SITUP.getSportValue());
			situps.setClockSwitch(1);
			situps.setClockTime(7 * 60);
			situps.setWeekRepeat(127);
			situps.setCount(20);
			SportGroupDao.getInstance().save(situps);
			ReminderManager.getInstance().loadReminders(run.app);

			// BluetoothService's first tick runs as it starts
			run.startServices();
			String drink = run.app.getString(R.string.new_drink_0700);
			String sport = run.app.getString(R.string.clock_time_title, run.app.getString(R.string.sport_situp));
			run.await("reminders", () -> notified().contains(drink) && notified().contains(sport));
			NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				// shown on Android 8+: the channel exists
				assertNotNull(manager.getNotificationChannel(n.getChannelId()));
			}

			// a tick at another minute raises nothing (each tick ends with its scan broadcast)
			int posted = notified().size();
			int ticks = shadowOf(run.app).getBroadcastIntents().size();
			clockAt(7, 5);
			run.services.get(1).startCommand(0, 9);
			run.await("tick", () -> shadowOf(run.app).getBroadcastIntents().size() > ticks);
			assertEquals(posted, notified().size());

			// 07:00 again (the next day): the sit-up clock comes again
			clockAt(7, 0);
			run.services.get(1).startCommand(0, 10);
			run.await("sport reminder again", () -> Collections.frequency(notified(), sport) == 2);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
