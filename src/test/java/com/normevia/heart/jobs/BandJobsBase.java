package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TimePicker;

import com.normevia.heart.AppRun;
import com.normevia.heart.R;
import com.normevia.heart.util.HeartUtils;

import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import band.StandInBand;

/**
 * The band-settings jobs start alike: a finished first run, a bound band of the given model in
 * reach, the app launched, the services it started running, the band connected and its model
 * known, then the Device tab. Helpers for the pickers and screen results the jobs go through.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BandJobsBase {
	static final String ADDRESS = "C0:FF:EE:12:34:56";

	AppRun run;
	StandInBand band;

	/** From the launcher to the Device tab, with the band connected and its model read. */
	Activity launchToDeviceTab(String model) {
		// a user's finger puts the screen in touch mode: no field holds the focus (a focused
		// TimePicker hour field would put back its old value when the picker closes)
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		run = new AppRun();
		try {
			run.startServer(); // the firmware check the Device tab makes
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		run.firstRunDone();
		band = run.startBand(model, ADDRESS);
		band.setFirmware(model, "1.2.3.4");
		run.bindBand(band);
		run.launch();
		run.startServices();
		run.await("band connected", () -> run.app.getBluetoothState().isConnect() && band.isConnected());
		// the Device tab asks the band for its model again (the first answer comes before the band's row exists)
		run.click(R.id.hisstoryButton);
		run.await("band model read", () -> model.equals(HeartUtils.getBraceletModel()));
		// the settings the service sends 10 s after connecting
		run.await("settings after connect", () -> !band.getReceivedFrames(0x18).isEmpty());
		return run.current;
	}

	@After
	public void endRun() {
		if (run != null) {
			run.finish();
		}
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
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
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

	private Dialog shownDialog(String tag) {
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

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return (V) view;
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

	static void assertPayload(String what, int[] expected, byte[] frame) {
		int[] payload = new int[frame.length - 4];
		for (int i = 4; i < frame.length; i++) {
			payload[i - 4] = u(frame[i]);
		}
		assertEquals(what, java.util.Arrays.toString(expected), java.util.Arrays.toString(payload));
	}
}
