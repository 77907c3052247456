/*
 * Posts hydration, meal and sleep reminders as Android notifications at fixed minutes of the day.
 * checkAndNotify is the entry point: it returns early when the per-device DRINK setting is off,
 * stores the current time in the shared calendar field, then picks one pickKey method from the
 * device's 12/24-hour preference and the locale's country. The chosen picker turns the current
 * hour and minute into a message key, or returns the empty string when no slot matches.
 * checkAndNotify keeps only keys on its allowed list, looks up their text in the lazily built
 * messages map, and posts it through showNotification unless the key equals lastKey.
 */
package com.normevia.heart.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.SplshAct;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Instances carry state between calls in calendar, lastKey and messages. Repeat suppression and
 * the message cache therefore last only as long as the same instance is reused.
 */
public class DrinkReminder {

	
	/**
	 * Set to Calendar.getInstance() at the start of each enabled checkAndNotify call, and passed
	 * to DateUtil2 by every picker. On a new instance it stays null until that assignment.
	 */
	private Calendar calendar = null;
	/**
	 * Key of the last posted reminder. It starts empty, and a posted key is always on the allowed
	 * list, so the first post always differs from it. checkAndNotify compares against it so that
	 * the same slot does not post twice in a row.
	 */
	private String lastKey = "";
	
	/**
	 * Half-width of each match window, in minutes. The comparisons are strict, so with 1 the test
	 * x > T-1 && x < T+1 accepts only x == T. For T = 420 only 07:00:00 to 07:00:59 match, and a
	 * value of 2 would accept T-1 through T+1.
	 */
	private int tolerance = 1;
	
	/**
	 * Cache from message key to localized text, filled by loadMessages. It is public, and
	 * loadMessages rebuilds it whenever it is null or empty.
	 */
	public HashMap<String, String> messages;


	 /**
	  * Uses the app_name string as the title and hands off to the three-argument overload.
	  */
	 public static void showNotification(String message, Context context){
			showNotification(context.getResources().getString(R.string.app_name), message, context);
	}
	 
	/**
	 * Posts a notification that opens SplshAct when tapped. A notification is built only on Jelly
	 * Bean and later, on the "hinteen_noti" channel BluetoothService creates (Android 8 and later
	 * show nothing without a channel).
	 */
	public static void showNotification(String title, String message, Context context){
		 
		Notification notification = null;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, SplshAct.class);
		// Request code 0 with no flags, so every reminder reuses the same PendingIntent for
		// SplshAct.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);							
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			
			// BigTextStyle lets the expanded notification show the whole message instead of one
			// truncated line, and its title mirrors the collapsed title.
			NotificationCompat.BigTextStyle style=new NotificationCompat.BigTextStyle();

			style.bigText(message);
			style.setBigContentTitle(title);

			// The large icon is decoded through the application instance's resources, not through
			// the context that was passed in.
			Bitmap largeIcon=BitmapFactory.decodeResource(ZeronerMyApplication.getInstance().getResources(),
					R.drawable.ic_launcher);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setStyle(style)
					.setContentTitle((CharSequence) title)
					.setContentText(message)
					.setSmallIcon(R.drawable.ic_launcher_alpha).setLargeIcon(largeIcon)
					.setChannelId("hinteen_noti")
					.setContentIntent(pendingIntent);

