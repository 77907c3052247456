/*
 * Shows one month of a sport measure as daily bars and lets a tap on a bar pick that day. initView
 * and onSportSelectionChanged both send CMD_GET_TOP_SPORT_OR_SLEEP_DATA through loadData, which is
 * handled by the TopSportOrSleepCmd2 registered in registNotifications. Each then calls
 * buildDayBars, which draws flat bars and sets the tap listener. The reply comes back as
 * RES_GET_TOP_SPORT_OR_SLEEP_DATA, and renderChart redraws the bars with the reply's values and a
 * goal. The fields dateType, dateValue, year and sportType are shared by every step, and all but
 * year are kept across recreation by onSaveInstanceState.
 */
package com.normevia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.command.TopSportOrSleepCmd2;
import com.normevia.heart.activity.common.DetailSportAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.BarChartView;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.DateUtil2;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 运动月视图
 * 
 */
@ELayout(Layout = R.layout.fragment_home_top_month_sport)
public class HomeTopSportMonthFragment extends PELMENEXBaseFragment {

	/**
	 * renderChart compares this with "TAG_DATE_MONTH" to decide whether the current month stops at
	 * today.
	 */
	private String dateType = "TAG_DATE_MONTH";
	/**
	 * Month number as text. initView sets it to the current month without a leading zero, for
	 * example "3", and the bar tap listener pads it to two digits.
	 */
	private String dateValue = "";
	// 年
	private String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	/**
	 * steps, distance, cal, time
	 */
	private String sportType = "steps";

	/**
	 * Sent as "TAG" with every request and every tap; initView replaces it from the arguments or
	 * the saved state.
	 */
	private String tag = DetailSportAct.monthTag;

	/**
	 * Last bar array handed to the chart; both buildDayBars and renderChart rebuild it.
	 */
	private BarChartView.BarChartItem[] bars;

	@EWidget(id = R.id.chart)
	BarChartView chart;

	/**
	 * Packs the query into a map and sends it; the data comes back through handNotification, not
	 * as a return value. sport_type carries the SportType enum, while YEAR carries the year as
	 * text.
	 */
	private void loadData(String dateType, String dateValue, SportType sportType) {
		HashMap<String, Object> mData = new HashMap<String, Object>();
		mData.put("key", dateType);
		mData.put("data_value", dateValue);
		mData.put("TAG", tag);
		mData.put("sport_type", sportType);
		mData.put("YEAR", year);
		this.sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", mediatorName, mData));
	}

