/*
 * Reads sport records from the local database for a user and device, turns them into chart points,
 * totals and paged lists, and saves new records before uploading them. Rows come from raw SQL on
 * the tables tb_v3_sport_data and tb_v3_sport_total_data through the database held by the
 * application instance. Chart data flows from getSportChartData through handleStep, hourRange and
 * distributeAcrossHours into an hour-keyed map, which toPointList then sorts into x/y points. The
 * goal check and the two paged listings look up a group model per sport type and date through
 * SportGroupDao to compare totals or compute progress. Most methods catch exceptions, print them
 * and return an empty, zero or null result.
 */
package com.normevia.heart.dao;

import android.database.DatabaseUtils;
import android.util.Log;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.SportNewSelection;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.sqlite.DbModel;
import org.json.JSONObject;

public class SportDataManager {
    /**
     * Single shared instance, created by getInstance on first use; the private constructor leaves
     * getInstance as the only way to obtain one.
     */
    private static SportDataManager mSportDataManager = null;

    private SportDataManager() {
    }

    /**
     * Returns 0 instead of Infinity or NaN when the divisor is zero, e.g. safeDivide(90, 0) = 0
     * while safeDivide(90, 30) = 3.0.
     */
    public static double safeDivide(double d, int i) {
        return i != 0 ? d / ((double) i) : 0;
    }

    /**
     * Wraps the text in single quotes and doubles any embedded quote so it can be concatenated
     * into SQL; String.valueOf turns a null value into the text null, which then matches only a
     * stored string null, never SQL NULL.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Lazily creates the instance on the first call and returns the same object afterwards.
     */
    public static SportDataManager getInstance() {
        if (mSportDataManager == null) {
            mSportDataManager = new SportDataManager();
        }
        return mSportDataManager;
    }

