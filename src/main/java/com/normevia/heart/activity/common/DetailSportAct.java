/*
 * Shows step, time, distance and calorie totals for one week or one month, with a week or month
 * chart fragment above them and previous and next buttons for moving between periods. The fields
 * dateType, TempWeek, TempMonth, year and sportType hold the selected period and metric. Each
 * navigation step updates these fields and then calls refreshDateLabel, which rewrites the title,
 * decides whether the next button is visible and requests the bottom totals. Replies arrive
 * through handNotification: RES_GET_BOTTOM_SPORT_DATA fills the four values, and
 * RES_PROJECT_PUBLIC either switches between week and month or triggers a delayed
 * CMD_GET_BOTTOM_SPORT_DATA request.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.BottomSportCmd;
import com.normevia.heart.fragment.main.home.HomeTopSportMonthFragment;
import com.normevia.heart.fragment.main.home.HomeTopSportWeekFragment;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 首页 运动明细
 */
@ELayout(Layout = R.layout.activity_detailsport)
public class DetailSportAct extends PELMENEXBaseAct implements View.OnClickListener {
	@EWidget(id = R.id.nextButton)
	private ImageView nextButton;
	@EWidget(id = R.id.preButton)
	private ImageView preButton;
	@EWidget(id = R.id.ivLeft)
	private ImageView ivLeft;
	@EWidget(id = R.id.title)
	TextView title;
	@EWidget(id = R.id.tv_avgTime)
	TextView tv_avgTime;
	@EWidget(id = R.id.tv_avgStep)
	TextView tv_avgStep;
	@EWidget(id = R.id.total_distance)
	TextView total_distance;
	@EWidget(id = R.id.total_Calorie)
	TextView total_Calorie;
	@EWidget(id = R.id.txt_avgStep)
	TextView txt_avgStep;
	@EWidget(id = R.id.txt_avgTiime)
	TextView txt_avgTiime;
	@EWidget(id = R.id.txt_distance)
	TextView txt_distance;
	@EWidget(id = R.id.txt_cal)
	TextView txt_cal;
	@EWidget(id = R.id.ll_time)
	LinearLayout ll_time;
	private HomeTopSportWeekFragment homeMainTopSportFragment;
	private HomeTopSportMonthFragment mHomeTopSportMonthFragment;
	/**
	 * Start of the selected week as DateUtil2 returns it. It is compared with getCurrentWeekStart
	 * to decide whether next is shown, and it is sent as data_value for week requests.
	 */
	private String TempWeek = "";
	private String TempDate = "";
	/**
	 * Selected month, where 0 means not chosen yet; refreshDateLabel replaces 0 with the current
	 * month before it is shown or sent.
	 */
	private int TempMonth = 0;
	/**
	 * Year of the selected period. It is reset from the clock in initView, parsed from the week
	 * end in refreshDateLabel, taken from incoming payloads, and moved by one when month
	 * navigation wraps.
	 */
	private int year = 2017;
	/**
	 * Holds either "TAG_DATE_WEEK" or "TAG_DATE_MONTH"; for any other value refreshDateLabel
	 * returns without sending a request.
	 */
	private String dateType = "TAG_DATE_WEEK";
	/**
	 * Tag of the chart fragment on display, saved in onSaveInstanceState so the same fragment is
	 * chosen after recreation.
	 */
	private String key = weekTag;
	/**
	 * Metric sent with every data request; onClick sets it to steps, time, cal or distance.
	 */
	private String sportType = "steps";
	public static String weekTag = "TAG_TOP_WEEK_DATA";
	public static String monthTag = "TAG_TOP_MONTH_DATA";

	@Override
	public void registNotifications() {
		// Routes CMD_GET_BOTTOM_SPORT_DATA, which sendSportDataRequest sends, to BottomSportCmd;
		// removeNotifications undoes this.
		registNotification("CMD_GET_BOTTOM_SPORT_DATA", new BottomSportCmd());
	}

	@Override
	public void initView(View view, Bundle savedInstanceState) {
		setGuideMode(R.drawable.guide_sp);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment manager restores saved fragments itself, so they are fetched here with
		// getFragment rather than created a second time by switchFragment.
		if (savedInstanceState != null) {
			key = savedInstanceState.getString("key");
			mHomeTopSportMonthFragment = (HomeTopSportMonthFragment) fragmentManager.getFragment(savedInstanceState, monthTag);
			homeMainTopSportFragment = (HomeTopSportWeekFragment) fragmentManager.getFragment(savedInstanceState, weekTag);
			dateType = savedInstanceState.getString("dateType");
		}
		// TempWeek and TempMonth are not saved, so they always restart at the present, even when
		// the view type comes from saved state.
		initCurrentDates();
		bindClickListeners();
		// Must run after the dates are set, because the fragment arguments carry TempWeek and
		// TempMonth.
		switchFragment(key);
		// 日期类型标签
		refreshDateLabel(dateType);

		tv_avgStep.setTextColor(getResources().getColor(R.color.deep_yellow));
		ll_time.setVisibility(HeartUtils.isI3Model()?View.GONE:View.VISIBLE);
	}

