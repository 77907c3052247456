/*
 * Shows one day's hourly heart-rate chart with previous/next-day navigation, a list of every
 * recorded day, and two fragments at the top. initView reads the "datevalue" extra as yyyyMMdd and
 * draws that day from HeartRateRepository for the session's user and device. It then wires the
 * clicks, builds the day list and, on first creation only, adds the fragments. Navigation moves
 * dateValue, holds it at or before today and sends a CMD_PROJECT_PUBLIC notification of type
 * 1048637; a RES_PROJECT_PUBLIC notification of that type redraws the chart from its "data_value"
 * date. Tapping a row opens DetailHeartDetailAct for that row's date.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.adapter.HeartHistoryAdapter;
import com.normevia.heart.command.HeartDataCmd;
import com.normevia.heart.fragment.main.home.HomeTopHeartFragment;
import com.normevia.heart.fragment.main.home.HomeTopNormalFragment;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.ItemEntry;
import com.normevia.heart.ui.HeartChart;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_heart_details)
public class DetailHeartAct extends PELMENEXBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	@EWidget(id = R.id.heart_back)
	Button backButton;

	@EWidget(id = R.id.title)
	TextView titleView;

	@EWidget(id = R.id.nextButton)
	ImageView nextButton;

	@EWidget(id = R.id.preButton)
	ImageView preButton;

	/**
	 * Replaced on every chart load by the repository's hourly values, or by a single 0 when the
	 * repository returns null, so the chart always receives a non-empty list.
	 */
	List<Integer> chartValues = new ArrayList<Integer>();
	@EWidget(id = R.id.heart_listView)
	ListView listView;
	/**
	 * The day being shown, as a yyyyMMdd string; it is set from the intent in initView and moved
	 * by the previous/next buttons.
	 */
	private String dateValue = "";
	/**
	 * Only "TAG_DATE_DAY" is handled anywhere, and this field is never reassigned, so the day
	 * branches in the navigation methods always run.
	 */
	private String dateTag = "TAG_DATE_DAY";

	private List<String> dateList = new ArrayList<String>();

	@Override
	public String[] listNotificationInterests() {

		return new String[]{
				"RES_PROJECT_PUBLIC",
				"RES_GET_BOTTOM_HEART"};
	}

	@Override
	public void handNotification(INotification arg0) {
		// Two names are routed: bottom-heart results go to a handler with an empty body, and
		// public results are split by type.
		if ("RES_GET_BOTTOM_HEART".equals(arg0.getName())) {
			handleBottomHeart(arg0);
		} else if ("RES_PROJECT_PUBLIC".equals(arg0.getName())) {
			switch (arg0.getType()) {
				// The notification object's string form is taken as a yyyyMMdd date and drawn
				// directly.
				case 1048636: {
					loadChartData(arg0.getObj().toString());

					break;
				}
				case 1048637: {
					Log.d("sendEmptyMessage1",
							"HeartChart: 结束还在日期变换触发");
					refreshChartFromNotification(arg0);

					break;

				}

			}
		}
	}

	/**
	 * Expects the object to be a HashMap<String, String> holding a yyyyMMdd "data_value", the same
	 * map shape that sendDateNotification builds. Apart from enabling and fetching the drawing
	 * cache after setData, it draws the chart exactly as loadChartData does.
	 */
	private void refreshChartFromNotification(INotification arg0) {// 计算一天24小时的值
		long date = DateUtil2
				.parseToMillis(((HashMap<String, String>) arg0.getObj())
								.get("data_value"),
						"yyyyMMdd");
		// getCalendarField needs a Calendar, so one shared instance is created on first use.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		long dateNumber = Long.parseLong(DateUtil2.formatDate(date,
				"yyyyMMdd"));
		int y = DateUtil2.getCalendarField(calendar, date, Calendar.YEAR);
		int m = DateUtil2.getCalendarField(calendar, date, Calendar.MONTH);
		int d = DateUtil2
				.getCalendarField(calendar, date, Calendar.DAY_OF_MONTH);

		Session s = ZeronerMyApplication.getInstance().getSession();

		if (chartValues != null) {
			chartValues.clear();
		}
		chartValues = HeartRateRepository.getInstance().getHeartRateHours(y, m,
				d, s.getUid() + "", s.getBluetoothDeviceId());
		HeartChart chart = (HeartChart) findViewById(R.id.heart_chart_details);
		// A null result (no hours stored) becomes a single 0 so setData never gets null.
		if (chartValues == null) {
			chartValues = new ArrayList<Integer>();
			chartValues.add(0);
		}

		chart.setData(chartValues);

		chart.setDrawingCacheEnabled(true);
		chart.getDrawingCache();
	}

	/**
	 * @param dataFormat yyyyMMdd
	 */
	private void loadDate(String dataFormat) {
		// Null or empty input skips loading, which also leaves calendar uncreated.
		if (dataFormat == null || dataFormat.equals("")) {
			return;
		}
		loadChartData(dataFormat);
	}
	/**
	 * 加载某一天的图表数据
	 *
	 * @param date yyyyMMdd
	 */
	private void loadChartData(String date) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		// Splits the date into year, month and day for the repository's hourly query.
		long a = DateUtil2.parseToMillis(date, "yyyyMMdd");

		long dateNumber = Long.parseLong(DateUtil2.formatDate(a,
				"yyyyMMdd"));
		int y = DateUtil2.getCalendarField(calendar, a, Calendar.YEAR);
		int m = DateUtil2.getCalendarField(calendar, a, Calendar.MONTH);
		int d = DateUtil2.getCalendarField(calendar, a, Calendar.DAY_OF_MONTH);

		Session s = ZeronerMyApplication.getInstance().getSession();

		if (chartValues != null) {
			chartValues.clear();
		}
		chartValues = HeartRateRepository.getInstance().getHeartRateHours(y, m,
				d, s.getUid() + "", s.getBluetoothDeviceId());
		HeartChart chart = (HeartChart) findViewById(R.id.heart_chart_details);
		if (chartValues == null) {
			chartValues = new ArrayList<Integer>();
			chartValues.add(0);

		}

		chart.setData(chartValues);
	}

	/**
	 * 底部心跳
	 *
	 * @param arg0
	 */
	private void handleBottomHeart(INotification arg0) {
	}

	/**
	 * 更新日期显示
	 *
	 * @param dateTag
	 */
	private void updateDateView(String dateTag) {
		String currentDate = null;
		if (dateTag.equals("TAG_DATE_DAY")) {
			currentDate = DateUtil2
					.formatDate(System.currentTimeMillis(), "yyyyMMdd");
			int currentDateValue = HeartUtils.parseIntOrDefault(currentDate, 0);
			// An empty date falls back to today.
			if (HeartUtils.isEmptyValue(dateValue)) {//取空，则取当前日期
				dateValue = String.valueOf(currentDateValue);
			}
			// Fixed-width yyyyMMdd strings compare in date order as integers, because year, month
			// and day sit most significant first. So any date at or after today is pulled back to
			// today and the next button is hidden.
			int dateValueInt = HeartUtils.parseIntOrZero(dateValue);
			if (dateValueInt >= currentDateValue) {
				dateValue = String.valueOf(currentDateValue);
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
			titleView.setText(HeartUtils.convertDateFormat(dateValue, "dd-MM-yyyy"));
			// Sends the new date out; the chart changes when the type 1048637 notification comes
			// back through handNotification.
			sendDateNotification(dateTag, dateValue);
		}
	}

	/**
	 * Shared with loadHeartItems, which uses it without a null check. initView therefore runs
	 * loadDate, which creates it, before readDateExtra.
	 */
	Calendar calendar = null;
	List<Integer> dayValues = new ArrayList<Integer>();
	List<ItemEntry> heartItems = new ArrayList<ItemEntry>();
	String[] weekDays = new String[] { "Mon", "Tue", "Wed", "Thu", "Fri",
			"Sat", "Sun" };

	private void showHeartList() {
		// An empty list only shows a toast and leaves the ListView without an adapter.
		if (heartItems == null || heartItems.size() == 0) {
			showToast(getResources().getString(R.string.no_data));
		} else {
			// The first entry is dropped if its name equals the current date as
			// DateUtil2.getCurrentDate formats it.
			if (heartItems.get(0).getName().equals(DateUtil2.getCurrentDate())) {
				heartItems.remove(0);
			}
			// Walks backwards so that remove(i) cannot shift entries that have not been checked
			// yet. Each name must parse as an int, and names later than today are dropped.
			for (int i = heartItems.size() - 1; i >= 0; i--) {

				Log.d("hinyteen", "setView: " + heartItems.get(i).getName());
				if (Integer.parseInt(heartItems.get(i).getName()) > DateUtil2.getTodayInt()) {
					Log.d("hinyteen","delete error date: " + Integer.parseInt(heartItems.get(i).getName()));
					heartItems.remove(i);
				}
			}
			HeartHistoryAdapter adapter = new HeartHistoryAdapter(heartItems,
					this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	/**
	 * 读取日期extra
	 */
	private void readDateExtra() {
		// Appends to heartItems, so a second call would duplicate every day in the list.
		loadHeartItems();
		dateValue = getIntent().getExtras().getString("datevalue");//日期
	}

	/**
	 * 加载心跳记录
	 */
	private void loadHeartItems() {
		Session s = ZeronerMyApplication.getInstance().getSession();
		ArrayList<String> aList = HeartRateRepository.getInstance()
				.getHeartRateDates(s.getUid() + "", s.getBluetoothDeviceId());
		if (aList == null) {
			// No recorded dates: the list stays empty and showHeartList will show a second no-data
			// toast.
			dayValues = new ArrayList<Integer>();

			showToast(getResources().getString(R.string.no_data));
		} else {
			for (int i = 0; i < aList.size(); i++) {

				long date = DateUtil2.parseToMillis(aList.get(i),
						"yyyyMMdd");
				int y = DateUtil2.getCalendarField(calendar, date, Calendar.YEAR);
				int m = DateUtil2.getCalendarField(calendar, date, Calendar.MONTH);
				int d = DateUtil2
						.getCalendarField(calendar, date, Calendar.DAY_OF_MONTH);

				// Each recorded date gets its own fetch of hourly values, which is wrapped with
				// its weekday label in one list row.
				dayValues = HeartRateRepository.getInstance().getHeartRateHours(
						y, m, d, s.getUid() + "", s.getBluetoothDeviceId());
				String dateDisplay = DateUtil2.getWeekdayNameOf(aList.get(i), this);
				ItemEntry currentItem = new ItemEntry(aList.get(i), dateDisplay,
						dayValues, this);
				heartItems.add(currentItem);
			}
		}
	}

	/**
	 * 显示上一天的图表数据

	 */
	private void showPreviousDay() {
		if (dateTag.equals("TAG_DATE_DAY")) {
			// There is no lower bound, and going back always makes "next" possible again.
			dateValue = DateUtil2.getPreviousDay(dateValue,
					"yyyyMMdd");
			nextButton.setVisibility(View.VISIBLE);
		}

		updateDateView(dateTag);
	}



	/**
	 * 显示下一天图表
	 */
	private void showNextDay() {

		if (dateTag.equals("TAG_DATE_DAY")) {
			dateValue = DateUtil2.getNextDay(dateValue,
					"yyyyMMdd");
			int currentDateValue = HeartUtils.parseIntOrDefault(
					DateUtil2.formatDate(System.currentTimeMillis(),
							"yyyyMMdd"), 0);
			int dateValueInt = HeartUtils.parseIntOrDefault(dateValue, 0);


			// Stepping past today clamps to today, the same rule updateDateView then applies
			// again.
			if (dateValueInt >= currentDateValue) {
				dateValue = String.valueOf(currentDateValue);
				nextButton.setVisibility(View.GONE);
			}
		}

		updateDateView(dateTag);
	}


	public void updateNextButton() {
		String currentDate = null;
		// Compares references. This holds because dateTag is only ever assigned the same interned
		// literal.
		if (dateTag == "TAG_DATE_DAY") {
			currentDate = DateUtil2.formatDate(System.currentTimeMillis(),
					"yyyyMMdd");
			Log.d("currentDate", "initOtherWeiget: " + currentDate);
			if (HeartUtils.parseIntOrZero(dateValue) >= HeartUtils
					.parseIntOrZero(currentDate)) {
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}

		}
	}

	public void sendDateNotification(String date, String number) {
		HashMap<String, String> params = new HashMap<String, String>();
		// "key" carries the tag and "data_value" the yyyyMMdd date; refreshChartFromNotification
		// reads the latter back.
		params.put("key", date);// 日/月/周

		params.put("data_value", number);// 日期
		sendNotification(new Notification("CMD_PROJECT_PUBLIC",
				mediatorName, 1048637, params));
	}


	public void bindClickListeners() {
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the next button on every resume, since today may have advanced while the
		// screen was away.
		updateNextButton();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.heart_back: {
				Log.d("MYCollections", "initView: enterthis");
				finish();
				break;
			}
			case R.id.preButton:

				showPreviousDay();
				break;

			case R.id.nextButton:
				showNextDay();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent(this, DetailHeartDetailAct.class);
		// The adapter was built from heartItems, so the clicked position indexes the same list.
		if (heartItems != null) {
			intent.putExtra("dateposition", heartItems.get(arg2).getName());
		}
		startActivity(intent);
	}

	@Override
	public void initView(View view, Bundle arg1) {
		listView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		dateValue = getIntent().getExtras().getString("datevalue");
		titleView.setText(HeartUtils.convertDateFormat(dateValue, "dd-MM-yyyy"));
		listView.setOnItemClickListener(this);

		// Must run before readDateExtra, because it is what creates calendar.
		loadDate(dateValue);
		bindClickListeners();

		readDateExtra();
		showHeartList();
		// the heart-zone card and the day's web chart, for the day shown here (restored ones are kept)
		if (arg1 == null) {
			Bundle args = new Bundle();
			// Both fragments share one Bundle carrying the tag, the shown date and
			// "TAG_BOTTOM_SPORT".
			args.putSerializable("dateType", dateTag);
			args.putString("tempDate", dateValue);
			args.putString("key", "TAG_BOTTOM_SPORT");
			HomeTopHeartFragment heartCard = new HomeTopHeartFragment();
			heartCard.setArguments(args);
			HomeTopNormalFragment webChart = new HomeTopNormalFragment();
			webChart.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.topMiddleView, heartCard).add(R.id.topNormalView, webChart).commit();
		}

	}

	@Override
	public void registNotifications() {
		// HeartDataCmd handles CMD_GET_BOTTOM_HEART; removeNotifications unregisters the same
		// name.
		registNotification("CMD_GET_BOTTOM_HEART", new HeartDataCmd());
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_BOTTOM_HEART");

	}

}
