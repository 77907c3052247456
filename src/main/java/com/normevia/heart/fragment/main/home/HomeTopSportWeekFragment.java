/*
 * Shows one week of a sport measure in a DetailSportChart and lets a tap pick a day. initView
 * restores or reads tag, dateType, dateValue and sportType, sends CMD_GET_TOP_SPORT_OR_SLEEP_DATA
 * through loadData and draws an all-zero placeholder. The TopSportOrSleepCmd2 registered in
 * registNotifications handles that command, and the RES_GET_TOP_SPORT_OR_SLEEP_DATA reply is drawn
 * with a goal by renderChart. RES_PROJECT_PUBLIC broadcasts change the date or the sport type and
 * trigger a delayed reload. dateValue is date text that isCurrentWeek compares with the current
 * week start and that the tap listener offsets by the bar index.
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
import com.normevia.heart.ui.DetailSportChart;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.DateUtil2;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 运动周视图
 * 
 */
@ELayout(Layout = R.layout.fragment_home_top_week_sport)
public class HomeTopSportWeekFragment extends PELMENEXBaseFragment {

	private String dateType = "TAG_DATE_WEEK";
	/**
	 * Stays empty unless the saved state, the "tempWeek" argument or a broadcast sets it;
	 * isCurrentWeek needs it to be non-null.
	 */
	private String dateValue = "";
	// 年
	private String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	/**
	 * steps, distance, cal, time
	 */
	private String sportType = "steps";

	/**
	 * Sent as "TAG" with every request; initView replaces it from the arguments or the saved
	 * state.
	 */
	private String tag = DetailSportAct.weekTag;

	@EWidget(id = R.id.barchart)
	DetailSportChart chart;

 

	/**
	 * Seven zero values with a target of 1 give the chart something to draw. The steps flag is
	 * true whatever sportType holds.
	 */
	private void showPlaceholderChart(String dateValue) {
		String data = "[0,0,0,0,0,0,0]";
		int target = 1;

		chart.setData(data, target, true, isCurrentWeek(dateValue));
	}

	/**
	 * Packs the query into a map and sends it; the data comes back through handNotification.
	 * sport_type carries the enum, while YEAR carries the year as text.
	 */
	private void loadData(String dateType, String dateValue, SportType sportType) {
		System.out.println("mHomeTopSportWeekFragment: loadData " +sportType);
		HashMap<String, Object> mData = new HashMap<String, Object>();
		mData.put("key", dateType);
		mData.put("data_value", dateValue);
		mData.put("TAG", tag);
		mData.put("sport_type", sportType);
		mData.put("YEAR", year);
		this.sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", mediatorName, mData));
	}

