package com.normevia.heart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.bluetooth.ReminderManager;
import com.normevia.heart.model.Session;
import com.normevia.heart.service.BraceletService;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.ble.BleController;
import com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.belveto.framework.controller.control.imp.ApplicationControler;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import band.StandInBand;
import server.StandInServer;

/**
 * The app as a user runs it under Robolectric: launched from its launcher activity, the screens it
 * opens followed one by one, views clicked. Used by the job tests and by the start command (StartApp).
 */
public class AppRun {

	public final ZeronerMyApplication app;
	/** The screen in front: the last one opened. */
	public Activity current;
	public StandInServer server;
	public StandInBand band;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	/** A fresh run: what the process keeps from one test to the next starts empty (resetProcess). */
	public AppRun() {
		resetProcess();
		app = ZeronerMyApplication.getInstance();
	}

	/** Crashes of background threads (the app's crash reporter would end the JVM on one): recorded, a test's failure. */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	/**
	 * What the process keeps from one test to the next, back to empty once the work in flight is
	 * done: the band service's timer stops, the band queue's last write goes out and its thread
	 * waits for the next task, the results the band service's pool threads are storing are stored
	 * (and what they queued goes out), the band's answers still queued for the main looper are
	 * dropped, the stand-in bands' radios are off; then the framework's controller, the band SDK's
	 * controller, the band service, the reminders, FileProvider's folders and the crash recorder
	 * start fresh. Every base calls it before and after each test; a background thread's crash
	 * recorded since the last call fails it.
	 */
	public static void resetProcess() {
		BraceletService service = ReflectionHelpers.getStaticField(BraceletService.class, "instance");
		if (service != null) {
			service.releaseResources();
		}
		awaitBandQueue();
		awaitThreads("the band service's work", thread -> runs(thread, BraceletService.class.getName()));
		awaitBandQueue();
		BleController ble = ReflectionHelpers.getStaticField(BleController.class, "instance");
		Handler handler = ble == null ? null : ReflectionHelpers.getField(ble, "callbackHandler");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		try {
			StandInBand.switchOffAll();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ReflectionHelpers.setStaticField(BleController.class, "instance", null);
		ReflectionHelpers.setStaticField(BraceletService.class, "instance", null);
		ReflectionHelpers.setStaticField(ReminderManager.class, "instance", null);
		ApplicationControler.setApplicationControlerEmpty();
		// FileProvider keeps the folders of the first run's (temporary) storage: each run has its own
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
		Throwable crash = crashes.isEmpty() ? null : crashes.get(0);
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// The phone plays each sound the app hands its player (the QR scanner's beep)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		if (crash != null) {
			throw new AssertionError("a background thread crashed", crash);
		}
	}

