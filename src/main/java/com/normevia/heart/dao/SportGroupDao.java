/*
 * Reads and writes sport group rows through the app's FinalDb database. Most queries are scoped to
 * one user id and Bluetooth device id, taken either from the arguments or from the current
 * session. Each row's weekRepeat bitmask marks the weekdays it applies to, and the day lookups
 * test single bits of it. Every public method catches its own exceptions and prints them, then
 * returns null, false, zero or an empty list. createDefaultGroupAndNotify chains the pieces: it
 * fills defaults, saves, regroups the rows by weekday bit and publishes the result through Facede.
 */
package com.normevia.heart.dao;

import java.util.Calendar;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.SportNewSelection;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.model.controlMode.imp.Notification;

public class SportGroupDao {

	/**
	 * Private, so callers go through getInstance.
	 */
	private SportGroupDao() {}
	private static SportGroupDao instance;
	
	/**
	 * The instance is created on the first call and returned again on every later call.
	 */
	public static SportGroupDao getInstance() {
		if(null == instance) {
			instance = new SportGroupDao();
		}
		return instance;
	}
	
	/**
	 * Counts how many of bits 0 to 6 of weekRepeat are set, so 127 gives 7 and 5 (bits 0 and 2)
	 * gives 2. Higher bits are ignored, and an exception returns the count reached so far.
	 */
	private int countRepeatDays(TbV3SportGroupModel sportGroupDbModel) {
		int repeatDays = 0;
		try
		{
			//提醒日的统计和规则
			int weekRepeat = sportGroupDbModel.getWeekRepeat();
			
			if (HeartUtils.isBitSet(6, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(5, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(4, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(3, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(2, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(1, weekRepeat))
			{
				repeatDays++;
			}

			if (HeartUtils.isBitSet(0, weekRepeat))
			{
				repeatDays++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return repeatDays;
	}
	//用默认值填充运动分组
	private TbV3SportGroupModel fillDefaults(TbV3SportGroupModel dbModel) {
		try {
			// An unknown sport value maps to null, so the group falls back to walking.
			SportNewType sportType = HeartUtils.getSportTypeByValue(dbModel.getSportType());
			if(sportType == null)
				sportType = SportNewType.SPORT_TYPE_WALKING;
			
			Session session = ZeronerMyApplication.getInstance().getSession();
			
			dbModel.setClockSwitch(0);
			dbModel.setClockTime(0);
			dbModel.setDefaultSport(1);
			
			// The daily calorie goal is energy times the session's target steps, truncated to int;
			// for example, energy 0.04 and 10000 steps give 400 for each weekday and 2800 in
			// total.
			int each_day_goal_cal = (int)(sportType.getEnergy() * session.getTargetSteps());
			dbModel.setMonGoalCal((double) each_day_goal_cal);
			dbModel.setTueGoalCal((double) each_day_goal_cal);
			dbModel.setWedGoalCal((double) each_day_goal_cal);
			dbModel.setThurGoalCal((double) each_day_goal_cal);
			dbModel.setFriGoalCal((double) each_day_goal_cal);
			dbModel.setSatGoalCal((double) each_day_goal_cal);
			dbModel.setSunGoalCal((double) each_day_goal_cal);
			
			dbModel.setGoalCalorie(each_day_goal_cal * 7);
			dbModel.setUid(String.valueOf(session.getUid()));
			dbModel.setBluetoothDeviceId(session.getBluetoothDeviceId());			
			dbModel.setSportType(sportType.getSportValue());
			// 127 sets bits 0 to 6, so the default group repeats on all seven days, matching the
			// seven daily goals set above.
			dbModel.setWeekRepeat(127);
			dbModel.setDuration(0);
			dbModel.setCount(0);
			dbModel.setSportSteps(session.getTargetSteps());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dbModel;
	}
	
	private FinalDb getDb() {
		return ZeronerMyApplication.getInstance().getDatabase();
	}
	
	/**
	 * syncDate is turned into text and parsed as yyyyMMdd, and its DAY_OF_WEEK field selects bit 6
	 * minus that value. Returns the first row, in query order, of this sport type whose mask has
	 * that bit; returns null when none matches or on error.
	 */
	public TbV3SportGroupModel findByTypeAndDate(int sportType, long syncDate) {
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();
			FinalDb db = getDb();
			String where = " sportType=" + sportType + " and uid='" + session.getUid() + 
					"' and bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'";
			List<TbV3SportGroupModel> models = db.findAllByWhere(TbV3SportGroupModel.class, where);
			
			int indexDay = DateUtil2.getCalendarField(DateUtil2.parseToMillis(String.valueOf(syncDate), "yyyyMMdd"), Calendar.DAY_OF_WEEK);
			for(int i = 0; models != null && i < models.size(); i++) {
				if (HeartUtils.isBitSet(6 - indexDay, models.get(i).getWeekRepeat())) {
					return models.get(i);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public List<TbV3SportGroupModel> findAllByUser(String userId, String deviceId) {
		try {
			if (getDb() != null) {
				return getDb().findAllByWhere(TbV3SportGroupModel.class, " uid='" + userId + "' and bluetoothDeviceId='" + deviceId + "'");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the rows ordered by ascending sportType that have bit day set in weekRepeat, or an
	 * empty list when none do. Returns null when there is no database or a query fails.
	 */
	public List<TbV3SportGroupModel> findByUserAndDay(String userId, String deviceId, int day) {
		try {
			if (getDb() != null) {
				List<TbV3SportGroupModel> ret = new ArrayList<TbV3SportGroupModel>();
				List<TbV3SportGroupModel> sourceList = getDb().findAllByWhere(TbV3SportGroupModel.class, " uid='" + userId + "' and bluetoothDeviceId='" + deviceId + "' order by sportType asc");
				for(TbV3SportGroupModel dbModel : sourceList) {
					if (HeartUtils.isBitSet(day, dbModel.getWeekRepeat())) {
						ret.add(dbModel);
					}
				}
				
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void deleteById(int id) {
		try {
			if (getDb() != null) {
				getDb().deleteById(TbV3SportGroupModel.class, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the row whose id column equals id with the fields of dbModel.
	 */
	public void updateById(int id, TbV3SportGroupModel dbModel) {
		try {
			if (getDb() != null) {
				getDb().update(dbModel, " id=" + id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void save(TbV3SportGroupModel dbModel) {
		try {
			if (getDb() != null) {
				getDb().save(dbModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<TbV3SportGroupModel> findAllForCurrentUser() {
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();
			if (getDb() != null) {
				FinalDb db = getDb();
				return db.findAllByWhere(TbV3SportGroupModel.class, " uid='" + session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public List<TbV3SportGroupModel> findAllOrderedBySportType(String userId, String deviceId) {
		try {
			if (getDb() != null) {
				return getDb().findAllByWhere(TbV3SportGroupModel.class, " uid='" + userId + "' and bluetoothDeviceId='" + deviceId + "'"
						+ "AND sportType order by sportType asc");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true when five or more of the session's groups have the dayOfWeek bit set;
	 * otherwise, or on error, false.
	 */
	public boolean hasFiveGroupsOnDay(int dayOfWeek) {
		try {
			if (getDb() != null) {
				Session session = ZeronerMyApplication.getInstance().getSession();			
				FinalDb db = getDb();
				String where = " uid='" + session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'";
				List<TbV3SportGroupModel> list = db.findAllByWhere(TbV3SportGroupModel.class, where);
				
				int countDays = 0;
				for(TbV3SportGroupModel groupDb : list) {
					if (HeartUtils.isBitSet(dayOfWeek, groupDb.getWeekRepeat())) {
						countDays++;
					}
				}
				
				if (countDays >= 5) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Each group's total goal is divided by the number of days it repeats, giving its per-day
	 * share, and the shares are added up. For example, goals of 2800 over 7 days and 900 over 3
	 * days sum to 700.
	 */
	public double sumDailyGoalCalorie(String userId, String deviceId) {
		try {
			if (getDb() != null) {
				List<TbV3SportGroupModel> list = getDb().findAllByWhere(TbV3SportGroupModel.class, " uid='" + userId + "' and bluetoothDeviceId='" + deviceId + "'");
				
				double sumDailyGoal = 0;
				for(TbV3SportGroupModel sportGroup : list) {
					double calorieGoal = sportGroup.getGoalCalorie() / countRepeatDays(sportGroup);
					sumDailyGoal += calorieGoal;
				}
				
				return sumDailyGoal;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public ArrayList<SportNewSelection> findTodayItems() {
		ArrayList<SportNewSelection> ret = new ArrayList<SportNewSelection>();
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();			
			if (getDb() != null) {
				FinalDb db = getDb();
				List<TbV3SportGroupModel> list = db.findAllByWhere(TbV3SportGroupModel.class, " uid='" + session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'");
				
				// The day bit is 0 when dayIndex is 0 and 7 minus dayIndex otherwise, so dayIndex
				// 3 tests bit 4.
				int dayIndex = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.DAY_OF_WEEK);
				for(TbV3SportGroupModel groupDb : list) {
					int dayOfWeek = dayIndex == 0 ? 0 : 7 - dayIndex;
					if (HeartUtils.isBitSet(dayOfWeek, groupDb.getWeekRepeat()) ) {
						//produza lista de esportes daquele dia
						SportNewType sportType = HeartUtils.getSportTypeByValue(groupDb.getSportType());
						// Each match becomes an unselected entry, in the order the rows came back.
						SportNewSelection selection = new SportNewSelection(sportType, false);
						ret.add(selection);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Any non-null result from the select counts as existing; an exception gives false.
	 */
	public boolean existsBySportType(int sportType) {
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();
			if (getDb().findDbModelBySQL("select * from tb_v3_sport_group where uid='" + session.getUid() + "' and bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and sportType=" + sportType) != null) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	//创建默认分组并发送按星期分组的数据通知
	public void createDefaultGroupAndNotify() {
		try {
			TbV3SportGroupModel sportDbModel = new TbV3SportGroupModel();
			// The save happens first so that the per-day queries below already include the new
			// group.
			SportGroupDao.getInstance().save(fillDefaults(sportDbModel));
			
			Session session = ZeronerMyApplication.getInstance().getSession();
			HashMap<String,List<TbV3SportGroupModel>> engineerData = new HashMap<String,List<TbV3SportGroupModel>>();
			// The keys are the indexes of the set bits of the saved mask, normally 0 to 6 after
			// fillDefaults, each written as a string and mapped to that day's groups for the user
			// and device.
			ArrayList<Integer> daysOfWeek = HeartUtils.getSetBitIndexes(sportDbModel.getWeekRepeat());
			for(int i = 0; daysOfWeek != null && i < daysOfWeek.size(); i++) {
				int bitIndex = daysOfWeek.get(i);
				List<TbV3SportGroupModel> sportList = SportGroupDao.getInstance().findByUserAndDay(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), bitIndex);
				engineerData.put(String.valueOf(bitIndex), sportList);
			}
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048629, engineerData));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
