/*
 * Builds the week or month sleep summary on a worker thread and reports it as
 * RES_GET_TOP_SPORT_OR_SLEEP_DATA. excute keeps the notification and starts the worker, which
 * reads key, data_value and YEAR from the notification's map and queries SleepDataManager for
 * averages and for the longest and shortest sleep. The worker then adds daily scores from
 * getMonthlyPoints and chart values parsed from buildChartJson's JSON array; both take the same
 * key, value and year. The figures go into a fresh map, and handleCompleted forwards it to the
 * notification's mediator.
 */
package com.normevia.heart.command;

import android.util.Log;

import com.normevia.heart.chart.CalorieCalculator;
import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

public class TopSportOrSleepCmd extends ComplexCmd {

    /**
     * Kept from excute so handleCompleted can address the mediator that asked.
     */
    private INotification notification;

    /**
     * Minutes from start to end on a 1440-minute day, wrapping past midnight: start 1380 and end
     * 420 give 480.
     */
    private int minuteDiff(int start, int end) {
        int len = end - start;
        if (len < 0) {
            try {
                len = 1440 - Math.abs(len);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return len;
    }
    /**
     * Returns the sleep-time chart as JSON from CalorieCalculator. Week keys scale with weekScales
     * and all other keys with dailyScales, and the target_yingzhi flag stored for the session's
     * device is passed to toJsonString.
     */
    public String buildChartJson(String key,
            String formatValue, int calendarField) {
        Session session = ZeronerMyApplication.getInstance().getSession();
        boolean difficult = SettingsStore.getSettingFlag(ZeronerMyApplication
                .getInstance(),session.getBluetoothDeviceId(), "target_yingzhi");
        CalorieCalculator calc;
        double [] dev;
        // Both branches fetch the same chart data; only the scale array and the debug log differ.
        if (key.equals("TAG_DATE_WEEK")) {
            ArrayList<HashMap<String, Object>> data = SleepDataManager
                    .getInstance().getChartData(key,
                            HeartUtils.parseLongOrDefault(formatValue, 0), calendarField);

            calc = new CalorieCalculator(
                    data, SportType.SPORT_SLEEP_TIME);
            dev = CalorieCalculator.weekScales;
        } else {
            ArrayList<HashMap<String, Object>> data = SleepDataManager
                    .getInstance().getChartData(key,
                            HeartUtils.parseLongOrDefault(formatValue, 0), calendarField);

            calc = new CalorieCalculator(
                    data, SportType.SPORT_SLEEP_TIME);
            Log.d("beautiful", ": ssss" + data);
            dev = CalorieCalculator.dailyScales;
        }
        return calc.toJsonString(dev,
                difficult);

    }
    /**
     * For TAG_DATE_MONTH, returns one sleep score per day of the month, taking formatValue as the
     * month number and calendarField as the year; any other key returns null.
     */
    public float[] getMonthlyPoints(String key, String formatValue,
            int calendarField) {
        if (key.equals("TAG_DATE_MONTH")) {
            // The month goes in as formatValue minus one, so "3" passes 2.
            int days = DateUtil2.getDaysInMonth(calendarField,
                    Integer.parseInt(formatValue) - 1);
            float[] points = new float[days];
            for (int i = 0; i < points.length; i++) {
                // Builds the day's numeric key from the year, a two-digit month and a two-digit
                // day, so formatValue "3" with i at 6 ends the key in 0307.
                String date = String.valueOf(calendarField)
                        + (Integer.parseInt(formatValue) < 10 ? ("0" + formatValue) : formatValue)
                        + ((i + 1) < 10 ? ("0" + (i + 1)) : (i + 1));
                // Each day repeats the day view's work: the summary, the light (4) and deep (3)
                // averages, the times and the wake intervals feed calculateSleepScore.
                HashMap<String, Object> map = SleepDataManager
                        .getInstance().getDaySleepSummary("TAG_DATE_DAY", HeartUtils.parseLongOrDefault(date, 0));
                int totalMinutes =HeartUtils.parseIntOrDefault( map.get("DURING").toString(), 0);
                int lightMinutes = SleepDataManager.getInstance().getActivityAverage(
                        "TAG_DATE_DAY", HeartUtils.parseLongOrDefault(date, 0), 4);
                int deepMinutes = SleepDataManager.getInstance().getActivityAverage(
                        "TAG_DATE_DAY", HeartUtils.parseLongOrDefault(date, 0), 3);
                int bedtime = HeartUtils.parseIntOrDefault(map.get("START_TIME").toString(), 0);
                int wakeTime = HeartUtils.parseIntOrDefault(map.get("END_TIME").toString(), 0);

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("to", bedtime);
                hashMap.put("up", wakeTime);
                hashMap.put("deep", deepMinutes);
                hashMap.put("light", lightMinutes);
                hashMap.put("total", totalMinutes);
                hashMap.put("wakeList", SleepDataManager.getInstance().getWakeIntervals(date));
                // A day with a total of 0 scores 0 without calling calculateSleepScore.
                int score = totalMinutes == 0 ? 0 : SleepDataManager.getInstance().calculateSleepScore(
                        hashMap);

                // Index 0 holds the first day of the month.
                points[i] = score;
            }
            return points;
        } else {
            return null;
        }
    }
    @Override
    public void excute(INotification arg0) {
        notification = arg0;

        doRunNewThread(arg0.getObj(), new OnRunInNewThread() {
            @Override
            public Object run(Object arg0) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // A non-map argument returns an empty map, and so does any exception in the try,
                // because every put comes after the queries.
                if (null != arg0  && arg0 instanceof HashMap) {
                    try {
                        // String defaults, so a key other than week or month returns "0" for every
                        // figure.
                        String DEEPLIGHT = "0";
                        String DUING_DEED="0";
                        String DURINTLIGHT="0";
                        String START_TIME ="0";
                        String END_TIME ="0";
                        String WAKE= "0";
                        String L="0";
                        String S="0";
                        HashMap<String, Object> argMap = (HashMap<String, Object>) arg0;
                        String key = argMap.get("key").toString();
                        String data_value = argMap.get("data_value").toString();
                        // YEAR must be an Integer; a missing entry fails unboxing and ends in the
                        // empty result.
                        int year=(Integer) argMap.get("YEAR");
                        if(key.equals("TAG_DATE_WEEK")){                          
                         
                         int DEEPLIGHT1  = SleepDataManager.getInstance().getAverageDuration(key,HeartUtils.parseLongOrDefault(data_value, 0), year);
                         int  LIGHT  = SleepDataManager.getInstance().getActivityAverage(key,HeartUtils.parseLongOrDefault(data_value, 0), year, 4);
                         int  DEEP = SleepDataManager.getInstance().getActivityAverage(key,HeartUtils.parseLongOrDefault(data_value, 0), year, 3);
                         int  WAKE1=SleepDataManager.getInstance().getAverageTimeOfDay(key, HeartUtils.parseLongOrDefault(data_value, 0), year, 2);
                         // Bedtime is derived as average wake time minus average duration, wrapped
                         // past midnight; WAKE is fixed at 0 for these periods.
                         int Z=minuteDiff(DEEPLIGHT1, WAKE1);
                         
                         DEEPLIGHT = String.valueOf(DEEPLIGHT1);
                         DUING_DEED = String.valueOf(DEEP);
                         DURINTLIGHT= String.valueOf(LIGHT);
                         START_TIME=String.valueOf(Z);
                         END_TIME=String.valueOf(WAKE1);
                         WAKE=String.valueOf(0);

                         // The longest and shortest sleep come under Long and Short, and a null
                         // map leaves both at "0". A missing entry turns into the text "null",
                         // which parseInt rejects, ending in the empty result.
                         Map<String,Integer> Sleepmap=SleepDataManager.getInstance().getSleepDurationExtremes(key, HeartUtils.parseLongOrDefault(data_value, 0), year);
                         if(null!=Sleepmap){

                             L=String.valueOf(Sleepmap.get("Long"));
                             S=String.valueOf(Sleepmap.get("Short"));

                             // Parsing and re-formatting keeps valid integers as they were and
                             // makes any non-numeric text throw.
                             int LL=Integer.parseInt(L);

                             int SS=Integer.parseInt(S);

                             L=String.valueOf(LL);
                             S=String.valueOf(SS);
                         }else{
                             L="0";
                             S="0";
                         }
                       
                        }else if(key.equals("TAG_DATE_MONTH")){
                            
                         
                            // Same queries as the week branch, with the month key passed through.
                            int DEEPLIGHT1  = SleepDataManager.getInstance().getAverageDuration(key,HeartUtils.parseLongOrDefault(data_value, 0), year);
                            int  LIGHT  = SleepDataManager.getInstance().getActivityAverage(key,HeartUtils.parseLongOrDefault(data_value, 0), year, 4);
                            int  DEEP = SleepDataManager.getInstance().getActivityAverage(key,HeartUtils.parseLongOrDefault(data_value, 0), year, 3);
                            int  WAKE1=SleepDataManager.getInstance().getAverageTimeOfDay(key, HeartUtils.parseLongOrDefault(data_value, 0), year, 2);
                            int Z=minuteDiff(DEEPLIGHT1, WAKE1);
                            
                            DEEPLIGHT = String.valueOf(DEEPLIGHT1);
                            DUING_DEED = String.valueOf(DEEP);
                            DURINTLIGHT= String.valueOf(LIGHT);
                            START_TIME=String.valueOf(Z);
                            END_TIME=String.valueOf(WAKE1);
                            WAKE=String.valueOf(0);
                          
                           Map<String,Integer> Sleepmap=SleepDataManager.getInstance().getSleepDurationExtremes(key, HeartUtils.parseLongOrDefault(data_value, 0), year);
                            if(null!=Sleepmap){
                              
                               L=String.valueOf(Sleepmap.get("Long"));
                               S=String.valueOf(Sleepmap.get("Short"));
                               
                               int LL=Integer.parseInt(L);
                               
                               int SS=Integer.parseInt(S);
                               
                               L=String.valueOf(LL);
                               S=String.valueOf(SS);
                           }else{
                               L="0";
                               S="0";
                           }
                        }
                         
                            // Null unless key is TAG_DATE_MONTH, where it holds one score per day.
                            float[] POINT=getMonthlyPoints(key, data_value, year);
                            // x_point is returned as the empty string in every case.
                            String x="";
                            // The chart JSON must be an array; its entries become strings, then
                            // floats, for y_point.
                            String json =buildChartJson(key, data_value, year);
                            float[] ii = HeartUtils
                                    .toFloatArray(HeartUtils
                                            .toStringArray(new JSONArray(json)));

		                
                         
		                hashMap.put("POINT", POINT);
		                hashMap.put("x_point", x);
                        hashMap.put("y_point", ii);
                       
                        hashMap.put("DEEPLIGHT", DEEPLIGHT);
                        hashMap.put("DURING_DEEP_SLEEP_TIME", DUING_DEED);
                        hashMap.put("DURING_LIGHT_SLEEP_TIME", DURINTLIGHT);
                        hashMap.put("START_TIME", START_TIME);
                        hashMap.put("END_TIME", END_TIME);
                        hashMap.put("WAKE", WAKE);
                        hashMap.put("LONG",L);
                        hashMap.put("SHORT",S);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }     
                return hashMap;
            }
        });

    }
    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_GET_TOP_SPORT_OR_SLEEP_DATA",
                notification.getMediatorName(), obj));

    }

}