			notification = builder.build();
		}

		// The second assignment replaces the first, so the notification carries DEFAULT_ALL:
		// default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults = Notification.DEFAULT_ALL;

		// Each post draws a random id from 0 to 99999, so a new reminder normally appears next to
		// earlier ones instead of replacing them. Two posts that draw the same id replace each
		// other.
		notificationManager.notify(new Random().nextInt(100000), notification);
	}

	/**
	 * Fields start with calendar null, lastKey empty and messages null. Nothing is loaded until
	 * checkAndNotify runs.
	 */
	public DrinkReminder() {
		super();
	}

	/*
	 * Load all messages. Load once - save in a member variable for next reuse, if called again within the same application restart
	 */
	
	private HashMap<String, String> loadMessages(Context context ){

		// Builds the map on first use, or again if it was emptied or cleared from outside, using
		// the given context's resources. Later calls return the cached map whatever context they
		// pass, so the text stays in the language first loaded.
		if (messages==null || messages.isEmpty()){

			messages = new HashMap<String, String>();
			// Eleven keys serve the non-Israel schedules. checkAndNotify only ever shows four of
			// them: drink_1150, drink_1400, drink_1600 and sleep_2300.
			messages.put("drink_0700", context.getResources().getString(R.string.drink_0700));
			messages.put("drink_0840", context.getResources().getString(R.string.drink_0840));
			messages.put("drink_1000", context.getResources().getString(R.string.drink_1000));
			messages.put("drink_1150", context.getResources().getString(R.string.drink_1150));
			messages.put("drink_1400", context.getResources().getString(R.string.drink_1400));
			messages.put("drink_1600", context.getResources().getString(R.string.drink_1600));
			messages.put("drink_1750", context.getResources().getString(R.string.drink_1750));
			messages.put("drink_2200", context.getResources().getString(R.string.drink_2200));
			messages.put("dinner_1200", context.getResources().getString(R.string.dinner_1200));
			messages.put("dinner_1800", context.getResources().getString(R.string.dinner_1800));
			messages.put("sleep_2300", context.getResources().getString(R.string.sleep_2300));

			// Ten keys used only by the Israel pickers, all of which are on the allowed list in
			// checkAndNotify.
			messages.put("new_drink_0700", context.getResources().getString(R.string.new_drink_0700));
			messages.put("new_drink_0900", context.getResources().getString(R.string.new_drink_0900));
			messages.put("new_drink_1100", context.getResources().getString(R.string.new_drink_1100));
			messages.put("new_drink_1330", context.getResources().getString(R.string.new_drink_1330));
			messages.put("new_drink_1430", context.getResources().getString(R.string.new_drink_1430));
			messages.put("new_drink_1630", context.getResources().getString(R.string.new_drink_1630));
			messages.put("new_drink_1800", context.getResources().getString(R.string.new_drink_1800));
			messages.put("new_drink_2000", context.getResources().getString(R.string.new_drink_2000));
			messages.put("new_drink_2100", context.getResources().getString(R.string.new_drink_2100));
			messages.put("new_drink_2300", context.getResources().getString(R.string.new_drink_2300));

		}

		// Returns the same map instance on every call, so callers share it.
		return messages;
	}
	
	
	/**
	 * Italy 24-hour schedule. Returns the key of the slot whose minute of the day equals the
	 * current one, or the passed key unchanged if none does; checkAndNotify passes "", so a miss
	 * yields "". Key names need not match slot times: at 08:00 (x = 480) this returns drink_0840.
	 * Of its keys, only drink_1150 at 12:00, drink_1400 at 13:00, drink_1600 at 15:00 and
	 * sleep_2300 at 22:30 pass the allowed filter.
	 */
	public String pickKeyItaly24h(String key){

		// Hour (0 to 23) and minute are read through DateUtil2, each call given the shared
		// calendar and the current time in milliseconds.
		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);
		
		// Minutes since midnight, from 0 to 1439; for example 13:05 gives 13*60+5 = 785.
		int x = (hour*60+minute);
		
		
		// Every slot minute in this chain is distinct and each window is one minute, so at most
		// one branch matches and the branch order does not change the result.
		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(480-tolerance) && x<(480+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "drink_1150";
		}else if (x>(750-tolerance) && x<(750+tolerance)  ){
			key = "dinner_1200";			
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(900-tolerance) && x<(900+tolerance)  ){
			key = "drink_1600";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1170-tolerance) && x<(1170+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1350-tolerance) && x<(1350+tolerance)  ){
			key = "sleep_2300";		
		}

		return key;
		
	}

	/**
	 * UK 24-hour schedule, matched the same way as pickKeyItaly24h but with its own minutes. The
	 * keys here that pass the allowed filter are drink_1150 at 11:30 (x = 690), drink_1400 at
	 * 13:00 (780), drink_1600 at 14:00 (840) and sleep_2300 at 22:00 (1320).
	 */
	public String pickKeyUk24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(450-tolerance) && x<(450+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(690-tolerance) && x<(690+tolerance)  ){
			key = "drink_1150";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "dinner_1200";
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(840-tolerance) && x<(840+tolerance)  ){
			key = "drink_1600";
		}else if (x>(1260-tolerance) && x<(1260+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1320-tolerance) && x<(1320+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}


	/**
	 * Germany 24-hour schedule. drink_1150 fires at 10:00 (x = 600), before drink_1000 at 11:00
	 * (660). The other keys that are shown are drink_1400 at 13:00, drink_1600 at 15:00 and
	 * sleep_2300 at 21:00 (1260).
	 */
	public String pickKeyGermany24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(480-tolerance) && x<(480+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(600-tolerance) && x<(600+tolerance)  ){
			key = "drink_1150"; //-- > 10:00
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "dinner_1200";// --> 12:00
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(900-tolerance) && x<(900+tolerance)  ){
			key = "drink_1600";
		}else if (x>(840-tolerance) && x<(840+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1260-tolerance) && x<(1260+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}


	/**
	 * Netherlands 24-hour schedule. Its minute-to-key table is identical to pickKeyItaly24h,
	 * pickKeyDenmark24h and pickKeyFrance24h, so a change made to one of these four leaves the
	 * others as they were.
	 */
	public String pickKeyNetherlands24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(480-tolerance) && x<(480+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "drink_1150";
		}else if (x>(750-tolerance) && x<(750+tolerance)  ){
			key = "dinner_1200";
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(900-tolerance) && x<(900+tolerance)  ){
			key = "drink_1600";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1170-tolerance) && x<(1170+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1350-tolerance) && x<(1350+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}



	/**
	 * Denmark 24-hour schedule, with the same table as the Italy, Netherlands and France 24-hour
	 * pickers; for example, 22:30 (x = 1350) gives sleep_2300.
	 */
	public String pickKeyDenmark24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(480-tolerance) && x<(480+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "drink_1150";
		}else if (x>(750-tolerance) && x<(750+tolerance)  ){
			key = "dinner_1200";
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(900-tolerance) && x<(900+tolerance)  ){
			key = "drink_1600";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1170-tolerance) && x<(1170+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1350-tolerance) && x<(1350+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}



	/**
	 * France 24-hour schedule, matching the Italy table minute for minute. At 15:00 (x = 900) it
	 * returns drink_1600, which checkAndNotify shows.
	 */
	public String pickKeyFrance24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "drink_0700";
		} else if (x>(480-tolerance) && x<(480+tolerance)  ){
			key = "drink_0840";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){
			key = "drink_1000";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){
			key = "drink_1150";
		}else if (x>(750-tolerance) && x<(750+tolerance)  ){
			key = "dinner_1200";
		}else if (x>(780-tolerance) && x<(780+tolerance)  ){
			key = "drink_1400";
		}else if (x>(900-tolerance) && x<(900+tolerance)  ){
			key = "drink_1600";
		}else if (x>(960-tolerance) && x<(960+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1170-tolerance) && x<(1170+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(1020-tolerance) && x<(1020+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1350-tolerance) && x<(1350+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}

	/**
	 * Spain 24-hour schedule, set later in the day than the others: its first slot is 08:00 (x =
	 * 480). The keys that are shown are drink_1400 at 10:30 (630), drink_1150 at 13:30 (810),
	 * drink_1600 at 18:00 (1080) and sleep_2300 at 23:00 (1380).
	 */
	public String pickKeySpain24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(480-tolerance) && x<(480+tolerance)  ){//8:00
			key = "drink_0700";
		} else if (x>(540-tolerance) && x<(540+tolerance)  ){
			key = "drink_0840";
		}else if (x>(720-tolerance) && x<(720+tolerance)  ){//12:00
			key = "drink_1000";
		}else if (x>(810-tolerance) && x<(810+tolerance)  ){//13:30
			key = "drink_1150";
		}else if (x>(840-tolerance) && x<(840+tolerance)  ){//14:00
			key = "dinner_1200";
		}else if (x>(630-tolerance) && x<(630+tolerance)  ){
			key = "drink_1400";
		}else if (x>(1080-tolerance) && x<(1080+tolerance)  ){
			key = "drink_1600";
		}else if (x>(990-tolerance) && x<(990+tolerance)  ){
			key = "drink_1750";
		}else if (x>(1260-tolerance) && x<(1260+tolerance)  ){
			key = "dinner_1800";
		}else if (x>(1200-tolerance) && x<(1200+tolerance)  ){
			key = "drink_2200";
		}else if (x>(1380-tolerance) && x<(1380+tolerance)  ){
			key = "sleep_2300";
		}

		return key;

	}

	/**
	 * Runs one reminder check for the current minute and posts at most one notification per call.
	 * Each picker matches a single minute, so a slot fires only if this runs at least once during
	 * that minute.
	 */
	public void checkAndNotify(Context context){

		// Reads the DRINK setting stored for the current Bluetooth device id, with true passed as
		// its default. When it is false nothing below runs, so calendar and lastKey keep their old
		// values.
		boolean doNotify = SettingsStore.getSettingBoolean(context, ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "DRINK", true);
		
		if (!doNotify){
			return;
		}
		
		// Refreshes the shared calendar before any picker runs, since every picker passes it to
		// DateUtil2.
		calendar = Calendar.getInstance();

		// The country comes from the locale in the resource configuration. An empty country
		// matches none of the checks below and falls through to the Israel pickers.
		String country = context.getResources().getConfiguration().locale.getCountry();
		Log.d("hinteen", "onReceive: " + country);

		String key;

		// The device's 12/24-hour display preference chooses the picker family. For example, Italy
		// at 15:00 returns drink_1600 from both the 24-hour picker (x = 900) and the 12-hour
		// picker (PM, x = 180).
		if (DateFormat.is24HourFormat(context)){
			
			if ( country.endsWith("IT")){
				
				key = pickKeyItaly24h("");
				
			}else if ( country.endsWith("ES")){
				
				key = pickKeySpain24h("");
				
			}else if ( country.endsWith("FR")){
				
				key = pickKeyFrance24h("");
				
			}else if ( country.endsWith("GB")){
				
				key = pickKeyUk24h("");
				
			}else if ( country.endsWith("DE")){
				
				key = pickKeyGermany24h("");
				
			}else if ( country.endsWith("NL")){
				
				key = pickKeyNetherlands24h("");
				
			}else if ( country.endsWith("DK")){
				
				key = pickKeyDenmark24h("");
				
			}else{
				
				// IL and every other country use the Israel schedule
				key = pickKeyIsrael24h("");
				
			}
			
		}else{

			if ( country.endsWith("IT")){
				
				key = pickKeyItaly12h("");
				
				
			}else if ( country.endsWith("ES")){
			
				key = pickKeySpain12h("");
				
			}else if ( country.endsWith("FR")){
				
				key = pickKeyFrance12h("");
				
			}else if ( country.endsWith("GB")){
				
				key = pickKeyUk12h("");
				
			}else if ( country.endsWith("DE")){
				
				key = pickKeyGermany12h("");
				
			}else if ( country.endsWith("NL")){
				
				key = pickKeyNetherlands12h("");
				
			}else if ( country.endsWith("DK")){
				
				key = pickKeyDenmark12h("");
				
			}else{
				
				// IL and every other country use the Israel schedule
				key = pickKeyIsrael12h("");
				
			}
			
		}
		
	
		// Stays empty unless the key is on the allowed list, which is what keeps every other slot
		// silent.
		String text = "";

		// Only these 14 keys can produce a notification. The dinner keys and drink_0700,
		// drink_0840, drink_1000, drink_1750 and drink_2200 can be picked but are dropped here:
		// Italy at 07:00 yields drink_0700, which is not listed, so nothing is posted.
		List<String> allowed = new ArrayList<String>();
		allowed.add("drink_1150");
		allowed.add("drink_1400");
		allowed.add("drink_1600");
		allowed.add("sleep_2300");
		allowed.add("new_drink_0700");
		allowed.add("new_drink_0900");
		allowed.add("new_drink_1100");
		allowed.add("new_drink_1330");
		allowed.add("new_drink_1430");
		allowed.add("new_drink_1630");
		allowed.add("new_drink_1800");
		allowed.add("new_drink_2000");
		allowed.add("new_drink_2100");
		allowed.add("new_drink_2300");

		// A picker miss returns the "" passed in, which HeartUtils.isEmptyValue screens out before
		// the list lookup.
		if (!HeartUtils.isEmptyValue(key) && allowed.contains(key)){

			// The message map is built the first time an allowed key turns up, using this call's
			// context.
			text = (String) loadMessages(context).get(key);

		}

		Log.d("hinteeneco","onReceive: "+key+"----"+lastKey);

		// Posts only when there is text and the key differs from the last posted one, and lastKey
		// changes only after a post. Repeated calls inside the same slot minute therefore post
		// once, and a slot can post again only after this instance has posted a different key.
		if (!HeartUtils.isEmptyValue(text) && !key.equals(lastKey)) {
			
			showNotification(text, context);
			lastKey = key;

		}

		
	}

	/**
	 * Italy 12-hour schedule. Calendar.HOUR gives 0 to 11, so x counts minutes since midnight in
	 * the morning and minutes since noon in the afternoon. The PM branch uses afternoon numbers:
	 * 13:00 is x = 60 and gives drink_1400.
	 */
	public String pickKeyItaly12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);
		
		int x = (hour*60+minute);
		
		// AM or PM comes from a fresh GregorianCalendar for the current time in the default time
		// zone, not from the shared calendar.
		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){
			
				if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
					key = "drink_0700";
				} else if (x>(480-tolerance) && x<(480+tolerance)  ){
					key = "drink_0840";
				}else if (x>(660-tolerance) && x<(660+tolerance)  ){
					key = "drink_1000";
				}else if (x>(720-tolerance) && x<(720+tolerance)  ){
					key = "drink_1150";
				}
			
		}else{

			// Noon reads as hour 0 with Calendar.HOUR, so 12:00 gives x = 0 and drink_1150.
			if (x>(0-tolerance) && x<(0+tolerance)  ){//12:00
				key = "drink_1150";
			}else if (x>(60-tolerance) && x<(60+tolerance)  ){//13:00
				key = "drink_1400";
			}else if (x>(30-tolerance) && x<(30+tolerance)  ){
				key = "dinner_1200";
			}else if (x>(180-tolerance) && x<(180+tolerance)  ){//15:00
				key = "drink_1600";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_1750";
			}else if (x>(450-tolerance) && x<(450+tolerance)  ){//19:30
				key = "dinner_1800";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "drink_2200";
			}else if (x>(630-tolerance) && x<(630+tolerance)  ){//22:30
				key = "sleep_2300";		
			}
			
		}

		return key;
		
	}

	/**
	 * Denmark 12-hour schedule. Its minutes and keys match the Italy, Netherlands and France
	 * 12-hour pickers; the noon check at x = 0 comes last in its PM chain, which does not change
	 * the result because the minutes are distinct.
	 */
	public String pickKeyDenmark12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "drink_0700";
			} else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "drink_0840";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "drink_1000";
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){
				key = "drink_1150";
			}

		}else{

			if (x>(60-tolerance) && x<(60+tolerance)  ){//13:00
				key = "drink_1400";
			}else if (x>(30-tolerance) && x<(30+tolerance)  ){
				key = "dinner_1200";
			}else if (x>(180-tolerance) && x<(180+tolerance)  ){//15:00
				key = "drink_1600";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_1750";
			}else if (x>(450-tolerance) && x<(450+tolerance)  ){//19:30
				key = "dinner_1800";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "drink_2200";
			}else if (x>(630-tolerance) && x<(630+tolerance)  ){//22:30
				key = "sleep_2300";
			}else if (x>(0-tolerance) && x<(0+tolerance)  ){//12:00
				key = "drink_1150";
			}

		}

		return key;

	}

	/**
	 * Netherlands 12-hour schedule. At 22:30 Calendar.HOUR is 10 and the minute is 30, so x = 630
	 * in the PM branch gives sleep_2300, one of the keys checkAndNotify shows.
	 */
	public String pickKeyNetherlands12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "drink_0700";
			} else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "drink_0840";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "drink_1000";
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){
				key = "drink_1150";
			}

		}else{

			if (x>(60-tolerance) && x<(60+tolerance)  ){//13:00
				key = "drink_1400";
			}else if (x>(30-tolerance) && x<(30+tolerance)  ){
				key = "dinner_1200";
			}else if (x>(180-tolerance) && x<(180+tolerance)  ){//15:00
				key = "drink_1600";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_1750";
			}else if (x>(450-tolerance) && x<(450+tolerance)  ){//19:30
				key = "dinner_1800";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "drink_2200";
			}else if (x>(630-tolerance) && x<(630+tolerance)  ){//22:30
				key = "sleep_2300";
			}else if (x>(0-tolerance) && x<(0+tolerance)  ){//12:00
				key = "drink_1150";
			}

		}

		return key;

	}

	/**
	 * Germany 12-hour schedule. AM: drink_1150 at 10:00 (x = 600). PM: drink_1400 at 13:00 (60),
	 * drink_1600 at 15:00 (180) and sleep_2300 at 21:00 (540). These line up with the Germany
	 * 24-hour minutes 600, 780, 900 and 1260.
	 */
	public String pickKeyGermany12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();

		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "drink_0700";
			} else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "drink_0840";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "drink_1000";
			}else if (x>(600-tolerance) && x<(600+tolerance)  ){
				key = "drink_1150"; //-- > 10:00
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){
				key = "dinner_1200";// --> 12:00
			}

		}else{

			if (x>(60-tolerance) && x<(60+tolerance)  ){
				key = "drink_1400";
			}else if (x>(180-tolerance) && x<(180+tolerance)  ){//15:00
				key = "drink_1600";
			}else if (x>(120-tolerance) && x<(120+tolerance)  ){//14:00
				key = "drink_1750";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "dinner_1800";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_2200";
			}else if (x>(540-tolerance) && x<(540+tolerance)  ){//21:00
				key = "sleep_2300";
			}
		}

		return key;

	}

	/**
	 * UK 12-hour schedule. AM: drink_1150 at 11:30 (x = 690). PM: drink_1400 at 13:00 (60),
	 * drink_1600 at 14:00 (120) and sleep_2300 at 22:00 (600), the same wall-clock times as
	 * pickKeyUk24h.
	 */
	public String pickKeyUk12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "drink_0700";
			} else if (x>(450-tolerance) && x<(450+tolerance)  ){
				key = "drink_0840";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "drink_1000";
			}else if (x>(690-tolerance) && x<(690+tolerance)  ){
				key = "drink_1150";
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){
				key = "dinner_1200";
			}

		}else{

			if (x>(60-tolerance) && x<(60+tolerance)  ){
				key = "drink_1400";
			}else if (x>(120-tolerance) && x<(120+tolerance)  ){
				key = "drink_1600";
			}else if (x>(540-tolerance) && x<(540+tolerance)  ){
				key = "drink_1750";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "dinner_1800";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_2200";
			}else if (x>(600-tolerance) && x<(600+tolerance)  ){//22:00
				key = "sleep_2300";
			}
		}

		return key;

	}

	/**
	 * France 12-hour schedule, with the same table as the Italy 12-hour one. At 15:00
	 * Calendar.HOUR is 3, so x = 180 and the result is drink_1600.
	 */
	public String pickKeyFrance12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "drink_0700";
			} else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "drink_0840";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "drink_1000";
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){
				key = "drink_1150";
			}

		}else{

			if (x>(60-tolerance) && x<(60+tolerance)  ){//13:00
				key = "drink_1400";
			}else if (x>(30-tolerance) && x<(30+tolerance)  ){
				key = "dinner_1200";
			}else if (x>(180-tolerance) && x<(180+tolerance)  ){//15:00
				key = "drink_1600";
			}else if (x>(240-tolerance) && x<(240+tolerance)  ){//16:00
				key = "drink_1750";
			}else if (x>(450-tolerance) && x<(450+tolerance)  ){//19:30
				key = "dinner_1800";
			}else if (x>(300-tolerance) && x<(300+tolerance)  ){//17:00
				key = "drink_2200";
			}else if (x>(630-tolerance) && x<(630+tolerance)  ){//22:30
				key = "sleep_2300";
			}else if (x>(0-tolerance) && x<(0+tolerance)  ){//12:00
				key = "drink_1150";
			}

		}

		return key;

	}

	/**
	 * Spain 12-hour schedule. Unlike the others, drink_1400 sits in the AM branch at 10:30 (x =
	 * 630), while drink_1150 is in the PM branch at 13:30 (x = 90). 18:00 reads as HOUR 6, so x =
	 * 360 gives drink_1600.
	 */
	public String pickKeySpain12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(480-tolerance) && x<(480+tolerance)  ){//8:00
				key = "drink_0700";
			} else if (x>(540-tolerance) && x<(540+tolerance)  ){
				key = "drink_0840";
			}else if (x>(720-tolerance) && x<(720+tolerance)  ){//12:00
				key = "drink_1000";
			}else if (x>(630-tolerance) && x<(630+tolerance)  ){
				key = "drink_1400";
			}

		}else{

			if (x>(360-tolerance) && x<(360+tolerance)  ){//6:00
				key = "drink_1600";
			}else if (x>(90-tolerance) && x<(90+tolerance)  ){
				key = "drink_1150";
			}else if (x>(120-tolerance) && x<(120+tolerance)  ){
				key = "dinner_1200";
			}else if (x>(270-tolerance) && x<(270+tolerance)  ){
				key = "drink_1750";
			}else if (x>(540-tolerance) && x<(540+tolerance)  ){
				key = "dinner_1800";
			}else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "drink_2200";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "sleep_2300";
			}
		}

		return key;

	}

	/**
	 * Israel 12-hour schedule, and the 12-hour fallback for any country without its own picker. It
	 * returns only new_drink keys, all of which checkAndNotify shows. AM slots are 07:00, 09:00
	 * and 11:00; PM slots run from 13:30 (x = 90) to 23:00 (x = 660).
	 */
	public String pickKeyIsrael12h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);

		GregorianCalendar greg = new GregorianCalendar();
		// Same AM/PM split as the other 12-hour pickers: 20:00 reads as HOUR 8, so x = 480 in the
		// PM branch gives new_drink_2000.
		if (greg.get(Calendar.AM_PM)==GregorianCalendar.AM){

			if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
				key = "new_drink_0700";
			} else if (x>(540-tolerance) && x<(540+tolerance)  ){
				key = "new_drink_0900";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){//11:00
				key = "new_drink_1100";
			}
		}else{

			//13:30
			if (x>(90-tolerance) && x<(90+tolerance)  ){//1:30
				key = "new_drink_1330";
			}else if (x>(150-tolerance) && x<(150+tolerance)  ){
				key = "new_drink_1430";
			}else if (x>(270-tolerance) && x<(270+tolerance)  ){
				key = "new_drink_1630";
			}else if (x>(360-tolerance) && x<(360+tolerance)  ){// 6
				key = "new_drink_1800";
			}else if (x>(480-tolerance) && x<(480+tolerance)  ){
				key = "new_drink_2000";
			}else if (x>(540-tolerance) && x<(540+tolerance)  ){
				key = "new_drink_2100";
			}else if (x>(660-tolerance) && x<(660+tolerance)  ){
				key = "new_drink_2300";
			}
		}

		return key;

	}


	/**
	 * Israel 24-hour schedule, and the 24-hour fallback for other countries. It has ten one-minute
	 * slots from 07:00 (x = 420) to 23:00 (x = 1380), each mapped to the new_drink key named after
	 * its time; for example, 16:30 gives x = 990 and new_drink_1630.
	 */
	public String pickKeyIsrael24h(String key){

		int hour = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
		int minute = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE);
		int seconds = DateUtil2.getCalendarField(calendar, System.currentTimeMillis(), Calendar.SECOND);

		int x = (hour*60+minute);


		if (x>(420-tolerance) && x<(420+tolerance)  ){//7:00
			key = "new_drink_0700";
		} else if (x>(540-tolerance) && x<(540+tolerance)  ){//9:00
			key = "new_drink_0900";
		}else if (x>(660-tolerance) && x<(660+tolerance)  ){//11:00
			key = "new_drink_1100";
		}else if (x>(810-tolerance) && x<(810+tolerance)  ){//13:30
			key = "new_drink_1330";
		}else if (x>(870-tolerance) && x<(870+tolerance)  ){//14:30
			key = "new_drink_1430";
		}else if (x>(990-tolerance) && x<(990+tolerance)  ){//16:30
			key = "new_drink_1630";
		}else if (x>(1080-tolerance) && x<(1080+tolerance)  ){//18:00
			key = "new_drink_1800";
		}else if (x>(1200-tolerance) && x<(1200+tolerance)  ){//20:00
			key = "new_drink_2000";
		}else if (x>(1260-tolerance) && x<(1260+tolerance)  ){//21:00
			key = "new_drink_2100";
		}else if (x>(1380-tolerance) && x<(1380+tolerance)  ){//23:00
			key = "new_drink_2300";
		}

		return key;

	}


}
