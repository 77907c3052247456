/*
 * Drives the Device tab's settings screens against a simulated band, and checks each change in two
 * places: what the phone stores (SettingsStore, PrefUtil keys, database rows) and the frames the
 * band receives, grouped by command byte. Before acting, a test notes how many frames of a command
 * have arrived, then waits for that count to grow, so frames from connecting can never satisfy a
 * check. Frame payloads start at frame index 4 and are compared with assertPayload. The schedule
 * and deleted helpers build the expected 0x13 payloads from a Calendar, so date bytes match
 * whatever day the test runs.
 */
package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.AddDrinkAct;
import com.normevia.heart.activity.common.DrinkListAct;
import com.normevia.heart.activity.common.PushMessageAct;
import com.normevia.heart.activity.common.SedentaryAct;
import com.normevia.heart.activity.common.SettingAct;
import com.normevia.heart.activity.setting.AlarmAddAct;
import com.normevia.heart.activity.setting.AlarmSettingAct;
import com.normevia.heart.activity.setting.ShockAct;
import com.normevia.heart.model.AppInfoModel;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Band settings (0x18, 0x10), alarms (0x14), sedentary reminder (0x16), drink/schedule
 * reminders (0x13), message push settings, vibration modes (0x17), from the Device tab.
 */
public class BandSettingsJobsTest extends JobsBase {

	/** The last 0x18 frame once it shows value at frame index at (the settings are sent whole each time). */
	byte[] settingsWith(int at, int value) {
		// The predicate looks at the newest 0x18 frame on every poll, so it passes only once a
		// frame carrying the new value has arrived; an older frame still holding the previous
		// value keeps the wait going.
		run.await("0x18 with [" + at + "]=" + value, () -> {
			List<byte[]> frames = band.getReceivedFrames(0x18);
			return u(frames.get(frames.size() - 1)[at]) == value;
		});
		// The list is read again after the wait, so the frame returned is the newest one, which is
		// the one that passed unless another 0x18 frame arrived in between.
		List<byte[]> frames = band.getReceivedFrames(0x18);
		return frames.get(frames.size() - 1);
	}

	/**
	 * Values are kept per band address, and def is returned when the key is absent. Tests pass the
	 * opposite of the expected value as def, so a key that was never written fails the assertion:
	 * stored("target_gesture", true) is false only if false was really saved.
	 */
	boolean stored(String key, boolean def) {
		return SettingsStore.getSettingBoolean(run.app, ADDRESS, key, def);
	}

