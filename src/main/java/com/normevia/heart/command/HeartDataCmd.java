/*
 * Answers heart-rate chart requests on a background worker. The request map names a period key
 * (TAG_DATE_DAY, TAG_DATE_WEEK, TAG_DATE_MONTH or TAG_DATE_YEAR), a data_value and a HeartType;
 * run reads the device's target_yingzhi flag and dispatches to one query method, which returns a
 * map with at most one entry keyed by the HeartType's string. HEART_HAVE_OXYGEN data comes from
 * HeartRateRepository, while the four other types come from HeartRateDataQuery rows totalled by
 * CalorieCalculator. handleCompleted logs the elapsed time and posts the result as
 * RES_GET_BOTTOM_HEART.
 */
package com.normevia.heart.command;

import java.util.Calendar;

import com.normevia.heart.chart.CalorieCalculator;
import com.normevia.heart.dao.HeartRateDataQuery;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartType;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 查询心率数据Command
 */
public class HeartDataCmd extends ComplexCmd {

    /**
     * Saved by excute so handleCompleted can address the reply to the requesting mediator.
     */
    private INotification notification;
    /**
     * Written at the start of run and read in handleCompleted to log elapsed seconds; e.g. 2500 ms
     * prints 2.5.
     */
    private long startTime = 0;

