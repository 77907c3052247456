/*
 * Measures, on a worker thread, how much heart-rate data a period holds against how much it should
 * hold, and reports the result as RES_GET_TOP_HEART_DATA. The worker reads key, data_value and
 * HEART_TYPE from the notification's map and returns SCALE and HEART_DATA. handleCompleted logs
 * the elapsed time and forwards the map to the notification's mediator.
 */
package com.normevia.heart.command;

import com.normevia.heart.dao.HeartRateDataQuery;
import com.normevia.heart.util.HeartType;

import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * top的心率界面
 */
 
public class TopHeartDataCmd extends ComplexCmd {

    private INotification        notification;
    /**
     * Stamped at the start of the worker run, and read in handleCompleted to log the duration.
     */
    private long time = 0; 
    @Override
    public void excute(INotification arg0) {
        notification = arg0;
        doRunNewThread(arg0.getObj(), new OnRunInNewThread() {
            @Override
            public Object run(Object arg0) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                HashMap<String, Object> argMap = null;
                try {
               time = System.currentTimeMillis();
                 // Defaults, so a non-map argument or any exception still returns SCALE 0 and
                 // HEART_DATA 0.
                 hashMap.put("SCALE", 0);
                 hashMap.put("HEART_DATA", 0);
                if (null != arg0 && arg0 instanceof HashMap) {
                    argMap = (HashMap<String, Object>) arg0;
                    // key and data_value must be present, or toString throws and the defaults are
                    // returned.
                    String key = argMap.get("key").toString();
                    String data_value = argMap.get("data_value").toString();
                    HeartType mType = (HeartType) argMap.get("HEART_TYPE");

                    // 获取心率的全部选中
                    int dataTotal = HeartRateDataQuery.getInstance().getDurationTotal(key,data_value, mType);
                    // 获取心率的应该总值
                    int total = HeartRateDataQuery.getInstance().getExpectedDuration(key, data_value, mType);
                    // 计算比例
                    double scale = dataTotal / (double) total * 1.0;

                    // The ratio is computed in double: 90 against an expected 120 gives 0.75, and
                    // an expected total of 0 gives Infinity or NaN instead of throwing.
                    hashMap.put("SCALE", scale);
                    hashMap.put("HEART_DATA", dataTotal);
                    
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return hashMap;
            }
        });
        
    }
    
    @Override
    public void handleCompleted(Object obj) {
        
        Logs.logPint("8888", "HeartTop数据消耗的时间:" + (System.currentTimeMillis() - time) / 1000.0);
        addComplexResult(new Notification("RES_GET_TOP_HEART_DATA", notification.getMediatorName(), obj));
        
    }
    
}
