package com.normevia.heart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.ui.ScaleRulerView;
import com.normevia.heart.ui.WheelView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The start command (README, "Start the app"): the app run from its launcher under Robolectric as a
 * user runs it. SplshAct is launched with the app's Application, manifest and resources; the server
 * stand-in runs on 127.0.0.1 with the app's server setting pointed at it and a band stand-in is in
 * reach; the main looper runs the app's own delayed steps; the screens and services the app starts
 * are opened, screens the app finishes are closed, and after each action the screen in front is
 * printed with its visible texts (and the id to click, in brackets).
 *
 * The user's actions come one a line from the file -Dscript names (or the first argument), else
 * from the terminal:
 *   click ID | type ID TEXT | pick ID VALUE (a wheel or ruler, dragged to VALUE) | swipe ID left|right
 *   | back | allow | deny (the permission prompt) | wait MS | screen | server (what the server stored)
 *   | restart (the app's screens end, the launcher icon again) | quit
 * Not named *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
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

	private static final String COMMANDS = "commands: click ID | type ID TEXT | pick ID VALUE | swipe ID left|right | back"
			+ " | allow | deny | wait MS | screen | server | restart | quit";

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
	private Object permissionRequest;
	private boolean failed;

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
			show();
		}
		close();
		run.finish();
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

	private void command(String[] words) {
		switch (words[0]) {
			case "click":
				find(words[1]).performClick();
				break;
			case "type":
				EditText edit = (EditText) find(words[1]);
				edit.requestFocus();
				edit.setText(words.length > 2 ? words[2] : "");
				break;
			case "pick":
				pick(find(words[1]), words[2]);
				break;
			case "swipe":
				View pager = find(words[1]);
				run.drag(pager, pager.getWidth() * (words[2].equals("left") ? -0.8f : 0.8f), 0);
				break;
			case "back":
				if (systemScreen != null) {
					// back from the system's screen to the app, with no answer from it
					systemScreen.answer(Activity.RESULT_CANCELED, null);
					systemScreen = null;
				} else {
					run.back();
				}
				break;
			case "allow":
			case "deny":
				answerPermissions(words[0].equals("allow"));
				break;
			case "wait":
				run.idle(Long.parseLong(words[1]));
				break;
			case "screen":
				break;
			case "server":
				for (String action : StandInServer.STORED_ACTIONS) {
					for (Map<String, String> upload : run.server.uploads(action)) {
						out.println("  server stored " + action + " " + upload);
					}
				}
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
					out.println("  the app asks the system to open: " + started.getAction() + " " + (started.getData() == null ? "" : started.getData()));
					if (forResult != null) {
						systemScreen = new Request(requester, forResult.intent);
					}
				}
				changed = true;
			}
			changed |= closeFinished();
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
		Activity front = run.current;
		if (front == null) {
			throw new IllegalStateException("no screen is open");
		}
		boolean system = idName.startsWith("android:");
		int id = front.getResources().getIdentifier(system ? idName.substring(8) : idName, "id", system ? "android" : front.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() && id != 0 ? dialog.getWindow().getDecorView().findViewById(id) : null;
		if (view == null && id != 0) {
			view = front.getWindow().getDecorView().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + front.getClass().getSimpleName());
		}
		return view;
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
		} else {
			throw new IllegalArgumentException("pick works on a wheel or a ruler, not on " + view.getClass().getSimpleName());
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
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.println("  toast: " + ShadowToast.getTextOfLatestToast());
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
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() != null && dialog.getOwnerActivity() != front) {
			dialog = null;
		}
		if (dialog != null && dialog.isShowing()) {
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
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = ((TextView) view).getText().toString().replace('\n', ' ');
			if (view instanceof CompoundButton) {
				line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
			} else if (view instanceof EditText) {
				line = "input: " + line;
			}
		} else if (view instanceof EditText) {
			line = "input: (empty)";
		} else if (view.isClickable() && id != null && !(view instanceof ViewGroup && hasText((ViewGroup) view))) {
			line = "(button)";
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