	/** The band queue emptied, and its thread (whose write may be under way) back waiting for a task. */
	private static void awaitBandQueue() {
		if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("CommandQueue"))) {
			// its thread died (a crash, failed where it happened): the next test has a queue that works
			ReflectionHelpers.setStaticField(CommandQueue.class, "instance", null);
		}
		CommandQueue.getInstance().clear();
		awaitThreads("the band queue's last write", thread -> thread.getName().equals("CommandQueue")
				&& thread.getState() != Thread.State.WAITING);
	}

	/** Whether the thread is running code of a class whose name starts with that prefix. */
	private static boolean runs(Thread thread, String prefix) {
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getClassName().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Waits until no other thread is busy as the predicate tells. */
	private static void awaitThreads(String what, Predicate<Thread> busy) {
		long deadline = System.currentTimeMillis() + 10000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while (thread != Thread.currentThread() && thread.isAlive() && busy.test(thread)) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting for " + what + ": " + thread.getName() + " "
							+ java.util.Arrays.toString(thread.getStackTrace()));
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Starts the server stand-in on a free port of 127.0.0.1 and points the app's server setting at it. */
	public StandInServer startServer() throws IOException {
		server = StandInServer.start(0);
		PrefUtil.putString(app, "server_host", server.getBaseUrl());
		return server;
	}

	/** A stand-in band, switched on and in reach. */
	public StandInBand startBand(String name, String address) {
		band = new StandInBand(app, name, address);
		band.switchOn();
		return band;
	}

	/** The state a finished first run leaves: intro seen, terms agreed, profile wizard done, the user's Session. */
	public Session firstRunDone() {
		PrefUtil.putBoolean(app, "is_guide", true);
		PrefUtil.putBoolean(app, "isAgreeItem", true);
		PrefUtil.putBoolean(app, "PARAM_GUIDE_SETTING_DONE", true);
		Session session = new Session(false, 7, "Ann", "0", "1990-05-01", "170", "60");
		session.setAge("36");
		session.setTargetSteps(8000);
		session.setTargetSleep(480);
		PrefUtil.putObject(app, "PARAM_SESSION", session);
		app.setSession(session);
		return session;
	}

	/** Binds the band as the bind screen leaves it: the Session holds it and "isbind" is set. */
	public void bindBand(StandInBand band) {
		Session session = app.getSession();
		session.setBluetoothDeviceId(band.getAddress());
		session.setBluetoothDeviceName(band.getName());
		PrefUtil.putObject(app, "PARAM_SESSION", session);
		PrefUtil.putBoolean(app, "isbind", true);
	}

	/** Taps the launcher icon: SplshAct, then follows it for its two seconds to the next screen. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplshAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open(intent);
		idle(2100);
		return follow();
	}

	/** Opens the activity the intent names, as the system would, and brings it to the front. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
			opened.add(controller);
			current = controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		idle(100);
		return (T) current;
	}

	/** The screen the app started last opens and comes to the front. */
	public Activity follow() {
		Intent next = nextStarted();
		assertNotNull("no screen was started from " + current, next);
		return open(next);
	}

	/** The next intent the app started for an activity, or null. */
	public Intent nextStarted() {
		idle(0);
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && next.getComponent() == null) {
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	/** Clicks the view with that id on the screen in front. */
	public View click(int id) {
		View view = current.findViewById(id);
		assertNotNull("no view " + current.getResources().getResourceEntryName(id) + " on " + current, view);
		assertTrue(view.performClick());
		idle(100);
		return view;
	}

	/** Runs the main looper ms of its clock (in steps, giving the app's own threads time), then what is due now. */
	public void idle(long ms) {
		idleMainLooper(ms);
	}

	/** As idle, for the tests that have no run. */
	public static void idleMainLooper(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
			pause();
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!crashes.isEmpty()) {
			throw new AssertionError("a background thread crashed", crashes.get(0));
		}
	}

	/** Runs the main looper until the condition holds (commands, band and server work on their own threads). */
	public void await(String what, BooleanSupplier condition) {
		waitFor(what, condition);
	}

	/** As await, for the tests that have no run. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			idleMainLooper(100);
		}
	}

	/** The texts a user sees on the screen in front. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(current.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Ends the run: services and screens destroyed, the process reset (resetProcess), server stopped. */
	public void finish() {
		try {
			for (ServiceController<? extends Service> controller : services) {
				controller.destroy();
			}
			for (ActivityController<? extends Activity> controller : opened) {
				try {
					controller.pause().stop().destroy();
				} catch (RuntimeException ignored) {
					// already finished by the app
				}
			}
			resetProcess();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The screen in front has finished: its result goes to the screen that started it for one, which comes to the front. */
	public Activity returnTo(Activity caller) {
		assertTrue(current + " has not finished", current.isFinishing());
		shadowOf(caller).receiveResult(current.getIntent(), shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
		current = caller;
		idle(100);
		return caller;
	}

	/** Another app installed on the phone, under that label. */
	public void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The device's Back key pressed on the screen in front (down, then up). */
	public void back() {
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	/** A finger drags the view from its middle by (dx, dy), is held still (no fling) and lifted; then the frames after it. */
	public void drag(View view, float dx, float dy) {
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, dx, dy);
	}

	/** As drag, from (x, y) in the view. */
	public void drag(View view, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		int steps = Math.max(1, (int) (Math.max(Math.abs(dx), Math.abs(dy)) / 20));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
		}
		long up = down + 10 * steps + 300;
		view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Robolectric draws no frames: a scrolling view moves on in computeScroll, as drawing would call it
		for (int frame = 0; frame < 40; frame++) {
			view.computeScroll();
			idle(16);
		}
	}

	/** A finger turns the wheel (ui.WheelView) with that id by that many items (positive: to later items). */
	public void wheel(int id, int items) {
		View wheel = current.findViewById(id);
		int itemHeight = ReflectionHelpers.getField(wheel, "itemHeight");
		drag(wheel, 0, -items * itemHeight);
	}

	/** A finger moves the ruler with that id by that many ticks (positive: higher values). */
	public void ruler(int id, int ticks) {
		View ruler = current.findViewById(id);
		int tickSpacing = ReflectionHelpers.getField(ruler, "tickSpacing");
		drag(ruler, -ticks * tickSpacing * ruler.getResources().getDisplayMetrics().density, 0);
	}

	/** The services the app runs, in the order it started them. */
	public final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	/**
	 * Runs the services the app asked to start as the system does: created once, onStartCommand at each start (also
	 * those they start); ActivityManager lists the running ones (HeartUtils.isBluetoothServiceRunning).
	 */
	@SuppressWarnings("unchecked")
	public void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
				continue;
			}
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> controller : services) {
				if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					running = controller;
				}
			}
			try {
				if (running == null) {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					services.add(running = Robolectric.buildService(cls, intent).create());
					List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
					for (ServiceController<? extends Service> controller : services) {
						ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
						info.service = new ComponentName(app, controller.get().getClass());
						list.add(info);
					}
					shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
				}
				running.withIntent(intent).startCommand(0, services.size());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		idle(0);
	}

	/** The running service of that class, or null. */
	public <T extends Service> T service(Class<T> cls) {
		for (ServiceController<? extends Service> controller : services) {
			if (cls.isInstance(controller.get())) {
				return cls.cast(controller.get());
			}
		}
		return null;
	}

	/** The screen in front, if it has finished, is paused, stopped and destroyed, as the system does after it. */
	public void closeFinished() {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(opened)) {
			if (controller.get() == current && current.isFinishing()) {
				controller.pause().stop().destroy();
				opened.remove(controller);
			}
		}
		idle(100);
	}

	/**
	 * The screen in front is done (or was the system's): the app's screen under it comes to the
	 * front again, paused while it was covered and resumed now. (A result: returnTo.)
	 */
	public Activity backTo(Activity under) {
		for (ActivityController<? extends Activity> controller : opened) {
			if (controller.get() == under) {
				(stopped.remove(under) ? controller.restart() : controller.pause()).resume();
			}
		}
		current = under;
		idle(100);
		return under;
	}

	private final List<Activity> stopped = new ArrayList<Activity>();

	/** The screen is covered as a phone covers it: paused, stopped, its state saved (backTo restarts it). */
	public void stop(Activity covered) {
		for (ActivityController<? extends Activity> controller : opened) {
			if (controller.get() == covered) {
				controller.pause().stop().saveInstanceState(new Bundle());
				stopped.add(covered);
			}
		}
		idle(100);
	}

	/** The user looks at the screen for about ms: the main looper's clock runs no faster than the wall clock. */
	public void idleInRealTime(long ms) {
		for (long t = 0; t < ms; t += 100) {
			long start = System.currentTimeMillis();
			idle(Math.min(100, ms - t));
			try {
				Thread.sleep(Math.max(0, Math.min(100, ms - t) - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * As await, at a phone's pace (idleInRealTime): for waits where the app's looper timeouts race
	 * its wall-clock timers (BraceletService's connect poll, the band queue, the DFU library).
	 */
	public void awaitInRealTime(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			idleInRealTime(100);
		}
	}

	/** The text of the view with that id on the screen in front. */
	public String text(int id) {
		return ((TextView) current.findViewById(id)).getText().toString();
	}

	/** The first view of that class in the tree under view, or null. */
	public static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
