/*
 * Derives sleep statistics for the session's current user and bluetooth device from rows in
 * tb_v3_sleep_date, where start_time and end_time are minutes of the day. Day-level readers take a
 * night window from 19:00 of the previous date to a morning cutoff of the given date and pass
 * those rows through mergeSegments. getDaySleepSummary turns the merged rows into a start time, an
 * end time and a duration. The week, month and year methods pick one row per date and call
 * getDaySleepSummary or getSleepRecords for each date before averaging or taking extremes.
 * calculateSleepScore sums five capped parts from a map the caller builds, and saveAndUploadSleep
 * stores a record and then sends it to the server. Query methods take Object varargs whose first
 * element is a tag string that decides how the remaining positions are read.
 */
package com.normevia.heart.dao;

import android.util.Log;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.sqlite.DbModel;

public class SleepDataManager {

	/**
	 * Created lazily by getInstance; the class keeps no other state, so every method reads the
	 * session and database from the application object at call time.
	 */
	private static SleepDataManager instance;

	private SleepDataManager() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static SleepDataManager getInstance() {
		if (null == instance) {
			instance = new SleepDataManager();
		}

		return instance;
	}

	/**
	 * 拼接时间段,如果两个时间段的间隔超过60分钟,那么就重新拼接,否则继续拼接
	 */
	private List<DbModel> mergeSegments(List<DbModel> sportList) {
		// 以1小时作为计算的
		List<DbModel> tempSportList = new ArrayList<DbModel>();
		// Rows collect in tempSportList as the current run; a run is copied into targetSportList
		// only when a type 2 row closes it, so rows after the last type 2 row never reach the
		// result.
		List<DbModel> targetSportList = new ArrayList<DbModel>();
		if (sportList != null && sportList.size() > 0) {
			for (int i = 0; i < sportList.size(); i++) {
				// sleep_type is read through string concatenation so numeric and text column
				// values compare the same way; a null value becomes "null" and falls to the last
				// branch.
				String sleep_type = sportList.get(i).get("sleep_type") + "";
				// A type 1 row joins the current run, but the run is discarded first if more than
				// 60 minutes passed since its last end_time; with an empty run the row goes to the
				// last branch, which also just adds it.
				if (sleep_type.equals("1") && sportList.size() != 0
						&& tempSportList.size() != 0) {
					// 先计算是否超过时间
					int last_end_time = tempSportList.get(
							tempSportList.size() - 1).getInt("end_time");
					int end_time = sportList.get(i).getInt("start_time");
					// A start earlier than the previous end means the gap crossed midnight, so a
					// day is added: last end 1430 and start 10 give 1450, a 20-minute gap that
					// keeps the run.
					if (last_end_time > end_time) {
						end_time = end_time + 24 * 60;
					}
					if (end_time - last_end_time > 60) {
						tempSportList.clear();
					}
					tempSportList.add(sportList.get(i));
				} else if (sleep_type.equals("2") && sportList.size() != 0) {
					// A type 2 row ends the run, which is kept only if it holds rows and its first
					// row is not type 0; the type 2 row itself is never added to the result.
					boolean mergeResult = false;
					// 没有数据或第一段的类型为0时不保留
					if (tempSportList.size() == 0
							|| tempSportList.get(0).getString("sleep_type")
									.equals("0")) {
						mergeResult = false;
					} else {
						mergeResult = true;
					}

					if (mergeResult) {
						targetSportList.addAll(tempSportList);
					}

					// Cleared in both outcomes so the next run starts empty.
					tempSportList.clear();
				} else if (sleep_type.equals("5") && sportList.size() != 0) {
					// Adding and then clearing leaves the run empty, so a type 5 row throws away
					// everything collected since the last type 2 row.
					tempSportList.add(sportList.get(i));
					tempSportList.clear();
				} else {
					// Any other type, such as 0, 3 or 4, extends the run after the same 60-minute
					// gap test used for type 1 rows.
					if (tempSportList.size() > 0) {
						// 间隔超过1小时则重新开始拼接
						int last_end_time = tempSportList.get(
								tempSportList.size() - 1).getInt("end_time");
						int end_time = sportList.get(i).getInt("start_time");
						if (last_end_time > end_time) {
							end_time = end_time + 24 * 60;
						}
						if (end_time - last_end_time > 60) {
							tempSportList.clear();
						}
					}
					tempSportList.add(sportList.get(i));
				}
			}

		}

		return targetSportList;
	}