	@Test
	public void settingsSwitchesAndPickersAreStoredAndSentAndTheTimeIsSynced() {
		// The first 0x18 frame, sent while connecting, already carries the whole settings block,
		// so the initial sport recognition state can be read from it before any screen is opened.
		launchToDeviceTab("I6HR");
		assertEquals("sport recognition on, as its switch shows", 1, u(band.getReceivedFrames(0x18).get(0)[19]));
		run.click(R.id.device_setting);
		run.follow();
		assertEquals(View.GONE, run.current.findViewById(R.id.lightLayout).getVisibility()); // I5+5 only
		assertEquals(View.GONE, run.current.findViewById(R.id.heibaiqiehuanLayout).getVisibility()); // I7S only

		// Each switch is checked twice, first in storage and then on the band: the stored key is
		// read right after the click, while the frame with the changed byte is awaited.
		run.click(R.id.fanzhuanCheckBox); // flip screen: on → off
		assertFalse(stored("target_gesture", true));
		settingsWith(5, 0);
		run.click(R.id.sleepCheckBox); // sleep monitoring: on → off
		assertFalse(stored("target_sleep", true));
		settingsWith(8, 0);
		run.click(R.id.checkSportCheckBox); // sport recognition: on → off → on
		assertFalse(stored("target_check_sport", true));
		settingsWith(19, 0);
		run.click(R.id.checkSportCheckBox);
		assertTrue(stored("target_check_sport", false));
		settingsWith(19, 1);
		// The 24-hour switch changes no byte of the frame, so settingsWith would have nothing to
		// wait for; the test waits instead for one more 0x18 frame than had arrived before the
		// click.
		int sent = band.getReceivedFrames(0x18).size();
		run.click(R.id.hourCheckBox); // 24-hour clock: off → on (the band's frame has no place for it)
		assertTrue(stored("target_hour", false));
		awaitFrame(0x18, sent + 1);

		// The units, language, date format and screen colour dialogs are answered through the same
		// two option ids, chosen_photo and make_photo; the trailing comments say which option each
		// one picks in that dialog.
		run.click(R.id.yingzhiLayout); // units
		clickInDialog(R.id.chosen_photo); // imperial
		assertTrue(stored("target_yingzhi", false));
		settingsWith(6, 1);
		run.click(R.id.zhongyingqiehuanlayout); // language
		clickInDialog(R.id.chosen_photo); // English (the I6 default, simple style, goes as FF)
		// Language is an int under "target_language" with default 2, so reading 1 shows English
		// was written; on the band it goes as byte 0x00 at frame index 13.
		assertEquals(1, PrefUtil.getInt(run.app, "target_language", 2));
		settingsWith(13, 0x00);
		run.click(R.id.dateFormatLayout);
		clickInDialog(R.id.make_photo); // MM/DD
		assertFalse(stored("TARGET_FORMAT", true));
		// The frame that carries the last change also carries every earlier one, because the block
		// is sent whole, so a single payload check covers all switches and pickers set above.
		byte[] frame = settingsWith(15, 0);
		assertTrue(run.texts().toString(), run.texts().containsAll(java.util.Arrays.asList("Imperial", "English", "MM/DD")));
		// light off, flip off, imperial, fixed 0, sleep off, fixed 1, 0, 0, black screen, English,
		// fixed 0, MM/DD, 8, 8, fixed 1, check sport on
		assertPayload("settings", new int[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 8, 8, 1, 1}, frame);

		// time sync after the confirm dialog: year-2000, month-1, day-1, hour, minute, second
		int synced = band.getReceivedFrames(0x10).size();
		// Nothing is sent until the confirm dialog's sure button is pressed; the 0x10 count taken
		// just before lets awaitFrame wait for the new frame only.
		run.click(R.id.bluetoothTimeLayout);
		clickInDialog(R.id.sure);
		assertEquals("Time synced", ShadowToast.getTextOfLatestToast());
		byte[] time = awaitFrame(0x10, synced + 1);
		Calendar sent10 = Calendar.getInstance();
		// The month byte goes straight into Calendar.set, which is zero-based, matching the
		// month-1 encoding, while the day byte needs one added back. For example, bytes 24, 5, 14
		// give year 2024, the sixth month, day 15.
		sent10.set(2000 + time[4], time[5], time[6] + 1, time[7], time[8], time[9]);
		// Milliseconds are not reset by set and a few seconds pass between sending and checking,
		// so the sent time is compared with a ten-minute tolerance.
		assertTrue(Math.abs(sent10.getTimeInMillis() - System.currentTimeMillis()) < 10 * 60 * 1000);
	}

