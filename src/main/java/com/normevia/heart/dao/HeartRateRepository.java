/*
 * Reads and writes hourly heart-rate rows in tb_v3_heart_rate_hour_data, each keyed by user id,
 * device id, year, month, day and hour. Queries go through the application's FinalDb as SQL
 * strings built by concatenation, with text values passed through escapeSql. For one day,
 * getHeartRateHours finds which hours have rows, joins their stored arrays in hour order, and
 * buildMinuteHeartRates spreads them over a per-minute list for the day. The week, month and year
 * methods average avgHr per weekday, day or month into bracketed comma strings for charts.
 * saveHeartRateHour updates an existing hour row or inserts a new one, then uploads it.
 */
package com.normevia.heart.dao;

import android.util.Log;

import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.util.HeartType;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.sqlite.DbModel;
import org.json.JSONArray;

/**
 * 心率数据持久层
 */

public class HeartRateRepository {
    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static HeartRateRepository instance;

    private HeartRateRepository() {
    }

    /**
     * The database handle is looked up on each call rather than cached, so every query uses
     * whatever the application currently holds.
     */
    private FinalDb getDb() {
        return ZeronerMyApplication.getInstance().getDatabase();
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubling each single quote keeps the value inside its quoted SQL literal. A null stays
        // null, and string concatenation then writes it as the text null, so the query matches the
        // literal 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    public static HeartRateRepository getInstance() {
        if (instance == null) {
            instance = new HeartRateRepository();
        }
        return instance;
    }