	/**
	 * Takes key, data_value and YEAR from the broadcast map, and keeps the previous sportType when
	 * the map has none. The reload is posted 500 ms later on the main looper and runs only if the
	 * fragment is then visible and both date fields are non-null. Inside the runnable, dateValue
	 * must parse as an integer month, or parseInt throws.
	 */
	private void onSportSelectionChanged(INotification notification) {
		if (null != notification.getObj()) {
			HashMap<String, Object> mData = (HashMap<String, Object>) notification.getObj();
			this.dateType = (String) mData.get("key");
			this.dateValue = (String) mData.get("data_value");
			this.year = (String) mData.get("YEAR");
			if(mData.get("sport_type")!= null) {
				this.sportType = ((String) mData.get("sport_type")).toString();
			}
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isVisible() && null!=dateValue && dateType!=null) {
						loadData(dateType, dateValue, parseSportType(sportType));
						int month = Integer.parseInt(dateValue);
						buildDayBars(month);
					}
				}
			}, 500);
		}
	};

	/**
	 * Maps the stored text to a SportType. null and any unrecognised text fall back to
	 * SPORT_STEPS, so "steps" itself takes the default branch.
	 */
	private SportType parseSportType(String sportType2) {
		if (null != sportType2) {
			if (sportType2.equals("distance")) {
				return SportType.SPORT_DISTANCE;
			} else if (sportType2.equals("cal")) {
				return SportType.SPORT_CALORIE;
			} else if (sportType2.equals("time")) {
				return SportType.SPORT_TIME;
			} else {
				return SportType.SPORT_STEPS;
			}
		}
		return SportType.SPORT_STEPS;
	}

	private void renderChart(INotification notification) {
		
		try {
				if (null != notification.getObj()) {
					if (notification.getObj() instanceof HashMap<?, ?>) {
						HashMap<String, Object> data = (HashMap<String, Object>) notification.getObj();
		
						// x_point is a 1-based month number, so it is passed to
						// DateUtil2.getDaysInMonth as month - 1, the same way buildDayBars does.
						String xPoint = data.get("x_point").toString();
						String[] yPoint = (String[]) data.get("y_point");
						SportType sportType = (SportType) data.get("sport_type");
						Session session = ZeronerMyApplication.getInstance().getSession();		
						
						// Only the first y_point entry is used. It is JSON array text with one
						// value per day, where index 0 is day 1.
						JSONArray xArray = new JSONArray(yPoint[0].toString());		
						
						Calendar mCalendar = Calendar.getInstance();
						int day = DateUtil2.getDaysInMonth(Integer.parseInt(year), Integer.parseInt(xPoint) - 1);
						// In the current month of the year field, the bars stop at today, so on
						// the 12th there are 12 bars; every other month gets all of its days.
						if (dateType.equals("TAG_DATE_MONTH")
								&& isCurrentMonth(Integer.parseInt(xPoint))) {
							day = onRefreshComplete();
						}
						bars = new BarChartView.BarChartItem[day];
						for (int i = 0; i < day; i++) {
							// Labels are two-digit day numbers: i = 0 gives "01" and i = 9 gives
							// "10". If the JSON array is shorter than the day count, xArray.get
							// throws, the catch below takes it, and setItems is never reached.
							BarChartView.BarChartItem ibc = new BarChartView.BarChartItem(
									"" + (i < 9 ? "0" + (i + 1) : (i + 1)),
									Float.parseFloat(String.
											valueOf(xArray.get(i))));
										
							bars[i] = ibc;
						}
						// Steps use the session step target with the true flag; every other type
						// uses getSportTargetValue with false.
						if (sportType == SportType.SPORT_STEPS) {
							int goal = session.getTargetSteps();
							chart.setItems(bars, goal, true);
						} else {
							int goal = getSportTargetValue(sportType);
							// A zero goal is raised to 1 before it reaches the chart; for example,
							// a step target below 2000 gives a distance goal of 0.
							if (goal == 0) {
								goal = 1;
							} 
						 
							chart.setItems(bars, goal, false);
						}
					 
						chart.invalidate();
					}
				}
			} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Distance goal is target steps / 2000 km in integer division, in metres as the values (10000
	 * gives 5000). Calorie goal is 60% of the summed daily calorie goal (500 gives 300). Any other
	 * type gets 576.
	 */
	private int getSportTargetValue(SportType sportType) {
		Session session = ZeronerMyApplication.getInstance().getSession();		
		int step = session.getTargetSteps();
		Session session2 = ZeronerMyApplication.getInstance().getSession();
		SportGroupDao sportGroupDao = SportGroupDao.getInstance();
		int sum = (int) sportGroupDao.sumDailyGoalCalorie(String.valueOf(session2.getUid()),
				session2.getBluetoothDeviceId());
		int goal = 576;
		if (sportType == SportType.SPORT_DISTANCE) { 
				// The division happens before the multiplication, so the remainder is dropped:
				// 3999 steps give 1, then 1000.
				goal = step / 2000 * 1000;
		} else if (sportType == SportType.SPORT_CALORIE) {
				goal = (int) (sum * 0.6);
		}
		return goal;
	}

	/**
	 * 判断是否是本月
	 * 
	 * @return
	 */
	public boolean isCurrentMonth(int tempMonth) {
		// Takes a 1-based month and compares it with Calendar.MONTH plus one. The year field, not
		// just the calendar, must also equal the current year.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		return tempMonth == (1 + mCalendar.get(Calendar.MONTH)) 
				&& Integer.parseInt(year) == mCalendar.get(Calendar.YEAR) + 0;
	}

	/**
	 * Returns today's day of month; renderChart uses it as the bar count for the current month.
	 */
	public int onRefreshComplete() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		return mCalendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public String[] listNotificationInterests() {
		// Both replies arrive in handNotification; loadData sends the matching command name.
		return new String[] { "RES_GET_TOP_SPORT_OR_SLEEP_DATA",
				"RES_PROJECT_PUBLIC"
				};
	}

	@Override
	public void handNotification(INotification notification) {
		
		String cmdResponse = notification.getName();
		if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(cmdResponse)) {
			renderChart(notification);
		}else if("RES_PROJECT_PUBLIC".equals(cmdResponse)){
			int mtype = notification.getType();
			// Both broadcast types go to the same handler, so either one updates the date, year
			// and sport type and then reloads.
			if (mtype == 1048637) {
				onSportSelectionChanged(notification);
			} else if (mtype == 1048642) {
				onSportSelectionChanged(notification);
			}
		}
	}

	@Override
	public void initView(View view, Bundle savedInstanceState) {
		Bundle bundle;
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
			tag = bundle.getString("key");
			dateType = bundle.getString("dateType");
			dateValue = bundle.getString("dateValue");
			sportType = bundle.getString("sportType");
		} else {
			tag = getArguments().getString("key");
			dateType = (String) getArguments().getSerializable("dateType");
			if (dateType == "TAG_DATE_MONTH") {
				dateValue = getArguments().getString("tempWeek");
			}
		}
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		 
		// Whichever value was restored or read above, dateValue is set here to the current month
		// before the first load, for example "3" in March.
		dateValue = "" + (mCalendar.get(Calendar.MONTH) + 1);
		
		loadData(dateType, dateValue, parseSportType(sportType));
		// Flat bars are drawn right away, so the chart has content and a tap listener before any
		// reply arrives.
		buildDayBars(mCalendar.get(Calendar.MONTH) + 1);
	}

	@Override
	public void registNotifications() {
		this.registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepCmd2());
	}

	@Override
	public void removeNotifications() {
		this.removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read back in initView. year is not saved, so after recreation it
		// restarts at the current calendar year.
		outState.putString("key", tag);
		outState.putString("dateType", dateType);
		outState.putString("dateValue", dateValue);
		outState.putString("sportType", sportType);
		super.onSaveInstanceState(outState);
	}
	
	private void buildDayBars(int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		final int yearValue = Integer.parseInt(year);
		calendar.set(yearValue, month - 1, 1);
		int days = DateUtil2.getDaysInMonth(yearValue, month - 1);

		if (isCurrentMonth(month)) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			days = calendar.get(Calendar.DAY_OF_MONTH);
		}

		Session session = ZeronerMyApplication.getInstance().getSession();
		bars = new BarChartView.BarChartItem[days];
		for (int i = 0; i < days; i++) {
			BarChartView.BarChartItem ibc = new BarChartView.BarChartItem("" + (i < 9 ? "0" + (i + 1) : (i + 1)),
					1); 				
			bars[i] = ibc;
		}
		chart.setItems(bars, session.getTargetSteps(), false);
		chart.setOnItemSelectListener(new BarChartView.ItemSelectListener() {
			@Override
			public void onItemSelected(int index) { 
				HashMap<String, Object> mData = new HashMap<String, Object>();
				// yearValue is fixed when the listener is built, but dateValue is read at tap
				// time. With dateValue "3" and index 4, the text after the year is "0305", giving
				// year, month and day with no separators.
				String date = yearValue
						+ (Integer.parseInt(dateValue) < 10 ? ("0" + dateValue) : dateValue)
						+ (index + 1 < 10 ? ("0" + (index + 1)) : (index + 1));
				mData.put("key", "TAG_BOTTOM_SPORT");
				mData.put("data_value", date);
				mData.put("TAG", tag);
				sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
						1048641, mData));
				// The host activity closes right after the broadcast is sent.
				getActivity().finish();
			}
		});

	}

}
