/*
 * Stores heart-rate records in the local database and answers the chart screens' questions about
 * time spent and average rate in each heart-rate zone. Each query method maps a HeartType to a
 * zone column (r1 to r5, as Time or Hr). It then builds SQL that is always filtered by the current
 * session's uid and Bluetooth device id, and runs it through the application's FinalDb. The total
 * and target methods return whole numbers. The three chart methods build a grouped row query and
 * pass it to buildChartData, which runs one average query per row and returns x/y point maps.
 * Errors are printed and replaced by fallback values: 0, 100, null, or a partial list.
 */
package com.normevia.heart.dao;

import java.util.Calendar;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartType;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.sqlite.DbModel;

public class HeartRateDataQuery {

	/**
	 * Shared instance, created on the first getInstance call; the class keeps no other state.
	 */
	private static HeartRateDataQuery instance;
	private HeartRateDataQuery() {
		
	}
	
	public static HeartRateDataQuery getInstance(){
		if (instance == null) {
			instance = new HeartRateDataQuery();
		}
		return instance;
	}
	
	
	/**
	 * Fetched from the application on every call rather than cached, so each query uses whatever
	 * database the application holds at that moment.
	 */
	private FinalDb getDatabase(){
		return ZeronerMyApplication.getInstance().getDatabase();
	}
	
	 
	/**
	 * 保存记录
	 * @param heartModel
	 */
	public void saveRecord(TbV3HeartRateModel heartModel) {
		// Saving comes before uploading, so a row is stored even if the upload throws, and an
		// exception from save skips the upload; either exception is printed and the caller gets no
		// signal.
		try {
			getDatabase().save(heartModel);
			ServerSyncUtil.uploadHeartRate(heartModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 获得PR总时间
	 * @param dateTag
	 * @param date
	 * @param heartType
	 * @return
	 */
	public int getDurationTotal(String dateTag, String date, HeartType heartType) {
		try {
			if (getDatabase() != null) {
				Session session = ZeronerMyApplication.getInstance().getSession();
				String where = "";
				int year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
				String sql = "";
				String field = "";
				
				// A null or unlisted heart type leaves field empty, so the built query fails to
				// run and the catch returns 0.
				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					field = "r1Time";
				}else if (heartType == HeartType.HEART_NO_OXYGEN) {
					field = "r2Time";
				}else if (heartType == HeartType.HEART_FAT_BURNING) {
					field = "r3Time";
				}else if (heartType == HeartType.HEART_EXERCISE) {
					field = "r4Time";
				}else if (heartType == HeartType.HEART_WARNING) {
					field = "r5Time";
				}
				
				// The tag is compared with equals, so a null dateTag throws and the method returns
				// 0.
				if (dateTag.equals("TAG_DATE_DAY")) {
					where = "date=" + date;
					// minutes up to the end of the current hour
					int nowMinutes =  (DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.HOUR_OF_DAY)+1)*60;
					// for today only count records started up to now
					if (HeartUtils.parseIntOrDefault(DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0) == HeartUtils.parseIntOrZero(date)) {
						// Example: at 14:25 nowMinutes is (14+1)*60 = 900, so only rows whose
						// startTime is at most 900 are summed; for other dates every row of that
						// date counts.
						sql = "select sum("+field+") as num from tb_v3_heart_rate_data where " + where + " and uid='"
								+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and startTime<=" + nowMinutes + " and "+field+" not in(0)";

					}else {
						sql = "select sum("+field+") as num from tb_v3_heart_rate_data where " + where + " and uid='"
								+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";

					}
					
				} else if (dateTag.equals("TAG_DATE_WEEK")) {
					// The week and month filters pair the date argument with the year taken from
					// the clock, not with a year passed in.
					sql = "select sum("+field+") as num from tb_v3_heart_rate_data where week=" + date
							+ " and year=" + year + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "' and "+field+" not in(0)";
				}else if (dateTag.equals("TAG_DATE_MONTH")) {
					sql = "select sum("+field+") as num from tb_v3_heart_rate_data where month=" + date
							+ " and year=" + year + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "' and "+field+" not in(0)";
				}else if (dateTag.equals("TAG_DATE_YEAR")) {
					sql = "select sum("+field+") as num from tb_v3_heart_rate_data where year=" + date + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "' and "+field+" not in(0)";
				}
				
				
				// The int cast truncates the summed double, e.g. 45.9 becomes 45; a null model
				// counts as 0.
				DbModel dbModel = getDatabase().findDbModelBySQL(sql);
				return (int) (dbModel != null ? dbModel.getDouble("num") : 0);
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * 目标时间：每天目标时间乘以有数据的天数
	 * @param dateTag
	 * @param date
	 * @param heartType
	 * @return
	 */
	public int getExpectedDuration(String dateTag, String date, HeartType heartType) {
		try {
			if (getDatabase() != null) {
				Session session = ZeronerMyApplication.getInstance().getSession();

				String sql = "";
				int nomberofday = 0;
				String field = "";
				int year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);

				// nomberofday is the per-day target in the same units as the zone column: 180,
				// 120, 60, 30 and 30 for the five zones; an unmatched type leaves it 0.
				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					field = "r1Time";
					nomberofday = 180;
				}else if (heartType == HeartType.HEART_NO_OXYGEN) {
					field = "r2Time";
					nomberofday = 120;
				}else if (heartType == HeartType.HEART_FAT_BURNING) {
					field = "r3Time";
					nomberofday = 60;
				}else if (heartType == HeartType.HEART_EXERCISE) {
					field = "r4Time";
					nomberofday = 30;
				}else if (heartType == HeartType.HEART_WARNING) {
					field = "r5Time";
					nomberofday = 30;
				}

				if (dateTag.equals("TAG_DATE_DAY")) {
					// The day view returns the per-day target without querying, so it is the same
					// whether or not that day has data.
					return nomberofday;
				} else if (dateTag.equals("TAG_DATE_WEEK")) {
					// The inner query sums the zone column per date; the outer query counts the
					// dates whose sum is positive, i.e. days with any time in that zone.
					sql = "select count(*) as num from (select sum(" + field + ") as time from tb_v3_heart_rate_data where week=" + date
							+ " and year=" + year + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "'"
							+ " group by date) as tb where tb.time > 0";
				} else if (dateTag.equals("TAG_DATE_MONTH")) {
					sql = "select count(*) as num from (select sum(" + field + ") as time from tb_v3_heart_rate_data where month=" + date
							+ " and year=" + year + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "'"
							+ " group by date) as tb where tb.time > 0";
				} else if (dateTag.equals("TAG_DATE_YEAR")) {
					// Filters on the year given by the date argument.
					sql = "select count(*) as num from (select sum(" + field + ") as time from tb_v3_heart_rate_data where year=" + date + " and uid='"
							+ session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId()
							+ "'"
							+ " group by date) as tb where tb.time > 0";
				}

				DbModel dbModel = getDatabase().findDbModelBySQL(sql);
				// Example: fat burning with 4 qualifying days in a month gives 60 * 4 = 240; a
				// null model gives 0.
				return (int) (nomberofday * (dbModel != null ? dbModel.getDouble("num") : 0.0));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the database is null or any step throws; the fallback here is 100, unlike
		// the 0 used by getDurationTotal.
		return 100;
	}

	

	/**
	 * 查询某周PR数据
	 * @param dateTag
	 * @param year
	 * @param week
	 * @param heartType
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getWeekChartData(String dateTag, String year, String week, HeartType heartType) {
		// The session is read outside the try, so a failure here reaches the caller; a failure
		// while building the SQL returns null instead, and buildChartData catches its own errors.
		Session session = ZeronerMyApplication.getInstance().getSession();
		try {
			// SELECT * with GROUP BY date yields one row per date; in SQLite the non-grouped
			// columns come from one row of each group, and buildChartData only reads the date,
			// day, month and year keys from them.
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year + " AND week=" + week
					+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
					+ "' GROUP BY date ORDER BY date";
			return buildChartData(dateTag, sql, heartType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询某月PR数据
	 * @param dateTag
	 * @param year
	 * @param month
	 * @param heartType
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getMonthChartData(String dateTag, String year, String month, HeartType heartType) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		try {
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year + " AND month=" + month
					+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
					+ "' GROUP BY date ORDER BY date";
			return buildChartData(dateTag, sql, heartType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询某年PR数据
	 * @param dateTag
	 * @param year
	 * @param heartType
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getYearChartData(String dateTag, String year, HeartType heartType) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		try {
			// Grouped by month, giving at most one row per month of the given year.
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year
					+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
					+ "' GROUP BY month ORDER BY month";
			return buildChartData(dateTag, sql, heartType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Arguments are positional: obj[0] is the date tag, obj[1] the grouping SQL and obj[2] the
	 * HeartType; a wrong type in any slot throws and returns an empty list.
	 */
	private ArrayList<HashMap<String, Object>> buildChartData(Object... obj) {
		ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
		Session session = ZeronerMyApplication.getInstance().getSession();
		try {
			String dateTag = obj[0].toString();
			String sql = "";
			String field = "";
			HeartType heartType = (HeartType) obj[2];
			// Each row of this result drives one more query below, so N groups cost N+1 queries.
			List<DbModel> dbModels = getDatabase()
					.findDbModelListBySQL(obj[1].toString());
			// 封装图表数据
			HashMap<String, Object> datamap;
			DbModel dbModel3;
			Double x_point;
			for (DbModel dbModel : dbModels) {
				datamap = new HashMap<String, Object>();
				long date = dbModel.getLong("date");
				// Charts use the zone's heart-rate column (r1Hr to r5Hr), not the Time column used
				// by the totals.
				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					field = "r1Hr";
					if (dateTag.equals("TAG_DATE_YEAR")) {		
						// The year view matches on the row's month within the row's year.
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  month=" + dbModel.getInt("month") + " AND year=" + dbModel.getInt("year")
										+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
										+ "' and "+field+" not in(0)";
					}else {
						// Averages the zone rate over every record of that date, with zero
						// readings excluded so they do not pull the average down.
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  date=" + date
								+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";
					}

				} else if (heartType == HeartType.HEART_NO_OXYGEN) {
					field = "r2Hr";
					if (dateTag.equals("TAG_DATE_YEAR")) {		
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  month=" + dbModel.getInt("month") + " AND year=" + dbModel.getInt("year")
										+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
										+ "' and "+field+" not in(0)";
					}else {
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  date=" + date
								+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";
					}
				} else if (heartType == HeartType.HEART_FAT_BURNING) {
					field = "r3Hr";
					if (dateTag.equals("TAG_DATE_YEAR")) {		
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  month=" + dbModel.getInt("month") + " AND year=" + dbModel.getInt("year")
										+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
										+ "' and "+field+" not in(0)";
					}else {
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  date=" + date
								+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";
					}
				}else if (heartType == HeartType.HEART_EXERCISE) {
					field = "r4Hr";
					if (dateTag.equals("TAG_DATE_YEAR")) {		
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  month=" + dbModel.getInt("month") + " AND year=" + dbModel.getInt("year")
										+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
										+ "' and "+field+" not in(0)";
					}else {
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  date=" + date
								+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";
					}
				} else if (heartType == HeartType.HEART_WARNING) {
					field = "r5Hr";
					if (dateTag.equals("TAG_DATE_YEAR")) {		
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  month=" + dbModel.getInt("month") + " AND year=" + dbModel.getInt("year")
										+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
										+ "' and "+field+" not in(0)";
					}else {
						sql = "SELECT *,avg("+field+") AS totalNum FROM tb_v3_heart_rate_data WHERE  date=" + date
								+ " AND uid='" + session.getUid() + "' AND bluetoothDeviceId='" + session.getBluetoothDeviceId()
								+ "' and "+field+" not in(0)";
					}
				}
				// An aggregate query without GROUP BY returns one row even when nothing matches,
				// so a null result here depends only on the database layer.
				dbModel3 = getDatabase().findDbModelBySQL(sql);
				if (dbModel3!=null) {
					// Despite its name, x_point holds the average that is stored as y_point.
					x_point = (dbModel3.getDouble("totalNum"));
					datamap.put("y_point", x_point);
					// The x label comes from the day column for months, a weekday name derived
					// from the date for weeks, and the month column for years; any other tag adds
					// a point with y_point only.
					if (dateTag.equals("TAG_DATE_MONTH")) {
						String x_coordinate = dbModel.getString("day");
						datamap.put("x_point", x_coordinate);
					} else if (dateTag.equals("TAG_DATE_WEEK")) {
						String x_coordinate = DateUtil2.getWeekdayNameOf(date + "", ZeronerMyApplication.getInstance());
						datamap.put("x_point", x_coordinate);
					} else if (dateTag.equals("TAG_DATE_YEAR")) {
						String x_coordinate = dbModel.getString("month");
						datamap.put("x_point", x_coordinate);
					}
					// Rows whose average query returns null are skipped, so the list can hold
					// fewer points than there were groups.
					datas.add(datamap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception, the points built so far are returned; this method never returns
		// null.
		return datas;
	}
    

	
}