	private void initCurrentDates() {
		TempDate = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
		TempMonth = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
		TempWeek = DateUtil2.getCurrentWeekStart();
		year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
	}

	/**
	 * Resets all four values and their labels to white, then colors only the chosen pair, so one
	 * metric is highlighted at a time.
	 */
	private void highlightSelected(TextView tvValue, TextView tvLabel) {
		tv_avgStep.setTextColor(getResources().getColor(R.color.white));
		tv_avgTime.setTextColor(getResources().getColor(R.color.white));
		total_Calorie.setTextColor(getResources().getColor(R.color.white));
		total_distance.setTextColor(getResources().getColor(R.color.white));
		txt_avgStep.setTextColor(getResources().getColor(R.color.white));
		txt_avgTiime.setTextColor(getResources().getColor(R.color.white));
		txt_cal.setTextColor(getResources().getColor(R.color.white));
		txt_distance.setTextColor(getResources().getColor(R.color.white));
		tvValue.setTextColor(getResources().getColor(R.color.deep_yellow));
		tvLabel.setTextColor(getResources().getColor(R.color.deep_yellow));
	}

	private void bindClickListeners() {
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		ivLeft.setOnClickListener(this);
		tv_avgTime.setOnClickListener(this);
		tv_avgStep.setOnClickListener(this);
		total_Calorie.setOnClickListener(this);
		total_distance.setOnClickListener(this);
	}

	/**
	 * Resets the year and the week or month to the present when the view type changes. The month
	 * here is Calendar.MONTH plus one, so March gives 3.
	 */
	private void updateDateFields(String dateType) {
		Calendar c = Calendar.getInstance();
		if ("TAG_DATE_WEEK".equals(dateType)) {
			year = c.get(Calendar.YEAR);
			TempWeek = DateUtil2.getCurrentWeekStart();
		} else {
			year = c.get(Calendar.YEAR);
			TempMonth = c.get(Calendar.MONTH) + 1;
		}
	}

	/**
	 * The payload's string form becomes dateType, and any value other than "TAG_DATE_WEEK" selects
	 * the month fragment. The fragment is switched before the dates are reset, so a fragment
	 * created here receives the earlier TempWeek and TempMonth.
	 */
	private void onDateTypeNotification(INotification noti) {
		if (noti.getObj() != null) {
			dateType = noti.getObj().toString();
			String fragmentTag = "TAG_DATE_WEEK".equals(dateType) ? weekTag : monthTag;
			switchFragment(fragmentTag);
			updateDateFields(dateType);
			refreshDateLabel(dateType);
		}
	}

