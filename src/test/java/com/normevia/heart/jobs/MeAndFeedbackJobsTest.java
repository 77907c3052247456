package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PhotoClipAct;
import com.normevia.heart.activity.common.UserInfoAct;
import com.normevia.heart.activity.setting.FeedBackAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Me tab and its profile screen UserInfoAct, feedback (FeedBackAct, reached from the
 * profile screen).
 */
public class MeAndFeedbackJobsTest extends JobsBase {

	private static final String MAC = "C0:11:22:33:44:55";

	/**
	 * JUnit runs JobsBase's startRun first, so run.app already exists here; the session is written
	 * back with setSession for the later screens to read.
	 */
	@Before
	public void bandInSession() {
		Session session = run.app.getSession();
		session.setBluetoothDeviceId(MAC);
		session.setBluetoothDeviceName("I7 band");
		session.setFirmware("1.2.3");
		run.app.setSession(session);
	}

	/**
	 * BASIC_ISO_DATE gives eight digits, year then month then day, so the parsed number grows with
	 * the date and can be stored in a long date column.
	 */
	private static long ymd(LocalDate day) {
		return Long.parseLong(day.format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	/**
	 * One steps-and-distance row for that day, for user "7" and MAC, with the date stored both as
	 * ymd and as separate year, month and day fields.
	 */
	private void dayTotal(LocalDate day, int steps, int metres) {
		TbV3SportTotalModel total = new TbV3SportTotalModel();
		total.setUid("7");
		total.setBluetoothDeviceId(MAC);
		total.setSportType(1);
		total.setDate(ymd(day));
		total.setYear(day.getYear());
		total.setMonth(day.getMonthValue());
		total.setDay(day.getDayOfMonth());
		total.setSportSteps(steps);
		total.setSportDistances(metres);
		run.app.getDatabase().save(total);
	}

	/**
	 * Saves one sleep segment; start and end are minutes of the day, so 1380 is 23:00 (23 × 60)
	 * and 300 is 05:00.
	 */
	private void sleep(LocalDate day, int type, int start, int end, int minutes) {
		run.app.getDatabase().save(new TbV3SleepModel("7", type, MAC, minutes, "", day.getYear(), day.getMonthValue(),
				day.getDayOfMonth(), 1, start, end, "0", "", ymd(day)));
	}

	/** On the profile screen: the row opens its screen, where the user acts and leaves with the result. */
	private void edit(int row, Runnable act) {
		// Kept so returnTo can bring the profile screen back to the front once the row's screen
		// has acted and finished with its result.
		Activity info = run.current;
		run.click(row);
		run.follow();
		act.run();
		run.returnTo(info);
	}

	@Test
	public void theMeTabShowsTheTotalsFromTheDatabase() {
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		dayTotal(yesterday, 9000, 6700);
		dayTotal(today, 6000, 4500);
		sleep(yesterday, 1, 1380, 1390, 0);
		sleep(yesterday, 3, 1390, 1430, 40);
		sleep(today, 4, 0, 120, 120);
		sleep(today, 3, 120, 300, 180);
		sleep(today, 2, 300, 305, 0);
		openMeTab();
		// Waits until the target value has text before reading any of the value fields.
		run.await("the totals", () -> run.text(R.id.tvTargetValue).length() > 0);
		// today 6000 of 8000 steps; 11200 m in all; one night of 23:00-05:00; one day over the target,
		// yesterday, the longest run of days at the target
		assertEquals("75%", run.text(R.id.tvTargetValue));
		// 6700 m yesterday plus 4500 m today is 11200 m, shown as 11.2 km.
		assertEquals("11.2 km", run.text(R.id.tvDistanceValue));
		// 23:00 to 05:00 spans 60 + 300 = 360 minutes, which is 6 h 0 min; the minutes column of
		// the five segments adds up to only 340.
		assertEquals("6 h 0 min", run.text(R.id.tvSleepValue));
		// Only yesterday's 9000 steps reach the 8000 target; today has 6000, which is the 75%
		// above.
		assertEquals("1", run.text(R.id.tvAleadyTargetValue));
		assertEquals("1", run.text(R.id.tvLianXuValue));
		assertEquals("Ann", run.text(R.id.tvRealName));
	}

	@Test
	public void theProfileScreenEditsEachValueIntoTheSession() {
		// the band shows imperial units: the profile stays metric
		SettingsStore.putSettingValue(run.app, MAC, "target_yingzhi", true);
		openMeTab();
		run.click(R.id.tvRight);
		UserInfoAct info = (UserInfoAct) run.follow();
		edit(R.id.nameLayout, () -> {
			((EditText) run.current.findViewById(R.id.etName)).setText("Annie");
			run.click(R.id.name_finish);
		});
		edit(R.id.sexLayout, () -> run.click(R.id.llayoutWomen));
		edit(R.id.weightLayout, () -> {
			// The wheel and ruler positions below are meant to land on 65 kg, 173 cm, a 1988 birth
			// year and a 510-minute sleep goal, all checked after the edits.
			run.wheel(R.id.weelView, 5);
			run.click(R.id.preButton);
		});
		edit(R.id.heightLayout, () -> {
			run.wheel(R.id.weelView, 3);
			run.click(R.id.preButton);
		});
		edit(R.id.ageLayout, () -> {
			run.wheel(R.id.year, 2); // the years run downwards
			run.click(R.id.preButton);
		});
		edit(R.id.sleepLayout, () -> {
			assertTrue(run.texts().contains(run.app.getString(R.string.label_sleep_goal)));
			assertFalse(run.texts().contains(run.app.getString(R.string.label_sport_goal)));
			// 510 minutes is an 8 h 30 min sleep goal.
			run.ruler(R.id.sleep_picker, 3);
			run.click(R.id.preButton);
		});

		Session session = run.app.getSession();
		assertEquals("Annie", session.getNick_name());
		// The women choice is stored as "1".
		assertEquals("1", session.getSex());
		assertEquals("65", session.getWeight());
		assertEquals("173", session.getHeight());
		assertTrue(session.getBirth().startsWith("1988-"));
		// Age depends on today's date, so it is worked out from the stored birth date rather than
		// fixed.
		assertEquals(String.valueOf(Period.between(LocalDate.parse(session.getBirth()), LocalDate.now()).getYears()), session.getAge());
		assertEquals(510, session.getTargetSleep());
		assertTrue(run.texts().containsAll(Arrays.asList("Annie", "Female", "173 cm", "65 kg")));
		// and the profile went to the server
		run.await("the profile upload", () -> server.uploads("linksmart_user").stream().anyMatch(
				u -> "Annie".equals(u.get("Name")) && "65".equals(u.get("Weight")) && "173".equals(u.get("Height")) && "1988".equals(u.get("Birth"))));
	}

	/**
	 * A 300 × 200 all-red JPEG; because it is not square, the crop check further down can tell a
	 * real crop from an untouched image.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The red picture, not the default head. */
	private static void assertShowsThePicture(View head) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) head).getDrawable()).getBitmap();
		int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// The thresholds leave room for JPEG loss while still ruling out the default head.
		assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60);
	}

	/**
	 * Taps one of the rows (album or photo) in the picture-source dialog shown last.
	 */
	private static void choose(int row) {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
	}

	@Test
	public void theAvatarIsPickedCroppedAndShown() throws Exception {
		// The pictures are written to external storage. Both permissions are granted up front, so
		// neither choice stops at a prompt; the test at 919 covers the prompt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openMeTab();
		Activity frame = run.current;

		// the profile screen: a gallery picture, cropped by PhotoClipAct
		run.click(R.id.tvRight);
		UserInfoAct info = (UserInfoAct) run.follow();
		run.click(R.id.avatarLayout);
		choose(R.id.rlay_album);
		// The pick intent is only recorded. Its result is delivered by hand, carrying a file Uri
		// of the picture written next.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File gallery = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"));
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		PhotoClipAct clip = (PhotoClipAct) run.follow();
		// PhotoClipAct gets the picked file's path under "key".
		assertEquals(gallery.getPath(), clip.getIntent().getStringExtra("key"));
		run.click(R.id.rightImageView);
		run.await("the crop", clip::isFinishing);
		String cropped = run.app.getSession().getUrl();
		Bitmap head = BitmapFactory.decodeFile(cropped);
		// The cropped head is square even though the source is 300 × 200.
		assertEquals(head.getWidth(), head.getHeight());
		assertShowsThePicture(info.findViewById(R.id.ivHead));

		// the Me tab's own head: a camera photo, cropped by the system's crop screen
		run.current = frame;
		run.click(R.id.ivHead);
		choose(R.id.rlay_photo);
		Intent camera = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("com.normevia.heart.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
		shadowOf(frame).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test plays the system crop screen: it writes a picture at the output Uri that the
		// crop intent names, then returns OK.
		File cropFile = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(cropFile);
		shadowOf(frame).receiveResult(crop, Activity.RESULT_OK, new Intent());
		run.idle(100);
		assertEquals(cropFile.getPath(), run.app.getSession().getUrl());
		assertShowsThePicture(frame.findViewById(R.id.ivHead));
	}

	/** Allowing the storage permission the gallery choice asks for opens the gallery. */
	@Test
	public void allowingTheStoragePermissionOpensTheGallery() {
		openMeTab();
		Activity frame = run.current;
		run.click(R.id.ivHead);
		choose(R.id.rlay_album);
		PermissionsRequest asked = shadowOf(frame).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		// Takes the system's prompt off the started list, so that the next read returns the
		// gallery intent.
		shadowOf(frame).getNextStartedActivityForResult(); // the system's prompt
		shadowOf(run.app).grantPermissions(asked.requestedPermissions);
		// Delivers the grant the way the system would after the user allows it.
		frame.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		IntentForResult gallery = shadowOf(frame).getNextStartedActivityForResult();
		assertNotNull("no gallery", gallery);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
	}

	@Test
	public void shareSendsAScreenshotThroughTheFileProvider() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMeTab();
		run.click(R.id.me_btn_share);
		Intent chooser = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", shot.getScheme());
		assertEquals("com.normevia.heart.fileprovider", shot.getAuthority());
		// file_paths.xml names the external storage root "external"
		assertEquals("/external/screenshot.png", shot.getPath());
		assertTrue(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "screenshot.png").getPath()).getWidth() > 0);
	}

	@Test
	public void feedbackIsStoredByTheServerAndAnEmptyTextIsRefused() {
		openMeTab();
		run.click(R.id.tvRight);
		run.follow();
		run.click(R.id.feedbackLayout);
		FeedBackAct feedback = (FeedBackAct) run.follow();
		((EditText) feedback.findViewById(R.id.et_email)).setText("ann@example.com");
		run.click(R.id.tvRight);
		// With an email but no text the screen refuses and stays open.
		assertEquals("Please enter your feedback and your email", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		// past 500 characters the counter turns red and the text is refused
		((EditText) feedback.findViewById(R.id.et_content)).setText(new String(new char[501]).replace('\0', 'a'));
		assertEquals("501/500", run.text(R.id.tv_sum));
		run.click(R.id.tvRight);
		assertEquals(run.app.getString(R.string.feedback_content_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.et_content)).setText("The band loses the time at night & day.");
		// The counter counts characters: "The band loses the time at night & day." is 39.
		assertEquals("39/500", run.text(R.id.tv_sum));
		run.click(R.id.tvRight);
		assertTrue(feedback.isFinishing());
		// The send runs in the background, so the test waits for the server's record. The "&"
		// checks that the text arrives intact.
		run.await("the feedback on the server", () -> server.feedback().size() == 1);
		Map<String, String> sent = server.feedback().get(0);
		assertEquals("The band loses the time at night & day.", sent.get("description"));
		assertEquals("ann@example.com", sent.get("email"));
		// Device name and version come from the session written in bandInSession.
		assertEquals("I7 band", sent.get("equip_name"));
		assertEquals("1.2.3", sent.get("equip_ver"));
		assertEquals(run.app.getString(R.string.app_name), sent.get("app_name"));
	}
}
