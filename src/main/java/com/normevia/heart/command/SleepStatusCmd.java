/*
 * Computes sleep figures for a day, week, month or year on a worker thread and reports them as
 * RES_GET_SLEEP_STATUS. excute keeps the notification and starts the worker, which reads key and
 * data_value from the notification's map and queries SleepDataManager for the chosen period. The
 * worker writes totals, deep and light minutes, bed and wake times, awake minutes and, for a day,
 * a score back into that same map. handleCompleted sends the returned map to the notification's
 * mediator.
 */
package com.normevia.heart.command;

import java.util.Calendar;

import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;

import java.util.HashMap;
import java.util.List;

import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 睡眠数据
 */
 
public class SleepStatusCmd extends ComplexCmd{

    /**
     * Kept from excute so handleCompleted can address the mediator that asked.
     */
    private INotification notification;
    /**
     * Minutes from start to end on a 1440-minute day, wrapping past midnight: start 1380 and end
     * 420 give -960, and 1440 - 960 = 480.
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
    
    @Override
    public void excute(final INotification arg0) {
        notification = arg0;
        doRunNewThread(arg0.getObj(), new OnRunInNewThread() {
            @Override
            public Object run(Object param) {
                long start = System.currentTimeMillis();
                // Every output starts at 0, so an unknown key, or a map without key, still returns
                // the full set of keys, each "0".
                int DEEPLIGHT = 0;
                int DEEP = 0;
                int LIGHT = 0;
                int START_TIME = 0;
                int END_TIME = 0;
                int WAKE = 0;
                int POINT = 0;

                // The notification's own map is read here and also filled with the results, so the
                // caller gets its map back with the keys added.
                HashMap<String, Object> hashMap = (HashMap<String, Object>) arg0.getObj();
                if (hashMap.containsKey("key")) {
                    String str = (String) hashMap.get("key");
                    String str2 = (String) hashMap.get("data_value");

                    switch (str) {
                    // 天
                        case "TAG_DATE_DAY":
                            HashMap<String, Object> hashMap14=SleepDataManager.getInstance().getDaySleepSummary(str,HeartUtils.parseLongOrDefault(str2, 0));
                            // The day summary must hold DURING, START_TIME and END_TIME, or
                            // toString throws on the worker thread.
                            DEEPLIGHT = HeartUtils.parseIntOrDefault(hashMap14.get("DURING").toString(), 0);
                            // The last argument picks which average is taken: 4 fills LIGHT and 3
                            // fills DEEP in every period.
                            LIGHT = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), 4);
                            DEEP = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), 3);
                            START_TIME = HeartUtils.parseIntOrDefault(hashMap14.get("START_TIME").toString(), 0);
                            END_TIME = HeartUtils.parseIntOrDefault(hashMap14.get("END_TIME").toString(), 0);
                            List<HashMap<String, Integer>> l2 = SleepDataManager
                                    .getInstance().getSleepOffsets(
                                            "TAG_DATE_DAY",
                                            HeartUtils.parseLongOrDefault(str2, 0), 3);

                            HashMap<String, Object> hashMap_sleep_data_day = new HashMap<String, Object>();
                            hashMap_sleep_data_day.put("to", START_TIME);
                            hashMap_sleep_data_day.put("up", END_TIME);
                            hashMap_sleep_data_day.put("deep", DEEP);
                            hashMap_sleep_data_day.put("light", LIGHT);
                            hashMap_sleep_data_day.put("total", DEEPLIGHT);
                            hashMap_sleep_data_day.put("wakeList", SleepDataManager.getInstance().getWakeIntervals(str2));
                            // A day with no recorded total skips scoring and keeps POINT at 0.
                            POINT = DEEPLIGHT == 0 ? 0 : SleepDataManager
                                    .getInstance().calculateSleepScore(hashMap_sleep_data_day);

                            // Only the day view sets y_point; the other periods return whatever
                            // y_point the incoming map already held.
                            hashMap.put("y_point", l2);

                            break;
                        // 周
                        case "TAG_DATE_WEEK":
                            // The first four characters of getWeekEnd's result are parsed as a
                            // year; a shorter or non-numeric string throws.
                            int CurWeek = Integer.parseInt(DateUtil2.getWeekEnd(str2).substring(0, 4));

                            DEEPLIGHT = SleepDataManager.getInstance().getAverageDuration(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurWeek);
                            LIGHT = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurWeek, 4);
                            DEEP = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurWeek, 3);
                            END_TIME = SleepDataManager.getInstance().getAverageTimeOfDay(
                                    str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurWeek,
                                            2);
                            // Bedtime is derived, not queried: average wake time minus average
                            // duration, wrapped past midnight, so END_TIME 420 and DEEPLIGHT 480
                            // give 1380.
                            START_TIME = minuteDiff(DEEPLIGHT, END_TIME);
                                
                            break;
                        // 月
                        case "TAG_DATE_MONTH":
                            // The month view takes its year from the clock, not from data_value.
                            int CurMon = DateUtil2.getCalendarField(
                                    System.currentTimeMillis(), Calendar.YEAR);

                            DEEPLIGHT = SleepDataManager.getInstance().getAverageDuration(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurMon);
                            LIGHT = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurMon, 4);
                            DEEP = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurMon, 3);
                            END_TIME = SleepDataManager.getInstance().getAverageTimeOfDay(
                                    str,
                                    HeartUtils.parseLongOrDefault(str2, 0), CurMon,
                                    2);
                            START_TIME = minuteDiff(DEEPLIGHT, END_TIME);

                            break;
                        // 年
                        case "TAG_DATE_YEAR":
                            // The year view passes no separate year to the queries.
                            DEEPLIGHT = SleepDataManager.getInstance().getAverageDuration(str,
                                    HeartUtils.parseLongOrDefault(str2, 0));
                            LIGHT = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), 4);
                            DEEP = SleepDataManager.getInstance().getActivityAverage(str,
                                    HeartUtils.parseLongOrDefault(str2, 0), 3);
                            END_TIME = SleepDataManager.getInstance().getAverageTimeOfDay(
                                    str,
                                    HeartUtils.parseLongOrDefault(str2, 0), 2);
                            START_TIME = minuteDiff(DEEPLIGHT, END_TIME);
                            break;

                        default:
                            break;
                    }

                    // Awake minutes are what the total leaves after deep and light, kept
                    // non-negative: a total of 480, deep 120 and light 300 give 60.
                    WAKE = Math.abs(DEEPLIGHT - DEEP - LIGHT);
                }
                
                // All results are stored as strings, the minute values included.
                hashMap.put("DEEPLIGHT", String.valueOf(DEEPLIGHT));
                hashMap.put("DURING_DEEP_SLEEP_TIME", String.valueOf(DEEP));
                hashMap.put("DURING_LIGHT_SLEEP_TIME", String.valueOf(LIGHT));
                hashMap.put("START_TIME", String.valueOf(START_TIME));
                hashMap.put("END_TIME", String.valueOf(END_TIME));
                hashMap.put("WAKE", String.valueOf(WAKE));
                hashMap.put("POINT", String.valueOf(POINT));
                // Prints the worker's run time in seconds to standard output.
                System.out.println("获取睡眠消耗的时间:" + (System.currentTimeMillis() - start) / 1000.0);
                return hashMap;
            }
        });
        
    }
    
    @Override
    public void handleCompleted(Object obj) {
        // obj is the map the worker returned.
        addComplexResult(new Notification("RES_GET_SLEEP_STATUS",notification.getMediatorName() , obj));
    }
}