	/**
	 * Fetched from the application object on each call rather than cached.
	 */
	private FinalDb getDb() {
		return ZeronerMyApplication.getInstance().getDatabase();
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(Object value) {
		// Doubles every single quote so the uid and device id can sit inside quoted SQL literals;
		// a null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 根据入睡时间、起床时间、睡眠比例、夜醒间隔和总睡眠时长计算睡眠得分
	 */
	public int calculateSleepScore(HashMap<String, Object> map) {
		// All numeric entries are minutes and must be Integer objects: a missing key fails on
		// unboxing and another number type fails the cast.
		int to = (Integer) map.get("to");// 入睡时间
		int up = (Integer) map.get("up");// 起床时间;
		int total = (Integer) map.get("total");// 总睡眠时间
		int deep = (Integer) map.get("deep");// 深睡眠时间
		int light = (Integer) map.get("light");// 浅睡眠时间
		@SuppressWarnings("unchecked")
		List<Integer> wakeList = (ArrayList<Integer>) map.get("wakeList");// 夜醒间隔
		Session session = ZeronerMyApplication.getInstance().getSession();
		int point = 0;
		// Caps of the five parts: bedtime 10, wake-up 10, sleep ratio 40, night waking 15 and
		// total length 25, which add up to 100.
		int bedtimeMark = 10;
		int up_mark = 10;
		int total_mark = 40;
		int wake_max = 15;
		int totalSleep_max = 25;

		int targetSleep = session.getTargetSleep();// 标准睡眠时间

		// A bedtime after 23:00 loses 2 points per full 30 minutes: to=1420 gives (40/30)*2=2, so
		// 8 points.
		if (to > 23 * 60 && to <= 24 * 60) {
			// 23点到24点之间的时间
			bedtimeMark = bedtimeMark - (to - 23 * 60) / 30 * 2;
		} else if (to >= 0 && to < (12 * 60)) {
			// After midnight the base drops to 6 and loses 2 points per full half hour: to=45
			// gives 6-2=4. Bedtimes in the other branch keep all 10.
			bedtimeMark = 6 - to / 30 * 2;
		} else {
			bedtimeMark = 10;
		}
		// Late bedtimes can drive the value negative, so it is floored at 0.
		bedtimeMark = bedtimeMark <= 0 ? 0 : bedtimeMark;
		point = point + bedtimeMark;

		// Rising after 08:00 costs 2 points per full 30 minutes: up=540 gives 10-4=6; rising at or
		// before 08:00 keeps 10.
		if (up > 8 * 60) {
			up_mark = up_mark - (up - 8 * 60) / 30 * 2;
		} else {
			up_mark = 10;
		}
		up_mark = up_mark <= 0 ? 0 : up_mark;
		point = point + up_mark;

		if (total != 0) {
			// Share of deep plus light sleep in total, scaled to 40: deep 120, light 300 and total
			// 480 give 35. A total of 0 skips this part.
			int total_temp = (int) (((deep + light) * 1.0 / total) * total_mark);
			point = point + total_temp;
		}

		// Each night-waking interval takes points from 15: over 10 minutes costs 5, 6 to 10
		// minutes costs 3, and 5 or less costs 1. A null list throws here.
		for (Integer integer : wakeList) {
			if (integer > 10) {
				wake_max = wake_max - 5;
			} else if (integer > 5) {
				wake_max = wake_max - 3;
			} else {
				wake_max = wake_max - 1;
			}
		}

		wake_max = wake_max <= 0 ? 0 : wake_max;
		point = point + wake_max;

		// A total under 4 hours or over 14 hours earns no length points and also takes 30 from the
		// running score, floored at 0.
		if (total < 4 * 60 || total > 14 * 60) {

			point = point > 30 ? point - 30 : 0;
		} else {
			// Sleeping less than the target costs a share of 25 in proportion to the shortfall;
			// meeting or passing the target keeps all 25.
			int totalSleep_temp = total - targetSleep;
			if (totalSleep_temp < 0) {
				totalSleep_temp = Math.abs(totalSleep_temp);
				// A target of 480 and a total of 420 give 60*25/480=3.125, truncated to 3, which
				// leaves 22 points.
				int total_dectem = (int) ((1.0 * totalSleep_temp * totalSleep_max) / targetSleep);
				totalSleep_max = totalSleep_max - total_dectem;
			}
			totalSleep_max = totalSleep_max <= 0 ? 0 : totalSleep_max;
			point = point + totalSleep_max;
		}

		return point;
	}

	/**
	 * 获取平均入睡时间或平均起床时间
	 */
	public int getAverageTimeOfDay(Object... objects) {
		// 首先取得日期对象,然后我们开始算当天睡眠的数据
		// 得出起始时间,然后暂时把所有数据全部吐出来,然后计算平均值.
		int date_type = 0;// 1为起始时间 2为结束时间
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();

			// Tag layouts: week is [1] start date, [2] year, [3] date_type; month is [1] month,
			// [2] year, [3] date_type; year is [1] year, [2] date_type. Any other tag leaves sql
			// empty and returns 0.
			String sql = "";
			if (objects[0].equals("TAG_DATE_WEEK")) {
				date_type = (Integer) objects[3];
				String startDatestr = objects[1] + "";
				String eDate = DateUtil2.getWeekEnd(startDatestr);
				// GROUP BY date reduces the rows to one per date; only the date column is used,
				// because each day is recomputed through getDaySleepSummary.
				sql = "select * from "
						+ "tb_v3_sleep_date"
						+ " where uid='"
						+ escapeSql(session.getUid())
						+ "' and bluetoothDeviceId"
						+ "='"
						+ escapeSql(session.getBluetoothDeviceId())
						+ "' and date>="
						+ startDatestr
						+ " and date<="
						+ eDate
						+ " and year="
						+ objects[2]
						+ " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_MONTH")) {
				date_type = (Integer) objects[3];
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and month=" + objects[1] + " and year="
						+ objects[2] + " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_YEAR")) {
				date_type = (Integer) objects[2];
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and year=" + objects[1] + " GROUP BY date";
			}

			if (!HeartUtils.isEmptyValue(sql)) {
				List<DbModel> sportList = getDb().findDbModelListBySQL(sql);

				// count starts at the number of dates and drops for each date that adds nothing to
				// the sum.
				int count = sportList.size();

				double mySumOfTimes = 0;
				for (DbModel dbModel : sportList) {
					double sumBefore = mySumOfTimes;
					HashMap<String, Object> summay = SleepDataManager
							.getInstance().getDaySleepSummary(
									"TAG_DATE_DAY",
									dbModel.getLong("date"));
					if (date_type == 1) {
						// 入睡时间
						int start_time = HeartUtils.parseIntOrDefault(
								summay.get("START_TIME").toString(), 0);
						// Bedtimes from 00:00 to before 11:00 on a day with sleep are moved past
						// midnight so they average next to late-evening bedtimes: 1410 and 30
						// become 1410 and 1470, which average to 1440 rather than 720. The result
						// can therefore exceed 1440.
						if (start_time >= 0 && start_time < 11 * 60
								&& ((Integer) summay.get("DURING")).intValue() != 0) {
							start_time = start_time + 24 * 60;
						}
						mySumOfTimes += start_time;
					} else if (date_type == 2) {
						// 起床时间
						int end_time = HeartUtils.parseIntOrDefault(
								summay.get("END_TIME").toString(), 0);
						mySumOfTimes += end_time;
					}

					// A date whose value is 0, such as one with no summary, is left out of the
					// average instead of pulling it toward 0.
					if (mySumOfTimes == sumBefore) {
						count--;
					}
				}

				// Truncated mean in minutes; 0 is returned when no date contributed or an
				// exception was caught.
				if (count > 0) {
					double sumOfTimes = mySumOfTimes / count;

					return (int) sumOfTimes;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 获取某天类型为3或4的睡眠时间段之间的间隔(分钟)
	 */
	public List<Integer> getWakeIntervals(String timeStr) {
		// Collects the gaps in minutes between consecutive type 3 or 4 rows of the merged day
		// records; a timeStr that fails to parse becomes date 0.
		List<Integer> temp = new ArrayList<Integer>();
		List<DbModel> sportList = getSleepRecords("TAG_DATE_DAY",
				HeartUtils.parseLongOrDefault(timeStr, 0L));

		List<DbModel> tempOfDbModels = new ArrayList<DbModel>();
		for (DbModel dbModel : sportList) {
			if (String.valueOf(dbModel.get("sleep_type")).equals("3")
					|| (String.valueOf(dbModel.get("sleep_type")).equals("4"))) {
				tempOfDbModels.add(dbModel);
			}
		}

		// Fewer than two such rows yield an empty list.
		if (tempOfDbModels.size() > 1) {
			// 相邻两对象之间相减
			for (int i = 1; i < tempOfDbModels.size(); i++) {
				DbModel preDbModel = tempOfDbModels.get(i - 1);
				DbModel currentDbModel = tempOfDbModels.get(i);
				int preEndTime = preDbModel.getInt("end_time");
				int currentStartTime = currentDbModel.getInt("start_time");
				// Touching rows produce no entry; otherwise a non-positive difference means the
				// gap crossed midnight: end 1430 and next start 20 give -1410+1440=30.
				if (preEndTime != currentStartTime) {
					int inter_val = currentStartTime - preEndTime;
					if (inter_val <= 0) {
						inter_val += 1440;
					}
					temp.add(inter_val);
				}
			}
		}

		return temp;
	}

	/**
	 * The upload runs only after save returns without throwing; an exception from either call is
	 * printed and swallowed, so the caller is not told of a failure.
	 */
	public void saveAndUploadSleep(TbV3SleepModel entity) {
		try {
			if (getDb() != null) {
				getDb().save(entity);
				
				ServerSyncUtil.uploadSleep(entity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取某天的入睡时间、起床时间和睡眠时长
	 */
	public HashMap<String, Object> getDaySleepSummary(Object... objects) {
		// Integer 0 defaults are returned when the database is missing, the tag is not
		// TAG_DATE_DAY, fewer than two merged rows remain, or an exception occurs. When data is
		// found, START_TIME and END_TIME become Strings while DURING stays Integer, so callers
		// read the times through toString and cast only DURING.
		HashMap<String, Object> returnSummary = new HashMap<String, Object>();
		try {

			Session session = ZeronerMyApplication.getInstance().getSession();

			returnSummary.put("START_TIME", 0);
			returnSummary.put("END_TIME", 0);
			returnSummary.put("DURING", 0);
			if (getDb() != null) {
				String sql = "";
				if (objects[0].equals("TAG_DATE_DAY")) {

					// 包括前一天19点之后和当天11点之前的数据.
					long queryDateTime = HeartUtils.parseLongOrDefault(DateUtil2
							.getPreviousDayYmd(objects[1] + ""), 0L);

					// Night window: rows of the previous date starting at or after 1140 (19:00)
					// plus rows of the given date starting at or before 660 (11:00), ordered by id
					// so mergeSegments sees them in stored order.
					sql = "SELECT * FROM " + "tb_v3_sleep_date"
							+ " WHERE ((date=" + queryDateTime
							+ " AND start_time>=1140) OR (date=" + objects[1]
							+ " AND start_time<=660)) AND uid='"
							+ escapeSql(session.getUid()) + "' AND bluetoothDeviceId='"
							+ escapeSql(session.getBluetoothDeviceId()) + "'"
							+ " ORDER BY id asc";
				}

				if (!HeartUtils.isEmptyValue(sql)) {
					// 根据sql去拿到结果集,重新计算
					List<DbModel> sportList = mergeSegments(getDb()
							.findDbModelListBySQL(sql));
					// A single merged row is treated the same as no data.
					if (sportList.size() > 1) {
						String start_time_str = sportList.get(0).getString(
								"start_time");
						String end_time_str = sportList.get(
								sportList.size() - 1).getString("end_time");
						// 入睡时间在19点到24点之间时跨天计算时长
						int during_time = 0;
						// A start between 19:00 and 24:00 means the night crossed midnight: start
						// 1380 and end 420 give 1440-1380+420=480 minutes. Otherwise the absolute
						// difference is used, so start 60 and end 420 give 360.
						if (HeartUtils.parseIntOrDefault(start_time_str, 0) >= (16 + 3) * 60
								&& HeartUtils.parseIntOrDefault(start_time_str, 0) <= 24 * 60) {
							during_time = 24 * 60
									- HeartUtils.parseIntOrDefault(start_time_str, 0)
									+ HeartUtils.parseIntOrDefault(end_time_str, 0);
						} else {
							during_time = Math.abs(HeartUtils
									.parseIntOrDefault(end_time_str, 0)
									- HeartUtils.parseIntOrDefault(start_time_str, 0));
						}

						returnSummary.put("START_TIME", start_time_str);
						returnSummary.put("END_TIME", end_time_str);
						returnSummary.put("DURING", during_time);

					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnSummary;
	}

	/**
	 * 获取图表数据,x轴为日期,y轴为睡眠小时数
	 */
	public ArrayList<HashMap<String, Object>> getChartData(Object... objects) {
		// Tags and positions match getAverageTimeOfDay without the trailing date_type. Returns
		// null for an unknown tag or an exception, and an empty list when no dates match.
		try {
			String sql = "";
			Session session = ZeronerMyApplication.getInstance().getSession();

			if (objects[0].equals("TAG_DATE_WEEK")) {
				String startDatestr = objects[1] + "";
				String eDate = DateUtil2.getWeekEnd(startDatestr);
				sql = "select * from "
						+ "tb_v3_sleep_date"
						+ " where uid='"
						+ escapeSql(session.getUid())
						+ "' and bluetoothDeviceId"
						+ "='"
						+ escapeSql(session.getBluetoothDeviceId())
						+ "' and date>="
						+ startDatestr
						+ " and date<="
						+ eDate
						+ " and year="
						+ objects[2]
						+ " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_MONTH")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and month=" + objects[1] + " and year="
						+ objects[2] + " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_YEAR")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and year=" + objects[1] + " GROUP BY date";
			}

			if (!HeartUtils.isEmptyValue(sql)) {
				List<DbModel> sportList = getDb().findDbModelListBySQL(sql);

				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

				for (int j = 0; j < sportList.size(); j++) {
					DbModel dbModel = sportList.get(j);
					String date = dbModel.getString("date");
					HashMap<String, Object> summay = getDaySleepSummary(
							"TAG_DATE_DAY", dbModel.getLong("date"));

					HashMap<String, Object> point = new HashMap<String, Object>();

					// Week charts label points with the weekday name of the date; month and year
					// charts use the row's day column.
					if (objects[0].equals("TAG_DATE_WEEK")) {
						point.put("x_point", DateUtil2.getWeekdayNameOf(date, ZeronerMyApplication.getInstance()));
					} else {
						point.put("x_point", dbModel.getString("day"));
					}

					// Minutes are converted to hours before rounding, so 450 becomes 7.5.
					float during = ((Integer) summay.get("DURING")).intValue();
					point.put("y_point", HeartUtils.roundToDecimal(
							(float) (during / 60.0), 0.0));
					// 添加点
					list.add(point);
				}

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("beautiful", ": lo" + e.getMessage());
		}

		return null;
	}

	/**
	 * 
	 * @return 获取平均睡眠时长
	 */
	public int getAverageDuration(Object... objects) {
		// Mean nightly duration in minutes over the dates of a week, month or year, using the same
		// tags and positions as getChartData.
		int time_length = 0;
		try {
			String sql = "";
			Session session = ZeronerMyApplication.getInstance().getSession();

			if (objects[0].equals("TAG_DATE_WEEK")) {
				String startDatestr = objects[1] + "";
				String eDate = DateUtil2.getWeekEnd(startDatestr);
				sql = "select * from "
						+ "tb_v3_sleep_date"
						+ " where uid='"
						+ escapeSql(session.getUid())
						+ "' and bluetoothDeviceId"
						+ "='"
						+ escapeSql(session.getBluetoothDeviceId())
						+ "' and date>="
						+ startDatestr
						+ " and date<="
						+ eDate
						+ " and year="
						+ objects[2]
						+ " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_MONTH")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and month=" + objects[1] + " and year="
						+ objects[2] + " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_YEAR")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and year=" + objects[1] + " GROUP BY date";
			}

			if (!HeartUtils.isEmptyValue(sql)) {
				List<DbModel> sportList = getDb().findDbModelListBySQL(sql);

				int count = sportList.size();

				double mySumOfSteps = 0;
				for (int i = 0; i < sportList.size(); i++) {
					DbModel dbModel = sportList.get(i);
					HashMap<String, Object> summay = SleepDataManager
							.getInstance().getDaySleepSummary(
									"TAG_DATE_DAY",
									dbModel.getLong("date"));
					// Dates with zero duration are dropped from count: durations 480, 0 and 420
					// average to 900/2=450.
					if (((Integer) summay.get("DURING")).intValue() != 0) {
						mySumOfSteps += HeartUtils.parseIntOrDefault(
								summay.get("DURING").toString(), 0);
					} else {
						count--;
					}

				}

				if (count != 0) {
					double sumOfSteps = mySumOfSteps / count;

					time_length = (int) sumOfSteps;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return time_length;
	}

	/**
	 * 
	 * @return 最高睡眠时长和最低睡眠时长
	 */
	public Map<String, Integer> getSleepDurationExtremes(Object... objects) {
		// Left empty when the tag is unknown or an exception happens before the puts, so get
		// returns null for Long and Short in those cases.
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			String sql = "";
			Session session = ZeronerMyApplication.getInstance().getSession();

			if (objects[0].equals("TAG_DATE_WEEK")) {
				String startDatestr = objects[1] + "";
				String eDate = DateUtil2.getWeekEnd(startDatestr);
				sql = "select * from "
						+ "tb_v3_sleep_date"
						+ " where uid='"
						+ escapeSql(session.getUid())
						+ "' and bluetoothDeviceId"
						+ "='"
						+ escapeSql(session.getBluetoothDeviceId())
						+ "' and date>="
						+ startDatestr
						+ " and date<="
						+ eDate
						+ " and year="
						+ objects[2]
						+ " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_MONTH")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and month=" + objects[1] + " and year="
						+ objects[2] + " GROUP BY date";
			} else if (objects[0].equals("TAG_DATE_YEAR")) {
				sql = "select * from " + "tb_v3_sleep_date"
						+ " where uid='" + escapeSql(session.getUid())
						+ "' and bluetoothDeviceId" + "='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " and year=" + objects[1] + " GROUP BY date";
			}

			if (!HeartUtils.isEmptyValue(sql)) {
				List<DbModel> sportList = getDb().findDbModelListBySQL(sql);

				int l_sleep = 0;
				int s_sleep = 0;
				int count_i = 0;

				if (sportList != null) {
					for (DbModel dbModel : sportList) {
						HashMap<String, Object> summay = SleepDataManager
								.getInstance().getDaySleepSummary(
										"TAG_DATE_DAY",
										dbModel.getLong("date"));
						// Long tracks the largest duration and starts at 0, so a period with no
						// sleep reports 0.
						if (l_sleep < HeartUtils.parseIntOrDefault(summay
								.get("DURING").toString(), 0)) {
							l_sleep = HeartUtils.parseIntOrDefault(
									summay.get("DURING").toString(), 0);
						}

						int current_sleepValue = HeartUtils
								.parseIntOrDefault(summay.get("DURING")
										.toString(), 0);

						// Short is the smallest nonzero duration; count_i marks whether one has
						// been seen, so days without sleep never set it. Durations 0, 480 and 420
						// give Long 480 and Short 420.
						if (current_sleepValue != 0) {
							if (count_i == 0) {
								s_sleep = current_sleepValue;
							} else if (current_sleepValue < s_sleep) {
								s_sleep = current_sleepValue;
							}

							count_i++;
						}
					}
				}

				map.put("Long", l_sleep);
				map.put("Short", s_sleep);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * 
	 * @return 获取指定睡眠类型(3或4)的活动量,按天为总和,按周/月/年为平均值
	 */
	public int getActivityAverage(Object... objects) {
		// 1,首先把一天所有睡眠的程度全部括到一起,然后进行计算
		int activity_type = 0;
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();

			if (getDb() != null) {
				String sql = "";
				if (objects[0].toString().equals("TAG_DATE_DAY")) {
					activity_type = (Integer) objects[2];
					if (activity_type == 3 || activity_type == 4) {
						// 包括前一天19点之后和当天11点之前的数据.
						long queryDateTime = HeartUtils
								.parseLongOrDefault(
										DateUtil2.getPreviousDayYmd(objects[1] + ""), 0L);

						// Same night window as getDaySleepSummary.
						sql = "SELECT * FROM " + "tb_v3_sleep_date"
								+ " WHERE ((date=" + queryDateTime
								+ " AND start_time>=1140) OR (date="
								+ objects[1] + " AND start_time<=660)) AND uid='"
								+ escapeSql(session.getUid()) + "' AND bluetoothDeviceId='"
								+ escapeSql(session.getBluetoothDeviceId()) + "'";
					}
				} else if (objects[0].equals("TAG_DATE_WEEK")) {
					activity_type = (Integer) objects[3];
					if (activity_type == 3 || activity_type == 4) {
						String startDatestr = objects[1] + "";
						String eDate = DateUtil2.getWeekEnd(startDatestr);
						// Filtering on sleep_type and grouping by date lists only dates that hold
						// at least one row of the requested type.
						sql = "SELECT * FROM "
								+ "tb_v3_sleep_date"
								+ " WHERE date >=" + startDatestr
								+ " AND date<=" + eDate + " AND year="
								+ objects[2] + " AND uid='"
								+ escapeSql(session.getUid()) + "'"
								+ " AND bluetoothDeviceId='"
								+ escapeSql(session.getBluetoothDeviceId())
								+ "' AND sleep_type=" + activity_type
								+ " GROUP BY date";
					}
				} else if (objects[0].equals("TAG_DATE_MONTH")) {
					activity_type = (Integer) objects[3];
					if (activity_type == 3 || activity_type == 4) {
						sql = "SELECT * FROM "
								+ "tb_v3_sleep_date"
								+ " WHERE month=" + objects[1]
								+ " AND year=" + objects[2] + "  AND uid='"
								+ escapeSql(session.getUid()) + "'"
								+ " AND bluetoothDeviceId='"
								+ escapeSql(session.getBluetoothDeviceId())
								+ "' AND sleep_type=" + activity_type
								+ " GROUP BY date";
					}
				} else if (objects[0].equals("TAG_DATE_YEAR")) {
					activity_type = (Integer) objects[2];
					if (activity_type == 3 || activity_type == 4) {
						sql = "SELECT * FROM "
								+ "tb_v3_sleep_date"
								+ " WHERE year=" + objects[1] + " AND uid='"
								+ escapeSql(session.getUid()) + "'"
								+ " AND bluetoothDeviceId='"
								+ escapeSql(session.getBluetoothDeviceId())
								+ "' AND sleep_type=" + activity_type
								+ " GROUP BY date";
					}
				}
				if (!HeartUtils.isEmptyValue(sql)) {
					// 根据sql去拿到结果集,重新计算
					if (objects[0].equals("TAG_DATE_DAY")) {
						List<DbModel> sportList = mergeSegments(getDb()
								.findDbModelListBySQL(sql));
						int activity_count = 0;
						// For a day the result is the plain sum of activity over merged rows of
						// the requested type; Integer.parseInt throws on a non-numeric value, and
						// the outer catch then returns 0.
						for (DbModel dbModel : sportList) {
							if (String.valueOf(
									dbModel.get("sleep_type"))
									.equals(String.valueOf(activity_type + ""))) {
								activity_count += Integer.parseInt(String
										.valueOf(dbModel
												.get("activity")));
							}
						}
						return activity_count;
					} else if (objects[0].equals("TAG_DATE_WEEK")
							|| objects[0].equals("TAG_DATE_MONTH")
							|| objects[0].equals("TAG_DATE_YEAR")) {
						List<DbModel> sportList = getDb()
								.findDbModelListBySQL(sql);
						// Each listed date's activity is recomputed from its merged night records;
						// dates that add nothing are dropped from count, and the total is divided
						// by the remaining dates and truncated.
						int count = sportList.size();
						double activity_count = 0;
						for (DbModel dbModel : sportList) {
							double activityBefore = activity_count;
							// The date is passed as a String here; getSleepRecords only
							// concatenates it into the query, so a String and a long give the same
							// SQL.
							List<DbModel> sleep_list = getSleepRecords(
									"TAG_DATE_DAY",
									"" + dbModel.get("date"));
							for (DbModel model : sleep_list) {
								if (activity_type == 3) {
									if (String.valueOf(
											model.get("sleep_type"))
											.equals("3")) {
										activity_count += model
												.getInt("activity");
									}
								} else {

									if (String.valueOf(
											model.get("sleep_type"))
											.equals("4")) {
										activity_count += model
												.getInt("activity");
									}
								}

							}

							if (activity_count == activityBefore) {
								count--;
							}
						}

						// Example: activity totals of 30, 0 and 50 over three dates give 80/2=40.
						if (count != 0) {
							double sumOfSteps = activity_count / count;

							return (int) sumOfSteps;
						}

					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 获取睡眠记录
	 */
	public List<DbModel> getSleepRecords(Object... objects) {
		// Returns an empty list when the database is missing or the tag is not TAG_DATE_DAY.
		List<DbModel> sleepRecord = new ArrayList<DbModel>();
		Session session = ZeronerMyApplication.getInstance().getSession();
		if (getDb() != null) {
			String sql = "";
			if (objects[0].equals("TAG_DATE_DAY")) {
				// 包括前一天19点之后的数据和当天start_time不超过1000的数据.
				long queryDateTime = HeartUtils.parseLongOrDefault(DateUtil2
						.getPreviousDayYmd(objects[1] + ""), 0L);

				// The morning cutoff here is 1000 minutes, later than the 660 used by
				// getDaySleepSummary and getActivityAverage, so this list can include rows those
				// methods leave out.
				sql = "SELECT * FROM " + "tb_v3_sleep_date"
						+ " WHERE ((date=" + queryDateTime
						+ " AND start_time>=1140) OR (date=" + objects[1]
						+ " AND start_time<=1000)) AND uid='"
						+ escapeSql(session.getUid()) + "' AND bluetoothDeviceId='"
						+ escapeSql(session.getBluetoothDeviceId()) + "'"
						+ " ORDER BY id asc";
			}

			// Rows are merged, so only runs closed by a type 2 row survive.
			if (!HeartUtils.isEmptyValue(sql)) {
				// 根据sql去拿到结果集,重新计算
				sleepRecord = mergeSegments(getDb()
						.findDbModelListBySQL(sql));

			}

		}

		return sleepRecord;
	}

	/**
	 * 
	 * @return 获取指定睡眠类型按小时分布的活动量
	 */
	public ArrayList<HashMap<String, Object>> getSleepSegmentsByType(
			Object... objects) {
		// Positions: [0] tag, [1] date, [2] sleep type, compared as text with each row's
		// sleep_type.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		try {
			List<DbModel> sportList = getSleepRecords(objects[0], objects[1]);
			for (int i = 0; i < sportList.size(); i++) {
				DbModel dbModel = sportList.get(i);
				if (dbModel.get("sleep_type").toString()
						.equals(objects[2].toString())) {
					// 把这些时期全部转化为小时的时间
					int start_time = dbModel.getInt("start_time");
					int end_time = dbModel.getInt("end_time");
					// Rows whose start is after their end, meaning they cross midnight, are
					// skipped and add no activity.
					if (start_time > end_time) {
						continue;
					}
					int activity_count = dbModel
							.getInt("activity");
					// The activity of each kept row is handed with its start and end to
					// SportDataManager helpers that accumulate it in map, and toPointList copies
					// map into list after the loop; an exception leaves whatever was already
					// added.
					int[] start_position = SportDataManager.hourRange(start_time,
							end_time);
					SportDataManager.distributeAcrossHours(start_position,
							activity_count, start_time, end_time, map);
				}

			}

			// 为了把循环之内的数据加入
			SportDataManager.toPointList(list, map);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 
	 * @param objects
	 *            [0]. 日期类型 [1]. 日期
	 */
	public List<HashMap<String, Integer>> getSleepOffsets(Object... objects) {
		// Builds a timeline of cumulative minutes from the first record's start, where each entry
		// gives a segment type and the offset at which that segment ends.
		List<HashMap<String, Integer>> list = new ArrayList<HashMap<String, Integer>>();
		List<DbModel> sportList = getSleepRecords(objects[0], objects[1]);
		int offOfentity = 0;
		for (int i = 0; i < sportList.size(); i++) {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			String start_time = sportList.get(i).getString("start_time");
			String end_time = sportList.get(i).getString("end_time");
			// Integer.parseInt is not caught here, so a non-numeric time throws to the caller.
			int off_val = Integer.parseInt(end_time)
					- Integer.parseInt(start_time);
			// Durations that cross midnight gain a day: start 1420 and end 30 give -1390+1440=50.
			off_val = off_val < 0 ? off_val + 1440 : off_val;
			int sleep_type = sportList.get(i).getInt("sleep_type");
			offOfentity += off_val;
			map.put("type", sleep_type);
			map.put("offset", offOfentity);
			list.add(map);

			if (i < sportList.size() - 1) {
				// A positive gap before the next row adds a filler entry of type 1 ending where
				// the gap ends. The gap is not wrapped, so one spanning midnight is negative and
				// skipped. Example: a type 4 row 1380–1410 followed by a type 3 row 1420–30 gives
				// offsets 30 (type 4), 40 (type 1) and 90 (type 3).
				int off_type = Integer.parseInt(sportList.get(i + 1)
						.getString("start_time")) - Integer.parseInt(end_time);
				if (off_type > 0) {
					offOfentity += off_type;
					HashMap<String, Integer> map2 = new HashMap<String, Integer>();
					map2.put("type", 1);
					map2.put("offset", offOfentity);
					list.add(map2);
				}
			}

		}
		return list;
	}

}