    @Override
    public void excute(final INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread() {
            @Override
            public Object run(Object obj) {
                try {
                    startTime = System.currentTimeMillis();
                    // The request object is expected to be a HashMap; a missing key or data_value
                    // throws on toString, and the catch then makes run return null.
                    HashMap<String, Object> body = (HashMap<String, Object>)obj;
                    String key = body.get("key").toString();
                    String data_value = body.get("data_value").toString();
                    HeartType mHeartType = (HeartType) body.get("mHeartType");
                    Session session = ZeronerMyApplication.getInstance().getSession();
                    // Looked up per Bluetooth device id and passed through to every
                    // CalorieCalculator call.
                    boolean isYingzhi = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), session.getBluetoothDeviceId(), "target_yingzhi");
                    // An unrecognised key falls through to return null, the same result as a
                    // failure.
                    if (key.equals("TAG_DATE_DAY")) {
                        return queryDayData(data_value, session, isYingzhi, mHeartType);
                    } else if (key.equals("TAG_DATE_WEEK")) {
                        return queryWeekData(data_value, session, isYingzhi, mHeartType);
                    } else if (key.equals("TAG_DATE_MONTH")) {

                        return queryMonthData(data_value, session, isYingzhi, mHeartType);
                    } else if (key.equals("TAG_DATE_YEAR")) {
                        return queryYearData(data_value, session, isYingzhi, mHeartType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }


    @SuppressWarnings({"static-access"})
    @Override
    public void handleCompleted(Object arg0) {
        // Measures from the start of the most recent run, since startTime is a single field per
        // instance.
        Logs.logPint("8888", "心率数据消耗的时间:" + (System.currentTimeMillis() - startTime) / 1000.0);
        // arg0 may be null when the key was unknown or the query threw.
        addComplexResult(new Notification("RES_GET_BOTTOM_HEART", notification.getMediatorName(), arg0));
    }


    /**
     * 查询一年的数据
     */
    @SuppressWarnings({"static-access"})
    private HashMap<String, String> queryYearData(String data_value, Session session, boolean isYingzhi, HeartType mHeartType) {
        // Only the branch matching mHeartType runs, so the map holds one entry, or none for a type
        // not listed below.
        HashMap<String, String> mHeartMap = new HashMap<String, String>();
        if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
            // For HEART_HAVE_OXYGEN, data_value is parsed as an int (0 if unparsable) and only the
            // y series, heart_data_y, is returned.
            HashMap<String, String> mHeartData = HeartRateRepository.getInstance().getYearHeartRateData(
                    HeartUtils.parseIntOrZero(data_value), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            // A missing heart_data_y leaves a null value under this key.
            mHeartMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), mHeartData.get("heart_data_y"));
        }

        if (mHeartType == HeartType.HEART_NO_OXYGEN) {
            // The other types pass data_value unparsed, together with the period tag and the type.
            ArrayList<HashMap<String, Object>> mNoOxygenArrayList = HeartRateDataQuery.getInstance().getYearChartData("TAG_DATE_YEAR", data_value, HeartType.HEART_NO_OXYGEN);
            // CalorieCalculator.YEAR selects the yearly aggregation, and isYingzhi is the device
            // flag read in run.
            String data_y = new CalorieCalculator(mNoOxygenArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.YEAR, isYingzhi);
            Logs.logPint("8888", "year--无氧运动:" + data_y);
            mHeartMap.put(HeartType.HEART_NO_OXYGEN.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_FAT_BURNING) {
            // Same path as HEART_NO_OXYGEN with only the HeartType changed; the two branches after
            // this one follow it too.
            ArrayList<HashMap<String, Object>> mFitBurningArrayList = HeartRateDataQuery.getInstance().getYearChartData("TAG_DATE_YEAR", data_value, HeartType.HEART_FAT_BURNING);
            String data_y = new CalorieCalculator(mFitBurningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.YEAR, isYingzhi);
            Logs.logPint("8888", "year--脂肪燃烧:" + data_y);
            mHeartMap.put(HeartType.HEART_FAT_BURNING.toString(), data_y);

        }
        if (mHeartType == HeartType.HEART_EXERCISE) {
            ArrayList<HashMap<String, Object>> mExerciseArrayList = HeartRateDataQuery.getInstance().getYearChartData("TAG_DATE_YEAR", data_value, HeartType.HEART_EXERCISE);
            String data_y = new CalorieCalculator(mExerciseArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.YEAR, isYingzhi);
            Logs.logPint("8888", "year--心肺锻炼:" + data_y);
            mHeartMap.put(HeartType.HEART_EXERCISE.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_WARNING) {
            ArrayList<HashMap<String, Object>> mWarningArrayList = HeartRateDataQuery.getInstance().getYearChartData("TAG_DATE_YEAR", data_value, HeartType.HEART_WARNING);
            String data_y = new CalorieCalculator(mWarningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.YEAR, isYingzhi);
            Logs.logPint("8888", "year--心率示警:" + data_y);
            mHeartMap.put(HeartType.HEART_WARNING.toString(), data_y);
        }
        return mHeartMap;

    }

    /**
     * 查询一个月的数据
     */
    @SuppressWarnings({"static-access"})
    private HashMap<String, String> queryMonthData(String data_value, Session session, boolean isYingzhi, HeartType mHeartType) {
        HashMap<String, String> mHeartmap = new HashMap<String, String>();
        // Computed once, so every query in this call uses the same year.
        int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
        if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
            // HEART_HAVE_OXYGEN packs x and y into a two-element JSON array, unlike the year and
            // week paths, which send the y series alone.
            HashMap<String, String> mRateMap = HeartRateRepository.getInstance().getMonthHeartRateData(currentYear, HeartUtils.parseIntOrZero(data_value), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            JSONArray mDataArray = new JSONArray();
            mDataArray.put(mRateMap.get("heart_data_x"));
            mDataArray.put(mRateMap.get("heart_data_y"));
            mHeartmap.put(HeartType.HEART_HAVE_OXYGEN.toString(), mDataArray.toString());
        }

        if (mHeartType == HeartType.HEART_NO_OXYGEN) {
            String data_y = null;
            // data_value is passed as text beside the current year as text, and the calculator
            // runs in MONTH mode.
            ArrayList<HashMap<String, Object>> mNoOxygenArrayList = HeartRateDataQuery.getInstance().getMonthChartData("TAG_DATE_MONTH", String.valueOf(currentYear), data_value, HeartType.HEART_NO_OXYGEN);
            data_y = new CalorieCalculator(mNoOxygenArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.MONTH, isYingzhi);
            Logs.logPint("8888", "month--无氧运动:" + data_y);
            mHeartmap.put(HeartType.HEART_NO_OXYGEN.toString(), data_y);

        }
        if (mHeartType == HeartType.HEART_FAT_BURNING) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mFitBurningArrayList = HeartRateDataQuery.getInstance().getMonthChartData("TAG_DATE_MONTH", String.valueOf(currentYear), data_value, HeartType.HEART_FAT_BURNING);
            data_y = new CalorieCalculator(mFitBurningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.MONTH, isYingzhi);
            Logs.logPint("8888", "month--脂肪燃烧:" + data_y);
            mHeartmap.put(HeartType.HEART_FAT_BURNING.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_EXERCISE) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mExerciseArrayList = HeartRateDataQuery.getInstance().getMonthChartData("TAG_DATE_MONTH", String.valueOf(currentYear), data_value, HeartType.HEART_EXERCISE);
            data_y = new CalorieCalculator(mExerciseArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.MONTH, isYingzhi);
            Logs.logPint("8888", "month--心肺锻炼:" + data_y);
            mHeartmap.put(HeartType.HEART_EXERCISE.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_WARNING) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mWarningArrayList = HeartRateDataQuery.getInstance().getMonthChartData("TAG_DATE_MONTH", String.valueOf(currentYear), data_value, HeartType.HEART_WARNING);
            data_y = new CalorieCalculator(mWarningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.MONTH, isYingzhi);
            Logs.logPint("8888", "month--心率示警:" + data_y);
            mHeartmap.put(HeartType.HEART_WARNING.toString(), data_y);
        }
        return mHeartmap;
    }


    /**
     * 查询一周的心率数据
     */
    @SuppressWarnings({"static-access"})
    private HashMap<String, String> queryWeekData(String data_value, Session session, boolean isYingzhi, HeartType mHeartType) {
        HashMap<String, String> mHeartMap = new HashMap<String, String>();
        int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
        // The parsed week offset (0 when unparsable) feeds only the HEART_HAVE_OXYGEN query; the
        // other types receive data_value as text.
        int mWeekPast = HeartUtils.parseIntOrDefault(data_value, 0);
        if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
            HashMap<String, String> mRateMap = HeartRateRepository.getInstance().getWeekHeartRateData(currentYear, mWeekPast, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            // Only heart_data_y is kept; a missing entry stores null.
            mHeartMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), mRateMap.get("heart_data_y"));
        }
        if (mHeartType == HeartType.HEART_NO_OXYGEN) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mNoOxygenArrayList = HeartRateDataQuery.getInstance().getWeekChartData("TAG_DATE_WEEK", String.valueOf(currentYear), data_value, HeartType.HEART_NO_OXYGEN);
            // Totals the rows in WEEK mode; the resulting string is logged and stored as is.
            data_y = new CalorieCalculator(mNoOxygenArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.WEEK, isYingzhi);
            Logs.logPint("8888", "week--无氧运动:" + data_y);
            mHeartMap.put(HeartType.HEART_NO_OXYGEN.toString(), data_y);

        }
        if (mHeartType == HeartType.HEART_FAT_BURNING) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mFitBurningArrayList = HeartRateDataQuery.getInstance().getWeekChartData("TAG_DATE_WEEK", String.valueOf(currentYear), data_value, HeartType.HEART_FAT_BURNING);
            data_y = new CalorieCalculator(mFitBurningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.WEEK, isYingzhi);
            Logs.logPint("8888", "week--脂肪燃烧:" + data_y);
            mHeartMap.put(HeartType.HEART_FAT_BURNING.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_EXERCISE) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mExerciseArrayList = HeartRateDataQuery.getInstance().getWeekChartData("TAG_DATE_WEEK", String.valueOf(currentYear), data_value, HeartType.HEART_EXERCISE);
            data_y = new CalorieCalculator(mExerciseArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.WEEK, isYingzhi);
            Logs.logPint("8888", "week--心肺锻炼:" + data_y);
            mHeartMap.put(HeartType.HEART_EXERCISE.toString(), data_y);
        }
        if (mHeartType == HeartType.HEART_WARNING) {
            String data_y = null;
            ArrayList<HashMap<String, Object>> mWarningArrayList = HeartRateDataQuery.getInstance().getWeekChartData("TAG_DATE_WEEK", String.valueOf(currentYear), data_value, HeartType.HEART_WARNING);
            data_y = new CalorieCalculator(mWarningArrayList, SportType.SPORT_CALORIE).calculate(CalorieCalculator.WEEK, isYingzhi);
            Logs.logPint("8888", "week--心率示警:" + data_y);
            mHeartMap.put(HeartType.HEART_WARNING.toString(), data_y);
        }
        return mHeartMap;
    }


    /**
     * 查询一天的心率数据
     */
    @SuppressWarnings({"static-access"})
    private HashMap<String, String> queryDayData(String mPar, Session session, boolean isYingzhi, HeartType mHeartType) {
        // mHeartType is not consulted: the day view always queries HEART_HAVE_OXYGEN and stores it
        // under that key.
        HashMap<String, String> mHeartMap = new HashMap<String, String>();
        // data_value is parsed as a long, 0 when unparsable.
        HashMap<String, Object> map = HeartRateRepository.getInstance().getDayHeartRateData(HeartUtils.parseLongOrDefault(mPar,0L), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), HeartType.HEART_HAVE_OXYGEN);
        // Each call to sortedDataArrays sorts the map anew; index 0 is the key series and index 1
        // the value series.
        String xArray = sortedDataArrays(map)[0];
        String yArray = sortedDataArrays(map)[1];
        // Putting strings into a JSONArray stores them as string elements, so the result is an
        // array of two escaped JSON texts rather than nested arrays.
        JSONArray mDataArray = new JSONArray();
        mDataArray.put(xArray);
        mDataArray.put(yArray);
        mHeartMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), mDataArray.toString());
        return mHeartMap;
    }

    // 按 "时:分" 形式的键排序，返回排序后的键数组和值数组
    private String[] sortedDataArrays(HashMap<String, Object> map){
        JSONArray dataArrayX = new JSONArray();
        JSONArray dataArrayY = new JSONArray();
        // Entries are copied into a list because a HashMap keeps no order of its own.
        List<Map.Entry<String,Object>> infoIds = new ArrayList<Map.Entry<String,Object>>(map.entrySet());
        // Keys must be hour:minute with integer parts; anything else throws NumberFormatException,
        // which reaches the catch in run.
        Collections.sort(infoIds, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Entries are cast to String-valued entries, but only the key is read, so any
                // value type passes.
                Map.Entry<String,String> obj1 = (Map.Entry) o1;
                Map.Entry<String,String> obj2 = (Map.Entry) o2;
                String[] entry1 = obj1.getKey().split(":");
                String[] entry2 = obj2.getKey().split(":");
                // Compares hours numerically, then minutes, so 9:30 sorts before 10:00 although
                // string order would put 10:00 first; e.g. keys 10:00, 9:05, 9:30 become 9:05,
                // 9:30, 10:00.
                return Integer.parseInt(entry1[0]) == Integer.parseInt(entry2[0]) ? Integer.parseInt(entry1[1]) - Integer.parseInt(entry2[1]) : Integer.parseInt(entry1[0]) - Integer.parseInt(entry2[0]);
            }
        });
        // X and Y are filled in one pass so each value stays aligned with its key.
        for (Map.Entry<String,Object> entry : infoIds) {
            dataArrayX.put(entry.getKey());
            dataArrayY.put(entry.getValue());
        }
        // Both arrays are returned as JSON text; e.g. an entry 9:05 with value 72 gives ["9:05"]
        // and [72].
        return new String[]{dataArrayX.toString(),dataArrayY.toString()};
    }

}
