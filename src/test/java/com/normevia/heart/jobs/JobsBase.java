package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.normevia.heart.AppRun;
import com.normevia.heart.R;
import com.normevia.heart.util.HeartUtils;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import band.StandInBand;
import server.StandInServer;

/**
 * The job tests start alike: a run with the server stand-in and a finished first run. The ways
 * there (launched, the services it started running, the band connected; the Me tab; the Device tab
 * with the band's model known) and helpers for the dialogs, pickers, lists and band frames the jobs
 * go through.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
	static final String ADDRESS = "C0:FF:EE:12:34:56";

	AppRun run;
	StandInServer server;
	StandInBand band;

	@Before
	public void startRun() throws IOException {
		run = new AppRun();
		server = run.startServer();
		run.firstRunDone();
	}

	@After
	public void endRun() {
		run.finish();
	}

	/** Taps the launcher icon; the services the splash screen starts run (the listener, which starts BluetoothService). */
	void launch() {
		run.launch();
		run.startServices();
	}

	/** Launched, and the bound band connected. */
	void launchConnected() {
		launch();
		run.await("band connected", () -> run.app.getBluetoothState().isConnect());
	}

	/** From the launcher to the Me tab (the screens the main tabs ask for beside it are not followed). */
	void openMeTab() {
		run.launch();
		while (run.nextStarted() != null) {
			// the bind screen a user with no band is sent to, the band service's own starts
		}
		run.click(R.id.cameraButton);
	}

	/** From the launcher to the Device tab, with the band connected and its model read. */
	void launchToDeviceTab(String model) {
		// a user's finger puts the screen in touch mode: no field holds the focus (a focused
		// TimePicker hour field would put back its old value when the picker closes)
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		band = run.startBand(model, ADDRESS);
		band.setFirmware(model, "1.2.3.4");
		run.bindBand(band);
		launch();
		run.await("band connected", () -> run.app.getBluetoothState().isConnect() && band.isConnected());
		// the Device tab asks the band for its model again (the first answer comes before the band's row exists)
		run.click(R.id.hisstoryButton);
		run.await("band model read", () -> model.equals(HeartUtils.getBraceletModel()));
		// the settings the service sends 10 s after connecting
		run.await("settings after connect", () -> !band.getReceivedFrames(0x18).isEmpty());
	}

	/** Clicks the confirm button of the dialog in front and returns its message. */
	String confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(R.id.dialog_title_tail)).getText().toString();
		dialog.findViewById(R.id.sure).performClick();
		run.idle(300);
		return message;
	}

	/** Ticks the check box with that id (it has no click listener of its own, only a checked-change one). */
	void tick(int id) {
		run.current.findViewById(id).performClick();
		run.idle(100);
	}

	/** Taps the row at that list position (headers count) of the list with that id on the screen in front. */
	void tapRow(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) run.current.findViewById(listId);
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		run.idle(100);
	}

	/** The view of the row at that list position (headers count), as laid out on the screen. */
	static View row(AdapterView<?> list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("no row " + position, row);
		return row;
	}

	/** Sets the time on the zenkun time picker shown under that tag and presses OK. */
	void pickTime(String tag, int hour, int minute) {
		AlertDialog dialog = (AlertDialog) shownDialog(tag);
		TimePicker picker = AppRun.find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle(100);
	}

	/** Sets the date (month 1..12) on the zenkun date picker shown under that tag and presses OK. */
	void pickDate(String tag, int year, int month, int day) {
		android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) shownDialog(tag);
		dialog.getDatePicker().updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle(100);
	}

	Dialog shownDialog(String tag) {
		DialogFragment fragment = (DialogFragment) ((FragmentActivity) run.current).getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no picker " + tag, fragment);
		assertNotNull(fragment.getDialog());
		return fragment.getDialog();
	}

	/** Clicks the view with that id in the dialog shown last. */
	void clickInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		dialog.findViewById(id).performClick();
		run.idle(100);
	}

	/** The last frame the band received with that command, once count of them have arrived. */
	byte[] awaitFrame(int command, int count) {
		run.await(count + " frames 0x" + Integer.toHexString(command), () -> band.getReceivedFrames(command).size() >= count);
		List<byte[]> frames = band.getReceivedFrames(command);
		return frames.get(frames.size() - 1);
	}

	static int u(byte b) {
		return b & 0xff;
	}

	static void assertPayload(String what, int[] expected, byte[] frame) {
		int[] payload = new int[frame.length - 4];
		for (int i = 4; i < frame.length; i++) {
			payload[i - 4] = u(frame[i]);
		}
		assertEquals(what, java.util.Arrays.toString(expected), java.util.Arrays.toString(payload));
	}
}
