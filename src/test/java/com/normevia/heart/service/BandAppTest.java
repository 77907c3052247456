package com.normevia.heart.service;

import com.normevia.heart.command.DatabaseCheckCmd;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.ble.BleController;
import com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue;

import org.belveto.framework.controller.control.imp.ApplicationControler;
import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the band tests need it: its own Application, the tables checked as the splash screen
 * checks them, a signed-in user (uid 7) whose band is bound as the bind screen leaves it, and a
 * screen that records the public notifications (RES_PROJECT_PUBLIC) the band services send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BandAppTest implements IMediator {
	static final String ADDRESS = "C0:FF:EE:12:34:56";

	ZeronerMyApplication app;
	Session session;
	final List<INotification> published = new CopyOnWriteArrayList<INotification>();
	static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void startApp() {
		// process-wide singletons: a fresh controller, band service, framework registry and queue
		ReflectionHelpers.setStaticField(BleController.class, "instance", null);
		ReflectionHelpers.setStaticField(BraceletService.class, "instance", null);
		ApplicationControler.setApplicationControlerEmpty();
		CommandQueue.getInstance().clear();
		app = ZeronerMyApplication.getInstance();
		// the app's crash reporter (Bugly) ends the JVM on a background thread's exception: make it a failure
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));

		Facede.getInstance().registCommand("CMD_CHECK_DATABASE", getMediatorName(), new DatabaseCheckCmd());
		Facede.getInstance().registMediator(this);
		Facede.getInstance().sendNotification(new Notification("CMD_CHECK_DATABASE", getMediatorName(), app, null));
		await("tables", () -> published("RES_CHECK_DATABASE") != null);

		session = new Session(false, 7, "Ann", "0", "1990-05-01", "170", "60");
		session.setBluetoothDeviceId(ADDRESS);
		session.setBluetoothDeviceName("I7S");
		session.setTargetSteps(8000);
		app.setSession(session);
		PrefUtil.putBoolean(app, "isbind", true);
	}

	@After
	public void stopBandService() {
		BraceletService.getInstance(app).releaseResources();
		if (!crashes.isEmpty()) {
			throw new AssertionError("a background thread crashed", crashes.get(0));
		}
	}

	/** The public notifications of that type, in order. */
	List<Object> published(int type) {
		shadowOf(getMainLooper()).idle();
		List<Object> found = new ArrayList<Object>();
		for (INotification n : published) {
			if ("RES_PROJECT_PUBLIC".equals(n.getName()) && n.getType() == type) {
				found.add(n.getObj());
			}
		}
		return found;
	}

	INotification published(String name) {
		for (INotification n : published) {
			if (name.equals(n.getName())) {
				return n;
			}
		}
		return null;
	}

	/** Runs the main looper (100 ms of its clock a step) until condition holds; band and queue run on their own threads. */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public String getMediatorName() {
		return "screen";
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{"RES_PROJECT_PUBLIC", "RES_CHECK_DATABASE"};
	}

	@Override
	public void handNotification(INotification notification) {
		published.add(notification);
	}

	@Override
	public void handleException(SoftException e) {
	}
}
