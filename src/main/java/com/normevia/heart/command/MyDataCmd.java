/*
 * Gathers today's activity summary for the current user off the calling thread and reports it as
 * RES_MY_DATA. excute stores the mediator name and hands collectMyData to doRunNewThread. The map
 * that collectMyData returns reaches handleCompleted, which wraps it in a notification for that
 * mediator. Every query is scoped to the session's uid and its bound Bluetooth device id.
 */
package com.normevia.heart.command;

import java.util.Calendar;

import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;

import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

public class MyDataCmd extends ComplexCmd {
    /**
     * Written by excute before the worker starts, and read by handleCompleted.
     */
    private String mediatorName = "";

    private Object collectMyData(@SuppressWarnings("unused") Object arg0) {
    	Session session = ZeronerMyApplication.getInstance().getSession();
    	double totalSteps = SportTotalDao.getInstance().getTodayTotal(session.getUid(), session.getBluetoothDeviceId(),
    			SportType.SPORT_STEPS);
    	double totalDistance = SportTotalDao.getInstance().getTodayTotal(session.getUid(), session.getBluetoothDeviceId(),
    			SportType.SPORT_DISTANCE);
    	double sleepTime = SportTotalDao.getInstance().getAverageSleepTime(session.getUid(), session.getBluetoothDeviceId());
    	int totalCount = SportTotalDao.getInstance().countDaysStepsAbove(session.getUid(),
    			session.getTargetSteps(), session.getBluetoothDeviceId());
    	int currentMonth = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
    	int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
    	int currentDay = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH);
    	// Streak for the current month and year, measured against the session's step target like
    	// the day count above.
    	int lianxuCount = SportTotalDao.getInstance().getMaxStreakDays(currentMonth, currentYear,
    			session.getUid(), session.getTargetSteps(), session.getBluetoothDeviceId());
    	// Joins the year, the padded month and the padded day into one number, so month 7 and day
    	// 5 end the digits in 0705; a failed parse gives 0.
    	long date0 = HeartUtils.parseLongOrDefault(currentYear + HeartUtils.formatTwoDigits(currentMonth)
    			+ HeartUtils.formatTwoDigits(currentDay), 0);
    	// This query takes the uid as a String, unlike the others.
    	double todayKcal = SportTotalDao.getInstance().getCalories(date0, String.valueOf(session.getUid()),
    			session.getBluetoothDeviceId());
    	
    	HashMap<String, Object> res = new HashMap<String, Object>();
    	res.put("totalSteps", totalSteps);
    	res.put("totalDistance", totalDistance);
    	res.put("sleepTime", sleepTime);
    	res.put("doneCount", totalCount);
    	res.put("lianXuCount", lianxuCount);
    	res.put("todayKcal", todayKcal);
    	return res;
    }
	
	@Override
	public void excute(INotification notification) {
	    mediatorName = notification.getMediatorName();
	    // The notification's object is passed through, but collectMyData ignores it.
	    doRunNewThread(notification.getObj(), new OnRunInNewThread() {
	        @Override
	        public Object run(Object arg0) {
	            return collectMyData(arg0);
	        }
	    });
	}

	@Override
	public void handleCompleted(Object obj) {
		try{
			addComplexResult(new Notification("RES_MY_DATA",mediatorName, 
					obj));
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