	/**
	 * Every date change ends here, and this is where the bottom data request is sent. For months,
	 * TempMonth is clamped so it never passes the current month of the current year, and next is
	 * hidden at that point.
	 */
	private void refreshDateLabel(String dateType) {
		String value;
		if (dateType.equals("TAG_DATE_MONTH")) {
			int currentMonth = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
			int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
			if (TempMonth == 0) {
				TempMonth = currentMonth;
			}
			if (TempMonth >= currentMonth && currentYear == year) {
				TempMonth = currentMonth;
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
			// Pads single-digit months: TempMonth 3 gives "03." followed by the year, while 11
			// gives "11.".
			title.setText((TempMonth > 9 ? TempMonth : ("0" + TempMonth)) + "." + year);
			value = String.valueOf(TempMonth);
		} else if (dateType.equals("TAG_DATE_WEEK")) {
			if (DateUtil2.getCurrentWeekStart().equals(TempWeek)) {
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
			title.setText(DateUtil2.formatDisplayDate(DateUtil2.getWeekStart(TempWeek), this) + " - " + DateUtil2.formatDisplayDate(DateUtil2.getWeekEnd(TempWeek), this));
			value = String.valueOf(TempWeek);
			// year is parsed from the first four characters of the week-end string, so those
			// characters must be digits.
			year = Integer.parseInt(DateUtil2.getWeekEnd(TempWeek).substring(0, 4));
		} else {
			return;
		}
		requestBottomData(dateType, value);
	}

	/**
	 * Each fragment is created once and afterwards shown or hidden rather than replaced, so it
	 * keeps its state across switches.
	 */
	private void switchFragment(String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		key = tag;
		// Arguments are attached only when a fragment is first created; a fragment that already
		// exists keeps the bundle it was made with.
		Bundle bundle = new Bundle();
		PELMENEXBaseFragment mFragment;
		bundle.putSerializable("dateType", dateType);
		bundle.putString("tempWeek",String.valueOf(TempWeek));
		bundle.putString("tempMonth", String.valueOf(TempMonth));
		bundle.putString("sportType", sportType);
		if (weekTag.equals(tag)) {
			if (homeMainTopSportFragment == null) {
				homeMainTopSportFragment = new HomeTopSportWeekFragment();
				bundle.putString("key", weekTag);
				homeMainTopSportFragment.setArguments(bundle);
				fragmentTransaction.add(R.id.topMiddleView, homeMainTopSportFragment, weekTag);
			}
			fragmentTransaction.show(homeMainTopSportFragment);
			// The other fragment is hidden only if it exists and is attached; on the first switch
			// it has not been created yet.
			if (mHomeTopSportMonthFragment != null && mHomeTopSportMonthFragment.isAdded()) {
				mFragment = mHomeTopSportMonthFragment;
				fragmentTransaction.hide(mFragment);
			}
		} else {
			if (mHomeTopSportMonthFragment == null) {
				mHomeTopSportMonthFragment = new HomeTopSportMonthFragment();
				bundle.putString("key", monthTag);
				mHomeTopSportMonthFragment.setArguments(bundle);
				fragmentTransaction.add(R.id.topMiddleView, mHomeTopSportMonthFragment, monthTag);
			}
			fragmentTransaction.show(mHomeTopSportMonthFragment);
			if (homeMainTopSportFragment != null && homeMainTopSportFragment.isAdded()) {
				mFragment = homeMainTopSportFragment;
				fragmentTransaction.hide(mFragment);
			}
		}
		fragmentTransaction.commit();
	}

	/**
	 * Expects a map whose "key", "YEAR" and "data_value" entries are strings, and "YEAR" must
	 * parse as an integer. The request runs 500 ms later on the main thread and reads the dateType
	 * and year fields at that time.
	 */
	private void onSportDataReceived(INotification noti) {
		if (noti.getObj() != null) {
			HashMap<String, Object> mhm = (HashMap<String, Object>) noti.getObj();
			dateType = (String) mhm.get("key");
			year = Integer.parseInt((String) mhm.get("YEAR"));
			final String value = (String) mhm.get("data_value");
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					sendSportDataRequest(dateType, value);
				}
			};
			handler.postDelayed(runnable, 500);
		}
	}

	/**
	 * YEAR is put as an Integer here, while requestBottomData and requestSportSummary send it as
	 * text.
	 */
	private void sendSportDataRequest(String key, String dateValue) {
		HashMap<String, Object> parame = new HashMap<String, Object>();
		parame.put("data_value", dateValue);
		parame.put("key", key);
		parame.put("YEAR", year);
		sendNotification(new Notification("CMD_GET_BOTTOM_SPORT_DATA", mediatorName, parame));
	}

