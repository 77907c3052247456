package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.normevia.heart.activity.setting.GuideSexSettingAct;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Calls, SMS and app notifications reach the band as 0x31 frames, from the launcher with a
 * bound band: SplshAct starts the notification listener, which starts BluetoothService (connect,
 * SMS observer); the manifest's CallReceiver gets the phone-state broadcasts.
 */
public class ForwardToBandJobsTest extends JobsBase {

	/** The phone's contacts: one number, one name (phone lookup and the phone-number table); read with READ_CONTACTS only. */
	public static class Contacts extends ContentProvider {
		static final Map<String, String> names = new HashMap<String, String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("Permission Denial: reading contacts requires READ_CONTACTS");
			}
			String number = uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment() : args[0];
			MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
			if (names.containsKey(number)) {
				cursor.addRow(new Object[]{names.get(number)});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's SMS store: messages arrive by insert (and observers are told), newest first. */
	public static class Sms extends Contacts {
		final List<ContentValues> inbox = new ArrayList<ContentValues>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"address", "body", "read", "date"});
			for (int i = inbox.size() - 1; i >= 0; i--) {
				ContentValues sms = inbox.get(i);
				cursor.addRow(new Object[]{sms.get("address"), sms.get("body"), sms.get("read"), sms.get("date")});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inbox.add(values);
			Uri row = Uri.withAppendedPath(uri, String.valueOf(inbox.size()));
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}
	}

	@Before
	public void launchWithBoundBand() {
		band = run.startBand("I7S", ADDRESS);
		run.bindBand(band);
		Contacts.names.clear();
		Contacts.names.put("5551234", "Carol");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// the user allowed what the first run's permission prompt asked (the wizard's first screen)
		run.open(new Intent(run.app, GuideSexSettingAct.class));
		shadowOf(run.app).grantPermissions(shadowOf(run.current).getLastRequestedPermission().requestedPermissions);
		// the services SplshAct started run (the band connects through BluetoothService's start)
		launchConnected();
	}

	/** The texts of the 0x31 frames the band received, as "mode:text" (21 FF 31 LEN mode FF text). */
	List<String> pushed() {
		List<String> texts = new ArrayList<String>();
		for (byte[] frame : band.getReceivedFrames(0x31)) {
			texts.add(frame[4] + ":" + new String(Arrays.copyOfRange(frame, 6, frame.length), StandardCharsets.UTF_8));
		}
		return texts;
	}

	void ring(String number) {
		shadowOf(run.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		run.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	@Test
	public void incomingCallReachesTheBandWithTheCallersName() {
		ring("5551234");
		run.await("call pushed", () -> !pushed().isEmpty());
		assertEquals(Arrays.asList("1:Carol"), pushed());
	}

	@Test
	public void newSmsReachesTheBandWithTheSendersName() {
		Robolectric.setupContentProvider(Sms.class, "sms");
		// BluetoothService registers its SMS observer 1.5 s after it is created
		Uri all = Uri.parse("content://sms");
		run.await("SMS observer", () -> !shadowOf(run.app.getContentResolver()).getContentObservers(all).isEmpty());

		ContentValues message = new ContentValues();
		message.put("address", "5551234");
		message.put("body", "Running late");
		message.put("read", 0);
		message.put("date", System.currentTimeMillis());
		run.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), message);

		run.await("SMS pushed", () -> !pushed().isEmpty());
		assertEquals(Arrays.asList("2:SMS:Carol:Running late"), pushed());
	}

	MyNotificationListenerService listener() {
		return (MyNotificationListenerService) run.services.get(0).get();
	}

	/** A notification in the status bar, as the system hands it to the listener. */
	void post(String pkg, String title, String text) {
		Notification notification = new Notification.Builder(run.app, "chat").setContentTitle(title).setContentText(text).build();
		listener().onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification,
				Process.myUserHandle(), System.currentTimeMillis()));
	}

	@Test
	public void notificationOfAnAppPickedInTheAppListReachesTheBand() {
		run.install("org.example.chat", "Chat");
		// ticked in the app list (APPListActivity / AppListAdapter)
		PrefUtil.putBoolean(run.app, "org.example.chat", true);

		post("org.example.chat", "Bob", "See you at 6");
		run.await("message pushed", () -> !pushed().isEmpty());
		assertEquals(Arrays.asList("2:Chat:Bob:See you at 6"), pushed());
	}

	@Test
	public void switchedOffAppsUnlistedAppsAndCloseAllAreNotForwardedLongTextIsCut() {
		// WhatsApp switched off in the push settings (PushMessageAct), an app not ticked in the list
		SettingsStore.putSettingValue(run.app, ADDRESS, "WHATAPP", false);
		post("com.whatsapp", "Bob", "Hi there");
		post("org.example.other", "Dan", "Lunch?");
		// over 140 bytes: cut to 140 UTF-8 bytes
		char[] a = new char[300];
		Arrays.fill(a, 'a');
		post("com.twitter.android", "Eve", new String(a));
		char[] ni = new char[200];
		Arrays.fill(ni, '你');
		post("com.tencent.mm", "Ann", new String(ni));
		// 146 bytes: cut as well, to 11 + 43 * 3 bytes
		post("com.tencent.mm", "Ann", new String(ni, 0, 45));
		run.await("messages pushed", () -> pushed().size() == 3);
		assertEquals("2:Twitter:Eve:" + new String(a, 0, 140 - "Twitter:Eve:".length()), pushed().get(0));
		assertEquals("2:WeChat:Ann:" + new String(ni, 0, 43), pushed().get(1));
		assertEquals("2:WeChat:Ann:" + new String(ni, 0, 43), pushed().get(2));

		// "close all" on: not even a switched-on app goes through
		SettingsStore.putSettingValue(run.app, ADDRESS, "CLOSE_ALL", true);
		post("com.facebook.katana", "Fay", "Party tonight");
		SettingsStore.putSettingValue(run.app, ADDRESS, "CLOSE_ALL", false);
		post("com.facebook.katana", "Fay", "Party tomorrow");
		run.await("message pushed", () -> pushed().size() == 4);
		assertEquals("2:Facebook:Fay:Party tomorrow", pushed().get(3));
	}
}
