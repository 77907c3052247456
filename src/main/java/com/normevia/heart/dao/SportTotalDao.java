/*
 * Stores and queries per-day sport summary rows in tb_v3_sport_total_data, keyed by date,
 * sportType, uid and Bluetooth device address, through the database held by the application
 * instance. Saves and updates write the row locally and then pass the same model to
 * ServerSyncUtil.uploadSportDay. Read methods build SQL strings and then do one of three things:
 * sum the matched rows into TOTAL_* maps through fillTotals, turn each row into an x/y chart point
 * through fillChartData, or compute a single figure such as today's total, the longest step
 * streak, a count of days over a goal or an average sleep duration. Most aggregate queries keep
 * only rows with sportType 1. A missing database or a caught exception gives 0, null or an empty
 * collection rather than an error.
 */
package com.normevia.heart.dao;

import android.util.Log;

import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.sqlite.DbModel;

/**
 * Stateless apart from the shared instance, so all callers go through getInstance and read the
 * same database.
 */
public class SportTotalDao {
    private static SportTotalDao mInstance;

    private SportTotalDao() {
    }

    /**
     * The instance is created on the first call and the same object is returned afterwards.
     */
    public static SportTotalDao getInstance() {
        if (mInstance == null) {
            mInstance = new SportTotalDao();
        }
        return mInstance;
    }