	private void requestSportSummary(String sport_type) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("key", dateType);
		// In month view the month number is sent as text, for example "7"; in any other view
		// TempWeek is sent.
		param.put("data_value", "TAG_DATE_MONTH".equals(dateType) ? "" + TempMonth : TempWeek);
		param.put("sport_type", sport_type);
		param.put("YEAR", "" + year);
		sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048642, param));
	}

	/**
	 * In month view a result of 1 is treated as a wrap from December, so year goes up; the month
	 * is then clamped to the present. In week view the day after the week end gives the start of
	 * the next week. In both cases preButton is made visible again, and refreshDateLabel rechecks
	 * next.
	 */
	private void showNextPeriod() {
		if (dateType.equals("TAG_DATE_MONTH")) {
			TempMonth = DateUtil2.getNextMonth(TempMonth, year);
			if (TempMonth == 1) {
				year += 1;
			}
			if (TempMonth >= DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH) && DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR) == year) {
				TempMonth = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
				nextButton.setVisibility(View.GONE);
			} else {
				if (nextButton.getVisibility() == View.GONE)
					nextButton.setVisibility(View.VISIBLE);
			}
			if (preButton.getVisibility() == View.GONE)
				preButton.setVisibility(View.VISIBLE);
		} else if (dateType.equals("TAG_DATE_WEEK")) {
			TempWeek = DateUtil2.getWeekStart(DateUtil2.getNextDayYmd(DateUtil2.getWeekEnd(TempWeek)));
			if (TempWeek.equals(DateUtil2.getCurrentWeekStart())) {
				nextButton.setVisibility(View.GONE);
			} else {
				if (nextButton.getVisibility() == View.GONE)
					nextButton.setVisibility(View.VISIBLE);
			}
			if (preButton.getVisibility() == View.GONE)
				preButton.setVisibility(View.VISIBLE);
		}
		refreshDateLabel(dateType);
	}

	/**
	 * A previous month of 12 is treated as a wrap from January, so year goes down. A previous week
	 * is found from the day before the selected week start. Moving back always leaves a later
	 * period, so next is shown.
	 */
	private void showPreviousPeriod() {
		if (dateType.equals("TAG_DATE_MONTH")) {

			TempMonth = DateUtil2.getPreviousMonth(TempMonth, year);
			if (TempMonth == 12) {
				year--;
			}
			if (TempMonth < 1) {
				preButton.setVisibility(View.GONE);
			}
			nextButton.setVisibility(View.VISIBLE);
		} else if (dateType.equals("TAG_DATE_WEEK")) {
			TempWeek = DateUtil2.getWeekStart(DateUtil2.getPreviousDayYmd(TempWeek));
			nextButton.setVisibility(View.VISIBLE);
		}
		refreshDateLabel(dateType);
	}

	/**
	 * Called from onResume so that next is checked against the present again if a new week or
	 * month began while the screen was away. Unlike refreshDateLabel, it neither clamps TempMonth
	 * nor sends a request.
	 */
	private void updateNavigationButtons() {
		if ("TAG_DATE_WEEK".equals(dateType)) {
			DateUtil2.getCurrentDate();
			int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
			boolean isLastWeek = TempWeek.equals(DateUtil2.getCurrentWeekStart());
			if (isLastWeek) {
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
		} else if ("TAG_DATE_MONTH".equals(dateType)) {
			int currentMonth = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
			int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
			boolean isLastMonth = TempMonth >= currentMonth && currentYear == year;
			if (isLastMonth) {
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_BOTTOM_SPORT_DATA");
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "RES_GET_BOTTOM_SPORT_DATA", "RES_PROJECT_PUBLIC" };
	}

	/**
	 * RES_PROJECT_PUBLIC type 1048634 switches the view type, and type 1048637 schedules a bottom
	 * data request; other types are ignored.
	 */
	@Override
	public void handNotification(INotification noti) {
		if ("RES_GET_BOTTOM_SPORT_DATA".equals(noti.getName())) {
			showBottomSportData(noti);
		} else if ("RES_PROJECT_PUBLIC".equals(noti.getName())) {
			switch (noti.getType()) {
			case 1048634:
				onDateTypeNotification(noti);
				break;
			case 1048637:
				onSportDataReceived(noti);
				break;
			}

		}
	}

	@Override
	public void onClick(View v) {
		TextView tvValue;
		TextView tvLabel;
		// Navigation and back return early. The four metric cases go on to the highlight, and
		// default returns so tvValue and tvLabel are never read unset.
		switch (v.getId()) {
		case R.id.nextButton:
			showNextPeriod();
			return;
		case R.id.preButton:
			showPreviousPeriod();
			return;
		case R.id.ivLeft:
			sendExitRequest();
			finish();
			return;
		case R.id.tv_avgStep:
			tvValue = tv_avgStep;
			tvLabel = txt_avgStep;
			sportType = "steps";
			requestSportSummary(sportType);
			break;
		case R.id.tv_avgTime:
			tvValue = tv_avgTime;
			tvLabel = txt_avgTiime;
			sportType = "time";
			requestSportSummary(sportType);
			break;
		case R.id.total_Calorie:
			tvValue = total_Calorie;
			tvLabel = txt_cal;
			sportType = "cal";
			requestSportSummary(sportType);
			break;
		case R.id.total_distance:
			tvValue = total_distance;
			tvLabel = txt_distance;
			sportType = "distance";
			requestSportSummary(sportType);
			break;
		default:
			return;
		}
		highlightSelected(tvValue, tvLabel);
	}

	/**
	 * Sends type 1048641 with key TAG_BOTTOM_SPORT and the intent's "datevalue" extra, but only
	 * when HeartUtils.isEmptyValue reports that extra as non-empty; both the back icon and
	 * onBackPressed call this before leaving.
	 */
	private void sendExitRequest() {
		if (!HeartUtils.isEmptyValue(getIntent().getStringExtra("datevalue"))) {
			HashMap<String, String> par = new HashMap<String, String>();
			par.put("data_value", getIntent().getStringExtra("datevalue"));
			par.put("key", "TAG_BOTTOM_SPORT");
			sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, par));
		}
	}

	/**
	 * Sizes the value and the unit separately. For value "1234 " and unit "km", the first span
	 * covers characters 0 to 5 and the second covers 5 to 7; with an empty unit, the second span
	 * is empty.
	 */
	public Spannable buildValueText(String value, String unit, float valueSizeSp, float unitSizeSp) {
		Spannable sp = new SpannableString(value + unit);
		sp.setSpan(new AbsoluteSizeSpan(HeartUtils.spToPx(this, valueSizeSp)), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new AbsoluteSizeSpan(HeartUtils.spToPx(this, unitSizeSp)), value.length(), sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}

	public void requestBottomData(String data_type, String data_value) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("key", data_type);
		param.put("data_value", data_value);
		param.put("YEAR", "" + year);
		param.put("sport_type", sportType);
		sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048637, param));
	}

	/**
	 * A missing or non-map payload shows zero for all four values. Totals are parsed as doubles
	 * and truncated to int, so "1234.9" shows 1234.
	 */
	private void showBottomSportData(INotification noti) {
		int totalStep = 0;
		int totalDistance = 0;
		int totalCal = 0;
		int totalTime = 0;
		if (noti.getObj() != null && noti.getObj() instanceof HashMap) {
			HashMap<String, Object> hashMap = (HashMap<String, Object>) noti.getObj();
			// All four keys must be present in the map, because toString is called on each value
			// directly.
			totalStep = (int) HeartUtils.parseDoubleOrDefault(hashMap.get("TOTAL_STEP").toString(), 0.0);
			totalDistance = (int) HeartUtils.parseDoubleOrDefault(hashMap.get("TOTAL_DISTANCE").toString(), 0.0);
			totalCal = (int) HeartUtils.parseDoubleOrDefault(hashMap.get("TOTAL_CAL").toString(), 0.0);
			totalTime = (int) HeartUtils.parseDoubleOrDefault(hashMap.get("TOTAL_TIME").toString(), 0.0);
		}
		// The target_yingzhi setting for the connected device decides which distance conversion
		// and unit are used.
		boolean target_yingzhi = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");
		tv_avgStep.setText(buildValueText((totalStep + " "), "", 24, 18));
		if (target_yingzhi) {
			double distance = HeartUtils.roundToDecimal(HeartUtils.parseDoubleOrDefault(HeartUtils.kmToMiles("" + totalDistance / 1000.0), 0.0), 0.0);
			total_distance.setText(buildValueText((distance + " "), getString(R.string.unit_distance_km), 24, 18));
		}else {
			// The raw distance is divided by 1000 first, so 2500 becomes 2.5 before
			// HeartUtils.roundToDecimal.
			double distance = HeartUtils.roundToDecimal(totalDistance / 1000.0, 0.0);
			total_distance.setText(buildValueText((distance + " "), getString(R.string.distance,""), 24, 18));
		}


		total_Calorie.setText(buildValueText((totalCal + " "), getString(R.string.calerie,""), 24, 18));
		// Above 60 the value is divided by 60 and shown with the hour unit, so 90 becomes 1.5
		// before rounding; exactly 60 keeps the time unit.
		if (totalTime>60){
			// 超过60分钟时以小时显示
			double hours = HeartUtils.roundToDecimal(totalTime / 60.0, 0.0);
			tv_avgTime.setText(buildValueText((hours + " "), getString(R.string.hour_value,""), 24, 18));
		}else {
			tv_avgTime.setText(buildValueText((totalTime + " "), getString(R.string.time,""), 24, 18));
		}

	}

    @Override
    public void onBackPressed() {
        sendExitRequest();
        super.onBackPressed();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentManager mFragmentManager = getSupportFragmentManager();

		// Only attached fragments are put into the bundle, and initView reads them back under the
		// same tags.
		if (homeMainTopSportFragment != null && homeMainTopSportFragment.isAdded()) {
			mFragmentManager.putFragment(outState, weekTag, homeMainTopSportFragment);
		}
		if (mHomeTopSportMonthFragment != null && mHomeTopSportMonthFragment.isAdded()) {
			mFragmentManager.putFragment(outState, monthTag, mHomeTopSportMonthFragment);
		}
		outState.putString("dateType", dateType);
		outState.putString("sportType", sportType);
		outState.putString("key", key);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNavigationButtons();
	}
}
