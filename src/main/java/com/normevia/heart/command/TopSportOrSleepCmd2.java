/*
 * Builds the data for the top chart of sport or sleep over a day, week, month or year, inside a
 * callback passed to doRunNewThread. excute reads key, data_value, TAG, sport_type and YEAR from
 * the request. buildChartData picks the data source and chart builder and returns the x labels,
 * the chart string and a suffix. excute then packs these with a display name, unit and web view
 * type into a result map. handleCompleted wraps its argument in a RES_GET_TOP_SPORT_OR_SLEEP_DATA
 * notification for the requesting mediator, using the notification and startTime fields that
 * excute set.
 */
package com.normevia.heart.command;

import com.normevia.heart.R;
import com.normevia.heart.chart.CalorieCalculator;
import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.BraceletWebView;
import com.normevia.heart.util.RequestJsonFactory;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

public class TopSportOrSleepCmd2 extends ComplexCmd {

	private INotification notification;
	private long startTime = 0;

	/**
	 * Looks up the stored total row for the date; it is used only to check for zero steps on the
	 * day sport chart.
	 */
	private TbV3SportTotalModel querySportTotal(Session session, String dataStr) {
		return SportTotalDao.getInstance().findFirstSportTotal(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
	}

	/**
	 * Returns {xName, result, houzui}. TAG_BOTTOM_SLEEP selects sleep data and any other TAG
	 * selects sport. For week and month sport charts, a null sport_type means calories, while a
	 * non-null type other than calorie, steps or time means distance. Day and year sport charts
	 * always use calories. An unknown key gives an empty xName and result.
	 */
	public String[] buildChartData(String key, String dataStr, String TAG, SportType sport_type, String year) {
		// the month chart keeps the date value as its x axis
		String xName = dataStr;
		String result = "";
		String houzui = "";
		Session session = ZeronerMyApplication.getInstance().getSession();
		// This per-device flag is passed to both the target chart builder and the period chart
		// builder.
		boolean targetYingzhi = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), session.getBluetoothDeviceId(), "target_yingzhi");
		if (key.equals("TAG_DATE_DAY")) {
			houzui = ":00";
			// Sleep day: segment lists of types 3 and 4 are each turned into a chart string, and
			// buildSleepChartJson combines the two. When the day's sleep duration is 0, empty
			// charts are built from the same lists.
			if (TAG.equals("TAG_BOTTOM_SLEEP")) {

				// Seventeen hour labels, from 19 through 11, wrapping past midnight.
				xName = "['19', '20', '21','22', '23', '0','1', '2', '3','4', '5', '6','7', '8', '9','10', '11']";
				ArrayList<HashMap<String, Object>> arrayList = SleepDataManager.getInstance().getSleepSegmentsByType("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(dataStr, 0), 3);
				// A missing DURING entry throws out of this method; excute catches the exception
				// and returns an empty map.
				String during = SleepDataManager.getInstance().getDaySleepSummary("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(dataStr, 0)).get("DURING").toString();
				int sleepDuring = HeartUtils.parseIntOrDefault(during, 0);
				if (sleepDuring == 0) {
					CalorieCalculator cc = new CalorieCalculator(arrayList, SportType.SPORT_SLEEP_TIME);
					String str = cc.buildEmptyChart(CalorieCalculator.TYPE_SLEEP_DAY);
					ArrayList<HashMap<String, Object>> arrayList1 = SleepDataManager.getInstance().getSleepSegmentsByType("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(dataStr, 0), 4);
					String str2;
					{
						CalorieCalculator outerCC = new CalorieCalculator(arrayList1, SportType.SPORT_SLEEP_TIME);
						str2 = outerCC.buildEmptyChart(CalorieCalculator.TYPE_SLEEP_DAY);
					}
					result = RequestJsonFactory.buildSleepChartJson(ZeronerMyApplication.getInstance(), str, str2);
				} else {
					CalorieCalculator cc = new CalorieCalculator(arrayList, SportType.SPORT_SLEEP_TIME);
					String str = cc.buildChart(CalorieCalculator.TYPE_SLEEP_DAY);
					ArrayList<HashMap<String, Object>> arrayList1 = SleepDataManager.getInstance().getSleepSegmentsByType("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(dataStr, 0), 4);
					String str2;
					{
						CalorieCalculator outerCC = new CalorieCalculator(arrayList1, SportType.SPORT_SLEEP_TIME);
						str2 = outerCC.buildChart(CalorieCalculator.TYPE_SLEEP_DAY);
					}
					result = RequestJsonFactory.buildSleepChartJson(ZeronerMyApplication.getInstance(), str, str2);
				}
			} else {
				// Twenty-four hour labels, 0 through 23.
				xName = "['0', '1', '2','3', '4', '5','6', '7', '8','9', '10', '11','12', '13', '14','15', '16', '17','18', '19', '20','21', '22', '23']";

				final ArrayList<HashMap<String, Object>> arrayList = SportDataManager.getInstance().getSportChartData(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), SportType.SPORT_CALORIE);
				TbV3SportTotalModel totalModel = querySportTotal(session, dataStr);
				// An empty chart is drawn only when a stored total exists and its steps are zero;
				// a day with no stored total still gets the target chart.
				if (totalModel != null && totalModel.getSportSteps() == 0) {
					CalorieCalculator cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
					result = cc.buildEmptyChart(CalorieCalculator.TYPE_DAY);
				} else {
					CalorieCalculator cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
					result = cc.buildTargetChart(targetYingzhi, CalorieCalculator.TYPE_DAY);
				}
			}

		} else if (key.equals("TAG_DATE_MONTH")) {
			CalorieCalculator cc = null;
			if (TAG.equals("TAG_BOTTOM_SLEEP")) {
				ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_SLEEP_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				cc = new CalorieCalculator(arrayList, SportType.SPORT_SLEEP_TIME);
			} else {
				if (sport_type != null) {
					if (sport_type == SportType.SPORT_CALORIE) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_CALORIE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
					} else if (sport_type == SportType.SPORT_STEPS) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_STEPS, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_STEPS);
					} else if (sport_type == SportType.SPORT_TIME) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_TIME);
					} else {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_DISTANCE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_DISTANCE);
					}
				} else {
					ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(year), dataStr, SportType.SPORT_CALORIE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
					cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
				}
			}
			// The month suffix comes from a string resource, unlike the day's fixed ":00".
			houzui = ZeronerMyApplication.getInstance().getResources().getString(R.string.ri);
			result = cc.buildPeriodChart(CalorieCalculator.TYPE_MONTH, targetYingzhi);
		} else if (key.equals("TAG_DATE_WEEK")) {
			houzui = "";
			xName = ZeronerMyApplication.getInstance().getResources().getString(R.string.week_and_month_bottom_name);
			CalorieCalculator cc = null;
			if (TAG.equals("TAG_BOTTOM_SLEEP")) {
				ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_SLEEP_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				cc = new CalorieCalculator(arrayList, SportType.SPORT_SLEEP_TIME);
			} else {
				if (sport_type != null) {
					if (sport_type == SportType.SPORT_CALORIE) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_CALORIE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
					} else if (sport_type == SportType.SPORT_STEPS) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_STEPS, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_STEPS);
					} else if (sport_type == SportType.SPORT_TIME) {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_TIME);
					} else {
						ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_DISTANCE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						cc = new CalorieCalculator(arrayList, SportType.SPORT_DISTANCE);
					}
				} else {
					ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(year), dataStr, SportType.SPORT_CALORIE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
					cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
				}
			}

			result = cc.buildPeriodChart(CalorieCalculator.TYPE_WEEK, targetYingzhi);
		} else if (key.equals("TAG_DATE_YEAR")) {
			houzui = "";
			xName = ZeronerMyApplication.getInstance().getResources().getString(R.string.year_bottom_name);

			CalorieCalculator cc = null;
			if (TAG.equals("TAG_BOTTOM_SLEEP")) {
				// Year charts are queried by dataStr alone; the year argument is not used.
				ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getYearChartData(dataStr, SportType.SPORT_SLEEP_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				cc = new CalorieCalculator(arrayList, SportType.SPORT_SLEEP_TIME);
			} else {
				ArrayList<HashMap<String, Object>> arrayList = SportTotalDao.getInstance().getYearChartData(dataStr, SportType.SPORT_CALORIE, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				cc = new CalorieCalculator(arrayList, SportType.SPORT_CALORIE);
			}
			result = cc.buildPeriodChart(CalorieCalculator.TYPE_YEAR, targetYingzhi);
		} else {
			// Unknown key: result and houzui stay empty.
			xName = "";
		}
		return new String[] { xName, result, houzui };
	}

	/**
	 * key, data_value and TAG are required, since calling toString on a missing entry throws and
	 * leaves the map empty. sport_type must be a SportType or null, and YEAR a String or null.
	 * Sleep on a day gives Mins/min and other sleep gives Hours/hour. Sport always gives
	 * KCals/Kcal, even when sport_type is steps or distance.
	 */
	@Override
	public void excute(final INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
			@Override
			public Object run(Object arg) {
				HashMap<String, Object> s 	 = new HashMap<String, Object>();
				try {
					startTime = System.currentTimeMillis();
					if (arg != null && arg instanceof HashMap) {
						HashMap<String, Object> reques = (HashMap<String, Object>) arg;
						String key = reques.get("key").toString();

						String dataStr = reques.get("data_value").toString();

						String TAG = reques.get("TAG").toString();
						SportType sport_type = null;
						sport_type = (SportType) reques.get("sport_type");
						String year = (String) reques.get("YEAR");

						String[] datas = buildChartData(key, dataStr, TAG, sport_type, year);
						String xName = "";
						String result = "";
						String houzui = "";
						// buildChartData always returns three entries, so the defaults apply only
						// if that changes.
						if (datas != null && datas.length == 3) {
							xName = datas[0];
							result = datas[1];
							houzui = datas[2];
						}
						String name = "";
						String danwei = "";
						BraceletWebView.WebViewDataType type = BraceletWebView.WebViewDataType.WEBVIEW_SPORT;
						if (TAG.equals("TAG_BOTTOM_SLEEP")) {
							if (key.equals("TAG_DATE_DAY")) {
								name = "Mins";
								danwei = "min";
								type = BraceletWebView.WebViewDataType.WEBVIEW_SLEEP_DAY;
							} else {
								name = "Hours";
								danwei = "hour";
								type = BraceletWebView.WebViewDataType.WEBVIEW_SLEEP_OTHER;
							}
						} else {
							name = "KCals";
							danwei = "Kcal";
							type = BraceletWebView.WebViewDataType.WEBVIEW_SPORT;
						}
						// y_point carries the chart string wrapped in a one-element array.
						String[] strs = new String[1];
						strs[0] = result;
						s.put("x_point", xName);
						s.put("y_point", strs);

						s.put("NAME", name);
						s.put("DANWEI", danwei);
						s.put("HOUZUI", houzui);
						s.put("WEB_VIEW_DATA_TYPE", type);
						// sport_type is echoed back to the receiver and may be null.
						s.put("sport_type", sport_type);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return s;
			}

		});

	}

	@Override
	public void handleCompleted(Object obj) {
		// Elapsed time in seconds since excute's worker started; for example, 2400 ms logs 2.4.
		Logs.logPint("8888", "TopSportOrSleep数据消耗的时间:" + (System.currentTimeMillis() - startTime) / 1000.0);
		addComplexResult(new Notification("RES_GET_TOP_SPORT_OR_SLEEP_DATA", notification.getMediatorName(), obj));
	}
}
