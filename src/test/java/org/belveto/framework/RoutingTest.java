/*
 * Builds EchoActivity instances, which register an EchoCmd under CMD_ECHO in registNotifications
 * and remove it in removeNotifications, and plain Recorder mediators registered straight with
 * Facede. EchoCmd computes "owner:obj" on a worker thread and answers RES_ECHO addressed to the
 * asking mediator's name. One test checks that a command runs and answers only for its sender; the
 * other sends CMD_PROJECT_PUBLIC from a background thread and checks the fan-out after the main
 * looper runs. AppRun.resetProcess runs before and after each test, so no registration carries
 * over.
 */
package org.belveto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.normevia.heart.AppRun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;
import org.belveto.framework.view.BaseActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Notifications through Facede: CMD_* to the sender's command, RES_* back to the sender only, and
 * CMD_PROJECT_PUBLIC to every interested mediator, all delivered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkApplication.class)
public class RoutingTest {

	/** Works on its own thread, as the app's data commands do, and answers RES_ECHO to the asker. */
	public static class EchoCmd extends ComplexCmd {
		private final String owner;
		/**
		 * Set in excute and read in handleCompleted and by the test, which may be on different
		 * threads; volatile keeps the write visible.
		 */
		private volatile INotification asked;

		EchoCmd(String owner) {
			this.owner = owner;
		}

		@Override
		public void excute(INotification notification) {
			asked = notification;
			// run executes on a new thread; its result is what handleCompleted receives.
			doRunNewThread(notification.getObj(), new OnRunInNewThread<String>() {
				@Override
				public String run(Object obj) {
					// For an owner "m1" and the object "ping", the result is "m1:ping".
					return owner + ":" + obj;
				}
			});
		}

		@Override
		public void handleCompleted(Object obj) {
			// Addressed to the asker's mediator name, so only that mediator gets RES_ECHO, even if
			// others list it.
			addComplexResult(new Notification("RES_ECHO", asked.getMediatorName(), obj));
		}
	}

	@ELayout(Layout = android.R.layout.simple_list_item_1)
	public static class EchoActivity extends BaseActivity {
		/**
		 * Injected from the layout's text1 view.
		 */
		@EWidget(id = android.R.id.text1)
		private TextView text;
		/**
		 * Captures the injected field as initView sees it, to prove injection happens first.
		 */
		TextView textAtInitView;
		EchoCmd cmd;
		final List<INotification> received = new CopyOnWriteArrayList<INotification>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

		@Override
		public void initView(View contentView, Bundle savedInstanceState) {
			textAtInitView = text;
		}

		@Override
		public void registNotifications() {
			// The command's owner is this activity's mediator name, which shows up in every echo.
			cmd = new EchoCmd(mediatorName);
			registNotification("CMD_ECHO", cmd);
		}

		@Override
		public void removeNotifications() {
			// Run when the activity is destroyed, so a destroyed activity no longer takes part.
			removeNotification("CMD_ECHO");
		}

		@Override
		public String[] listNotificationInterests() {
			return new String[] { "RES_ECHO", "RES_PROJECT_PUBLIC" };
		}

		@Override
		public void handNotification(INotification notification) {
			received.add(notification);
			threads.add(Thread.currentThread());
			// Touches the view, so the delivery must come on the main thread.
			text.setText(String.valueOf(notification.getObj()));
		}

		@Override
		public void handleException(SoftException e) {
		}
	}

	/** A plain mediator that records what reaches it. */
	static class Recorder implements IMediator {
		private final String name;
		private final String[] interests;
		final List<INotification> received = new CopyOnWriteArrayList<INotification>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

		Recorder(String name, String... interests) {
			this.name = name;
			this.interests = interests;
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
			threads.add(Thread.currentThread());
		}

		@Override
		public void handleException(SoftException e) {
		}
	}

	@Before
	public void emptyController() {
		AppRun.resetProcess();
	}

	@After
	public void reset() {
		AppRun.resetProcess();
	}

	@Test
	public void commandRunsForTheSenderAndItsAnswerReachesOnlyTheSender() throws Exception {
		// setup drives the activity through its lifecycle, so registNotifications has run.
		EchoActivity a = Robolectric.buildActivity(EchoActivity.class).setup().get();
		EchoActivity b = Robolectric.buildActivity(EchoActivity.class).setup().get();
		// Each activity gets its own mediator name; routing by name depends on this.
		assertFalse(a.getMediatorName().equals(b.getMediatorName()));
		assertNotNull("@EWidget injected before initView", a.textAtInitView);

		a.sendNotification(new Notification("CMD_ECHO", a.getMediatorName(), "ping"));
		AppRun.waitFor("RES_ECHO", () -> !a.received.isEmpty());
		// Runs anything still posted, so the count below also catches a second, late delivery.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("RES_ECHO", a.received.get(0).getName());
		assertEquals(a.getMediatorName() + ":ping", a.received.get(0).getObj());
		assertSame(Looper.getMainLooper().getThread(), a.threads.get(0));
		assertEquals(a.getMediatorName() + ":ping", a.textAtInitView.getText().toString());
		assertEquals(1, a.received.size());
		assertTrue("the other mediator listening for RES_ECHO gets nothing", b.received.isEmpty());
		assertNull("the other mediator's command did not run", b.cmd.asked);
	}

	@Test
	public void publicNotificationReachesEveryInterestedMediatorOnTheMainLooper() throws Exception {
		Recorder one = new Recorder("one", "RES_PROJECT_PUBLIC");
		Recorder two = new Recorder("two", "RES_ECHO", "RES_PROJECT_PUBLIC");
		Recorder other = new Recorder("other", "RES_ECHO");
		Facede.getInstance().registMediator(one);
		Facede.getInstance().registMediator(two);
		Facede.getInstance().registMediator(other);
		// Registered during setup, then destroyed, so its registrations are removed.
		ActivityController<EchoActivity> gone = Robolectric.buildActivity(EchoActivity.class).setup();
		gone.destroy();

		final Map<String, String> device = new HashMap<String, String>();
		device.put("device_id", "C0:11:22:33:44:55");
		Thread ble = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent with an empty mediator name; it arrives as RES_PROJECT_PUBLIC with its type
				// and object unchanged.
				Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048597, device));
			}
		});
		ble.start();
		// join makes sure the send has finished before the checks.
		ble.join();
		// Nothing arrives until the main looper runs the posted delivery.
		assertTrue("delivery is posted, not immediate", one.received.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		for (Recorder r : new Recorder[] { one, two }) {
			assertEquals(1, r.received.size());
			assertEquals("RES_PROJECT_PUBLIC", r.received.get(0).getName());
			assertEquals(1048597, r.received.get(0).getType());
			// The same map object is delivered, not a copy.
			assertSame(device, r.received.get(0).getObj());
			assertSame(Looper.getMainLooper().getThread(), r.threads.get(0));
		}
		// Interested in RES_ECHO only, so the public notification skips it.
		assertTrue(other.received.isEmpty());
		assertTrue("a destroyed activity is no longer registered", gone.get().received.isEmpty());
	}

}
