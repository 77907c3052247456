/*
 * Drives the app from its launcher intent through the splash, intro, terms gate, profile wizard
 * and main tabs under Robolectric. Each test checks what a screen stores in preferences, in
 * Sport.db or at the local server, and which screen it starts next. start() builds a fresh AppRun
 * with its server running before each test, and end() finishes it afterwards. A test picks its
 * starting point by setting preference flags, either through agreed() or run.firstRunDone(). It
 * then moves screen by screen: a launch, clicks on the current screen, then the next started
 * activity.
 */
package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.normevia.heart.AppRun;
import com.normevia.heart.R;
import com.normevia.heart.activity.common.DeviceBindNewAct;
import com.normevia.heart.activity.common.GuideAct;
import com.normevia.heart.activity.common.NewFrameAct;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.activity.setting.GuideAgeSettingAct;
import com.normevia.heart.activity.setting.GuideDoneSettingAct;
import com.normevia.heart.activity.setting.GuideHeightSettingAct;
import com.normevia.heart.activity.setting.GuideSexSettingAct;
import com.normevia.heart.activity.setting.GuideWeightSettingAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the first run, from the launcher as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndFirstRunTest {

	/**
	 * Replaced by start() before each test and finished by end() after it, so tests share no run.
	 */
	private AppRun run;

	@Before
	public void start() throws IOException {
		run = new AppRun();
		// Tests that rely on server replies, such as the update offer and the profile upload, need
		// it running from the first screen on.
		run.startServer();
	}

	@After
	public void end() {
		// JUnit runs this after every test, passed or failed.
		run.finish();
	}

	/** The splash checks the tables, starts the notification listener, and after 2 s sends a fresh install to the intro. */
	@Test
	public void startChecksTheDatabaseStartsTheListenerAndOpensTheIntroAfterTwoSeconds() {
		// Taken before open so the later wait can subtract the time that open and the table check
		// have already used.
		long launched = SystemClock.uptimeMillis();
		Activity splash = run.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(run.app, SplshAct.class));
		// Checked right after open, so the listener is started during the splash's own start and
		// not after its delay.
		assertEquals(MyNotificationListenerService.class.getName(), shadowOf(run.app).getNextStartedService().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, run.app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(run.app, MyNotificationListenerService.class)));
		// containsAll allows Sport.db to hold other tables besides these.
		List<String> tables = Arrays.asList("TbV3BraceletDeviceModel", "tb_v3_heart_rate_data", "tb_v3_sleep_date", "tb_v3_sport_total_data",
				"tb_v3_sport_data", "tb_v3_sport_group", "TbV3DrinkModel", "tb_v3_heart_rate_hour_data");
		// Polled, because the check may finish after open has returned.
		run.await("the tables CMD_CHECK_DATABASE checks", () -> tables().containsAll(tables));

		// Idles up to 1.9 s after launch. For example, if 600 ms have gone by, the clock advances
		// 1300 ms. The 100 ms margin makes the next assertion fail if the splash moves on early.
		run.idle(1900 - (SystemClock.uptimeMillis() - launched));
		assertNull("nothing opens before 2 s", run.nextStarted());
		// This passes the 2 s mark, after which the intro must have been started.
		run.idle(200);
		assertEquals(GuideAct.class, run.follow().getClass());
		assertTrue(splash.isFinishing());
		// The splash sets this flag. agreed() and the routing test set it by hand to stand for an
		// intro already seen.
		assertTrue(PrefUtil.getBoolean(run.app, "is_guide", false));
		// The shortcut request is the first broadcast the run sends.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(run.app).getBroadcastIntents().get(0).getAction());
	}

	/** The splash opens one next screen when the server is out of reach; under its update offer it waits, and Cancel moves on once. */
	@Test
	public void startOpensOneNextScreenAndWaitsUnderTheUpdateOffer() throws IOException {
		// With nothing answering, the splash must still reach the intro without hanging on a
		// reply.
		run.server.stop();
		assertEquals(GuideAct.class, run.launch().getClass());
		// Real-time idling gives background work on the dead connection time to finish, so a late
		// second navigation would be caught.
		run.idleInRealTime(3000);
		assertNull("a second screen", run.nextStarted());

		run.current.finish();
		// The new server announces an APK with version code 2, which the splash answers with its
		// update dialog.
		run.startServer().setApk(2, "1.1", new byte[1]);
		run.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(run.app, SplshAct.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// The dialog follows a network reply off the main thread, so it is awaited in real time
		// instead of by idling the looper.
		run.awaitInRealTime("the update offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Three seconds is past the splash's usual 2 s delay, yet no screen may start while the
		// offer is showing.
		run.idle(3000);
		assertNull("a screen under the offer", run.nextStarted());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		// 2.1 s after Cancel the intro must have been started.
		run.idle(2100);
		assertEquals(GuideAct.class, run.follow().getClass());
		// Another 3 s with no start shows that the splash navigated only once.
		run.idle(3000);
		assertNull("a second screen", run.nextStarted());
	}

	/** The routing: the intro again while the terms are not agreed; the wizard once agreed but not finished. */
	@Test
	public void startOpensTheIntroUntilTheTermsAreAgreedThenTheWizardUntilItIsDone() {
		// is_guide alone, without the terms flag, still routes back to the intro.
		PrefUtil.putBoolean(run.app, "is_guide", true);
		assertEquals(GuideAct.class, run.launch().getClass());
		run.current.finish();
		// With both flags set but the wizard not done, the route goes to the sex screen, the
		// wizard's first step.
		PrefUtil.putBoolean(run.app, "isAgreeItem", true);
		assertEquals(GuideSexSettingAct.class, run.launch().getClass());
	}

	/** Three intro pages; Start is refused until the terms box is ticked; the link opens the terms. */
	@Test
	public void introPagesAndTheTermsBoxGateTheWayOn() {
		Activity guide = run.launch();
		ViewPager pager = guide.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Each leftward drag of 80 % of the width turns one page, so two drags go from page 0 to
		// the last page, 2.
		run.drag(pager, -0.8f * pager.getWidth(), 0);
		run.drag(pager, -0.8f * pager.getWidth(), 0);
		assertEquals(2, pager.getCurrentItem());

		// Before the box is ticked, Start only shows the agree tip; nothing is started.
		run.click(R.id.button);
		assertEquals(run.app.getString(R.string.agree_tip_log), ShadowToast.getTextOfLatestToast());
		assertNull(run.nextStarted());
		// The link starts an outside ACTION_VIEW on the terms PDF, not a screen of the app.
		run.click(R.id.link_tip);
		Intent terms = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://www.vendor.example/terms/legal_terms.pdf", terms.getDataString());

		// The tick stores isAgreeItem at once, before Start is pressed, and the splash routes on
		// that flag.
		guide.findViewById(R.id.check_agree).performClick();
		assertTrue(PrefUtil.getBoolean(run.app, "isAgreeItem", false));
		run.click(R.id.button);
		assertTrue(guide.isFinishing());
		assertEquals(GuideSexSettingAct.class, run.follow().getClass());
	}

	/** The wizard's first screen asks for its permissions; a refusal shows the dialog, whose OK opens the app's settings; back from there it asks again. */
	@Test
	public void permissionsAreAskedAndARefusalShowsTheDialog() {
		// Both flags set, so the launch lands on the sex screen.
		agreed();
		Activity sex = run.launch();
		PermissionsRequest asked = shadowOf(sex).getLastRequestedPermission();
		assertEquals(0, asked.requestCode);
		assertEquals(10, asked.requestedPermissions.length);
		assertTrue(Arrays.asList(asked.requestedPermissions).contains("android.permission.ACCESS_FINE_LOCATION"));

		// Every permission is marked refused and the result is handed straight to the activity's
		// callback.
		int[] refused = new int[asked.requestedPermissions.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		sex.onRequestPermissionsResult(0, asked.requestedPermissions, refused);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The short idle lets the start of the settings screen go through after the click.
		run.idle(100);
		IntentForResult settings = shadowOf(sex).getNextStartedActivityForResult();
		assertEquals(1, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.normevia.heart", settings.intent.getDataString());

		// A cancelled return from settings makes the screen ask again, which shows up as a new
		// request object.
		shadowOf(sex).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNotSame(asked, shadowOf(sex).getLastRequestedPermission());
	}

	/** The profile wizard stores what the user picks, sends it to the server, closes its screens and opens the main tabs; the next start goes straight there. */
	@Test
	public void profileWizardStoresTheProfileAndTheNextStartOpensTheMainTabs() {
		agreed();
		// Every wizard screen is collected so the end of the test can check that all five were
		// finished.
		List<Activity> wizard = new ArrayList<Activity>();
		wizard.add(run.launch());
		// Women moves on without a next button and is stored as sex "1". Men gives "0", as the
		// range test shows.
		run.click(R.id.llayoutWomen);
		wizard.add(run.follow());
		assertEquals(GuideWeightSettingAct.class, run.current.getClass());
		run.wheel(R.id.weelView, 12); // 50 -> 62 kg
		run.click(R.id.nextButton);
		wizard.add(run.follow());
		assertEquals(GuideHeightSettingAct.class, run.current.getClass());
		run.wheel(R.id.weelView, 3); // 165 -> 168 cm
		run.click(R.id.nextButton);
		wizard.add(run.follow());
		assertEquals(GuideAgeSettingAct.class, run.current.getClass());
		run.wheel(R.id.year, -2); // 1988 -> 1990 (the years run downwards)
		run.wheel(R.id.month, 2); // March -> May
		run.click(R.id.nextButton);
		wizard.add(run.follow());
		assertEquals(GuideDoneSettingAct.class, run.current.getClass());
		// Judging by the inline values, one ruler step is 1000 steps or 10 minutes: 15000 − 6·1000
		// = 9000 and 490 − 4·10 = 450.
		run.ruler(R.id.sport_picker, -6); // 15000 -> 9000 steps
		run.ruler(R.id.sleep_picker, -4); // 490 -> 450 min
		run.click(R.id.nextButton);

		for (Activity screen : wizard) {
			// The message names the screen that stayed open.
			assertTrue(screen.getClass().getSimpleName() + " closed by 1048619", screen.isFinishing());
		}
		assertEquals(NewFrameAct.class, run.follow().getClass());
		Session session = run.app.getSession();
		// Age comes from the app's own helper applied to the same birth date, so the expectation
		// holds in any year.
		int age = DateUtil2.getAgeInYears("1990-05-01", "yyyy-MM-dd");
		// Sex, weight, height, birth and age are strings, while the two targets are integers, so
		// the expected list mixes both.
		assertEquals(Arrays.asList("1", "62", "168", "1990-05-01", age + "", 9000, 450), Arrays.asList(session.getSex(),
				session.getWeight(), session.getHeight(), session.getBirth(), session.getAge(), session.getTargetSteps(), session.getTargetSleep()));
		// The preferences keep both targets again as strings: steps under target_steps, sleep
		// under target_stepses.
		assertEquals("9000", PrefUtil.getString(run.app, "target_steps", null));
		assertEquals("450", PrefUtil.getString(run.app, "target_stepses", null));
		assertTrue(PrefUtil.getBoolean(run.app, "PARAM_GUIDE_SETTING_DONE", false));
		// The limit is derived from height in metres (168 cm gives 1.68f), from weight and from
		// age.
		assertEquals(HeartUtils.getHeartRateLimit(1.68f, 62f, age), PrefUtil.getInt(run.app, "HRMAX", 0));
		// The upload runs off the main thread, so it is polled. The record carries only the birth
		// year, not the full date.
		run.await("linksmart_user at the server", () -> !run.server.uploads("linksmart_user").isEmpty());
		Map<String, String> user = run.server.uploads("linksmart_user").get(0);
		assertEquals(Arrays.asList("62", "168", "1990", "1"), Arrays.asList(user.get("Weight"), user.get("Height"), user.get("Birth"), user.get("Sex")));

		// Drains every started activity, the bind screen included, so that the next launch's
		// screen is the first start seen.
		while (run.nextStarted() != null) {
			// the bind screen the main tabs opened
		}
		run.current.finish();
		// With the wizard done, the splash skips both the intro and the wizard.
		assertEquals(NewFrameAct.class, run.launch().getClass());
	}

	/** The wizard keeps the values in the ranges its screens set: 30–249 kg, 130–249 cm, at least 2000 steps and 300 min of sleep. */
	@Test
	public void wizardKeepsTheValuesInTheirRanges() {
		agreed();
		run.launch();
		run.click(R.id.llayoutMen);
		run.follow();
		// 50 − 100 would be −50 kg, so the weight must stop at the lower bound of 30.
		run.wheel(R.id.weelView, -100);
		run.click(R.id.nextButton);
		run.follow();
		// 165 + 200 = 365 cm, so the height must stop at 249.
		run.wheel(R.id.weelView, 200);
		run.click(R.id.nextButton);
		run.follow();
		// The age screen is accepted with its defaults.
		run.click(R.id.nextButton);
		run.follow();
		// Fifty steps down would go far below the floors, so steps stop at 2000 and sleep at 300.
		run.ruler(R.id.sport_picker, -50);
		run.ruler(R.id.sleep_picker, -50);
		run.click(R.id.nextButton);

		Session session = run.app.getSession();
		assertEquals(Arrays.asList("0", "30", "249", 2000, 300), Arrays.asList(session.getSex(), session.getWeight(),
				session.getHeight(), session.getTargetSteps(), session.getTargetSleep()));
	}

	/** With no band bound the bind screen opens over the main tabs; the four tabs switch; Back twice exits. */
	@Test
	public void mainTabsSwitchOpenTheBindScreenAndBackTwiceExits() {
		// With the first run marked done, the launch goes straight to the main tabs.
		run.firstRunDone();
		Activity frame = run.launch();
		assertEquals(NewFrameAct.class, frame.getClass());
		Activity bind = run.follow();
		assertEquals(DeviceBindNewAct.class, bind.getClass());
		run.click(R.id.goBack);
		assertTrue(bind.isFinishing());

		// The frame is made current again so the tab clicks reach it once the bind screen has
		// closed.
		run.current = frame;
		// Buttons and tags are paired by index. Clicking hisstoryButton must show only
		// TAG_DEVICE_LIST, with the other three absent or hidden.
		int[] tabs = {R.id.hisstoryButton, R.id.sleepButton, R.id.cameraButton, R.id.dayButton};
		String[] tags = {"TAG_DEVICE_LIST", "TAG_ACTIVITY", "TAG_ME", "TAG_HOME"};
		for (int i = 0; i < tabs.length; i++) {
			run.click(tabs[i]);
			for (int j = 0; j < tags.length; j++) {
				Fragment fragment = ((FragmentActivity) frame).getSupportFragmentManager().findFragmentByTag(tags[j]);
				assertEquals(tags[j] + " after " + tags[i], i == j, fragment != null && fragment.isVisible());
			}
		}

		// The first Back only shows the exit hint; the second one finishes the frame.
		run.back();
		assertEquals(run.app.getString(R.string.frame_act_aglin_click_loginout), ShadowToast.getTextOfLatestToast());
		assertFalse(frame.isFinishing());
		run.back();
		assertTrue(frame.isFinishing());
	}

	/** 18 taps on the band picture of the Device tab turn the test mode on; the next start exports the database to Downloads. */
	@Test
	public void testModeExportsTheDatabaseAtTheNextStart() {
		// The export needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		run.firstRunDone();
		run.launch();
		while (run.nextStarted() != null) {
			// the bind screen
		}
		run.click(R.id.hisstoryButton);
		// Eighteen taps is the count that switches the mode on, as the toast confirms.
		for (int i = 0; i < 18; i++) {
			run.click(R.id.device_head);
		}
		assertEquals("open test model", ShadowToast.getTextOfLatestToast());
		// The mode takes effect at the next start, so the frame is closed and the app launched
		// again.
		run.current.finish();
		run.launch();
		File db = run.app.getDatabasePath("Sport.db");
		File export = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sport.db");
		// Done once the copy in Downloads is non-empty and as long as Sport.db.
		run.await("the export", () -> export.length() > 0 && export.length() == db.length());
	}

	/** Intro seen and terms agreed, as the intro leaves them. */
	private void agreed() {
		// The same two flags the intro leaves after a ticked box and Start.
		PrefUtil.putBoolean(run.app, "is_guide", true);
		PrefUtil.putBoolean(run.app, "isAgreeItem", true);
	}

	private List<String> tables() {
		List<String> names = new ArrayList<String>();
		// Returns an empty list while the file does not exist yet, so the first test can poll
		// before the database is created.
		if (!run.app.getDatabasePath("Sport.db").exists()) {
			return names;
		}
		// Opened read-only so that checking for the tables does not change the database.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("Sport.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return names;
	}
}
