/*
 * Each test resets the process, takes the app's Application, runs the database check through the
 * framework's Facede as a screen would, and blocks until its answer is recorded; only then does it
 * install the Session. Screen connects the test to the framework: building one registers it as a
 * mediator for its interests, regist binds a command under its name, and ask sends a notification
 * and waits for a new answer of the given name. The process is reset again after each test.
 */
package com.normevia.heart;

import android.content.Context;

import com.normevia.heart.command.DatabaseCheckCmd;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the data-layer tests: the app's own Application, its tables checked the way the splash
 * screen does (CMD_CHECK_DATABASE), and a signed-in user (uid 7) with a bound band.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String MAC = "C0:11:22:33:44:55";

	protected ZeronerMyApplication app;
	protected Session session;

	/** A screen as the framework sees it: it sends commands and records the answers. */
	protected static class Screen implements IMediator {
		private final String name;
		private final String[] interests;
		/**
		 * Iteration in count and ask walks a snapshot, so an answer added meanwhile by
		 * handNotification cannot make it throw.
		 */
		public final List<INotification> received = new CopyOnWriteArrayList<INotification>();

		public Screen(String name, String... interests) {
			this.name = name;
			this.interests = interests;
			// Registering here means the screen records notifications named in interests from the
			// moment it is constructed.
			Facede.getInstance().registMediator(this);
		}

		public void regist(String cmdName, ICommand cmd) {
			Facede.getInstance().registCommand(cmdName, name, cmd);
		}

		/** Sends cmdName with obj and waits for the answer res. */
		public Object ask(String cmdName, Context context, Object obj, final String res) {
			// Earlier answers of the same name stay in received, so the wait is for the count to
			// grow: with one answer already recorded, before is 1 and the wait ends at 2.
			final int before = count(res);
			Facede.getInstance().sendNotification(new Notification(cmdName, name, context, obj));
			AppRun.waitFor(res, () -> count(res) > before);
			// Searching from the end returns the newest answer of that name.
			for (int i = received.size() - 1; i >= 0; i--) {
				if (received.get(i).getName().equals(res)) {
					return received.get(i).getObj();
				}
			}
			return null;
		}

		private int count(String res) {
			int n = 0;
			for (INotification notification : received) {
				n += notification.getName().equals(res) ? 1 : 0;
			}
			return n;
		}

		@Override
		public String getMediatorName() {
			return name;
		}

		@Override
		public String[] listNotificationInterests() {
			return interests;
		}

		@Override
		public void handNotification(INotification notification) {
			received.add(notification);
		}

		@Override
		public void handleException(SoftException e) {
		}
	}

	@Before
	public void startApp() {
		// The reset comes before getInstance, so the instance used here is taken after it.
		AppRun.resetProcess();
		app = ZeronerMyApplication.getInstance();
		Screen splash = new Screen("splash", "RES_CHECK_DATABASE");
		splash.regist("CMD_CHECK_DATABASE", new DatabaseCheckCmd());
		// The session is set only after this returns, that is, after the check's answer has
		// arrived.
		splash.ask("CMD_CHECK_DATABASE", app, null, "RES_CHECK_DATABASE");

		session = new Session(false, 7, "Ann", "0", "1990-05-01", "170", "60");
		session.setBluetoothDeviceId(MAC);
		session.setBluetoothDeviceName("I7S");
		session.setTargetSteps(8000);
		session.setTargetSleep(480);
		app.setSession(session);
	}

	@After
	public void endApp() {
		AppRun.resetProcess();
	}
}
