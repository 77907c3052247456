package com.normevia.heart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.jobs.BandKeysAndRemindersJobsTest;
import com.normevia.heart.jobs.BindBandJobsTest;
import com.normevia.heart.jobs.ForwardToBandJobsTest;
import com.normevia.heart.service.BluetoothService;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.ui.ScaleRulerView;
import com.normevia.heart.ui.WheelView;
import com.normevia.heart.zxing.camera.CameraManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import band.StandInBand;
import server.StandInServer;

/**
 * The start command (README, "Start the app"): the app run from its launcher under Robolectric as a
 * user runs it. SplshAct is launched with the app's Application, manifest and resources; the server
 * stand-in runs on 127.0.0.1 with the app's server setting pointed at it and a band stand-in is in
 * reach; the main looper runs the app's own delayed steps; the screens and services the app starts
 * are opened, screens the app finishes are closed, and after each action the screen in front is
 * printed with its visible texts (and the id to click, in brackets), the dialog or popup over it, and
 * what the phone shows besides (toasts, notifications, vibration, media keys). A finger taps only the
 * views it can see that are enabled; Back closes the dialog or popup on top first; a camera preview
 * gets its surface when it shows.
 *
 * The user's actions come one a line from the file -Dscript names (or the first argument), else
 * from the terminal:
 *   click ID | click TEXT (the view or list row that shows it) | click ID TEXT (the view beside the text)
 *   | long ID|TEXT (a long press) | tap ID N (the N-th bar of a chart)
 *   | type ID TEXT | pick ID VALUE (a wheel or ruler, dragged to VALUE) | pick time HH:mm | pick date DATE
 *   | swipe ID left|right [TEXT] (the row that shows TEXT) | swipe up|down | back | allow | deny (the permission prompt)
 *   | photo FILE (the gallery, camera or crop screen answers) | qr TEXT (a QR code before the camera) | wait MS
 *   | screen | server (what the server stored) | server firmware MODEL VERSION FILE
 *   | server apk VERSION_CODE VERSION_NAME FILE (what the server offers next)
 *   | band day DATE STEPS KCAL METRES ACTIVE_MIN | band sport DATE TYPE START END KCAL STEPS METRES COUNT
 *   | band sleep DATE TYPE START END ACTIVITY | band heart DATE HOUR BPM... (BPM*N: N minutes)
 *   | band battery PERCENT | band firmware MODEL VERSION | band key N | band drop | band dfu
 *   | band received (the frames since the last time) | call NUMBER | sms NUMBER TEXT
 *   | notify PACKAGE TITLE TEXT | restart (the app's screens end, the launcher icon again) | quit
 * DATE is yyyy-MM-dd, today or today-N; START and END are minutes of the day or HH:mm.
 * Not named *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BandKeysAndRemindersJobsTest.PhoneCamera.class, BandKeysAndRemindersJobsTest.MediaScanner.class,
		BandKeysAndRemindersJobsTest.NoGpu.class}, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class StartApp {

	/** Runs the start command under Robolectric's test runner; the exit code tells whether it ran through. */
	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("script", args[0]);
		}
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static final String COMMANDS = "commands: click ID|TEXT | click ID TEXT | long ID|TEXT | tap ID N | type ID TEXT"
			+ " | pick ID|time|date VALUE | swipe ID left|right [TEXT] | swipe up|down | back | allow | deny | photo FILE | qr TEXT"
			+ " | wait MS | screen | server"
			+ " | server firmware MODEL VERSION FILE | server apk VERSION_CODE VERSION_NAME FILE"
			+ " | band day|sport|sleep|heart|battery|firmware|key|drop|dfu|received ... | call NUMBER | sms NUMBER TEXT"
			+ " | notify PACKAGE TITLE TEXT | restart | quit (README, the command table)";

	/** The user's terminal; the app's own prints (System.out and System.err) go to target/start-app.log. */
	private static PrintStream out = System.out;
	private static PrintStream err = System.err;
	private AppRun run;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** A screen started for a result, and the screen that waits for it. */
	private static final class Request {
		final Activity requester;
		final Intent intent;

		Request(Activity requester, Intent intent) {
			this.requester = requester;
			this.intent = intent;
		}

		void answer(int resultCode, Intent data) {
			shadowOf(requester).receiveResult(intent, resultCode, data);
		}
	}

	/** The screens of the app started for a result. */
	private final Map<Activity, Request> requests = new HashMap<Activity, Request>();
	/** A system screen the app opened for a result, in front until Back. */
	private Request systemScreen;
	private int toasts;
	private boolean vibrating;
	private int mediaKeys;
	private int scanBroadcasts;
	private int scanCalls;
	/** The notifications printed (the foreground services' own notices are not). */
	private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	/** The frames the band received that band received has printed. */
	private int received;
	/** BluetoothService's tick period, and how far into the present one a fast wait is. */
	private static final long TICK_MS = 15000;
	private static final long PACED_MS = 10000;
	private long sinceTick;
	private final TimeZone zone = TimeZone.getDefault();
	private Object permissionRequest;
	/** The camera previews given their surface. */
	private final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
	private boolean failed;
	/** The command gave a stand-in something (or printed what it received): the app took no step, the screen is not printed again. */
	private boolean quiet;

	/**
	 * The phone's time zone: the host's, shifted by how far the phone's clock runs ahead of the host's.
	 * The app reads the clock through System.currentTimeMillis, which the host cannot move; its local
	 * time moves through this zone. Calendars copy the default zone, and their copies follow too.
	 */
	private static final class PhoneZone extends TimeZone {
		static volatile long ahead;
		private final TimeZone host;

		PhoneZone(TimeZone host) {
			this.host = host;
			setID("phone");
		}

		@Override
		public int getOffset(int era, int year, int month, int day, int dayOfWeek, int ms) {
			return host.getOffset(era, year, month, day, dayOfWeek, ms) + (int) ahead;
		}

		@Override
		public int getOffset(long date) {
			return host.getOffset(date) + (int) ahead;
		}

		@Override
		public int getRawOffset() {
			return host.getRawOffset() + (int) ahead;
		}

		@Override
		public void setRawOffset(int offset) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean useDaylightTime() {
			return host.useDaylightTime();
		}

		@Override
		public boolean inDaylightTime(Date date) {
			return host.inDaylightTime(date);
		}
	}

	@BeforeClass
	public static void logApart() throws IOException {
		out = System.out;
		err = System.err;
		new File("target").mkdirs();
		PrintStream log = new PrintStream(new FileOutputStream("target/start-app.log"), true);
		System.setOut(log);
		System.setErr(log);
	}

	@AfterClass
	public static void logBack() {
		System.setOut(out);
		System.setErr(err);
	}

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "");
		script = script.isEmpty() ? null : script;
		BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
		run = new AppRun();
		run.startServer();
		run.startBand("HeartBand", "C0:FF:EE:00:00:01");
		// the phone: its clock (the host's until a wait moves it on), its storage, its SMS store (the app's SMS observer reads it)
		TimeZone.setDefault(new PhoneZone(zone));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ForwardToBandJobsTest.Sms.class, "sms");
		// its cameras, back and front (their pictures: BandKeysAndRemindersJobsTest.PhoneCamera), and OpenGL ES 2 (GPUImage)
		for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = facing;
			camera.orientation = 90;
			ShadowCamera.addCameraInfo(facing, camera);
		}
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf(run.app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
		// a user's finger puts the screen in touch mode: no field holds the focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		out.println("server stand-in on " + run.server.getBaseUrl() + ", band stand-in HeartBand C0:FF:EE:00:00:01 in reach;"
				+ " the app's own log lines go to target/start-app.log");
		if (script == null) {
			out.println(COMMANDS);
		}
		launch();
		show();
		// at a terminal the user's own typing shows the command; from a file or a pipe it is echoed
		boolean typed = script == null && System.console() != null;
		String line;
		while (prompt(typed) && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (!typed) {
				out.println("> " + line);
			}
			if (line.equals("quit")) {
				break;
			}
			try {
				command(line.split("\\s+", 3));
			} catch (Throwable e) {
				failed = true;
				out.println("  ! " + e);
			}
			if (!quiet) {
				show();
			}
			quiet = false;
		}
		close();
		run.finish();
		TimeZone.setDefault(zone);
		PhoneZone.ahead = 0;
		if (failed && script != null) {
			throw new AssertionError("a command of " + script + " failed (see the lines marked !)");
		}
	}

	private boolean prompt(boolean typed) {
		if (typed) {
			out.print("> ");
			out.flush();
		}
		return true;
	}

	private void command(String[] words) throws Exception {
		switch (words[0]) {
			case "click":
				View view = byId(words[1]);
				if (view != null && words.length > 2) {
					// click ID TEXT: the view with that id beside the text (in its list row)
					int id = view.getId();
					for (view = shown(words[2]); view != null && view.findViewById(id) == null; ) {
						view = view.getParent() instanceof View ? (View) view.getParent() : null;
					}
					if (view == null) {
						throw new IllegalArgumentException("no view " + words[1] + " beside " + words[2] + " on " + run.current.getClass().getSimpleName());
					}
					reachable(view.findViewById(id), words[1]).performClick();
				} else if (view != null) {
					reachable(view, words[1]).performClick();
				} else {
					clickText(words.length > 2 ? words[1] + " " + words[2] : words[1]);
				}
				break;
			case "long":
				// a long press: the view with that id, or the one that shows the text (or holds it)
				View pressed = byId(words[1]);
				for (pressed = pressed != null ? pressed : shown(words.length > 2 ? words[1] + " " + words[2] : words[1]);
						pressed != null && !pressed.isLongClickable(); ) {
					pressed = pressed.getParent() instanceof View ? (View) pressed.getParent() : null;
				}
				if (pressed == null) {
					throw new IllegalArgumentException("nothing to long-press as " + words[1] + " on " + run.current.getClass().getSimpleName());
				}
				reachable(pressed, words[1]).performLongClick();
				break;
			case "tap":
				tapBar(reachable(find(words[1]), words[1]), number(words[2]));
				break;
			case "type":
				EditText edit = (EditText) reachable(find(words[1]), words[1]);
				edit.requestFocus();
				edit.setText(words.length > 2 ? words[2] : "");
				break;
			case "pick":
				// a time or date picker has no id: the one on top
				View top = layers().get(0);
				View picker = byId(words[1]) != null || !words[1].matches("time|date") ? find(words[1])
						: words[1].equals("time") ? AppRun.find(top, TimePicker.class) : AppRun.find(top, DatePicker.class);
				if (picker == null) {
					throw new IllegalArgumentException("no " + words[1] + " picker on " + run.current.getClass().getSimpleName());
				}
				pick(picker, words[2]);
				break;
			case "swipe":
				// swipe ID left|right (a paged view), swipe up|down (the screen's list or scroll view)
				// swipe ID left|right TEXT: the list's row that shows TEXT
				boolean up = words[1].equals("up");
				View pager = words.length > 2 ? find(words[1]) : inSight(layers().get(0), scrolls -> scrolls instanceof ViewGroup && scrolls.canScrollVertically(up ? 1 : -1));
				if (pager == null) {
					throw new IllegalArgumentException("nothing to swipe " + words[1] + " on " + run.current.getClass().getSimpleName());
				}
				String[] side = words.length > 2 ? words[2].split("\\s+", 2) : new String[]{""};
				float rowY = pager.getHeight() / 2f;
				if (side.length > 1) {
					View row = shown(side[1]);
					while (row != null && row.getParent() != pager) {
						row = row.getParent() instanceof View ? (View) row.getParent() : null;
					}
					if (row == null) {
						throw new IllegalArgumentException("no row " + side[1] + " in " + words[1] + " on " + run.current.getClass().getSimpleName());
					}
					rowY = row.getTop() + row.getHeight() / 2f;
				}
				run.drag(pager, pager.getWidth() / 2f, rowY, words.length > 2 ? pager.getWidth() * (side[0].equals("left") ? -0.8f : 0.8f) : 0,
						words.length > 2 ? 0 : pager.getHeight() * (up ? -0.8f : 0.8f));
				break;
			case "back":
				if (systemScreen != null) {
					// back from the system's screen to the app, with no answer from it
					systemScreen.answer(Activity.RESULT_CANCELED, null);
					systemScreen = null;
				} else if (dialog() != null) {
					// the dialog on top takes the key: it closes if it can be cancelled
					dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				} else if (popup() != null && popup().isFocusable()) {
					popup().dismiss();
				} else {
					run.back();
				}
				break;
			case "photo":
				photo(new File(words[1]));
				break;
			case "qr":
				// the code before the camera, in the next preview frame the scanner asks for (its decoding takes a moment)
				Camera camera = CameraManager.get() == null ? null : ReflectionHelpers.getField(CameraManager.get(), "camera");
				if (camera == null) {
					throw new IllegalStateException("no camera preview is open");
				}
				run.awaitInRealTime("the scanner's next frame", () -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
				BindBandJobsTest.shown(words.length > 2 ? words[1] + " " + words[2] : words[1]);
				run.idleInRealTime(1000);
				break;
			case "allow":
			case "deny":
				answerPermissions(words[0].equals("allow"));
				break;
			case "wait":
				pass(Long.parseLong(words[1]));
				break;
			case "screen":
				break;
			case "server":
				if (words.length > 1) {
					offer(words[1], words[2].split("\\s+"));
					quiet = true;
					break;
				}
				for (String action : StandInServer.STORED_ACTIONS) {
					for (Map<String, String> upload : run.server.uploads(action)) {
						out.println("  server stored " + action + " " + upload);
					}
				}
				break;
			case "band":
				band(words[1], words.length > 2 ? words[2].split("\\s+") : new String[0]);
				quiet = !words[1].matches("key|drop|dfu");
				break;
			case "call":
				// the phone rings a moment, then the call ends: PHONE_STATE broadcasts, as the phone sends them
				for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
					boolean ringing = state.equals(TelephonyManager.EXTRA_STATE_RINGING);
					shadowOf(run.app.getSystemService(TelephonyManager.class)).setCallState(ringing
							? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE, words[1]);
					run.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
							.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, words[1]));
					run.idle(ringing ? 3000 : 0);
				}
				break;
			case "sms":
				// a new message in the phone's SMS store, whose observers are told
				ContentValues sms = new ContentValues();
				sms.put("address", words[1]);
				sms.put("body", words.length > 2 ? words[2] : "");
				sms.put("read", 0);
				sms.put("date", System.currentTimeMillis());
				run.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
				break;
			case "notify":
				notify(words[1], words[2].split("\\s+", 2));
				break;
			case "restart":
				close();
				launch();
				return;
			default:
				throw new IllegalArgumentException("unknown command " + words[0] + "; " + COMMANDS);
		}
		run.idle(100);
		follow();
	}

	/** Taps the launcher icon: SplshAct from the launcher intent, the app's first steps, then its screens. */
	private void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(run.app, SplshAct.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		out.println("> launch (the launcher icon)");
		open(intent);
		follow();
		show();
		out.println("  (2 s pass)");
		run.idle(2000);
		follow();
	}

	/** Opens what the app started (screens in front, its services running, other apps' screens named), and closes what it finished. */
	private void follow() {
		for (int round = 0; round < 20; round++) {
			boolean changed = false;
			Intent started;
			while ((started = shadowOf(run.app).getNextStartedService()) != null) {
				startService(started);
				changed = true;
			}
			while ((started = shadowOf(run.app).getNextStartedActivity()) != null) {
				Activity requester = run.current;
				IntentForResult forResult = requester == null ? null : shadowOf(requester).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent.filterEquals(started)) {
					shadowOf(requester).getNextStartedActivityForResult();
				}
				if (forResult != null && (!forResult.intent.filterEquals(started) || forResult.requestCode < 0)) {
					forResult = null;
				}
				if (isOurs(started)) {
					open(started);
					if (forResult != null) {
						requests.put(run.current, new Request(requester, forResult.intent));
					}
				} else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
					Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
					Object stream = shared == null ? null : shared.getParcelableExtra(Intent.EXTRA_STREAM);
					out.println("  the app asks the system to open: " + started.getAction() + " " + (started.getData() == null ? "" : started.getData())
							+ (stream == null ? "" : "(to share " + stream + ")"));
					if (forResult != null) {
						systemScreen = new Request(requester, forResult.intent);
					}
				}
				changed = true;
			}
			changed |= closeFinished();
			if (run.current != null) {
				createSurfaces(run.current.getWindow().getDecorView());
			}
			if (!changed) {
				return;
			}
			run.idle(100);
		}
	}

	private boolean isOurs(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getPackageName().equals(run.app.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = frontController();
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			screens.add(controller);
			run.current = controller.setup().get();
			if (below != null) {
				below.stop();
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		out.println("  opens " + run.current.getClass().getSimpleName());
		run.idle(100);
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		if (!isOurs(intent)) {
			return;
		}
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
				// it stopped itself, so the phone destroyed it: this start creates it anew
				controller.destroy();
				controller = null;
			}
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
				out.println("  starts service " + controller.get().getClass().getSimpleName());
			}
			controller.withIntent(intent).startCommand(0, services.size());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private ActivityController<? extends Activity> frontController() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isFinishing()) {
				return screens.get(i);
			}
		}
		return null;
	}

	/** Screens the app finished are closed; the one below comes back to the front. */
	private boolean closeFinished() {
		boolean closed = false;
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = screens.get(i);
			if (controller.get().isFinishing()) {
				boolean wasFront = controller.get() == run.current;
				ActivityController<? extends Activity> below = frontController();
				controller.pause();
				Request request = requests.remove(controller.get());
				if (request != null) {
					request.answer(shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
				}
				if (wasFront && below != null) {
					below.restart().resume();
					run.current = below.get();
				}
				controller.stop().destroy();
				screens.remove(i);
				out.println("  closes " + controller.get().getClass().getSimpleName());
				closed = true;
			}
		}
		if (screens.isEmpty()) {
			run.current = null;
		}
		return closed;
	}

	/** Ends the app's screens, newest first (the next start begins afresh; the app's data stays). */
	private void close() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).get().finish();
		}
		closeFinished();
	}

	/** The view with that id name (ID, or android:ID) in the dialog on top or on the screen in front. */
	private View find(String idName) {
		View view = byId(idName);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + run.current.getClass().getSimpleName());
		}
		return view;
	}

	/** As find, or null. */
	private View byId(String idName) {
		Activity front = run.current;
		if (front == null) {
			throw new IllegalStateException("no screen is open");
		}
		boolean system = idName.startsWith("android:");
		int id = front.getResources().getIdentifier(system ? idName.substring(8) : idName, "id", system ? "android" : front.getPackageName());
		for (View layer : layers()) {
			View found = id == 0 ? null : inSight(layer, withId -> withId.getId() == id);
			if (found != null || id != 0 && layer.findViewById(id) != null) {
				return found != null ? found : layer.findViewById(id);
			}
		}
		return null;
	}

	/** The first view under view, itself first, that is in sight (shown and not out of sight) and passes the test, or null. */
	private static View inSight(View view, Predicate<View> test) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = inSight(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view, if a finger can tap it: shown (it and its parents, and not out of sight) and enabled. */
	private static View reachable(View view, String name) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			throw new IllegalStateException(name + " is not shown: a finger cannot tap it");
		}
		if (!view.isEnabled()) {
			throw new IllegalStateException(name + " is disabled");
		}
		return view;
	}

	/** The dialog shown last, if it is showing over the screen in front (one of a screen below or closed is not in sight). */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && inFront(dialog.getContext()) ? dialog : null;
	}

	/** As dialog, the popup window shown last. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
		return popup != null && popup.isShowing() && inFront(popup.getContentView().getContext()) ? popup : null;
	}

	/** Whether a window of that context is over the screen in front (not over a screen below it, or one closed). */
	private boolean inFront(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == run.current || !(context instanceof Activity);
	}

	/** What is in front, topmost first: the dialog on top, a popup window, the screen. */
	private List<View> layers() {
		List<View> layers = new ArrayList<View>();
		Dialog dialog = dialog();
		if (dialog != null) {
			layers.add(dialog.getWindow().getDecorView());
		}
		PopupWindow popup = popup();
		if (popup != null) {
			layers.add(popup.getContentView());
		}
		layers.add(run.current.getWindow().getDecorView());
		return layers;
	}

	/** Taps the view that shows the text, or the clickable view or list row that holds it (dialog on top first). */
	private void clickText(String text) {
		for (View view = shown(text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.isClickable()) {
				reachable(view, text).performClick();
				return;
			}
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new IllegalArgumentException("no view " + text + " (an id or a text that can be tapped) on " + run.current.getClass().getSimpleName());
	}

	/** The view in front that shows the text (dialog on top first), or null. */
	private View shown(String text) {
		View view = null;
		for (View layer : layers()) {
			view = view == null ? inSight(layer, shows -> shows instanceof TextView && ((TextView) shows).getText().toString().replace('\n', ' ').equals(text)) : view;
		}
		return view;
	}

	/**
	 * The gallery, camera or crop screen of the phone that the app opened answers with the picture, as
	 * those apps do: the camera (or the crop) writes it where the app asked, the gallery hands the
	 * picture's entry in the phone's media store.
	 */
	private void photo(File file) {
		if (systemScreen == null) {
			throw new IllegalStateException("no gallery or camera is open");
		}
		Uri output = systemScreen.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent data = new Intent();
		try {
			if (output == null) {
				ContentValues image = new ContentValues();
				image.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
				output = run.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
				data.setData(output);
				try (Cursor row = run.app.getContentResolver().query(output, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
					row.moveToFirst();
					output = Uri.fromFile(new File(row.getString(0)));
				}
			}
			// a content address of the app's FileProvider: the file it stands for
			File target = "file".equals(output.getScheme()) ? new File(output.getPath()) : ReflectionHelpers.callInstanceMethod(
					ReflectionHelpers.callStaticMethod(FileProvider.class, "getPathStrategy", ClassParameter.from(Context.class, run.app),
							ClassParameter.from(String.class, output.getAuthority())), "getFileForUri", ClassParameter.from(Uri.class, output));
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot hand " + file + " to the app", e);
		}
		out.println("  the phone's " + systemScreen.intent.getAction() + " answers with " + file.getName());
		systemScreen.answer(Activity.RESULT_OK, data);
		systemScreen = null;
	}

	/** The camera previews of the screen that have no surface yet get one, as the phone gives them when they show (a GL view draws nothing here). */
	private void createSurfaces(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof SurfaceView && !(view instanceof GLSurfaceView) && surfaces.add(view)) {
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(((SurfaceView) view).getHolder());
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	/**
	 * A finger taps the n-th bar (from 1) of a bar chart: the chart is drawn, the bar's middle found
	 * where the chart keeps its bars (their left and right edges, or its slot width: bar i in slot
	 * 2i+1), less how far the chart is scrolled; then a touch down and up there.
	 */
	private void tapBar(View chart, int n) {
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = -1;
		for (Field field : chart.getClass().getDeclaredFields()) {
			Object value = ReflectionHelpers.getField(chart, field.getName());
			if (value instanceof List && ((List<?>) value).size() >= n && ((List<?>) value).get(n - 1) instanceof Map) {
				Map<?, ?> bar = (Map<?, ?>) ((List<?>) value).get(n - 1);
				x = bar.containsKey("leftX") ? ((Float) bar.get("leftX") + (Float) bar.get("rightX")) / 2 : x;
			} else if (field.getName().equals("barSlotWidth")) {
				x = (Float) value * (2 * n - 0.5f);
			}
		}
		try {
			x -= (Float) ReflectionHelpers.getField(chart, "scrollOffset");
		} catch (RuntimeException noScroll) {
			// a chart that does not scroll
		}
		if (x < 0 || x > chart.getWidth()) {
			throw new IllegalArgumentException("bar " + n + " is not in sight on " + idName(chart) + ": swipe the chart first");
		}
		float y = chart.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
		run.idleInRealTime(500);
	}

	/** What the band stand-in in reach records and does (README, the command table). */
	private void band(String what, String[] a) {
		StandInBand band = run.band;
		int[] d = a.length > 0 && (a[0].startsWith("today") || a[0].matches("\\d+-\\d+-\\d+")) ? date(a[0]) : null;
		switch (what) {
			case "day":
				band.setDayTotals(d[0], d[1], d[2], number(a[1]), number(a[2]), number(a[3]), number(a[4]));
				break;
			case "sport":
				band.addSportSegment(d[0], d[1], d[2], number(a[1]), minute(a[2]), minute(a[3]), number(a[4]), number(a[5]), number(a[6]), number(a[7]));
				break;
			case "sleep":
				band.addSleepSegment(d[0], d[1], d[2], number(a[1]), minute(a[2]), minute(a[3]), number(a[4]));
				break;
			case "heart":
				// one value a minute; BPM*N: N minutes at BPM
				List<Integer> bpm = new ArrayList<Integer>();
				for (int i = 2; i < a.length; i++) {
					String[] repeat = a[i].split("\\*");
					bpm.addAll(Collections.nCopies(repeat.length > 1 ? number(repeat[1]) : 1, number(repeat[0])));
				}
				band.addHourlyHeartRate(d[0], d[1], d[2], minute(a[1]) / (a[1].contains(":") ? 60 : 1), bpm.stream().mapToInt(Integer::intValue).toArray());
				break;
			case "battery":
				band.setBattery(number(a[0]));
				break;
			case "firmware":
				band.setFirmware(a[0], a[1]);
				break;
			case "key":
				band.pressKey(number(a[0]));
				break;
			case "drop":
				band.dropLink();
				break;
			case "dfu":
				band.enterDfuMode();
				break;
			case "received":
				List<byte[]> frames = band.getReceivedFrames();
				for (byte[] frame : frames.subList(Math.min(received, frames.size()), frames.size())) {
					StringBuilder line = new StringBuilder(String.format("  band received 0x%02X", frame[2]));
					for (int i = 4; i < frame.length; i++) {
						line.append(String.format(" %02X", frame[i]));
					}
					out.println(line);
				}
				if (frames.size() <= received) {
					out.println("  band received nothing new");
				}
				received = frames.size();
				break;
			default:
				throw new IllegalArgumentException("unknown band command " + what + "; " + COMMANDS);
		}
	}

	/** yyyy-MM-dd, today or today-N (the phone's date) as year, month 1..12, day. */
	private static int[] date(String text) {
		Calendar day = Calendar.getInstance();
		if (text.startsWith("today")) {
			day.add(Calendar.DAY_OF_MONTH, text.length() > 6 ? -number(text.substring(6)) : 0);
			return new int[]{day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)};
		}
		String[] ymd = text.split("-");
		return new int[]{number(ymd[0]), number(ymd[1]), number(ymd[2])};
	}

	/** Minutes of the day: a number, or HH:mm. */
	private static int minute(String text) {
		String[] hm = text.split(":");
		return hm.length > 1 ? number(hm[0]) * 60 + number(hm[1]) : number(text);
	}

	private static int number(String text) {
		return Integer.parseInt(text);
	}

	/** What the server stand-in offers next: firmware MODEL VERSION FILE, or apk VERSION_CODE VERSION_NAME FILE. */
	private void offer(String what, String[] a) {
		File file = new File(a[2]);
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + file, e);
		}
		if (what.equals("firmware")) {
			run.server.setFirmware(a[0], a[1], file.getName(), bytes);
		} else if (what.equals("apk")) {
			run.server.setApk(number(a[0]), a[1], bytes);
		} else {
			throw new IllegalArgumentException("unknown server command " + what + "; " + COMMANDS);
		}
		out.println("  server offers " + what + " " + a[0] + " " + a[1] + " (" + file.getName() + ", " + bytes.length + " bytes)");
	}

	/** Another app (installed on the phone if it isn't) posts a notification: the system hands it to the app's listener service. */
	private void notify(String pkg, String[] titleAndText) {
		ServiceController<? extends Service> listener = services.get(MyNotificationListenerService.class.getName());
		if (listener == null) {
			throw new IllegalStateException("the app's notification listener is not running");
		}
		try {
			run.app.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			run.install(pkg, pkg);
		}
		Notification notification = new Notification.Builder(run.app, pkg).setContentTitle(titleAndText[0])
				.setContentText(titleAndText.length > 1 ? titleAndText[1] : "").build();
		((MyNotificationListenerService) listener.get()).onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0,
				notification, Process.myUserHandle(), System.currentTimeMillis()));
	}

	/**
	 * MS of the phone's time pass. The first 10 s at the phone's pace: the main looper runs no faster than
	 * the wall clock, which the app's java.util.Timers (the bind screen's, BluetoothService's 15 s tick)
	 * and the band's answers go by. The rest runs fast: the phone's clock moves on (PhoneZone) and at
	 * each 15 s of it BluetoothService's tick (the drink and sport-clock reminders) is handed to that
	 * tick's own Timer thread, which runs on the host's clock.
	 */
	private void pass(long ms) {
		run.idleInRealTime(Math.min(ms, PACED_MS));
		for (long t = PACED_MS, step; t < ms; t += step) {
			step = Math.min(TICK_MS - sinceTick, ms - t);
			sinceTick = (sinceTick + step) % TICK_MS;
			PhoneZone.ahead += step;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			ServiceController<? extends Service> service = services.get(BluetoothService.class.getName());
			if (sinceTick == 0 && service != null) {
				TimerTask tick = ReflectionHelpers.getField(service.get(), "timerTask");
				CountDownLatch ticked = new CountDownLatch(1);
				((Timer) ReflectionHelpers.getField(service.get(), "timer")).schedule(new TimerTask() {
					@Override
					public void run() {
						tick.run();
						ticked.countDown();
					}
				}, 0);
				try {
					ticked.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		run.idle(0);
		out.println("  (" + (ms % 1000 == 0 ? ms / 1000 + " s" : ms + " ms") + " pass; the phone's clock at "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ")");
	}

	/** A user's finger on a wheel (up and down) or a ruler (sideways) until VALUE is in its middle. */
	private void pick(View view, String value) {
		if (view instanceof WheelView) {
			List<String> data = ReflectionHelpers.getField(view, "data");
			int itemHeight = ReflectionHelpers.getField(view, "itemHeight");
			int offset = ReflectionHelpers.getField(view, "offset");
			int target = data.indexOf(value);
			if (target < 0) {
				throw new IllegalArgumentException(value + " is not on the wheel (" + data.get(0) + " .. " + data.get(data.size() - 1) + ")");
			}
			run.drag(view, 0, offset - target * itemHeight);
		} else if (view instanceof ScaleRulerView) {
			int tickSpacing = ReflectionHelpers.getField(view, "tickSpacing");
			float unit = tickSpacing * view.getResources().getDisplayMetrics().density;
			run.drag(view, (((ScaleRulerView) view).getValue() - Float.parseFloat(value)) * unit, 0);
		} else if (view instanceof TimePicker) {
			((TimePicker) view).setHour(minute(value) / 60);
			((TimePicker) view).setMinute(minute(value) % 60);
		} else if (view instanceof DatePicker) {
			int[] day = date(value);
			((DatePicker) view).updateDate(day[0], day[1] - 1, day[2]);
		} else {
			throw new IllegalArgumentException("pick works on a wheel, a ruler, a time or a date, not on " + view.getClass().getSimpleName());
		}
	}

	/** The user's answer to the system's permission prompt, handed to the screen that asked. */
	private void answerPermissions(boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(run.current).getLastRequestedPermission();
		if (request == null || request == permissionRequest) {
			throw new IllegalStateException("no permission prompt is showing");
		}
		permissionRequest = request;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (allow) {
			shadowOf(run.app).grantPermissions(request.requestedPermissions);
		}
		run.current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** The screen in front, its texts and ids; the dialog over it; a new toast; the system's permission prompt. */
	private void show() {
		List<Toast> shown = shadowOf(run.app).getShownToasts();
		for (Toast toast : shown.subList(Math.min(toasts, shown.size()), shown.size())) {
			out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		toasts = shown.size();
		// what the phone itself does: it vibrates, a media key goes to the music player
		boolean vibrating = shadowOf(run.app.getSystemService(Vibrator.class)).isVibrating();
		if (vibrating && !this.vibrating) {
			out.println("  the phone vibrates (" + shadowOf(run.app.getSystemService(Vibrator.class)).getMilliseconds() + " ms)");
		}
		this.vibrating = vibrating;
		List<KeyEvent> keys = shadowOf(run.app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
		for (KeyEvent key : keys.subList(Math.min(mediaKeys, keys.size()), keys.size())) {
			for (Field code : KeyEvent.class.getFields()) {
				if (code.getName().startsWith("KEYCODE_MEDIA") && ReflectionHelpers.getStaticField(code).equals(key.getKeyCode())) {
					out.println("  the phone's media key " + code.getName() + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
				}
			}
		}
		mediaKeys = keys.size();
		// the pictures the app hands the phone's media scanner (its gallery), by its broadcast or its scanner call
		List<String> scanned = new ArrayList<String>();
		for (Intent broadcast : shadowOf(run.app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
				scanned.add(broadcast.getData().getPath());
			}
		}
		List<String> called = BandKeysAndRemindersJobsTest.MediaScanner.scanned;
		for (String path : scanned.subList(Math.min(scanBroadcasts, scanned.size()), scanned.size())) {
			out.println("  the phone's gallery takes " + path);
		}
		for (String path : called.subList(Math.min(scanCalls, called.size()), called.size())) {
			out.println("  the phone's gallery takes " + path);
		}
		scanBroadcasts = scanned.size();
		scanCalls = called.size();
		List<Notification> foreground = new ArrayList<Notification>();
		for (ServiceController<? extends Service> service : services.values()) {
			foreground.add(shadowOf(service.get()).getLastForegroundNotification());
		}
		for (Notification notification : shadowOf(run.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			if (notifications.add(notification) && !foreground.contains(notification)) {
				CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
				CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
				out.println("  notification: " + (title == null && text == null ? notification.tickerText : title + ": " + text));
			}
		}
		Activity front = run.current;
		if (front == null) {
			out.println("== (no screen of the app: it has exited)");
			return;
		}
		if (systemScreen != null) {
			out.println("== (the system's screen " + systemScreen.intent.getAction() + "; back returns to the app)");
			return;
		}
		out.println("== " + front.getClass().getSimpleName());
		print(front.getWindow().getDecorView(), "   ");
		PopupWindow popup = popup();
		if (popup != null) {
			out.println("   -- popup:");
			print(popup.getContentView(), "      ");
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.println("   -- dialog:");
			print(dialog.getWindow().getDecorView(), "      ");
		}
		ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
		if (request != null && request != permissionRequest) {
			out.println("   -- the system asks to allow (allow | deny):");
			for (String permission : request.requestedPermissions) {
				out.println("      " + permission);
			}
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		String id = idName(view);
		String line = null;
		if (view instanceof WheelView) {
			List<String> data = ReflectionHelpers.getField(view, "data");
			int index = Math.round((int) ReflectionHelpers.getField(view, "offset") / (float) (int) ReflectionHelpers.getField(view, "itemHeight"));
			line = "wheel at " + (index < data.size() ? data.get(index) : "-");
		} else if (view instanceof ScaleRulerView) {
			line = "ruler at " + ((ScaleRulerView) view).getValue();
		} else if (view instanceof TimePicker) {
			out.println(indent + String.format("time at %02d:%02d   [time]", ((TimePicker) view).getHour(), ((TimePicker) view).getMinute()));
			return;
		} else if (view instanceof DatePicker) {
			DatePicker date = (DatePicker) view;
			out.println(indent + String.format("date at %d-%02d-%02d   [date]", date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
			return;
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = ((TextView) view).getText().toString().replace('\n', ' ');
			if (view instanceof CompoundButton) {
				line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
			} else if (view instanceof EditText) {
				line = "input: " + line;
			}
		} else if (view instanceof EditText) {
			line = "input: (empty)";
		} else if (view instanceof CompoundButton) {
			line = ((CompoundButton) view).isChecked() ? "[x]" : "[ ]";
		} else if (view.isClickable() && id != null && !(view instanceof ViewGroup && hasText((ViewGroup) view))) {
			// a switch drawn as an on or an off picture shows which
			int picture = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
			String name = picture > 0 ? view.getResources().getResourceEntryName(picture) : "";
			line = name.matches(".*_(on|off)\\d*") ? "(" + name.replaceAll(".*_(on|off)\\d*", "$1") + ")" : "(button)";
		}
		if (line != null) {
			out.println(indent + line + (id != null && clickTarget(view) ? "   [" + id + "]" : ""));
		} else if (id != null && view.isClickable() && view instanceof ViewGroup) {
			out.println(indent + "[" + id + "]:");
			indent = indent + "  ";
		}
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			int pages = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
			out.println(indent + (pages == 0 ? "(no pages)" : "(page " + (pager.getCurrentItem() + 1) + " of " + pages + ")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
		if (view instanceof ViewGroup && view.canScrollVertically(1)) {
			out.println(indent + "(more below: swipe up)");
		}
	}

	private static boolean hasText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView || child instanceof ViewGroup && hasText((ViewGroup) child)) {
				return true;
			}
		}
		return false;
	}

	private static boolean clickTarget(View view) {
		return view.isClickable() || view instanceof EditText || view instanceof WheelView || view instanceof ScaleRulerView || view instanceof ViewPager;
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			String pkg = view.getResources().getResourcePackageName(view.getId());
			String name = view.getResources().getResourceEntryName(view.getId());
			return pkg.equals("android") ? "android:" + name : name;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