    /**
     * Copies columns by name from a raw row into a new model; if any read throws, the stack trace
     * is printed and the partly filled model is returned, with fields set before the failure kept
     * and later ones left at their defaults.
     */
    private TbV3SportModel toTbV3DetailSportData(DbModel dbModel) {
        TbV3SportModel sportData = new TbV3SportModel();
        try {
            sportData.setId(dbModel.getInt("id"));
            sportData.set_uploaded(dbModel.getString("_uploaded"));
            sportData.setBluetoothDeviceId(dbModel.getString("bluetoothDeviceId"));
            sportData.setCalorie(dbModel.getDouble("calorie"));
            sportData.setDate(dbModel.getLong("date"));
            sportData.setDay(dbModel.getInt("day"));
            sportData.setDetail_data(dbModel.getString("detail_data"));
            sportData.setEnd_time(dbModel.getInt("end_time"));
            sportData.setMonth(dbModel.getInt("month"));
            sportData.setReserved(dbModel.getString("reserved"));
            sportData.setSport_type(dbModel.getInt("sport_type"));
            sportData.setStart_time(dbModel.getInt("start_time"));
            sportData.setUid(dbModel.getString("uid"));
            sportData.setWeek(dbModel.getInt("week"));
            sportData.setYear(dbModel.getInt("year"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sportData;
    }

    /**
     * Only the calorie, distance, steps and time chart types are spread over hours; any other type
     * leaves the map untouched.
     */
    private void handleStep(SportType sportType, int start, int end, double value,
                            HashMap<Integer, Object> hashMap) {
        if (sportType == SportType.SPORT_CALORIE || sportType == SportType.SPORT_DISTANCE ||
            sportType == SportType.SPORT_STEPS || sportType == SportType.SPORT_TIME) {
            int[] hours = hourRange(start, end);
            distributeAcrossHours(hours, value, start, end, hashMap);
        }
    }

    // Converts the hour -> value map into chart points sorted by hour
    public static synchronized void toPointList(ArrayList<HashMap<String, Object>> list, HashMap<Integer, Object> hashMap) {
        // Arrays.sort on the boxed Integer keys uses their natural order, so points are appended
        // in ascending hour; the list is appended to, not cleared, and each point is a fresh map
        // of x_point (hour) and y_point (value).
        Object[] keys = hashMap.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            HashMap<String, Object> point = new HashMap<>();
            point.put("x_point", keys[i]);
            point.put("y_point", hashMap.get(keys[i]));
            list.add(point);
        }
    }

    // Spreads a value over the hours of [start, end] (minutes of day) in proportion to the minutes spent in each hour
    public static void distributeAcrossHours(int[] hours, double value, int start, int end, HashMap<Integer, Object> hashMap) {
        // Uses the absolute duration for the per-minute rate, so a record with end before start
        // still gets a positive rate; a zero duration gives a rate of 0 through safeDivide.
        int duration = end - start;
        double perMinute = safeDivide(value, Math.abs(duration));
        // A null hours array, which hourRange returns for times beyond 1440, skips the loop and
        // adds nothing.
        for (int i = 0; hours != null && i < hours.length; i++) {
            int hourStart = hours[i] * 60;
            double hourValue;
            // Worked example: start 90, end 200, value 110 gives hours [1,2,3] and 1 per minute;
            // the first hour gets 60 - (90 - 60) = 30, the middle hour a full 60, and the last
            // gets 200 - 180 = 20, summing to 110.
            if (i == 0) {
                int minutes;
                // When the record lies within one hour, that hour gets the whole duration rather
                // than the remainder of the hour.
                if (hours.length == 1) {
                    minutes = Math.abs(duration);
                } else {
                    minutes = Math.abs(60 - Math.abs(start - hourStart));
                }
                hourValue = minutes * perMinute;
            } else if (i != hours.length - 1) {
                hourValue = 60.0 * perMinute;
            } else {
                hourValue = Math.abs(hourStart - end) * perMinute;
            }
            // Each hour's share is truncated to a whole number before it is stored, so 22.5
            // becomes 22 and the hourly sum can fall short of the value; a NaN share becomes 0
            // under Java's cast rules.
            double total = (int) hourValue;
            // Adds to what earlier records put into the same hour, so several records in one hour
            // accumulate; existing values are read back as Double, matching what this method
            // stores.
            if (hashMap.containsKey(hours[i])) {
                total += (Double) hashMap.get(hours[i]);
            }
            hashMap.put(hours[i], total);
        }
    }

    // Returns the hours of day touched by [start, end] (minutes of day); an end of 0 means midnight
    public static synchronized int[] hourRange(int start, int end) {
        // Returns null when start or end is above 1440 minutes; otherwise the array lists every
        // hour from the start hour up to the end hour.
        int[] hours = null;
        if (start <= 1440 && end <= 1440) {
            try {
                // An end of 0 is treated as 1440, so start 1380 and end 0 give hours [23, 24]; the
                // final hour 24 then receives 1440 - 1440 = 0 minutes in distributeAcrossHours.
                int realEnd = end == 0 ? 1440 : end;
                int startHour = start / 60;
                int endHour = realEnd / 60;
                hours = new int[Math.abs(endHour - startHour + 1)];
                for (int hour = startHour; hour <= endHour; hour++) {
                    hours[hour - startHour] = hour;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hours;
    }

    /**
     * Maps the calorie column to total calories and the separate sportCalories column to sport
     * calories; no distance column is read here. On a failing read the partly filled model is
     * returned, as in the detail mapping above.
     */
    private TbV3SportTotalModel toTbV3DetailSportTotalData(DbModel dbModel) {
        TbV3SportTotalModel sportData = new TbV3SportTotalModel();
        try {
            sportData.setId(dbModel.getInt("id"));
            sportData.setBluetoothDeviceId(dbModel.getString("bluetoothDeviceId"));
            sportData.setTotalCalories(dbModel.getDouble("calorie"));
            sportData.setSportCalories(dbModel.getDouble("sportCalories"));
            sportData.setDate(dbModel.getLong("date"));
            sportData.setDay(dbModel.getInt("day"));
            sportData.setEnd_time(dbModel.getInt("end_time"));
            sportData.setMonth(dbModel.getInt("month"));
            sportData.setSportType(dbModel.getInt("sportType"));
            sportData.setStart_time(dbModel.getInt("start_time"));
            sportData.setUid(dbModel.getString("uid"));
            sportData.setWeek(dbModel.getInt("week"));
            sportData.setYear(dbModel.getInt("year"));
            sportData.setSportSteps(dbModel.getInt("sportSteps"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sportData;
    }

    /**
     * Treats a record as already stored when a row matches its year, month, day, week, calorie,
     * uid and device; start and end times and the sport type are not compared, so two records on
     * one day with equal calories match each other.
     */
    private boolean isSportExistInDb(TbV3SportModel t) {
        String sql = "select * from tb_v3_sport_data where year=" + t.getYear() + " and month=" + t.getMonth() + " and day=" + t.getDay() + " and week=" + t.getWeek() + " and calorie=" + t.getCalorie() + " and " +
                     "uid=" + quote(t.getUid()) + " and bluetoothDeviceId=" + quote(t.getBluetoothDeviceId());
        List<DbModel> list = getDb().findDbModelListBySQL(sql);
        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetched afresh from the application instance on every call; several callers check it for
     * null before querying.
     */
    private FinalDb getDb() {
        return ZeronerMyApplication.getInstance().getDatabase();
    }

    /**
     * Parameters are key first, then JSON text. A key that is missing or not numeric yields NaN
     * from optDouble, while null or malformed text throws, is caught, and leaves 0.0.
     */
    public double optJsonDouble(String key, String s) {
        double activity = 0.0d;
        try {
            JSONObject obj = new JSONObject(s);
            activity = obj.optDouble(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * Sums the y_point values of chart points; each value is unboxed as a Double, so a point
     * holding another type throws, is caught, and the sum up to that point is returned.
     */
    public double getSportSteps(ArrayList<HashMap<String, Object>> data) {
        double step = 0.0d;
        try {
            if (data != null) {
                for (HashMap<String, Object> stringObjectHashMap : data) {
                    step += (double) stringObjectHashMap.get("y_point");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return step;
    }

    /**
     * Delegates to SportGroupDao and returns null if the lookup throws.
     */
    public TbV3SportGroupModel getSportGroup(int sportType, long date) {
        TbV3SportGroupModel result = null;
        try {
            result = SportGroupDao.getInstance().findByTypeAndDate(sportType, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The date text is inserted unquoted, so it must be numeric text; returns the first matching
     * row for the session's user and device, or null when there is none or the query throws.
     */
    public TbV3SportModel findSportByDate(String date) {
        try {
            Session session = ZeronerMyApplication.getInstance().getSession();
            List<TbV3SportModel> findAllByWhere = getDb().findAllByWhere(TbV3SportModel.class,
                                                                         " date=" + date + " and " + "uid=" + quote(session.getUid()) + " and " +
                                                                         "bluetoothDeviceId=" + quote(session.getBluetoothDeviceId()));
            if (findAllByWhere != null && !findAllByWhere.isEmpty()) {
                return findAllByWhere.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds hourly chart points for one day: each row's value is chosen by sportType and spread
     * over the hours it covers, then all hours are turned into sorted points. Returns an empty
     * list when there is no database, the query yields null, or no rows exist.
     */
    public ArrayList<HashMap<String, Object>> getSportChartData(long date, String uid, String bluetoothDeviceId, SportType sportType) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        HashMap<Integer, Object> hashMap = new HashMap<>();
        if (getDb() != null) {
            String sql = "SELECT * FROM tb_v3_sport_data WHERE date=" + date + " and " + "uid=" + quote(uid) + " and " + "bluetoothDeviceId=" +
                         quote(bluetoothDeviceId) + " ORDER BY start_time ASC";
            List<DbModel> sportModels = getDb().findDbModelListBySQL(sql);
            if (sportModels != null && (sportModels.isEmpty() == false || sportType != SportType.SPORT_CALORIE)) {
                for (DbModel dbModel : sportModels) {
                    int startTime = dbModel.getInt("start_time");
                    int endTime = dbModel.getInt("end_time");
                    // An end of 0 with a later start means the record runs to midnight, so it
                    // becomes 1440 minutes before the hours are computed.
                    if (endTime == 0 && startTime > 0) {
                        endTime = 0x5a0;
                    }
                    double value = 0D;
                    switch (sportType) {
                        case SPORT_CALORIE:
                            value = dbModel.getDouble("calorie");
                            break;
                        case SPORT_STEPS:
                            // Step and distance come from the detail_data JSON; a missing key
                            // gives NaN, which later truncates to 0 per hour.
                            value = optJsonDouble("step", dbModel.getString("detail_data"));
                            break;
                        case SPORT_DISTANCE:
                            value = optJsonDouble("distance", dbModel.getString("detail_data"));
                            break;
                        case SPORT_TIME:
                            // For time the value equals the duration, so each hour receives the
                            // minutes spent in it, e.g. 90 to 200 gives 30, 60 and 20.
                            value = Math.abs(endTime - startTime);
                            break;
                    }
                    handleStep(sportType, startTime, endTime, value, hashMap);
                }
            }
            // Runs even when no rows were processed, producing an empty list.
            toPointList(result, hashMap);
        }
        return result;
    }

    /**
     * Returns only rows with sport_type 1 for the given date, user and device; returns null when
     * there is no database or the query throws.
     */
    public List<TbV3SportModel> getSportDataFromTime(long date, String uid, String bluetoothDeviceId) {
    	Log.d("bluetoothDeviceId", "getSportDataFromTime: "+ bluetoothDeviceId);
        try {
            if (getDb() != null) {
                return getDb().findAllByWhere(TbV3SportModel.class, " date=" + date + " and " + "uid=" + quote(uid) + " and " + "bluetoothDeviceId=" +
                                                                    quote(bluetoothDeviceId) + " and sport_type=1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Saves the record only when isSportExistInDb finds no match, but uploads it in both cases; an
     * exception while saving skips the upload.
     */
    public void saveAndUploadSport(TbV3SportModel tbV3SportModel) {
        try {
            Log.i("TEST", "saveAndUploadSport: " + tbV3SportModel.toString());
            if (isSportExistInDb(tbV3SportModel) == false) getDb().save(tbV3SportModel);
            ServerSyncUtil.uploadSport(tbV3SportModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the integer activity field of one day's records after dropping rows whose type, start,
     * end and calorie repeat an earlier row.
     */
    public int getTotalActivity(long date, String uid, String bluetoothDeviceId) {
        try {
            ArrayList<TbV3SportModel> detailSportData = new ArrayList<>();
            if (getDb() != null) {
                String sql = "SELECT * FROM tb_v3_sport_data WHERE date=" + date + " and " + "uid=" + quote(uid) + " and " + "bluetoothDeviceId=" +
                             quote(bluetoothDeviceId) + " ORDER BY start_time ASC";
                List<DbModel> sportModels = getDb().findDbModelListBySQL(sql);
                // A null row list throws here and is caught, so the method returns 0.
                for (DbModel sportModel : sportModels) {
                    TbV3SportModel temp = (toTbV3DetailSportData(sportModel));
                    boolean isExist = false;
                    for (TbV3SportModel detailSportData1 : detailSportData) {
                        // Linear scan of the records kept so far; the first occurrence of each
                        // type/start/end/calorie combination wins.
                        if (detailSportData1.getSport_type() == temp.getSport_type() && detailSportData1.getStart_time() == temp.getStart_time() && detailSportData1.getEnd_time() == temp.getEnd_time() && detailSportData1.getCalorie() == temp.getCalorie()) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        detailSportData.add(temp);
                    }
                }
                int result = 0;
                for (TbV3SportModel detailSportDatum : detailSportData) {
                    String detail_data = detailSportDatum.getDetail_data();
                    // JSONObject.get throws on a missing activity key and Integer.parseInt throws
                    // on a value such as 12.5; either failure is caught and the whole method
                    // returns 0, not a partial sum.
                    JSONObject jsonObject = new JSONObject(detail_data);
                    Object activity = jsonObject.get("activity");
                    int i = Integer.parseInt(String.valueOf(activity));
                    result += i;
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * get the sport types of today whose goal has been reached
     *
     * @return List<SportNewSelection>
     */
    public ArrayList<SportNewSelection> getAchievedGoals() {
        // Starts empty; if an exception stops the loop, the goals added before it are still
        // returned.
        ArrayList<SportNewSelection> sportNewSelectionArrayList = new ArrayList<>();
        try {
            long timeMillis = System.currentTimeMillis();
            // Today's date as a yyyyMMdd number, e.g. 20240115; an unparsable result falls back to
            // 0, which matches no rows.
            long LongDate = HeartUtils.parseLongOrDefault(DateUtil2.formatDate(timeMillis, "yyyyMMdd"), 0L);
            if (getDb() != null) {
                Session session = ZeronerMyApplication.getInstance().getSession();
                // Grouping by sport_type yields one row per type recorded today, used only to
                // learn which types to total.
                List<TbV3SportModel> sportNewSelections = getDb().findAllByWhere(TbV3SportModel.class,
                                                                                 " date=" + LongDate + " and " + "uid=" + quote(session.getUid()) + " and " +
                                                                                 "bluetoothDeviceId=" + quote(session.getBluetoothDeviceId()) +
                                                                                 " group by sport_type");
                for (TbV3SportModel modelSportType : sportNewSelections) {
                    String sql = "SELECT * FROM tb_v3_sport_data WHERE date=" + LongDate + " and " + "uid=" + quote(session.getUid()) + " and " +
                                 "bluetoothDeviceId=" + quote(session.getBluetoothDeviceId()) + " AND sport_type=" + modelSportType.getSport_type();
                    List<DbModel> sportModels = getDb().findDbModelListBySQL(sql);
                    SportNewType sportNewType =
                            HeartUtils.getSportTypeByValue(modelSportType.getSport_type());
                    double sportCount = 0D;
                    for (DbModel sportModel : sportModels) {
                        // An empty detail string gives all four keys as 0; malformed JSON gives an
                        // empty map, so the following get returns null, throws on intValue and
                        // ends the loop.
                        HashMap<String, Double> data = parseDetailData(HeartUtils.defaultIfEmpty(sportModel.getString("detail_data"), ""));
                        // Walking is counted in steps, the five repetition types in count, and
                        // every other type in activity; a NaN value becomes 0 through intValue.
                        if (sportNewType == SportNewType.SPORT_TYPE_WALKING) {
                            sportCount += data.get("step").intValue();
                        } else if (sportNewType == SportNewType.SPORT_TYPE_SITUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_PULLUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_PUSHUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_JUMP ||
                                   sportNewType == SportNewType.SPORT_TYPE_SLAP) {
                            sportCount += data.get("count").intValue();
                        } else {
                            sportCount += data.get("activity").intValue();
                        }
                    }
                    TbV3SportGroupModel sportGroupModel =
                            getSportGroup(modelSportType.getSport_type(),
                                          modelSportType.getDate());
                    boolean isGoalReached = false;
                    // Types without a group model are skipped. Otherwise the total is compared
                    // against the matching goal: steps for walking, count for repetitions,
                    // duration for the rest.
                    if (sportGroupModel != null) {
                        if (sportNewType == SportNewType.SPORT_TYPE_WALKING) {
                            isGoalReached = sportCount >= sportGroupModel.getSportSteps();
                        } else if (sportNewType == SportNewType.SPORT_TYPE_SITUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_PULLUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_PUSHUP ||
                                   sportNewType == SportNewType.SPORT_TYPE_JUMP ||
                                   sportNewType == SportNewType.SPORT_TYPE_SLAP) {
                            isGoalReached = sportCount >= sportGroupModel.getCount();
                        } else {
                            isGoalReached = sportCount >= sportGroupModel.getDuration();
                        }

                        if (isGoalReached) {
                            sportNewSelectionArrayList.add(new SportNewSelection(sportNewType, isGoalReached));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sportNewSelectionArrayList;
    }

    /**
     * Empty input yields all four keys with 0; valid JSON yields all four keys, with NaN for any
     * that are missing; unparsable JSON is caught and leaves the map empty.
     */
    public HashMap<String, Double> parseDetailData(String string) {
        HashMap<String, Double> hashMap = new HashMap<>();
        try {
            if (!HeartUtils.isEmptyValue(string)) {
                JSONObject jsonObject = new JSONObject(string);
                hashMap.put("activity", jsonObject.optDouble("activity"));
                hashMap.put("count", jsonObject.optDouble("count"));
                hashMap.put("step", jsonObject.optDouble("step"));
                hashMap.put("distance", jsonObject.optDouble("distance"));
            } else {
                hashMap.put("activity", 0D);
                hashMap.put("count", 0D);
                hashMap.put("step", 0D);
                hashMap.put("distance", 0D);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Pages through this user and device's records ten at a time, newest date and start first.
     * offset skips rows, and a positive id limits the page to ids up to and including it. Each
     * record gets a completion value and repeats are removed.
     */
    public ArrayList<TbV3SportModel> getRecentSports(int offset, int id) {
        ArrayList<TbV3SportModel> results = new ArrayList<>();
        try {
            if (getDb() != null) {
                Session session = ZeronerMyApplication.getInstance().getSession();
                java.util.Calendar c = java.util.Calendar.getInstance();  //可以对每个时间域单独修改
                c.setTimeInMillis(System.currentTimeMillis());
                int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
                int minute = c.get(java.util.Calendar.MINUTE);
                // Current minute of the day, e.g. 14:05 gives 845, used to hide today's records
                // that have not yet ended.
                int timeSum = hour * 60 + minute;
                String currentTime = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
                String sql = "SELECT * FROM tb_v3_sport_data where " + "uid=" + quote(session.getUid()) + " and " + "bluetoothDeviceId=" + quote(session.getBluetoothDeviceId()) + " ";
                if (id > 0) {
                    sql += " and id" + " <= " + id;
                }
                // Today's records are listed only once they ended before the current minute of
                // day; records from other dates are all included. Paging combines the id bound
                // (up to the first page's first id) with OFFSET, ten rows per page.
                sql += " and ((date=" + currentTime + " and end_time<" + timeSum + ") or (date!=" + currentTime + ")) order by date desc,start_time desc LIMIT 10 OFFSET " + offset;
                List<DbModel> result = getDb().findDbModelListBySQL(sql);
                for (int i = 0; result != null && i < result.size(); i++) {
                    TbV3SportModel sportModel = toTbV3DetailSportData(result.get(i));
                    TbV3SportGroupModel tbV3SportGroupModel =
                            getSportGroup(sportModel.getSport_type(),
                                          sportModel.getDate());
                    // Type 7 records use the goal of sport type 1.
                    if (sportModel.getSport_type() == 7) {
                        tbV3SportGroupModel = getSportGroup(1, sportModel.getDate());
                    }
                    // Progress is calorie divided by the monthly calorie goal, scaled so 10000
                    // means the goal is met, e.g. 150 against 300 gives 5000. A zero goal gives 0
                    // and a missing group gives 10000.
                    if (tbV3SportGroupModel != null) {
                        double doubleValue = tbV3SportGroupModel.getMonGoalCal();
                        double doubleValue2 = sportModel.getCalorie();
                        double doubleValue3 = 0;
                        if (doubleValue != 0) {
                            doubleValue3 = (doubleValue2 / doubleValue) * 10000;
                        }
                        sportModel.setComplete_progress(doubleValue3);
                    } else {
                        sportModel.setComplete_progress(10000);
                    }
                    // Duplicates are detected only within this page, so the same record can
                    // reappear on another page.
                    boolean isExist = false;
                    for (TbV3SportModel detailSportData : results) {
                        if (detailSportData.getSport_type() == sportModel.getSport_type() && detailSportData.getStart_time() == sportModel.getStart_time() && detailSportData.getEnd_time() == sportModel.getEnd_time() && detailSportData.getCalorie() == sportModel.getCalorie()) {
                            isExist = true;
                            break;
                        }
                    }
                    // Records dated 2015 or earlier are dropped, so a page can hold fewer than ten
                    // entries.
                    if (!isExist && sportModel.getYear() > 2015) {
                        results.add(sportModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;

    }

    /**
     * Pages through this user and device's rows in the totals table with sportType 1, ten at a
     * time; a positive id keeps only ids strictly below it.
     */
    public ArrayList<TbV3SportTotalModel> getRecentSportTotals(int offset, int id) {
        ArrayList<TbV3SportTotalModel> results = new ArrayList<>();
        try {
            if (getDb() != null) {
                Session session = ZeronerMyApplication.getInstance().getSession();
                String sql = "SELECT * FROM tb_v3_sport_total_data where " + "uid=" + quote(session.getUid()) + " and " + "bluetoothDeviceId=" + quote(session.getBluetoothDeviceId()) + " and sportType=1";
                if (id > 0) {
                    sql += " and id" + " < " + id;
                }
                sql += " order by date desc,start_time desc LIMIT 10 OFFSET " + offset;
                List<DbModel> result = getDb().findDbModelListBySQL(sql);
                for (int i = 0; result != null && i < result.size(); i++) {
                    TbV3SportTotalModel sportTotalModel = toTbV3DetailSportTotalData(result.get(i));
                    TbV3SportGroupModel tbV3SportGroupModel =
                            getSportGroup(sportTotalModel.getSportType(),
                                          sportTotalModel.getDate());
                    if (sportTotalModel.getSportType() == 7) {
                        tbV3SportGroupModel = getSportGroup(1, sportTotalModel.getDate());
                    }
                    // Progress is set only for walking or type 7, as sport calories over the
                    // monthly goal scaled to 10000; here a missing group gives 0 rather than the
                    // detail listing's 10000.
                    if (sportTotalModel.getSportType() == SportNewType.SPORT_TYPE_WALKING.getSportValue() || sportTotalModel.getSportType() == 7) {
                        if (tbV3SportGroupModel != null) {
                            double doubleValue = tbV3SportGroupModel.getMonGoalCal();
                            double doubleValue2 = sportTotalModel.getSportCalories();
                            double doubleValue3 = 0;
                            if (doubleValue != 0) {
                                doubleValue3 = (doubleValue2 / doubleValue) * 10000;
                            }
                            sportTotalModel.setComplete_progress(doubleValue3);
                        } else {
                            sportTotalModel.setComplete_progress(0);
                        }
                    }
                    boolean isExist = false;
                    for (TbV3SportTotalModel detailSportData : results) {
                        // A duplicate must also match the date and the distance, unlike the detail
                        // listing's four-field check.
                        if (detailSportData.getSportType() == sportTotalModel.getSportType() && detailSportData.getStart_time() == sportTotalModel.getStart_time() && detailSportData.getEnd_time() == sportTotalModel.getEnd_time() && detailSportData.getSportCalories() == sportTotalModel.getSportCalories() && sportTotalModel.getDate() == detailSportData.getDate() && detailSportData.getSportDistances() == sportTotalModel.getSportDistances()) {
                            isExist = true;
                            break;
                        }
                    }
                    // Totals with zero sport calories or dated 2015 or earlier are left out of the
                    // page.
                    if (!isExist && sportTotalModel.getSportCalories() != 0 && sportTotalModel.getYear() > 2015) {
                        results.add(sportTotalModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;

    }
}