	/**
	 * Unlike onDateChanged, this handler needs sport_type to be present, because toString on a
	 * missing entry throws. A missing data_value becomes the text "null" through the string
	 * concatenation.
	 */
	private void onSportTypeChanged(INotification notification) {
		if (null != notification.getObj()) {
			HashMap<String, Object> mData = (HashMap<String, Object>) notification.getObj();
			this.dateType = (String) mData.get("key");
			this.dateValue = "" + (String) mData
					.get("data_value");
			sportType = ((String) mData.get("sport_type")).toString();
			year = (String) mData.get("YEAR");
			Handler handler = new Handler(Looper.getMainLooper());
			// The reload waits 500 ms on the main looper and is dropped if the fragment is not
			// visible by then. Unlike the month view, it does not redraw a placeholder.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isVisible()) {
						loadData(dateType, dateValue, parseSportType(sportType));
					}
				}
			}, 500);
		}
	};

	/**
	 * Takes all four values as they are. A missing sport_type leaves sportType null, which
	 * parseSportType turns into SPORT_STEPS.
	 */
	private void onDateChanged(INotification notification) {
		if (null != notification.getObj()) {
			HashMap<String, Object> mData = (HashMap<String, Object>) notification.getObj();
			this.dateType = (String) mData.get("key");
			this.dateValue = (String) mData.get("data_value");
			sportType = (String) mData.get("sport_type");
			year = (String) mData.get("YEAR");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isVisible()) {
						loadData(dateType, dateValue, parseSportType(sportType));
					}
				}
			}, 500);
		}
	};

	/**
	 * True only when the value equals DateUtil2.getCurrentWeekStart(); dateValue must be non-null.
	 */
	private boolean isCurrentWeek(String dateValue2) {
		String lastSaturdayDay = DateUtil2.getCurrentWeekStart();
		if (dateValue2.equals(lastSaturdayDay)) {
			return true;
		}
		return false;
	}

	/**
	 * null and any unrecognised text map to SPORT_STEPS, the same as "steps".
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

					String xPoint = data.get("x_point").toString();
					String[] yPoint = (String[]) data.get("y_point");
					SportType sportType = (SportType) data.get("sport_type");
					Session session = ZeronerMyApplication.getInstance().getSession();
					
					if (sportType == SportType.SPORT_STEPS) {
						int goal = session.getTargetSteps();
						boolean sportStepsTab = true;
						// The JSON text in y_point[0] goes to the chart unparsed, together with
						// the goal, the steps flag and whether dateValue is the current week.
						chart.setData(yPoint[0].toString(), goal, sportStepsTab, isCurrentWeek(dateValue));

					} else {
						// Unlike the month view, a goal of 0 is passed on unchanged.
						int goal = getSportTargetValue(sportType);
						boolean sportStepsTab = false;
						chart.setData(yPoint[0].toString(), goal, sportStepsTab, isCurrentWeek(dateValue));
					}
					chart.invalidate();
				}
			}
		} catch (Exception e) {
			// A failure such as a missing x_point or an empty y_point array happens before
			// setData, so it is only printed and the chart keeps what it showed.
			e.printStackTrace();
		}

	}

	/**
	 * Same formula as the month view: target steps / 2000 km, in metres as the values, for
	 * distance, 60% of the daily calorie goal sum for calories, otherwise 576.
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
			// The division is integer division and comes first: 3999 steps give 1000, and 1999
			// give 0.
			goal = step / 2000 * 1000;
		} else if (sportType == SportType.SPORT_CALORIE) {
			goal = (int) (sum * 0.6);
		}
		return goal;
	}
 

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "RES_GET_TOP_SPORT_OR_SLEEP_DATA", "RES_PROJECT_PUBLIC"

		};
	}

	@Override
	public void handNotification(INotification notification) {
		 
		String cmdResponse = notification.getName();
		if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(cmdResponse)) {
			renderChart(notification);
		} else if ("RES_PROJECT_PUBLIC".equals(cmdResponse)) {

			int mtype = notification.getType();
			// 1048637 is handled as a date change and 1048642 as a sport type change; any other
			// type is ignored.
			if (mtype == 1048637) {
				onDateChanged(notification);
			} else if (mtype == 1048642) {
				onSportTypeChanged(notification);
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
			// Without saved state, dateValue comes from the "tempWeek" argument only for the week
			// tag; otherwise it keeps its empty default.
			if ("TAG_DATE_WEEK".equals(dateType)) {
				dateValue = getArguments().getString("tempWeek");
			}
		}
		 
		// The load request goes out first, then the zero placeholder is drawn for the same
		// dateValue.
		loadData(dateType, dateValue, parseSportType(sportType));
		showPlaceholderChart(dateValue);
		// A tap turns the bar index into a date via DateUtil2.addDays, sends it without a
		// TAG entry, and closes the host activity.
		chart.setOnItemSelectListener(new DetailSportChart.ItemSelectListener() {

			@Override
			public void onItemSelected(int index) {
				String date = DateUtil2.addDays(dateValue, index);
				HashMap<String, Object> mData = new HashMap<String, Object>();
				mData.put("data_value", date);
				mData.put("key", "TAG_BOTTOM_SPORT");
				sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
						1048641, mData));
				getActivity().finish();
			}
		});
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

}
