/*
 * Covers two jobs. The app update starts at the splash screen: the offer dialog is confirmed, then
 * the started services download the archive, and an install intent and a tap-to-install
 * notification follow. The band picture is cropped by driving the rename screen's camera choice: a
 * photo is written where the camera intent asked, the result is delivered back, and PhotoClipAct
 * is confirmed. Both jobs work on background threads and the main looper, so they wait with
 * awaitInRealTime. They read the file system, notifications and started intents through
 * Robolectric shadows.
 */
package com.normevia.heart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindNameAct;
import com.normevia.heart.activity.common.PhotoClipAct;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.util.ZeronerMyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app update (CMD_CHECK_UPDATE from the splash screen, the offer, DownService's download)
 * and the picture crop (PhotoClipAct, here for the band's picture).
 */
public class AppUpdateAndCropTest extends JobsBase {

	@Before
	public void mountStorage() {
		// Runs before each test and reports external storage as mounted, since both the download
		// and the cropped picture are written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void appUpdateOfferedAndDownloaded() throws Exception {
		byte[] apk = "a newer build of the app".getBytes("UTF-8");
		// The server offers this archive as version "1.1", above the installed "1.0", so the
		// splash screen shows the offer.
		run.server.setApk(2, "1.1", apk);
		// the phone's part: the installed app and the archive it downloads are signed alike
		String apkPath = ZeronerMyApplication.pelmenexDir + File.separator + "pelmenex.apk";
		PackageManager pm = run.app.getPackageManager();
		Signature key = new Signature("3082010a0282010100c0ffee");
		// The installed package and the archive info registered at the download path share one
		// Signature value, so a signature comparison of the two finds them equal.
		shadowOf(pm).getInternalMutablePackageInfo(run.app.getPackageName()).signatures = new Signature[]{key};
		PackageInfo archive = new PackageInfo();
		archive.packageName = run.app.getPackageName();
		archive.versionName = "1.1";
		archive.signatures = new Signature[]{key};
		shadowOf(pm).setPackageArchiveInfo(apkPath, archive);

		// the splash screen asks check_update; the server has 1.1 for this 1.0
		run.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(run.app, SplshAct.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// The update check runs over the network on other threads, so the offer dialog is awaited
		// in real time.
		run.awaitInRealTime("the update offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(run.app.getString(R.string.update_new_version_desc),
				((TextView) offer.findViewById(R.id.dialog_title_tail)).getText().toString());
		offer.findViewById(R.id.sure).performClick();

		// Confirming the offer starts DownService, but Robolectric only queues started services
		// until startServices runs them.
		run.startServices();
		run.awaitInRealTime("the installer", () -> installer() != null);
		// The install intent points at the downloaded file with the package-archive MIME type. The
		// file holds exactly the bytes the server served.
		assertEquals(Uri.fromFile(new File(apkPath)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
		assertTrue(run.server.downloads().contains("/apk/app.apk"));
		// its progress notification ended at 100: tap to install
		Notification progress = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(120001);
		// The notification posted under this id is left auto-cancelling and carries a content
		// intent, which is what makes it a tap to install.
		assertTrue((progress.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertNotNull(progress.contentIntent);
	}

	@Test
	public void bandPictureCropped() throws Exception {
		band = run.startBand("I7S", ADDRESS);
		run.bindBand(band);
		launch();
		// The picture settings are reached from the device tab, so the band must be connected
		// first.
		run.awaitInRealTime("the band connected", () -> run.app.getBluetoothState().isConnect());

		run.click(R.id.hisstoryButton);
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.bindLayout);
		DeviceBindNameAct bindName = (DeviceBindNameAct) run.follow();
		run.click(R.id.iv_device);
		// The picture dialog's make_photo choice starts the camera intent for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.make_photo).performClick();

		// the camera app takes a 600 x 400 photo into the file the screen named
		Intent camera = shadowOf(bindName).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		new Canvas(photo).drawColor(Color.BLUE);
		// The photo is written to the file named by EXTRA_OUTPUT, standing in for the camera app.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivering RESULT_OK sends the rename screen on to PhotoClipAct with that file.
		shadowOf(bindName).receiveResult(camera, Activity.RESULT_OK, null);

		assertTrue(run.follow() instanceof PhotoClipAct);
		// rightImageView confirms the crop, which finishes on its own thread.
		run.click(R.id.rightImageView);
		run.awaitInRealTime("the crop", () -> run.current.isFinishing());

		// 1048639 took the cropped picture back to the rename screen; saving keeps it
		run.current = bindName;
		// tvRight on the rename screen saves, storing the picture's path in the session.
		run.click(R.id.tvRight);
		String path = run.app.getSession().getDeviceImagePath();
		assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getPath()) && path.endsWith(".jpg"));
		Bitmap cropped = BitmapFactory.decodeFile(path);
		// cut square (to the pixel) out of the 600 x 400 photo
		assertEquals(400, cropped.getHeight());
		// The square takes the 400-pixel short side. The width is allowed one pixel of rounding.
		assertEquals(400, cropped.getWidth(), 1);
	}

	/**
	 * Caches the install intent found by installer() across the repeated polls of awaitInRealTime.
	 */
	private Intent installer;

	/** The activity the app started to install the downloaded APK, or null. */
	private Intent installer() {
		// Each call drains the app's started intents in order until an ACTION_VIEW one appears.
		// Other intents are discarded, and once found the intent is kept and returned from then
		// on.
		for (Intent next = shadowOf(run.app).getNextStartedActivity(); next != null && installer == null; next = shadowOf(run.app).getNextStartedActivity()) {
			if (Intent.ACTION_VIEW.equals(next.getAction())) {
				installer = next;
			}
		}
		return installer;
	}
}