    /**
     * Get total steps, calories, distances and activity time of the week, month or year named by the first parameter
     */
    public HashMap<String, Double> getDayTotals(Object... params) {

        // params[0] picks the period. For a week the next four values are year, week start date,
        // uid and device address. A month uses year, month, uid and address, and a year uses year,
        // uid and address. An unknown tag returns null, and so does a short params array, because
        // the index error is caught below.
        try {
            if (params[0].toString().equals("TAG_DATE_WEEK"))
                return getInstance().getWeekTotals(params[1].toString(), params[2].toString(), params[3].toString(), params[4].toString());
            else if (params[0].toString().equals("TAG_DATE_MONTH"))
                return getMonthTotals(params[1].toString(), params[2].toString(), params[3].toString(), params[4].toString());
            else if (params[0].toString().equals("TAG_DATE_YEAR")) {
                return getYearTotals(params[1].toString(), params[2].toString(), params[3].toString());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 添加 每日运动数据
     **/
    public void saveSportTotal(TbV3SportTotalModel tbV3SportTotalModel) {
        try {
            if (getDatabase() != null) {
                // The server upload happens only after the local save has run without throwing. If
                // the database is null, neither step happens.
                getDatabase().save(tbV3SportTotalModel);
                ServerSyncUtil.uploadSportDay(tbV3SportTotalModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新 每日运动数据，按时间，运动类型，以及对应的user和设备
     **/
    public void updateSportTotal(TbV3SportTotalModel tbV3SportTotalModel, long date, int sportType, String uid, String BluetoothAddress) {
        try {
            if (getDatabase() != null) {
                // The where clause carries the row key, so every row matching date, sportType, uid
                // and device gets the model's values.
                getDatabase().update(tbV3SportTotalModel, " date=" + date + " and sportType=" + sportType + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "'");
                // The key fields are copied onto the model after the update so that the uploaded
                // object carries the same date, uid and device as the row that was changed.
                tbV3SportTotalModel.setDate(date);
                tbV3SportTotalModel.setUid(uid);
                tbV3SportTotalModel.setBluetoothDeviceId(BluetoothAddress);
                ServerSyncUtil.uploadSportDay(tbV3SportTotalModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找制定的 每日运动数据，按时间，运动类型，以及对应的user和设备
     **/
    public TbV3SportTotalModel findSportTotal(long date, int sportType, String uid, String BluetoothAddress) {
        if (getDatabase() != null) {
            // When several rows share this key, only the first one returned is used.
            List<TbV3SportTotalModel> list = getDatabase().findAllByWhere(TbV3SportTotalModel.class, " date=" + date + " and sportType=" + sportType + " and bluetoothDeviceId='" + BluetoothAddress + "' and uid='" + uid + "'");
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * 查找制定的 每日运动数据,按时间，以及对应的user和设备
     */
    public TbV3SportTotalModel findFirstSportTotal(long date, String uid, String BluetoothAddress) {
        if (getDatabase() != null) {
            // This query has no sportType filter, so the loop below narrows the rows to sportType
            // 1 itself.
            List<TbV3SportTotalModel> list = getDatabase().findAllByWhere(TbV3SportTotalModel.class, " date=" + date + " and  bluetoothDeviceId='" + BluetoothAddress + "' and uid='" + uid + "'");
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getSportType() != 1) {
                        // Removing shifts later items left, so i is decremented to re-check the
                        // same index. For types [2, 1, 3], index 0 is removed, giving [1, 3];
                        // index 0 is checked again and kept, then 3 is removed, leaving [1].
                        list.remove(list.get(i));
                        i--;
                    }
                }
                if (list.size() == 0) {
                    return null;
                } else {
                    return list.get(0);
                }
            }
        }
        return null;
    }


    /**
     * get Calories of sport
     */
    public double getCalories(long date, String uid, String BluetoothAddress) {
        if (getDatabase() != null) {
            // The first row for the day is used whatever its sportType, and 0 is returned when no
            // row exists.
            List<TbV3SportTotalModel> list = getDatabase().findAllByWhere(TbV3SportTotalModel.class, " date=" + date + " and  bluetoothDeviceId='" + BluetoothAddress + "' and uid='" + uid + "'");
            if (list != null && list.size() > 0) {
                TbV3SportTotalModel tbV3SportTotalModel = list.get(0);
                if (tbV3SportTotalModel != null) {
                    return tbV3SportTotalModel.getSportCalories();
                }
            }
        }
        return 0;
    }

    /**
     * Get the total distance or calories, or the steps of today
     */
    public double getTodayTotal(int uid, String BluetoothAddress, SportType sportType) {

        Calendar cal_1 = Calendar.getInstance();//获取当前日期
        cal_1.setTimeInMillis(System.currentTimeMillis());
        int month = cal_1.get(Calendar.MONTH) + 1;
        int day = cal_1.get(Calendar.DAY_OF_MONTH);
        // Builds a yyyyMMdd string with zero-padded month and day, so month 3 and day 5 become 03
        // and 05. Only the steps query below uses it.
        String today = cal_1.get(Calendar.YEAR) + "" + (month < 10 ? "" + 0 + month : month) + ((day < 10) ? "" + 0 + day : day);
        Log.d("sportdev", "getTotalDistance: " + today);
        String sql = "";
        try {
            if (getDatabase() != null) {
                //Get the distance of the user
                if (sportType == SportType.SPORT_DISTANCE) {
                    // The distance and calorie queries have no date condition, so their sum covers
                    // every stored day for this uid and device, not just today.
                    sql = "SELECT sportDistances," + "sum(sportDistances) as  sumTotalData from tb_v3_sport_total_data where uid='" + String.valueOf(uid) + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1";
                }
                //get the calorie burn of the user
                else if (sportType == SportType.SPORT_CALORIE) {
                    sql = "SELECT sportCalories," + "sum(sportCalories) as  sumTotalData from tb_v3_sport_total_data where uid='" + String.valueOf(uid) + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1";
                }
                //get the steps of the user
                else if (sportType == SportType.SPORT_STEPS) {
                    // Steps are read from today's single row without summing. No row, or any
                    // failure, gives 0.
                    sql = "SELECT sportSteps as sumTotalData from tb_v3_sport_total_data where uid='" + String.valueOf(uid) + "' and sportType=1 and bluetoothDeviceId='" + BluetoothAddress + "'"
                            + " " + " and date= " + today;
                }

                if (getDatabase() != null) {
                    DbModel dbModel = getDatabase().findDbModelBySQL(sql);
                    if (dbModel != null) {
                        // The aliased column is read as text and parsed, and 0.0 is used when it
                        // does not parse.
                        return HeartUtils.parseDoubleOrDefault(dbModel.getString("sumTotalData"), 0.0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @return the Max Streak days
     */
    public int getMaxStreakDays(int hour, int min, int schedule, int steps, String BluetoothAddress) {
        int resultNum = 0;
        int num = 0;

        try {
            if (getDatabase() != null) {
                // Rows come newest first, so the streak is counted walking back in time. A
                // qualifying row extends the run only when its date equals
                // DateUtil2.getPreviousDayYmd of the row before it; otherwise the run restarts at 1.
                // For example, with a goal of 1000 and rows for days D, D-1 and D-3 at 1200, 1500
                // and 2000 steps, the run goes 1, 2, 1, so the result is 2.
                String sql = "select * from tb_v3_sport_total_data where uid='" + schedule + "' and bluetoothDeviceId='" + BluetoothAddress + "'and sportType=1" + " order by date desc";
                List<DbModel> datas = getDatabase().findDbModelListBySQL(sql);
                for (int i = 0; datas != null && i < datas.size(); i++) {
                    DbModel dbModel = datas.get(i);
                    int step = dbModel.getInt("sportSteps");

                    // The first row has no earlier row to compare with, so it starts a run of 1
                    // only if it meets the goal.
                    if (i == 0) {
                        if (step >= steps) {
                            num++;
                            if (num > resultNum) {
                                resultNum = num;
                            }
                        } else {
                            num = 0;
                        }
                    } else {
                        long dateBefore = datas.get(i - 1).getLong("date");
                        long date = dbModel.getLong("date");

                        if (step >= steps) {

                            if (DateUtil2.getPreviousDayYmd(dateBefore + "").equals(date + "")) {
                                num++;
                            } else {
                                // A qualifying row that does not follow the previous row's date
                                // starts a new run. After a failing row num is 0, so either branch
                                // gives 1 here.
                                num = 1;
                            }

                            if (num > resultNum) {
                                resultNum = num;
                            }
                        } else {
                            // A row below the goal ends the current run, but resultNum keeps the
                            // best run found so far.
                            num = 0;
                        }
                    }
                }
                return resultNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @return the number of the days which reaches the given step.
     */
    public int countDaysStepsAbove(int uid, int steps, String mac) {
        try {
            if (getDatabase() != null) {
                // The comparison is strict, so a day with exactly the given steps is not counted.
                // No sportType filter is applied, so every matching row is counted.
                String sql = "SELECT count(*) as num from tb_v3_sport_total_data where uid='" + String.valueOf(uid) + "' and sportSteps>" + steps + " and bluetoothDeviceId='" + mac + "'";
                DbModel dbModel = getDatabase().findDbModelBySQL(sql);
                if (dbModel != null) {
                    return dbModel.getInt("num");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @param uid, BluetoothAddress,
     * @return Average of sleep times.
     */
    public double getAverageSleepTime(int uid, String BluetoothAddress) {
        try {
            if (getDatabase() != null) {

                // Grouping by date gives one row per stored sleep day. Each date is then
                // summarised through SleepDataManager rather than read from this row.
                String sleepSql = "select * from tb_v3_sleep_date where uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "'" + " " + "GROUP BY date";

                if (!HeartUtils.isEmptyValue(sleepSql)) {
                    List<DbModel> sleepModelList = getDatabase().findDbModelListBySQL(sleepSql);
                    if (sleepModelList != null) {
                        int totalTime = 0, sum = 0;
                        if (sleepModelList.size() > 0) {
                            Iterator sleeIt = sleepModelList.iterator();
                            while (sleeIt.hasNext()) {
                                DbModel sleepModel = (DbModel) sleeIt.next();
                                HashMap<String, Object> dayData = SleepDataManager.getInstance().getDaySleepSummary("TAG_DATE_DAY", sleepModel.getLong("date"));
                                // DURING is parsed as an int. A missing or non-numeric value
                                // throws, the exception is caught below, and the method returns 0.
                                totalTime = totalTime + Integer.parseInt(String.valueOf(dayData.get("DURING")));
                                // Only days with a non-zero duration count toward the divisor. For
                                // durations 420, 0 and 480 the total is 900 over 2 days, giving
                                // 450.
                                if (Integer.parseInt(String.valueOf(dayData.get("DURING"))) != 0) {
                                    sum++;
                                }
                            }
                        }

                        if (sum > 0) {
                            // Both operands are ints, so the average is truncated before it is
                            // widened to double. A total of 901 over 2 days gives 450.
                            return totalTime / sum;
                        }
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get yearly total steps, calories, distances and activity time
     */
    public HashMap<String, Double> getYearTotals(String year, String uid, String BluetoothAddress) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            // All rows for the year are loaded and summed in Java by fillTotals rather than
            // aggregated in SQL.
            String sumYear = "SELECT * FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=" + 1 + " ORDER BY date ASC";
            // The map is filled in place. If the query fails it stays empty, because fillTotals
            // catches its own errors.
            fillTotals(sumYear, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get weekly total steps, calories, distances and activity time
     */
    public HashMap<String, Double> getWeekTotals(String year, String week, String uid, String BluetoothAddress) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            // week is the start date in the same form as the date column. The range runs
            // inclusively to getWeekEnd(week), and only rows whose year column equals year are
            // kept.
            String sumYear = "SELECT * FROM tb_v3_sport_total_data WHERE date>=" + week + " and date<=" + DateUtil2.getWeekEnd(week) + " and year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1 ORDER BY date ASC";
            fillTotals(sumYear, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get monthly total steps, calories, distances and activity time
     */
    public HashMap<String, Double> getMonthTotals(String year, String month, String uid, String BluetoothAddress) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            // month and year are compared as numbers against their own columns. Rows come back in
            // date order, although fillTotals only sums them.
            String sumYear = "SELECT * FROM tb_v3_sport_total_data WHERE month=" + month + " and year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=" + 1 + " ORDER BY date ASC";
            fillTotals(sumYear, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * read yearly data from database that is needed for charting
     */
    public ArrayList<HashMap<String, Object>> getYearChartData(String year, SportType sportType, String uid, String BluetoothAddress) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        try {
            if (getDatabase() != null) {
                String sql = "";
                if (sportType == SportType.SPORT_SLEEP_TIME) {
                    // Each branch sums one column per month. SELECT * with GROUP BY also returns
                    // the month column that fillChartData uses as the x value.
                    sql = "SELECT *,sum(sleepTime) as total FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1" + " GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_STEPS) {
                    sql = "SELECT *,sum(sportSteps) as total FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1" + " GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_CALORIE) {
                    sql = "SELECT *,sum(sportCalories) as total FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1" + " GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_DISTANCE) {
                    sql = "SELECT *,sum(sportDistances) as total FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1" + " GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_TIME) {
                    sql = "SELECT *,sum(activity_time) as total FROM tb_v3_sport_total_data WHERE year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' and sportType=1" + " GROUP BY month ORDER BY month asc";
                }
                // If sportType matches none of the branches, sql stays empty and any failure in
                // the query is caught inside fillChartData.
                fillChartData(sql, sportType, result, "TAG_DATE_YEAR");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * read weekly data from database that is needed for charting
     */
    public ArrayList<HashMap<String, Object>> getWeekChartData(String year, String week, SportType sportType, String uid, String BluetoothAddress) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        try {
            // This query has no null check on the database. A null database instead raises an
            // exception inside fillChartData, which catches it and leaves the list empty.
            String sql = "SELECT * FROM tb_v3_sport_total_data WHERE sportType = " + 1 + " and date>=" + week + " and date<=" + DateUtil2.getWeekEnd(week) + " and year=" + year + " and uid='" + uid + "' and bluetoothDeviceId='" + BluetoothAddress + "' ORDER BY date ASC";
            fillChartData(sql, sportType, result, "TAG_DATE_WEEK");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * read monthly data from database that is needed for charting
     */
    public ArrayList<HashMap<String, Object>> getMonthChartData(String year, String month, SportType sportType, String uid, String BluetoothAddress) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        try {
            if (getDatabase() != null) {
                // There is one point per stored day of the month, and the day column later becomes
                // the x value.
                String sql = "SELECT * FROM tb_v3_sport_total_data WHERE sportType = " + 1 + " and month =" + month + " AND year=" + year + " AND uid='" + uid + "' AND bluetoothDeviceId='" + BluetoothAddress + "' ORDER BY date asc";
                fillChartData(sql, sportType, result, "TAG_DATE_MONTH");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sum up steps, calories, distance and activity time
     */
    private void fillTotals(String sql, HashMap<String, Double> result) {
        try {
            // A null list makes the loop throw, which is caught below, so result is left without
            // any TOTAL_* keys.
            List<DbModel> list = getDatabase().findDbModelListBySQL(sql);
            double sumSteps = 0, sumCal = 0, sumDis = 0, sumTime = 0;
            for (DbModel dbModel : list) {
                sumSteps = sumSteps + dbModel.getDouble("sportSteps");
                sumDis = sumDis + dbModel.getDouble("sportDistances");
                sumCal = sumCal + dbModel.getDouble("sportCalories");
                sumTime = sumTime + dbModel.getDouble("activity_time");
            }
            // The keys are written only after every row has been added. A partial failure leaves
            // the map empty rather than half filled.
            result.put("TOTAL_DISTANCE", sumDis);
            result.put("TOTAL_STEP", sumSteps);
            result.put("TOTAL_CAL", sumCal);
            result.put("TOTAL_TIME", sumTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fill the chart with the right values.
     */
    private void fillChartData(String sql, SportType sportType, ArrayList<HashMap<String, Object>> result, String TAG) {
        try {
            System.out.println(sql);
            List<DbModel> list = getDatabase().findDbModelListBySQL(sql);
            for (DbModel dbModel : list) {
                HashMap<String, Object> map = new HashMap<>();
                if (sportType == SportType.SPORT_TIME) {
                    // Activity time is stored as an int, while every other metric is a double.
                    map.put("y_point", TAG.equals("TAG_DATE_YEAR") ? dbModel.getInt("total") : dbModel.getInt("activity_time"));
                } else if (sportType == SportType.SPORT_STEPS) {
                    double y_point = TAG.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportSteps");
                    map.put("y_point", y_point);
                } else if (sportType == SportType.SPORT_CALORIE) {
                    double y_point = TAG.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportCalories");
                    map.put("y_point", y_point);
                } else if (sportType == SportType.SPORT_DISTANCE) {
                    double y_point = TAG.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportDistances");
                    map.put("y_point", y_point);

                } else if (sportType == SportType.SPORT_SLEEP_TIME) {
                    double sleepTime = TAG.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sleepTime");
                    // sleepTime is divided by 60 before rounding, so 450 becomes 7.5, presumably
                    // converting minutes to hours.
                    map.put("y_point", HeartUtils.roundToDecimal((float) (sleepTime / 60), 0.0));
                }

                // The week branch below turns this date string into a weekday name. The month and
                // year branches use the day and month columns instead.
                String datestr = dbModel.getString("date");

                if (TAG.equals("TAG_DATE_MONTH")) {
                    String x_point = dbModel.getString("day");
                    map.put("x_point", x_point);
                } else if (TAG.equals("TAG_DATE_WEEK")) {
                    String x_point = DateUtil2.getWeekdayNameOf(datestr, ZeronerMyApplication.getInstance());//周几
                    map.put("x_point", x_point);
                } else if (TAG.equals("TAG_DATE_YEAR")) {
                    String x_point = dbModel.getString("month");
                    map.put("x_point", x_point);
                }

                // A row whose sportType matches no branch above still gets added, but with only an
                // x_point.
                result.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FinalDb getDatabase() {
        // The database is fetched again on every call. Callers check it for null before use,
        // except fillTotals, fillChartData and getWeekChartData, which rely on catching the
        // resulting exception.
        return ZeronerMyApplication.getInstance().getDatabase();
    }


}