	@Test
	public void theLightSwitchOfAnI5Plus5IsStoredAndSent() {
		// This model shows the light switch row that the I6HR hides; its value goes into frame
		// index 4, the first payload byte.
		launchToDeviceTab("I5+5");
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.lightCheckBox);
		assertTrue(stored("target_light", false));
		settingsWith(4, 1);
	}

	@Test
	public void theScreenColourOfAnI7SIsStoredAndSent() {
		// This model shows the screen colour row; a white screen is sent as 1 at frame index 12.
		launchToDeviceTab("I7S");
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.heibaiqiehuanLayout);
		clickInDialog(R.id.chosen_photo); // white screen
		assertTrue(stored("target_colorscreen", false));
		settingsWith(12, 1);
	}

	/**
	 * Alarms are stored as one JSON object keyed by band address, whose value is a JSON array in
	 * string form; optString gives "" when this band has none.
	 */
	String alarmsStored() throws Exception {
		return new JSONObject(PrefUtil.getString(run.app, "param_json", "{}")).optString(ADDRESS);
	}

	@Test
	public void alarmsAreAddedWithTheirWeekdaysEditedAndDeleted() throws Exception {
		launchToDeviceTab("I6HR");
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.alarmLayout);
		AlarmSettingAct alarms = (AlarmSettingAct) run.follow();
		int sent = band.getReceivedFrames(0x14).size();

		run.click(R.id.tvRight);
		AlarmAddAct add = (AlarmAddAct) run.follow();
		run.click(R.id.timeLayout);
		pickTime("timePicker", 7, 30);
		run.click(R.id.dateLayout);
		run.follow();
		// On a new alarm the day list starts with Sunday, so row 1 is Monday and row 5 is Friday.
		tapRow(R.id.listView, 1); // Monday
		tapRow(R.id.listView, 5); // Friday
		run.click(R.id.btnSave);
		run.backTo(add);
		// Ticking repeat sets bit 7 of the week mask, on top of the day bits.
		tick(R.id.repeatCheckBox);
		assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("07:30 AM", "Mon,Fri")));
		run.click(R.id.btnSave);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		run.backTo(alarms);
		// The stored week is the mask in decimal: 128 for repeat, 64 for Monday and 4 for Friday
		// make 196, which is 0xC4.
		assertEquals("[{\"hour\":\"7\",\"minute\":\"30\",\"week\":\"196\",\"id\":\"0\"}]", alarmsStored());
		// alarm 0: week mask C4 = repeat (bit 7), Monday (bit 6), Friday (bit 2); 07:30; text "  "
		assertPayload("alarm", new int[]{0, 0, 0xC4, 7, 30, 2, 0x20, 0x20}, awaitFrame(0x14, sent + 1));
		// The list names the days from the lowest set bit up, so Friday (bit 2) comes before
		// Monday (bit 6).
		assertTrue(run.texts().toString(), run.texts().contains("Fri,Mon"));

		// edit: 08:15, Monday only (the day list comes back in bit order: Sun, Sat, Fri, ..., Mon)
		tapRow(R.id.listView, 0);
		add = (AlarmAddAct) run.follow();
		run.click(R.id.timeLayout);
		pickTime("timePicker", 8, 15);
		run.click(R.id.dateLayout);
		run.follow();
		// With days in bit order (Sun, Sat, Fri, ...), row 2 is Friday; tapping it leaves Monday
		// and repeat, 128 + 64 = 192, which is 0xC0.
		tapRow(R.id.listView, 2); // Friday off
		run.click(R.id.btnSave);
		run.backTo(add);
		run.click(R.id.btnSave);
		run.backTo(alarms);
		assertEquals("[{\"hour\":\"8\",\"minute\":\"15\",\"week\":\"192\",\"id\":\"0\"}]", alarmsStored());
		assertPayload("alarm", new int[]{0, 0, 0xC0, 8, 15, 2, 0x20, 0x20}, awaitFrame(0x14, sent + 2));

		// delete: the band's alarm 0 is cleared
		tapRow(R.id.listView, 0);
		run.follow();
		run.click(R.id.btnDelete);
		run.backTo(alarms);
		assertEquals("[]", alarmsStored());
		// Deleting rewrites the same slot, id 0, with the mask, hour and minute set to zero, so
		// the band's alarm is cleared rather than left behind.
		assertPayload("alarm off", new int[]{0, 0, 0, 0, 0, 2, 0x20, 0x20}, awaitFrame(0x14, sent + 3));
		// The deleted alarm also leaves the screen's list, whose adapter is read directly.
		assertEquals(0, ((ListView) alarms.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void atMostSixAlarmsAndEachNeedsAWeekday() throws Exception {
		launchToDeviceTab("I6HR");
		// five alarms stored, id 3 free
		JSONArray five = new JSONArray();
		// Ids skip 3, so the sixth alarm must reuse the gap rather than take the next number, 6;
		// week "1" is the Sunday bit alone.
		for (int id : new int[]{0, 1, 2, 4, 5}) {
			five.put(new JSONObject().put("hour", "6").put("minute", "0").put("week", "1").put("id", "" + id));
		}
		PrefUtil.putString(run.app, "param_json", new JSONObject().put(ADDRESS, five.toString()).toString());
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.alarmLayout);
		AlarmSettingAct alarms = (AlarmSettingAct) run.follow();
		int sent = band.getReceivedFrames(0x14).size();

		run.click(R.id.tvRight);
		AlarmAddAct add = (AlarmAddAct) run.follow();
		// Saving with no days chosen is refused with a toast, and the day screen itself refuses to
		// save an empty choice.
		run.click(R.id.btnSave);
		assertEquals("Please choose the days to repeat on", ShadowToast.getTextOfLatestToast());
		run.click(R.id.dateLayout);
		run.follow();
		run.click(R.id.btnSave);
		assertEquals("Please choose at least one day", ShadowToast.getTextOfLatestToast());
		tapRow(R.id.listView, 0); // Sunday
		run.click(R.id.btnSave);
		run.backTo(add);
		run.click(R.id.btnSave);
		run.backTo(alarms);
		assertEquals(6, new JSONArray(alarmsStored()).length());
		// The first payload byte is the alarm id, so 3 shows the gap was filled.
		assertEquals(3, awaitFrame(0x14, sent + 1)[4]); // the sixth takes the free id

		run.click(R.id.tvRight);
		// With six stored, the add button only shows a toast and starts no screen.
		assertEquals("You can set at most 6 alarms", ShadowToast.getTextOfLatestToast());
		assertNull(run.nextStarted());
	}

	/**
	 * Sedentary settings are kept the same way as alarms: one JSON object keyed by band address.
	 */
	String sedentaryStored() throws Exception {
		return new JSONObject(PrefUtil.getString(run.app, "param_jiuzuo_json", "{}")).optString(ADDRESS);
	}

	@Test
	public void sedentaryReminderIsSwitchedOnWithHoursAndWeekdaysThenOff() throws Exception {
		launchToDeviceTab("I6HR");
		run.click(R.id.device_setting);
		SettingAct settings = (SettingAct) run.follow();
		// The On/Off label is read from the settings screen kept in the back stack, and checked
		// again after returning to it.
		TextView state = (TextView) settings.findViewById(R.id.jiuZuoValueTextView);
		assertEquals("Off", state.getText().toString());
		int sent = band.getReceivedFrames(0x16).size();

		run.click(R.id.jiuZuoLayout);
		SedentaryAct sedentary = (SedentaryAct) run.follow();
		tick(R.id.jiuZuoCheckBox);
		run.click(R.id.startTimeLayout);
		pickTime("timeStartPicker", 9, 0);
		run.click(R.id.endTimeLayout);
		pickTime("timeEndPicker", 18, 0);
		run.click(R.id.repeatLayout);
		run.follow();
		for (int row = 2; row <= 6; row++) { // Fri, Thu, Wed, Tue, Mon (the list is in bit order)
			tapRow(R.id.listView, row);
		}
		run.click(R.id.btnSave);
		run.backTo(sedentary);
		assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("09:00 AM", "06:00 PM", "Fri,Thu,Wed,Tue,Mon")));
		run.click(R.id.btnAddAlarm);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		JSONObject stored = new JSONObject(sedentaryStored());
		assertEquals(0xFC, stored.getInt("alerm_week_day")); // on (bit 7), Monday..Friday (bits 6..2)
		assertEquals(9, stored.getInt("START_HOUR"));
		assertEquals(18, stored.getInt("END_HOUR"));
		assertPayload("sedentary", new int[]{0, 0xFC, 9, 18, 0x0C, 0xC8, 0}, awaitFrame(0x16, sent + 1));
		run.backTo(settings);
		assertEquals("On", state.getText().toString());

		run.click(R.id.jiuZuoLayout);
		run.follow();
		tick(R.id.jiuZuoCheckBox);
		run.click(R.id.btnAddAlarm);
		// Switching off clears only bit 7: 0xFC becomes 0x7C, and the hours and weekdays are kept
		// and sent again.
		assertEquals(0x7C, new JSONObject(sedentaryStored()).getInt("alerm_week_day"));
		assertPayload("sedentary off", new int[]{0, 0x7C, 9, 18, 0x0C, 0xC8, 0}, awaitFrame(0x16, sent + 2));
		run.backTo(settings);
		assertEquals("Off", state.getText().toString());
	}

	/**
	 * Every drink row in the database is returned, whatever its band or user.
	 */
	List<TbV3DrinkModel> drinks() {
		return run.app.getDatabase().findAll(TbV3DrinkModel.class);
	}

	/** A 0x13 schedule frame's payload: 00, year-2000, month-1, day-1, hour, minute, 0, 0, text length, UTF-8 text. */
	static int[] schedule(Calendar day, int hour, int minute, String text) {
		// The length byte counts UTF-8 bytes, not characters: "Drink water" is 11 bytes, giving a
		// payload of 9 + 11 = 20 entries.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int[] payload = new int[9 + bytes.length];
		// Calendar.MONTH is already zero-based, so it matches the month-1 encoding as it is, while
		// DAY_OF_MONTH needs the explicit -1.
		int[] head = {0, day.get(Calendar.YEAR) - 2000, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1, hour, minute, 0, 0, bytes.length};
		System.arraycopy(head, 0, payload, 0, head.length);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff keeps non-ASCII bytes unsigned, matching how frame bytes are
			// compared.
			payload[9 + i] = bytes[i] & 0xff;
		}
		return payload;
	}

	/** A 0x13 delete frame's payload: 02, year-2000, month-1, day-1, hour, minute. */
	static int[] deleted(Calendar day, int hour, int minute) {
		// Same date encoding as schedule, with action 2 and no text, since a delete names its
		// entry only by date and time.
		return new int[]{2, day.get(Calendar.YEAR) - 2000, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1, hour, minute};
	}

	/** On the add/edit screen in front: text, date and time as the user enters them, then Save. */
	void enterReminder(String text, Calendar day, int hour, int minute) {
		((EditText) run.current.findViewById(R.id.etPushContent)).setText(text);
		// A null day skips the date picker, so an edit keeps its stored date and a new reminder
		// stays without one, which the add screen refuses.
		if (day != null) {
			run.click(R.id.tvCustomDate);
			// Calendar months are zero-based, so one is added to pass the month one-based.
			pickDate("pickerDialog", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		}
		run.click(R.id.tvCustomTime);
		pickTime("pickerDialog", hour, minute);
		// tvRight is the save action on this screen.
		run.click(R.id.tvRight);
	}

	@Test
	public void remindersAreAddedEditedDeletedAndClearedOnTheBandAndInTheDatabase() throws Exception {
		launchToDeviceTab("I6HR");
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.customPushMsgLayout);
		DrinkListAct list = (DrinkListAct) run.follow();
		// The expected payloads are built from this same Calendar, so the date bytes match
		// whatever day the test runs.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int sent = band.getReceivedFrames(0x13).size();

		run.click(R.id.tvRight);
		run.follow();
		enterReminder("Drink water", tomorrow, 10, 0);
		run.backTo(list);
		assertEquals(1, drinks().size());
		TbV3DrinkModel row = drinks().get(0);
		assertEquals("7", row.getUid());
		assertEquals(ADDRESS, row.getBluetoothDeviceId());
		assertEquals(1, row.getEnable());
		assertEquals(tomorrow.get(Calendar.YEAR), row.getYear());
		// The row stores a one-based month, unlike the frame's month-1 byte.
		assertEquals(tomorrow.get(Calendar.MONTH) + 1, row.getMonth());
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), row.getDay());
		assertEquals(10, row.getHour());
		assertEquals(0, row.getMinute());
		assertEquals("Drink water", row.getPushContent());
		assertPayload("added", schedule(tomorrow, 10, 0, "Drink water"), awaitFrame(0x13, sent + 1));
		assertTrue(run.texts().contains("Drink water"));

		// edit: 11:30 (the date picker opened and cancelled); the band's 10:00 entry is deleted, the 11:30 one set
		tapRow(R.id.listView, 0);
		run.follow();
		run.click(R.id.tvCustomDate);
		((AlertDialog) shownDialog("pickerDialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.idle(100);
		enterReminder("Drink tea", null, 11, 30);
		run.idle(400);
		run.backTo(list);
		assertEquals(1, drinks().size());
		assertEquals(tomorrow.get(Calendar.MONTH) + 1, drinks().get(0).getMonth());
		assertEquals(11, drinks().get(0).getHour());
		assertEquals(30, drinks().get(0).getMinute());
		assertEquals("Drink tea", drinks().get(0).getPushContent());
		// The phone-side schedule list for this band still holds a single entry, so the edit
		// replaced the reminder rather than adding one.
		assertEquals(1, new JSONArray(new JSONObject(PrefUtil.getString(run.app, "schedule_json", "{}")).optString(ADDRESS)).length());
		// An edit sends two frames. The add was frame sent, the delete of 10:00 is sent+1 and the
		// new 11:30 entry is sent+2, so the wait is for a count of sent+3.
		awaitFrame(0x13, sent + 3);
		assertPayload("old one off", deleted(tomorrow, 10, 0), band.getReceivedFrames(0x13).get(sent + 1));
		assertPayload("edited", schedule(tomorrow, 11, 30, "Drink tea"), band.getReceivedFrames(0x13).get(sent + 2));

		// a second one, then the first deleted by its swipe panel
		run.click(R.id.tvRight);
		run.follow();
		enterReminder("Walk", tomorrow, 12, 0);
		run.backTo(list);
		assertEquals(2, drinks().size());
		// row gives the list's row view; item_right is the delete button of its swipe panel.
		row((AdapterView<?>) list.findViewById(R.id.listView), 0).findViewById(R.id.item_right).performClick();
		run.idle(100);
		assertEquals(1, drinks().size());
		assertEquals("Walk", drinks().get(0).getPushContent());
		// Adding "Walk" took frame sent+3, so deleting the 11:30 entry is frame sent+4, and the
		// count to wait for is sent+5.
		assertPayload("deleted", deleted(tomorrow, 11, 30), awaitFrame(0x13, sent + 5));

		// clear all
		run.click(R.id.clearall);
		assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
		assertTrue(drinks().isEmpty());
		// Clear-all is the single action byte 1, with no date.
		assertPayload("cleared", new int[]{1}, awaitFrame(0x13, sent + 6));
		assertFalse(run.texts().contains("Walk"));
	}

	@Test
	public void aReminderNeedsTextAndADateAndADayHoldsAtMostFour() {
		launchToDeviceTab("I6HR");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int y = tomorrow.get(Calendar.YEAR), m = tomorrow.get(Calendar.MONTH) + 1, d = tomorrow.get(Calendar.DAY_OF_MONTH);
		// Four reminders for tomorrow, at 08:00 through 11:00, fill that day's limit before the
		// screen opens.
		for (int hour = 8; hour < 12; hour++) {
			run.app.getDatabase().save(new TbV3DrinkModel("7", ADDRESS, 1, y, m, d, hour, 0, "", "Drink"));
		}
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.customPushMsgLayout);
		DrinkListAct list = (DrinkListAct) run.follow();
		int sent = band.getReceivedFrames(0x13).size();
		run.click(R.id.tvRight);
		AddDrinkAct add = (AddDrinkAct) run.follow();

		run.click(R.id.tvRight);
		assertEquals("Please enter the reminder text", ShadowToast.getTextOfLatestToast());
		// Text without a date is refused; the next attempt, with tomorrow's date, is refused as a
		// fifth reminder for that day.
		enterReminder("Drink", null, 13, 0);
		assertEquals("Please choose a date and time", ShadowToast.getTextOfLatestToast());
		enterReminder("Drink", tomorrow, 13, 0);
		assertEquals("At most 4 reminders a day", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(4, drinks().size());
		// After a second of idling the 0x13 count is unchanged, so the refused attempts sent
		// nothing to the band.
		run.idle(1000);
		assertEquals(sent, band.getReceivedFrames(0x13).size());

		// one of the day's four is edited: it is no fifth
		run.click(R.id.goBack);
		run.backTo(list);
		tapRow(R.id.listView, 0);
		run.follow();
		// Editing one of the four replaces it, so the count stays at four and one of them is moved
		// to 13:00.
		enterReminder("Drink", null, 13, 0);
		run.idle(400);
		assertEquals(4, drinks().size());
		assertTrue(drinks().stream().anyMatch(drink -> drink.getHour() == 13));
	}

	@Test
	public void pushSwitchesPersistTheAppListStoresItsChoiceAndNotificationAccessIsAskedFor() {
		launchToDeviceTab("I6HR");
		// Apps installed on the phone, to see which ones the other-apps list shows.
		run.install("com.example.chat", "Chat");
		run.install("com.whatsapp", "WhatsApp"); // has its own switch, so the list leaves it out
		run.click(R.id.device_setting);
		SettingAct settings = (SettingAct) run.follow();
		run.click(R.id.bluetoothMsgLayout);
		PushMessageAct push = (PushMessageAct) run.follow();

		// no notification access: the dialog leads to the system setting
		Dialog ask = ShadowDialog.getLatestDialog();
		// The question appears as the push screen opens, because the notification listener is not
		// yet enabled.
		assertTrue(ask.isShowing());
		assertEquals("Allow notification access so notifications reach the band?",
				((TextView) ask.findViewById(R.id.dialog_title_tail)).getText().toString());
		clickInDialog(R.id.sure);
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(push).getNextStartedActivity().getAction());
		// the user allows it there and comes back: no more asking
		Settings.Secure.putString(run.app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(run.app, MyNotificationListenerService.class).flattenToString());
		// Coming back to the screen checks access again and dismisses the dialog.
		run.backTo(push);
		assertFalse(ask.isShowing());

		// These switches start on, so one click turns Facebook and WhatsApp off, while two clicks
		// leave Twitter on.
		run.click(R.id.facebookCheckBox); // on → off
		run.click(R.id.whatCheckBox);
		run.click(R.id.twitterCheckBox);
		run.click(R.id.twitterCheckBox); // off and on again
		assertFalse(stored("FACEBOOK", true));
		assertFalse(stored("WHATAPP", true));
		assertTrue(stored("TWITTER", false));
		run.click(R.id.goBack);
		run.backTo(settings);
		run.click(R.id.bluetoothMsgLayout);
		push = (PushMessageAct) run.follow();
		// The reopened screen loads each switch from storage into its tag, so the tags show what
		// was saved.
		assertEquals(Boolean.FALSE, push.findViewById(R.id.facebookCheckBox).getTag());
		assertEquals(Boolean.FALSE, push.findViewById(R.id.whatCheckBox).getTag());
		assertEquals(Boolean.TRUE, push.findViewById(R.id.twitterCheckBox).getTag());
		assertEquals(Boolean.TRUE, push.findViewById(R.id.gmailCheckBox).getTag());
		run.click(R.id.allCheckBox);
		assertTrue(stored("CLOSE_ALL", false));

		// the other apps: the installed ones are listed, a ticked one is stored by its package
		run.click(R.id.add_more);
		run.follow();
		ListView apps = (ListView) run.current.findViewById(R.id.app_list);
		// The adapter is set only once the installed apps are loaded, so the test waits for it.
		run.await("app list", () -> apps.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			names.add(((AppInfoModel) apps.getAdapter().getItem(i)).getName());
		}
		assertTrue(names.toString(), names.contains("Chat"));
		assertFalse(names.contains("WhatsApp"));
		// The row is found by its label's position, so the test does not depend on how the list is
		// ordered.
		row(apps, names.indexOf("Chat")).findViewById(R.id.item_checkbox).performClick();
		run.idle(100);
		assertTrue(PrefUtil.getBoolean(run.app, "com.example.chat", false));
		// Ticking an app also makes sure the notification listener component is enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, run.app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(run.app, MyNotificationListenerService.class)));

		// a later visit: one tap on the ticked app unticks it
		run.click(R.id.app_back);
		// The app list closes itself, and the finished screen is cleared before returning to the
		// push screen.
		run.closeFinished();
		run.backTo(push);
		run.click(R.id.add_more);
		ListView again = (ListView) run.follow().findViewById(R.id.app_list);
		run.await("app list", () -> again.getAdapter() != null);
		// A stored true shows the row as ticked, so a single tap unticks it and stores false.
		row(again, names.indexOf("Chat")).findViewById(R.id.item_checkbox).performClick();
		assertFalse(PrefUtil.getBoolean(run.app, "com.example.chat", true));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void vibrationModesAreChosenPreviewedStoredAndSent() {
		launchToDeviceTab("I6HR");
		run.click(R.id.device_setting);
		run.follow();
		run.click(R.id.ShockLayout);
		ShockAct shock = (ShockAct) run.follow();
		int sent = band.getReceivedFrames(0x17).size();

		// alarm: mode 4; the tapped row is played on the band (0x17: action 2, mode, 6)
		run.click(R.id.shock_alarm_model);
		run.follow();
		tapRow(R.id.lv_shock_times, 3);
		assertPayload("preview", new int[]{2, 3, 6}, awaitFrame(0x17, sent + 1));
		run.click(R.id.tvRight);
		run.returnTo(shock);
		// messages: twice; a count is not played
		run.click(R.id.shock_message_times);
		run.follow();
		tapRow(R.id.lv_shock_times, 2);
		assertEquals("2 times", ((TextView) row((AdapterView<?>) run.current.findViewById(R.id.lv_shock_times), 2).findViewById(R.id.center_tv)).getText().toString());
		run.click(R.id.tvRight);
		run.returnTo(shock);
		assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("mode 4", "2 times")));
		// Still one frame since the start: picking a count plays nothing on the band.
		assertEquals(sent + 1, band.getReceivedFrames(0x17).size());

		run.click(R.id.tvRight);
		// The stored list holds one map per type, in the frame's order; item 1 is the alarm, with
		// "index" 3, and item 4 is the message, with "number" 2. In the frame the alarm triple is
		// 0, 3, 5 and the message triple is 2, 0, 2.
		List<Map<String, Integer>> modes = (List<Map<String, Integer>>) PrefUtil.readObject(run.app, "shock");
		assertEquals(3, (int) modes.get(1).get("index"));
		assertEquals(2, (int) modes.get(4).get("number"));
		// all five (0x17: action 3, 0, 0, then type, mode, count of each): call, alarm, schedule,
		// sedentary, message
		assertPayload("modes", new int[]{3, 0, 0, 1, 0, 5, 0, 3, 5, 5, 0, 5, 3, 0, 5, 2, 0, 2}, awaitFrame(0x17, sent + 2));
	}
}
