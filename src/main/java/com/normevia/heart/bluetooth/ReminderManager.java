/*
 * Builds a weekday-keyed table of sport clock reminders from the stored sport groups of the
 * current user and device. On each checkReminders call it shows a notification for every reminder
 * due this minute. getReminders fills the table lazily and reloads it whenever it is empty, and
 * calling loadReminders again rebuilds it. Per-minute state on the shared instance keeps repeated
 * checks within one minute from notifying the same title twice.
 */
package com.normevia.heart.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;

import com.normevia.heart.R;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.ReminderItem;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.receiver.DrinkReminder;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ReminderManager {

	private static ReminderManager instance = null;

	public static ReminderManager getInstance() {

		if (instance == null) {

			instance = new ReminderManager();
		}
		return instance;
	}

	/**
	 * Keyed by the bit indexes of a group's weekRepeat value; each list holds the reminders for
	 * that key.
	 */
	private HashMap<Integer, ArrayList<ReminderItem>> reminders = null;

	private Calendar calendar = null;

	// 提醒容差（分钟）
	private int toleranceMinutes = 1;

	private String lastTitle = "";

	// 当前分钟内已提醒过的主题
	private HashSet<String> shownTitles = new HashSet<String>();

	// 上次检查时的分钟数，换了一分钟就清空 lastTitle
	private int lastMinutes = -1;

	private ReminderManager() {

	}

	/**
	 * Rebuilds the table in place: clearing it first drops groups that were switched off or
	 * deleted. An exception ends the loop and keeps whatever was added before it.
	 */
	@SuppressLint("UseSparseArrays")
	public void loadReminders(Context context) {
		try {

			if (reminders == null) {

				reminders = new HashMap<Integer, ArrayList<ReminderItem>>();
			}

			reminders.clear();
			
			Session session = ZeronerMyApplication.getInstance().getSession();
			
			String bluetoothDeviceId = session.getBluetoothDeviceId();
			
			List<TbV3SportGroupModel> models = SportGroupDao.getInstance()
					.findAllOrderedBySportType(String.valueOf(session.getUid()), bluetoothDeviceId);

			for (TbV3SportGroupModel model : models) {

				// Only models with clockSwitch 1 are included. Each weekday bit set in weekRepeat
				// becomes a map key.
				if (model.getClockSwitch() == 1) {

					ArrayList<Integer> days = HeartUtils
							.getSetBitIndexes(model.getWeekRepeat());

					for (int i = 0; days != null && i < days.size(); i++) {

						if (reminders.containsKey(days.get(i))) {

							ArrayList<ReminderItem> items = reminders.get(days
									.get(i));

							if (items == null) {

								items = new ArrayList<ReminderItem>();
							}

							SportNewType type = HeartUtils
									.getSportTypeByValue(model.getSportType());

							// Groups whose sport type has no known value are skipped, so they
							// never produce a reminder.
							if (type != null) {

								items.add(new ReminderItem(context.getString(
										R.string.clock_time_title,
										context.getString(type.getSportName())),
										model.getClockTime(), model.getId(),
										model.getDefaultSport() == 1));

								reminders.put(days.get(i), items);
							}
						} else {

							SportNewType type = HeartUtils
									.getSportTypeByValue(model
											.getSportType());

							if (type != null) {

								ArrayList<ReminderItem> items = new ArrayList<ReminderItem>();

								items.add(new ReminderItem(context.getString(
										R.string.clock_time_title,
										context.getString(type.getSportName())),
										model.getClockTime(), model.getId(),
										model.getDefaultSport() == 1));

								reminders.put(days.get(i), items);
							}
						}

					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reloads from the database whenever the table is empty, so with no enabled groups every call
	 * queries again.
	 */
	public HashMap<Integer, ArrayList<ReminderItem>> getReminders() {

		if (reminders == null) {

			reminders = new HashMap<Integer, ArrayList<ReminderItem>>();
		}

		if (reminders.isEmpty()) {

			loadReminders(ZeronerMyApplication.getInstance());
		}

		return reminders;
	}

	public void checkReminders(Context context) {

		int day = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DAY_OF_WEEK);

		// A result of 1 becomes key 6 and 7 becomes key 0, while 0 is kept, so the key counts in
		// the opposite direction before the lookup.
		if (day != 0) {

			day = 7 - day;
		}

		if (getReminders().containsKey(day)) {

			ArrayList<ReminderItem> items = getReminders().get(day);

			if (calendar == null) {

				calendar = Calendar.getInstance();
			}

			// Minutes since midnight, e.g. 08:30 gives 8 * 60 + 30 = 510, the scale each item's
			// time is compared on.
			int currentMinutes = DateUtil2.getCalendarField(calendar,
					System.currentTimeMillis(), Calendar.HOUR_OF_DAY)
					* 60
					+ DateUtil2.getCalendarField(calendar,
							System.currentTimeMillis(), Calendar.MINUTE);

			// Entering a new minute forgets which titles were shown, so the next minute can notify
			// again.
			if (currentMinutes != lastMinutes) {

				lastTitle = "";
				shownTitles.clear();
				lastMinutes = currentMinutes;
			}

			for (int i = 0; items != null && i < items.size(); i++) {

				// Both bounds are exclusive, so with a tolerance of 1 only an exact match passes:
				// an item at 510 fires when currentMinutes is 510 and is skipped at 509 or 511.
				ReminderItem reminderItem = items.get(i);

				// 不在时间区间，跳过
				if (currentMinutes <= reminderItem.getTime() - toleranceMinutes
						|| currentMinutes >= reminderItem.getTime() + toleranceMinutes) {

					continue;
				}

				// 同一分钟内同一主题的提醒不再重复
				if (shownTitles.contains(reminderItem.getTitle())) {

					continue;
				}

				// Groups with the same sport type share a title, so only the first of them
				// notifies in a given minute.
				DrinkReminder.showNotification(reminderItem.getTitle(), context);

				lastTitle = reminderItem.getTitle();
				shownTitles.add(lastTitle);
			}
		}
	}
}