    /**
     * Returns the days with data as yyyyMMdd strings, newest first, or null when no row matches.
     * GROUP BY already makes each year, month and day appear once.
     */
    public ArrayList<String> getHeartRateDates(String userId, String bleDeviceId) {
        String sql = "SELECT year,month,day from tb_v3_heart_rate_hour_data WHERE "
                + " uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "'" + "group by year,month,day " + "ORDER BY year DESC,month DESC,day DESC";
        List<DbModel> list = getDb().findDbModelListBySQL(sql);
        if (list.size() == 0) {
            return null;
        }
        List<Long> heartRateDates = new ArrayList<Long>();
        ArrayList<String> heartRateDate = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            DbModel dbModel = list.get(i);
            int year = dbModel.getInt("year");
            int month = dbModel.getInt("month");
            int day = dbModel.getInt("day");
            // Month and day are zero-padded to two digits so every string has the same width, e.g.
            // month 3 becomes "03" and month 11 stays "11".
            String Month = month < 10 ? ("0" + month) : month + "";
            String Day = day < 10 ? ("0" + day) : day + "";
            String strYear = year + "";
            String date = strYear + "" + Month + Day;
            Log.d("HeartRateLog", "getHeartRateDate: " + date);
            // The first date is always added. Later dates are added only if not already present,
            // which also guards against repeats.
            if (i <= 0 || !heartRateDate.contains(date))
                heartRateDate.add(date);

        }
        Log.d("HeartRateLog", "getHeartRateDate: " + heartRateDate.toString());
        return heartRateDate;
    }

    /**
     * Returns the day's minute series, or null when there are no rows or the concatenation query
     * does not give exactly one row. The concatenation aggregates hour-ordered rows without
     * GROUP BY, so it gives a single row.
     */
    public List<Integer> getHeartRateHours(int year, int month, int day, String userId, String bleDeviceId) {
        // Hours come back ascending. This order must match the order of arrays in the
        // concatenation below, because buildMinuteHeartRates pairs them up by position.
        String sql = "SELECT hour from tb_v3_heart_rate_hour_data WHERE" + " year=" + year + " and month=" + month + " and day=" + day + " and uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "'" + " ORDER BY hour ASC";
        List<DbModel> list = getDb().findDbModelListBySQL(sql);
        if (list.size() == 0) {
            return null;
        }
        List<Integer> heartRateHours = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            DbModel dbModel = list.get(i);
            int hour = dbModel.getInt("hour");
            if (i <= 0 || !heartRateHours.contains(hour)) {
                heartRateHours.add(hour);
            }
        }
        try {
            // The inner query sorts by hour, so group_concat joins the hours' arrays in that order
            // into one string, for example "[..],[..]".
            String hql = "SELECT group_concat(heartRateArray) as arr FROM (SELECT heartRateArray FROM tb_v3_heart_rate_hour_data WHERE "
                    + "year=" + year + " and month=" + month + " and day=" + day
                    + " and uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "' ORDER BY hour ASC)";
            list = getDb().findDbModelListBySQL(hql);
            if (list == null || list.size() != 1) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hour list tells buildMinuteHeartRates which hours own a slice of the joined readings
        // and which hours are filled with zeros.
        return buildMinuteHeartRates(list.get(0).getString("arr"), heartRateHours);
    }

    //运动心率
    public List<Integer> getHeartTimeOfSport(long date, String userId, String bleDeviceId, List<Integer> heartRate) {
        // Zones are fractions of a fixed maximum of 180, giving limits of 90, 108, 126, 144 and
        // 162 bpm.
        int HRmax = 180;
        float HR1 = (float) HRmax * 0.5f;
        float HR2 = (float) HRmax * 0.6f;
        float HR3 = (float) HRmax * 0.7f;
        float HR4 = (float) HRmax * 0.8f;
        float HR5 = (float) HRmax * 0.9f;
        int time1 = 0, time2 = 0, time3 = 0, time4 = 0;

        for (Integer temp : heartRate) {
            // Readings below 90 are not counted in any zone. From 90 to 126 they add to time1,
            // above 126 up to 144 to time2, up to 162 to time3, and above 162 to time4.
            if (temp >= HR1) {
                if (temp < HR2) {
                    time1++;
                }
                else if (temp <= HR3) {
                    time1++;
                }
                else if (temp <= HR4) {
                    time2++;
                }
                else if (temp <= HR5) {
                    time3++;
                }
                else {
                    time4++;
                }
            }
        }
        List<Integer> heartTimeOfSport = new ArrayList<Integer>();
        // Slot 0 is always 0, so the four zone counts sit at indexes 1 to 4.
        heartTimeOfSport.add(0);
        heartTimeOfSport.add(time1);
        heartTimeOfSport.add(time2);
        heartTimeOfSport.add(time3);
        heartTimeOfSport.add(time4);
        Log.d("ghtieresult", "getHeartTimeOfSport: " + heartTimeOfSport.get(0));
        return heartTimeOfSport;

    }

    public static List<Integer> buildMinuteHeartRates(String heartStr, List<Integer> hours) {
        if (heartStr == null || heartStr.isEmpty()) {
            return null;
        }
        // Removing every bracket turns the joined hour arrays into one flat comma list.
        // Integer.parseInt throws on any token that is not a whole number.
        heartStr = heartStr.replaceAll("\\[|\\]", "");
        String[] prices = heartStr.split(",");
        List<Integer> heartRates = new ArrayList<Integer>();
        // -1 means no reading seen yet. The first reading only sets heart and does not start a
        // check.
        int heart = -1;
        int lastIndex = 0;
        for (int i = 0; i < prices.length; i++) {
            int temp = Integer.parseInt(prices[i].trim());
            heartRates.add(temp);
            if (heart != -1) {
                // A run of identical readings lasting 30 or more samples is treated as a flat line
                // and zeroed from lastIndex up to, not including, the first different reading i.
                // The last sample also closes the run so a flat tail is checked, and zeroed through
                // that sample.
                if (heart != temp//如果上一个时间点和当前时间点不同 表示不是一条直线了
                        || (i == prices.length - 1)) {//如果当前是最后一次点 那么也判断一下这段时间是否异常
                    // 即如果这段时间大于30分钟 说明这个时间段的心率数据全部是无效的 重置为0
                    if ((heart != temp ? i : i + 1) - lastIndex >= 30) {
                        // Example: readings of 70 at indexes 0 to 29, then 75 at index 30. At i =
                        // 30 the run length is 30 - 0 = 30, so indexes 0 to 29 become 0. A run of
                        // 29 would be kept.
                        for (int j = lastIndex; j < (heart != temp ? i : i + 1); j++) {
                            heartRates.set(j, 0);
                        }
                    }
                    // The run restarts at the reading that broke it.
                    heart = temp;
                    lastIndex = i;
                }
            }
            else {
                heart = temp;
            }
            // 心率值不小于220的视为无效数据，重置为0
            if (temp >= 220)
                heartRates.set(i, 0);
        }
        List<Integer> time = new ArrayList<Integer>();
        int pre = 0;
        int size = heartRates.size();
        // Walks all 24 hours. An hour without a row gets 60 zeros. An hour with a row takes the
        // next 60 readings from the flat list, so the alignment relies on each stored array
        // holding 60 readings; otherwise readings shift into neighbouring hours.
        for (int i = 0; i < 24; i++) {  //一天60*24
            if (!hours.contains(i)) {
                for (int j = i * 60; j < (i + 1) * 60; j++) {
                    time.add(0);
                }
            }
            else {
                int end = pre + 60;
                // Both ends are clamped to the list size, so when readings run out an hour gets
                // fewer than 60 entries and the result is shorter than 1440.
                time.addAll(heartRates.subList(pre > size ? size : pre, end > size ? size : end));
                pre = end;
            }
        }
        return time;
    }

    /**
     * An hour sent again replaces the stored one in its row (the rows keep their order for
     * getHeartRateHours). The upload runs only after the local save returns without throwing.
     * Any exception from either step is printed and not rethrown.
     */
    public void saveHeartRateHour(TbV3HeartRateHourModel hrHour) {
        try {
            // update returns the number of rows changed. Zero means no row exists for this user,
            // device and hour, so the model is inserted instead.
            if (getDb().update(hrHour, "uid=? and bluetoothDeviceId=? and year=? and month=? and day=? and hour=?",
                    hrHour.getUid(), hrHour.getBluetoothDeviceId(), hrHour.getYear(), hrHour.getMonth(), hrHour.getDay(), hrHour.getHour()) == 0)
                getDb().save(hrHour);
            ServerSyncUtil.uploadHeartRateHour(hrHour);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The x axis is the Calendar weekdays 1 to 7, where 1 is Sunday. Each y value is the integer
     * average of avgHr over that weekday's rows. The map is empty if the query or loop throws,
     * because both puts come last.
     */
    public synchronized HashMap<String, String> getWeekHeartRateData(int year, int weekNum, String userId, String bleDeviceId) {
        HashMap<String, String> heartRate = new HashMap<String, String>();
        try {
            String heart_x = "[1,2,3,4,5,6,7]";
            String sql = "SELECT count(avgHr) as cnt, sum(avgHr) as hr, year,month,day FROM tb_v3_heart_rate_hour_data WHERE year="
                    + year + " and week=" + weekNum + " and uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "' GROUP BY year,month,day ORDER BY day ASC";
            List<DbModel> list = getDb().findDbModelListBySQL(sql);
            Calendar calendar = Calendar.getInstance();
            String heart_y = "[";
            for (int i = 1; i <= 7; i++) {
                boolean found = false;
                for (DbModel dbModel : list) {
                    // Calendar months start at 0, hence month - 1. The same Calendar instance is
                    // reused for each row.
                    calendar.set(dbModel.getInt("year"), dbModel.getInt("month") - 1, dbModel.getInt("day"));
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    if (day == i) {
                        // Integer division truncates, e.g. a sum of 151 over 2 rows gives 75. If
                        // no row falls on this weekday, the loop adds 0 below.
                        heart_y += dbModel.getInt("cnt") == 0 ? 0 : (dbModel.getInt("hr") / dbModel.getInt("cnt"));
                        found = true;
                        // Only the first row found for a weekday is used.
                        break;
                    }

                }
                if (!found) {
                    heart_y += "0";
                }
                if (i == 7)
                    heart_y += "]";
                else
                    heart_y += ",";

            }
            heartRate.put("heart_data_x", heart_x);
            heartRate.put("heart_data_y", heart_y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartRate;
    }

    /**
     * Builds twelve integer averages of avgHr, one per calendar month. Months without rows show 0.
     */
    public synchronized HashMap<String, String> getYearHeartRateData(int year, String userId, String bleDeviceId) {
        HashMap<String, String> heartRate = new HashMap<String, String>();
        try {
            String heart_x = "[1,2,3,4,5,6,7,8,9,10,11,12]";
            String sql = "SELECT count(avgHr) as cnt, sum(avgHr) as hr,month FROM tb_v3_heart_rate_hour_data WHERE year="
                    + year + " and uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "' GROUP BY year,month ORDER BY month ASC";
            List<DbModel> list = getDb().findDbModelListBySQL(sql);
            String heart_y = "[";
            for (int i = 1; i <= 12; i++) {
                boolean found = false;
                for (DbModel dbModel : list) {
                    if (dbModel.getInt("month") == i) {
                        heart_y += dbModel.getInt("cnt") == 0 ? 0 : (dbModel.getInt("hr") / dbModel.getInt("cnt"));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    heart_y += "0";
                }
                if (i == 12)
                    heart_y += "]";
                else
                    heart_y += ",";
            }
            System.out.println("heart_data_x year:" + heart_x);
            System.out.println("heart_data_y year:" + heart_y);
            heartRate.put("heart_data_x", heart_x);
            heartRate.put("heart_data_y", heart_y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartRate;
    }

    /**
     * The x axis lists every day of the given month, so its length follows the month.
     */
    public synchronized HashMap<String, String> getMonthHeartRateData(int year, int month, String userId, String bleDeviceId) {
        HashMap<String, String> heartRate = new HashMap<String, String>();
        try {
            String heart_x = "[";
            String sql = "SELECT count(avgHr) as cnt, sum(avgHr) as hr, day FROM tb_v3_heart_rate_hour_data WHERE year="
                    + year + " and month=" + month + " and uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "' GROUP BY year,month,day ORDER BY day ASC";
            List<DbModel> list = getDb().findDbModelListBySQL(sql);
            Calendar calendar = Calendar.getInstance();
            // getActualMaximum on the first day of the month gives its length, e.g. 29 for
            // February in a leap year or 31 for month 12.
            calendar.set(year, month - 1, 1);
            int monthDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= monthDayCount; i++) {
                heart_x += i + (i == monthDayCount ? "]" : ",");
            }
            String heart_y = "[";
            for (int i = 1; i <= monthDayCount; i++) {
                boolean found = false;
                for (DbModel dbModel : list) {
                    if (dbModel.getInt("day") == i) {
                        // Same truncating average as the week and year charts, for example a sum
                        // of 300 over 4 rows gives 75.
                        heart_y += dbModel.getInt("cnt") == 0 ? 0 : (dbModel.getInt("hr") / dbModel.getInt("cnt"));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    heart_y += "0";
                }
                heart_y += (i == monthDayCount ? "]" : ",");
            }
            System.out.println("heart_data_x month:" + heart_x);
            System.out.println("heart_data_y month:" + heart_y);
            heartRate.put("heart_data_x", heart_x);
            heartRate.put("heart_data_y", heart_y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartRate;
    }

    /**
     * date is read as decimal digits yyyyMMdd: dividing by 10000 gives the year, the middle two
     * digits the month and the last two the day.
     */
    public synchronized HashMap<String, Object> getDayHeartRateData(long date, String userId, String bleDeviceId, HeartType type) {
        int year = (int) (date / (10000));
        int month = (int) ((date % (10000)) / 100);
        int day = (int) (date % (100));
        HashMap<String, Object> heartRate = new HashMap<String, Object>();
        List<Integer> hr_date = new ArrayList<Integer>();
        try {
            if (getDb() != null) {
                List<TbV3HeartRateHourModel> dataList = getDb().findAllByWhere(TbV3HeartRateHourModel.class,
                        "uid='" + escapeSql(userId) + "' and bluetoothDeviceId='" + escapeSql(bleDeviceId) + "' and year=" + year + " and month=" + month + " and day=" + day);
                for (TbV3HeartRateHourModel model : dataList) {
                    int hour = model.getHour();
                    String heartArrStr = model.getHeartRateArray();
                    JSONArray arr = new JSONArray(heartArrStr);
                    // Only every sixth minute is sampled (0, 6, 12 and so on), and zero readings
                    // are left out.
                    for (int i = 0; i < arr.length(); i += 6) {
                        if (!arr.get(i).toString().equals("0")) {
                            String hrTime = "";
                            Object hrData = null;
                            if (i < 10) {
                                // Minutes below 10 are zero-padded and hours are not, so hour 9 at
                                // index 6 gives the key "9:06". Keys sit in a HashMap, so the
                                // caller gets them in no set order.
                                hrTime = hour + ":0" + i;
                                hrData = arr.get(i);
                            } else {
                                hrTime = hour + ":" + i;
                                hrData = arr.get(i);
                            }
                            heartRate.put(hrTime, hrData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartRate;
    }

}
