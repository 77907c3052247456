/*
 * Answers a request for the bottom sport summary: four totals (steps, distance, calories, active
 * time) for a day, week, month or year, computed inside a callback passed to doRunNewThread.
 * excute reads the request map and dispatches to queryTotals by period key. For a day with no
 * stored total it falls back to fillTotals, which reduces the hourly chart data and saves a new
 * total row built by buildTotalModel. handleCompleted wraps the object it is given in a
 * RES_GET_BOTTOM_SPORT_DATA notification addressed to the requesting mediator, using the
 * notification and startTime fields that excute sets, so excute must run first.
 */
package com.normevia.heart.command;

import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

public class BottomSportCmd extends ComplexCmd {

	/**
	 * Saved by excute so handleCompleted can address the reply to the same mediator; it is null
	 * until excute has run.
	 */
	private INotification notification;
	/**
	 * Reset at the start of each worker run; handleCompleted logs the seconds elapsed since then.
	 */
	private long startTime = 0;
	/**
	 * Year used by the week and month queries. When a request carries YEAR it replaces this value,
	 * and the new value stays for later calls on this instance.
	 */
	String year = "2017";

	/**
	 * Builds a total row for dateStr from the given sums, date fields from the stored sport record
	 * for that date, and the day's sleep duration. If no sport record exists, or any lookup
	 * throws, the exception is printed and the partly filled or empty model is returned; the
	 * result is never null.
	 */
	private TbV3SportTotalModel buildTotalModel(Session session, String dateStr, int calorie, int distance, int steps, int time) {
		TbV3SportTotalModel btsm = new TbV3SportTotalModel();
		try {
			TbV3SportModel sm = SportDataManager.getInstance().findSportByDate(dateStr);
			if (sm != null) {
				// An unparsable date becomes 0 instead of throwing.
				long dateLong = HeartUtils.parseLongOrDefault(dateStr, 0);

				HashMap<String, Object> sleepHashMap = SleepDataManager.getInstance().getDaySleepSummary("TAG_DATE_DAY", dateLong);
				btsm.setUid(String.valueOf(session.getUid()));
				btsm.setBluetoothDeviceId(session.getBluetoothDeviceId());
				btsm.setTotalCalories(0);
				btsm.setTotalSteps(0);
				btsm.setEnd_time(0);
				btsm.setStart_time(0);
				// Sport type 1 is the same type queryTotals passes to findSportTotal and
				// updateSportTotal for day totals.
				btsm.setSportType(1);
				btsm.setWeek(sm.getWeek());
				btsm.setSportCalories(calorie);
				btsm.setSportDistances(distance);
				btsm.setSportSteps(steps);
				btsm.setActivity_time(time);
				btsm.setYear(sm.getYear());
				btsm.setMonth(sm.getMonth());
				btsm.setDay(sm.getDay());

				// A missing DURING entry throws here and leaves sleep time, count and date unset;
				// a non-numeric value becomes 0.
				String during = sleepHashMap.get("DURING").toString();
				int sleepTime = HeartUtils.parseIntOrDefault(during, 0);
				btsm.setSleepTime(sleepTime);
				btsm.setCount(0);
				btsm.setDate(sm.getDate());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return btsm;
	}

	/**
	 * Returns a TbV3SportTotalModel or null for a day key, a map of Double totals for week or
	 * month, the DAO's map unchanged for year, and null for any other key. excute's casts depend
	 * on these types.
	 */
	private Object queryTotals(String key, String dataStr) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		if (key.equals("TAG_DATE_DAY")) {
			// The stored activity time is raised to the live activity sum when that sum is larger,
			// and the change is written back. For example, stored 30 and live 45 gives 45 plus an
			// update, while live 20 keeps 30.
			TbV3SportTotalModel btsm = SportTotalDao.getInstance().findSportTotal(HeartUtils.parseLongOrDefault(dataStr, 0), 1, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
			if (btsm != null) {
				int total_time = SportDataManager.getInstance().getTotalActivity(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				if (total_time > btsm.getActivity_time()) {
					btsm.setActivity_time(total_time);
					SportTotalDao.getInstance().updateSportTotal(btsm, HeartUtils.parseLongOrDefault(dataStr, 0), 1, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
				}
			}
			return btsm;
		} else if (key.equals("TAG_DATE_WEEK") || key.equals("TAG_DATE_MONTH") || key.equals("TAG_DATE_YEAR")) {
			HashMap<String, Double> result = null;
			// A non-numeric year throws NumberFormatException; excute catches it and returns an
			// empty map.
			int yearInt = Integer.parseInt(year);
			if (key.equals("TAG_DATE_WEEK")) {
				result = SportTotalDao.getInstance().getDayTotals(new Object[] { "TAG_DATE_WEEK", String.valueOf(yearInt), dataStr, String.valueOf(session.getUid()), session.getBluetoothDeviceId() });
			} else if (key.equals("TAG_DATE_MONTH")) {
				result = SportTotalDao.getInstance().getDayTotals(new Object[] { "TAG_DATE_MONTH", String.valueOf(yearInt), dataStr, String.valueOf(session.getUid()), session.getBluetoothDeviceId() });
			} else if (key.equals("TAG_DATE_YEAR")) {
				// the year totals are handed back as they are stored
				return SportTotalDao.getInstance().getDayTotals(new Object[] { "TAG_DATE_YEAR", dataStr, String.valueOf(session.getUid()), session.getBluetoothDeviceId() });
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			double totalStepsDouble = 0;
			double totalTimeDouble = 0;
			{
				// When the DAO returns null, distance and calories default to 0.0 so excute's
				// Double casts still succeed.
				if (result != null) {
					map.put("TOTAL_DISTANCE", result.get("TOTAL_DISTANCE"));
					map.put("TOTAL_CAL", result.get("TOTAL_CAL"));
				} else {
					map.put("TOTAL_DISTANCE", 0.0);
					map.put("TOTAL_CAL", 0.0);
				}
			}
			{
				// Steps and time come from summing chart points, not from result. The week casts
				// require step points to be Double and time points to be Integer.
				if (key.equals("TAG_DATE_WEEK")) {
					{
						ArrayList<HashMap<String, Object>> stepsArrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(yearInt), dataStr, SportType.SPORT_STEPS, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						for (int i = 0; i < stepsArrayList.size(); i++) {
							Double points = (Double) stepsArrayList.get(i).get("y_point");
							totalStepsDouble += points;
						}
						map.put("TOTAL_STEP", totalStepsDouble);
					}
					{
						ArrayList<HashMap<String, Object>> timeArrayList = SportTotalDao.getInstance().getWeekChartData(String.valueOf(yearInt), dataStr, SportType.SPORT_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						for (int i = 0; i < timeArrayList.size(); i++) {
							totalTimeDouble += (Integer) timeArrayList.get(i).get("y_point");
						}
					}
					map.put("TOTAL_TIME", totalTimeDouble);
				} else {
					{
						// Month path: each point is parsed from its string form and truncated
						// before adding, so points 12.7 and 3.9 sum to 15, not 16.
						ArrayList<HashMap<String, Object>> stepsArrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(yearInt), dataStr, SportType.SPORT_STEPS, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						int totalSteps = 0;
						for (int i = 0; i < stepsArrayList.size(); i++) {
							HashMap<String, Object> hashMap = stepsArrayList.get(i);
							int parseDouble = (int) Double.parseDouble(hashMap.get("y_point") + "");
							totalSteps = totalSteps + parseDouble;
						}
						// Stored as double so excute can cast every entry to Double.
						map.put("TOTAL_STEP", (double) totalSteps);
					}
					{
						ArrayList<HashMap<String, Object>> timeArrayList = SportTotalDao.getInstance().getMonthChartData(String.valueOf(yearInt), dataStr, SportType.SPORT_TIME, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
						int totalTime = 0;
						for (int i = 0; i < timeArrayList.size(); i++) {
							HashMap<String, Object> map2 = timeArrayList.get(i);
							double parseDouble = Double.parseDouble(map2.get("y_point") + "");
							totalTime = totalTime + (int) parseDouble;

						}
						map.put("TOTAL_TIME", (double) totalTime);
					}
				}
			}
			return map;
		}
		return null;
	}

	/**
	 * Computes a day's totals from hourly chart data when no stored total exists. The calorie
	 * chart decides the path: if it is null or empty, nothing else is queried or saved and all
	 * four totals are 0. Otherwise the step, distance and time charts are reduced too and a new
	 * total row is saved. The values are put into map as Integer.
	 */
	final private void fillTotals(final String dataStr, HashMap<String, Object> map) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		final ArrayList<HashMap<String, Object>> arrayList = SportDataManager.getInstance().getSportChartData(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), SportType.SPORT_CALORIE);
		int steps = 0;
		int cal = 0;
		int distances = 0;
		int time = 0;
		if (arrayList != null && !arrayList.isEmpty()) {
			// getSportSteps reduces each chart to one number and is reused for every sport type;
			// each result is truncated to int.
			cal = (int) SportDataManager.getInstance().getSportSteps(arrayList);
			{
				final ArrayList<HashMap<String, Object>> stepsArrayList = SportDataManager.getInstance().getSportChartData(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), SportType.SPORT_STEPS);
				steps = (int) SportDataManager.getInstance().getSportSteps(stepsArrayList);
			}
			{
				final ArrayList<HashMap<String, Object>> diatancesArrayList = SportDataManager.getInstance().getSportChartData(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), SportType.SPORT_DISTANCE);
				distances = (int) SportDataManager.getInstance().getSportSteps(diatancesArrayList);
			}
			{
				final ArrayList<HashMap<String, Object>> timeArrayList = SportDataManager.getInstance().getSportChartData(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), SportType.SPORT_TIME);
				time = (int) SportDataManager.getInstance().getSportSteps(timeArrayList);
			}
			{
				// The row is built from all four sums and saved, so later day requests can read it
				// back through queryTotals.
				final TbV3SportTotalModel btsm = buildTotalModel(session, dataStr, cal, distances, steps, time);
				SportTotalDao.getInstance().saveSportTotal(btsm);
			}
		}
		map.put("TOTAL_STEP", steps);
		map.put("TOTAL_DISTANCE", distances);
		map.put("TOTAL_CAL", cal);
		map.put("TOTAL_TIME", time);
	}

	/**
	 * Reads key (default TAG_DATE_DAY), data_value and an optional YEAR from the request map, then
	 * fills TOTAL_STEP, TOTAL_DISTANCE, TOTAL_CAL and TOTAL_TIME as Integers. A null or non-map
	 * argument, or an unknown key, yields an empty map. A missing data_value throws, is caught,
	 * and also yields an empty map.
	 */
	@Override
	public void excute(final INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
			@Override
			public Object run(Object arg) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				try {
					startTime = System.currentTimeMillis();
					if (arg != null && arg instanceof HashMap) {
						Session session = ZeronerMyApplication.getInstance().getSession();
						HashMap<String, Object> reques = (HashMap<String, Object>) arg;
						String key = "TAG_DATE_DAY";
						if (reques.get("key") != null) {
							key = reques.get("key").toString();
						}
						String dataStr = reques.get("data_value").toString();
						if (reques.get("YEAR") != null) {
							year = reques.get("YEAR").toString();
						}
						if (key.equals("TAG_DATE_DAY")) {
							Object obj = queryTotals(key, dataStr);
							if (obj != null) {
								TbV3SportTotalModel btsm = (TbV3SportTotalModel) obj;
								// The time reported is the live activity sum, while the other
								// three values come from the stored row.
								int total_time = SportDataManager.getInstance().getTotalActivity(HeartUtils.parseLongOrDefault(dataStr, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
								map.put("TOTAL_STEP", btsm.getSportSteps());
								map.put("TOTAL_DISTANCE", btsm.getSportDistances());
								map.put("TOTAL_CAL", btsm.getSportCalories());
								map.put("TOTAL_TIME", total_time);
							} else {
								fillTotals(dataStr, map);
							}
						} else if (key.equals("TAG_DATE_WEEK") || key.equals("TAG_DATE_MONTH") || key.equals("TAG_DATE_YEAR")) {
							Object obj = queryTotals(key, dataStr);
							if (obj != null) {
								// For year, queryTotals returns the DAO map unchanged, so it must
								// hold Doubles under all four keys. If a cast fails, the map is
								// left partly filled.
								if (obj instanceof HashMap) {
									HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
									Double calDouble = (Double) hashMap.get("TOTAL_CAL");
									map.put("TOTAL_CAL", calDouble.intValue());
									Double stepDouble = (Double) hashMap.get("TOTAL_STEP");
									map.put("TOTAL_STEP", stepDouble.intValue());
									Double distanceDouble = (Double) hashMap.get("TOTAL_DISTANCE");
									map.put("TOTAL_DISTANCE", distanceDouble.intValue());
									Double timeDouble = (Double) hashMap.get("TOTAL_TIME");
									map.put("TOTAL_TIME", timeDouble.intValue());
								}
							} else {
								// Only the day path returns null from queryTotals with a matching
								// key, so this branch is reached only when queryTotals gives
								// nothing back.
								map.put("TOTAL_STEP", 0);
								map.put("TOTAL_DISTANCE", 0);
								map.put("TOTAL_CAL", 0);
								map.put("TOTAL_TIME", 0);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return map;
			}
		});
	}

	@Override
	public void handleCompleted(Object obj) {
		// Elapsed time in seconds; for example, 1530 ms logs 1.53.
		Logs.logPint("8888", "BottomSport数据消耗的时间:" + (System.currentTimeMillis() - startTime) / 1000.0);
		addComplexResult(new Notification("RES_GET_BOTTOM_SPORT_DATA", notification.getMediatorName(), obj));
	}

}
