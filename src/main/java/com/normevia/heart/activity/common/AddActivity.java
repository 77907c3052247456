/*
 * Lets the user create a sport target group, or edit one passed as the mGroupModel extra, then
 * stores it and pushes the affected days' groups out. initView restores state from the bundle or
 * the intent, and initListeners wires the views, sets the clock and calls showGroupModel. Sport
 * type and value come back from SportTypeActivity and SportTypeNumAct through onActivityResult.
 * Each checkbox change runs refreshCalorie, which rebuilds the weekRepeat bits and the calorie
 * total from the ticked days. On confirm, valid input is saved through SportGroupDao with the
 * reminder switch on or off, a notification carries each touched day's groups, reminders reload
 * and the screen finishes.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.bluetooth.ReminderManager;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportNewType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/***
 * 试运动添加界面
 */
@ELayout(Layout = R.layout.activity_add)
public class AddActivity extends PELMENEXBaseAct implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	// 标题
	@EWidget(id = R.id.title)
	private TextView titleView;
	// 返回
	@EWidget(id = R.id.goBack)
	private ImageView backButton;
	// 运动类型
	@EWidget(id = R.id.layoutSportType)
	private RelativeLayout sportTypeLayout;
	/**
	 * Label that switches between steps, count and time wording to match sportNumType.
	 */
	@EWidget(id = R.id.tvSportTitle)
	private TextView sportTitleView;
	@EWidget(id = R.id.ivSportType)
	private ImageView sportTypeIcon;
	// 运动数值
	@EWidget(id = R.id.layoutSportTime)
	private RelativeLayout sportTimeLayout;
	/**
	 * Holds the raw entered number. fillModelFromViews reads it as steps, a count or a duration
	 * depending on sportType, and validateInput and refreshCalorie treat empty text as no value.
	 */
	@EWidget(id = R.id.tvSportTimeValue)
	private TextView sportTimeValue;
	/**
	 * Besides its label, the tag holds the integer calorie goal, written by refreshCalorie or
	 * showGroupModel and read by fillModelFromViews; with no tag the goal is saved as 0.
	 */
	@EWidget(id = R.id.btnValue)
	private Button calorieButton;
	// 做试运动提示
	@EWidget(id = R.id.ivSportRemindRight)
	private CheckBox remindCheck;
	// 提示时间
	@EWidget(id = R.id.layoutRemind)
	private RelativeLayout remindLayout;
	/**
	 * Empty text here means no reminder time was chosen, so isRemindTimeSet returns false even
	 * when the reminder box is ticked.
	 */
	@EWidget(id = R.id.tvRemindTimeValue)
	private TextView remindTimeValue;
	// 星期
	@EWidget(id = R.id.layoutMonday)
	private LinearLayout mondayLayout;
	/**
	 * Each weekday box maps to one weekRepeat bit index, shared with hasFiveGroupsOnDay and
	 * checkWeekDays: Monday 6, Tuesday 5, Wednesday 4, Thursday 3, Friday 2, Saturday 1, Sunday 0.
	 */
	@EWidget(id = R.id.btnMonday)
	private CheckBox mondayCheck;
	@EWidget(id = R.id.layoutTuesday)
	private LinearLayout tuesdayLayout;
	@EWidget(id = R.id.btnTuesday)
	private CheckBox tuesdayCheck;
	@EWidget(id = R.id.layoutWednesday)
	private LinearLayout wednesdayLayout;
	@EWidget(id = R.id.btnWednesday)
	private CheckBox wednesdayCheck;
	@EWidget(id = R.id.layoutThursday)
	private LinearLayout thursdayLayout;
	@EWidget(id = R.id.btnThursday)
	private CheckBox thursdayCheck;
	@EWidget(id = R.id.layoutFriday)
	private LinearLayout fridayLayout;
	@EWidget(id = R.id.btnFriday)
	private CheckBox fridayCheck;
	@EWidget(id = R.id.layoutSaturday)
	private LinearLayout saturdayLayout;
	@EWidget(id = R.id.btnSaturday)
	private CheckBox saturdayCheck;
	@EWidget(id = R.id.layoutSunday)
	private LinearLayout sundayLayout;
	@EWidget(id = R.id.btnSunday)
	private CheckBox sundayCheck;

	// 确定按钮
	@EWidget(id = R.id.btnSure)
	private Button sureButton;

	// 运动类型
	private SportNewType sportType = null;

	// 时 分
	int clockHour = 0;
	/**
	 * Reminder time in 24-hour form, saved as clockHour * 60 + clockMinute minutes, so 7:30
	 * becomes 450.
	 */
	int clockMinute = 0;
	// 星期 7个bit位置表示 星期日到星期六
	int weekRepeat = 0;

	// 运动数值类型
	private SportTypeNumAct.SportNumType sportNumType = null;
	
	/**
	 * Read from SettingsStore under the device id and the target_hour key; chooses 24- or 12-hour
	 * formatting for the reminder text and the picker.
	 */
	private boolean use24HourFormat;
	
	/**
	 * 编辑的内容
	 */
	private TbV3SportGroupModel groupModel = null;
	
	/**
	 * Bundle values win over the intent so a recreated screen keeps the choices made. In both
	 * branches a non-null groupModel marks edit mode, and disableEditing and initListeners need it
	 * set before they run.
	 */
	@Override
	public void initView(View content, Bundle savedInstanceState) {
		if(savedInstanceState != null){
			sportType = (SportNewType) savedInstanceState.getSerializable("key");
			weekRepeat = savedInstanceState.getInt("weekRepeat");
			sportNumType = (SportTypeNumAct.SportNumType) savedInstanceState.getSerializable("numType");
			groupModel = (TbV3SportGroupModel) savedInstanceState.getSerializable("mGroupModel");
		} else {
			groupModel = (TbV3SportGroupModel) getIntent().getSerializableExtra("mGroupModel");
			if(groupModel != null) {
				weekRepeat = groupModel.getWeekRepeat();
				sportType = HeartUtils.getSportTypeByValue(groupModel.getSportType());
			}
		}
		
		initListeners();
	}

	/**
	 * No notification names are returned, which is why handNotification is left empty.
	 */
	@Override
	public String[] listNotificationInterests() {
		return new String[] {};
	}

	@Override
	public void handNotification(INotification notification) {
		
	}

	private void initListeners() {
		// A flag of 1 starts the clock from the edited group's stored time; any other value,
		// including the default 0, starts it at the current time.
		int flag = getIntent().getIntExtra("flag", 0);
		// Must run after initView has set groupModel and sportType, since both decide what gets
		// locked.
		disableEditing();
		sportTypeLayout.setOnClickListener(this);
		remindLayout.setOnClickListener(this);
		sportTimeLayout.setOnClickListener(this);
		// 返回
		backButton.setOnClickListener(this);
		// 设置标题
		titleView.setText(R.string.tv_add_activity);
		// 设置试运动数值类型
		sportTitleView.setText(R.string.tv_sport_step);
		// 消耗卡路里
		calorieButton.setText(getString(R.string.calerie, "0 "));
	 
		/**
		 * 做试运动提示
		 */
		remindCheck.setOnCheckedChangeListener(this);
		// 星期
		mondayCheck.setOnCheckedChangeListener(this);
		tuesdayCheck.setOnCheckedChangeListener(this);
		wednesdayCheck.setOnCheckedChangeListener(this);
		thursdayCheck.setOnCheckedChangeListener(this);
		fridayCheck.setOnCheckedChangeListener(this);
		saturdayCheck.setOnCheckedChangeListener(this);
		sundayCheck.setOnCheckedChangeListener(this);
		// 保存
		sureButton.setOnClickListener(this);
		
		// The flag 1 branch dereferences groupModel, so it needs an mGroupModel extra; a stored
		// 450 minutes splits into hour 7, minute 30.
		if(flag == 1){
			clockHour = groupModel.getClockTime() / 60;
			clockMinute = groupModel.getClockTime() % 60;
		} else {
			clockHour = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
			clockMinute = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MINUTE);
		}
		// Tapping a day row toggles its box, but a day turns on only when hasFiveGroupsOnDay
		// returns false for that day's bit index; otherwise a toast shows and the box stays off.
		// Turning a day off has no check.
		mondayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!mondayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(6)){
						 mondayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						mondayCheck.setChecked(false);
					}
				} else{
					mondayCheck.setChecked(false);
				}
			}
		});
		
		// Same toggle rule as Monday, using Tuesday's bit index 5.
		tuesdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!tuesdayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(5)){
						 tuesdayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						tuesdayCheck.setChecked(false);
					}
				} else{
					tuesdayCheck.setChecked(false);
				}
			}
		});
		
		wednesdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!wednesdayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(4)){
						wednesdayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						wednesdayCheck.setChecked(false);
					}
				} else{
					wednesdayCheck.setChecked(false);
				}
			}
		});
		
		thursdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!thursdayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(3)){
						thursdayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						thursdayCheck.setChecked(false);
					}
				} else{
					thursdayCheck.setChecked(false);
				}
			}
		});
		
		fridayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!fridayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(2)){
						fridayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						fridayCheck.setChecked(false);
					}
				} else{
					fridayCheck.setChecked(false);
				}
			}
		});
		
		saturdayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!saturdayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(1)){
						saturdayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						saturdayCheck.setChecked(false);
					}
				} else{
					saturdayCheck.setChecked(false);
				}
			}
		});
		
		sundayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!sundayCheck.isChecked()){
					if(!SportGroupDao.getInstance().hasFiveGroupsOnDay(0)){
						 sundayCheck.setChecked(true);
					}else {
						showToast(R.string.day_max_targets);
						sundayCheck.setChecked(false);
					}
				} else{
					sundayCheck.setChecked(false);
				}
			}
		});
		
		// Fills the views from the edited group; for a new group it only reads the hour format.
		showGroupModel(groupModel);
		
	}

	/***
	 * 选择运动类型
	 */
	private void openSportTypeList() {
		// The result comes back to onActivityResult under SPORT_ACTIVITY, with the chosen
		// SportNewType in the key extra.
		Intent intent = new Intent(this, SportTypeActivity.class);
		startActivityForResult(intent, SPORT_ACTIVITY);
	}
	
	/***
	 * 选择提示时间
	 */
	private void showTimePicker() {
		
		// The dialog opens on the current clockHour and clockMinute. Only the callback changes
		// them, so cancelling keeps the old time.
		TimePickerDialog pickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
						// 显示时间
						int time = hourOfDay * 60 + minute;
						// The picked time is first turned into minutes of the day before
						// formatting; for example, 19:05 gives 1145.
						String value = DateUtil2.formatMinutes(time, use24HourFormat);
						remindTimeValue.setText(value);
						// 记录
						clockHour = hourOfDay;
						clockMinute = minute;
					}
				}, clockHour, clockMinute, use24HourFormat);
		// These stored values are the time before the pick, since the listener has not run yet.
		PrefUtil.saveInt(getBaseContext(), "hour",clockHour);
		PrefUtil.saveInt(getBaseContext(), "minute",clockMinute);
		pickerDialog.show(getSupportFragmentManager(), "pickerDialog");
	}

	/****将数据保存在数据库中****
	 * 
	 */
	private void saveSportGroup() {

		// Any exception is only printed, so on failure the screen stays open and nothing after the
		// failing step runs.
		try {
			// The days the edited target held before, so a day taken off is sent to the band too.
			int oldWeekRepeat = groupModel != null ? groupModel.getWeekRepeat() : 0;
			// A non-null groupModel updates that row by id; otherwise a new row is inserted.
			if (groupModel != null) {
				groupModel = fillModelFromViews(groupModel);
				// 数据存入数据库
				SportGroupDao.getInstance().updateById(groupModel.getId(),
						groupModel);
				// 步行的时候需要将目标步数保留到session里面去
				Session session = ZeronerMyApplication.getInstance()
						.getSession();
				// For a walking group the step target is also copied into the session.
				if (sportType == SportNewType.SPORT_TYPE_WALKING) {
					session.setTargetSteps(groupModel.getSportSteps());
					ZeronerMyApplication.getInstance().setSession(session);
				}
			} else {
				groupModel = new TbV3SportGroupModel();
				groupModel = fillModelFromViews(groupModel);

				// Only one group per sport type may be inserted. groupModel goes back to null so
				// that a retry takes the insert path again instead of updating an unsaved model.
				if (SportGroupDao.getInstance().existsBySportType(
						groupModel.getSportType())) {
					showToast(R.string.not_insert_sport_type);
					groupModel = null;
					return;
				}
				// 数据存入数据库
				SportGroupDao.getInstance().save(groupModel);
			}
			
			/***
			 * 发送通知，数据有更新
			 */
			Session session = ZeronerMyApplication.getInstance().getSession();
			HashMap<String, Object> reminder = new HashMap<String, Object>();
			// Old and new day bits are ORed so that days dropped in this edit are sent too. Moving
			// a group from Monday (6) to Tuesday (5) sends lists for both 6 and 5.
			ArrayList<Integer> weekDays = HeartUtils
					.getSetBitIndexes(groupModel.getWeekRepeat() | oldWeekRepeat);
			// The null check covers getSetBitIndexes returning null. Each map key is a day's bit
			// index as a string, and its value is that day's current groups for this user and
			// device.
			for (int i = 0; weekDays != null && i < weekDays.size(); i++) {
				int option = weekDays.get(i);
				List<TbV3SportGroupModel> models = SportGroupDao
						.getInstance().findByUserAndDay(
								String.valueOf(session.getUid()),
								session.getBluetoothDeviceId(), option);
				reminder.put(String.valueOf(option), models);
			}
			// The map travels as the notification body, so receivers get each touched day's full
			// group list.
			Facede.getInstance()
					.sendNotification(
							new Notification(
									"CMD_PROJECT_PUBLIC",
									"", 1048629,
									reminder));

			//数据更新回来之后，需要更新闹钟提醒
			ReminderManager.getInstance().loadReminders(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 将界面上的数据填入实体
	 */
	private TbV3SportGroupModel fillModelFromViews(TbV3SportGroupModel model) {
		// Exceptions are printed, and the model is still returned with whatever fields were set
		// before the failure.
		try {
			
			model.setClockSwitch(remindCheck.isChecked() ? 1 : 0);// 提示开关
			
			// Minutes since midnight, matching the split in initListeners and the formatting in
			// showGroupModel.
			model.setClockTime((clockHour * 60 + clockMinute));// 提示时间，以分为单位，在分时情况下，需乘以60
			
			// 保存目标卡路里
			if (calorieButton.getTag() != null) {
				// The tag is either the weekly total from refreshCalorie or the stored goal from
				// showGroupModel.
				model.setGoalCalorie((Integer) calorieButton.getTag());
			} else {
				model.setGoalCalorie(0);
			}
			//设置和改变每个星期的卡路里目标
			if(sportType != null){
				// The per-day goal is energy times the entered value, truncated toward zero:
				// energy 0.5 and value 30 give 15 for every weekday field, whether or not that day
				// repeats.
				double calorie = sportType.getEnergy() * HeartUtils.parseIntOrDefault(sportTimeValue.getText().toString(), 0);
				int goalCal = (int) calorie;
				model.setMonGoalCal(goalCal);
				model.setTueGoalCal(goalCal);
				model.setWedGoalCal(goalCal);
				model.setThurGoalCal(goalCal);
				model.setFriGoalCal(goalCal);
				model.setSatGoalCal(goalCal);
				model.setSunGoalCal(goalCal);
			} else{
				model.setMonGoalCal(0);
				model.setTueGoalCal(0);
				model.setWedGoalCal(0);
				model.setThurGoalCal(0);
				model.setFriGoalCal(0);
				model.setSatGoalCal(0);
				model.setSunGoalCal(0);
			}

			Session session = ZeronerMyApplication.getInstance().getSession();
			// 存储用户id
			model.setUid(String.valueOf(session.getUid()));
			// 蓝牙id
			model.setBluetoothDeviceId(session.getBluetoothDeviceId());

			// 运动类型
			model.setSportType(sportType.getSportValue());
			// 重复的星期
			model.setWeekRepeat(weekRepeat);
			/***
			 * 运动步数 设置时间 设置次数
			 */

			if (sportType == SportNewType.SPORT_TYPE_WALKING) {
				// The entered number goes into exactly one of steps, count or duration, chosen by
				// sport type, and the other two are zeroed.
				model.setDuration(0);
				model.setCount(0);
				model.setSportSteps(HeartUtils.parseIntOrDefault(sportTimeValue
						.getText().toString(), 0));
			} else if (sportType == SportNewType.SPORT_TYPE_SITUP 
					|| sportType == SportNewType.SPORT_TYPE_PULLUP 
					|| sportType == SportNewType.SPORT_TYPE_PUSHUP 
					|| sportType == SportNewType.SPORT_TYPE_JUMP) {
				model.setDuration(0);
				model.setCount(HeartUtils.parseIntOrDefault(sportTimeValue
						.getText().toString(), 0));
				model.setSportSteps(0);
			} else {
				model.setDuration(HeartUtils.parseIntOrDefault(sportTimeValue
						.getText().toString(), 0));
				model.setCount(0);
				model.setSportSteps(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Only ticks boxes and never clears them. Each setChecked that changes a box fires
	 * onCheckedChanged and so refreshCalorie.
	 */
	private void checkWeekDays(int weekRepeat) {
        if (HeartUtils.isBitSet(6, weekRepeat)){
        	mondayCheck.setChecked(true);
        }
        if (HeartUtils.isBitSet(5, weekRepeat)){
        	tuesdayCheck.setChecked(true);
        }
       
        if (HeartUtils.isBitSet(4, weekRepeat)){
        	wednesdayCheck.setChecked(true);
        }
        
        if (HeartUtils.isBitSet(3, weekRepeat)){
        	thursdayCheck.setChecked(true);
        }
        
        if (HeartUtils.isBitSet(2, weekRepeat)){
        	fridayCheck.setChecked(true);
        }
        if (HeartUtils.isBitSet(1, weekRepeat)){
        	saturdayCheck.setChecked(true);
        }
        if (HeartUtils.isBitSet(0, weekRepeat)){
        	sundayCheck.setChecked(true);
        }
	}
	
	/****
	 * 如果是编辑，禁止掉修改运动类型
	 */
	private void disableEditing() {
		// Only edit mode locks anything: the sport type row always, and all day rows and boxes as
		// well for a walking group.
		if(groupModel != null){
			// 运动类型
			sportTypeLayout.setEnabled(false);
			// 步行类型时星期不能修改
			if(sportType != null && sportType == SportNewType.SPORT_TYPE_WALKING){
				mondayLayout.setEnabled(false);
				mondayCheck.setEnabled(false);
				tuesdayLayout.setEnabled(false);
				tuesdayCheck.setEnabled(false);
				wednesdayLayout.setEnabled(false);
				wednesdayCheck.setEnabled(false);
				thursdayLayout.setEnabled(false);
				thursdayCheck.setEnabled(false);
				fridayLayout.setEnabled(false);
				fridayCheck.setEnabled(false);
				saturdayLayout.setEnabled(false);
				saturdayCheck.setEnabled(false);
				sundayLayout.setEnabled(false);
				sundayCheck.setEnabled(false);
			}
		}
	}

	/***
	 * 显示组的model
	 * 
	 * @param model
	 */
	private void showGroupModel(TbV3SportGroupModel model) {
		// The hour format is read before the early return, so adding a new group also follows
		// the device setting.
		use24HourFormat = SettingsStore.getSettingFlag(ZeronerMyApplication
				.getInstance(), HeartUtils.defaultIfEmpty(ZeronerMyApplication.getInstance()
				.getSession().getBluetoothDeviceId(), ""),
				"target_hour");
		// With no group to show, nothing else is filled and the views keep their defaults.
		if (model == null)
			return;
		
		
		sportType = HeartUtils.getSportTypeByValue(model.getSportType());
		
		// An unknown stored sport value also stops here, leaving the rest of the views unfilled.
		if (sportType == null)
			return;

		sportTypeIcon.setImageResource(sportType.getSportRes());

		// Uses the same three-way split as updateSportType and fillModelFromViews, so the label,
		// the picker mode and the shown value agree with the field that gets saved.
		if (sportType == SportNewType.SPORT_TYPE_WALKING) {
			sportTitleView.setText(R.string.tv_sport_step);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_STEPS;
			sportTimeValue.setText(HeartUtils.defaultIfEmpty(
					String.valueOf(model.getSportSteps()), "0"));

		} else if (sportType == SportNewType.SPORT_TYPE_SITUP || 
				sportType == SportNewType.SPORT_TYPE_PULLUP || 
				sportType == SportNewType.SPORT_TYPE_PUSHUP || 
				sportType == SportNewType.SPORT_TYPE_JUMP) {
			sportTitleView.setText(R.string.tv_sport_count);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_COUNT;
			sportTimeValue.setText(HeartUtils.defaultIfEmpty(
					String.valueOf(model.getCount()), "0"));
		} else {
			sportTitleView.setText(R.string.tv_sport_time);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_TIME;
			sportTimeValue.setText(HeartUtils.defaultIfEmpty(
					String.valueOf(model.getDuration()), "0"));
		}
		// 设置运动提示时间
		if (model.getClockSwitch() == 1) {
			// A switch of 1 shows the time and ticks the reminder box; any other value hides the
			// time.
			remindTimeValue.setVisibility(View.VISIBLE);
			remindCheck.setChecked(true);
		} else {
			// 没有设置时间
			remindTimeValue.setVisibility(View.GONE);
			remindCheck.setChecked(false);
		}
		// 判断是是24小时还是12小时
		Session session = ZeronerMyApplication.getInstance().getSession();
		use24HourFormat = SettingsStore.getSettingFlag(ZeronerMyApplication
				.getInstance(), HeartUtils.defaultIfEmpty(session
				.getBluetoothDeviceId(), ""),
				"target_hour");

		// 显示时间
		int time = model.getClockTime();
		Log.d("8888", "initOtherModel: " + model);
		// Stored minutes of the day are formatted with the device's hour setting.
		String value = DateUtil2.formatMinutes(time, use24HourFormat);
		remindTimeValue.setText(value);
		
		// weekRepeat is set from the model before the boxes are ticked. The ticks then fire
		// refreshCalorie, which rebuilds the same bits when a value and a type exist.
		weekRepeat = model.getWeekRepeat();
		checkWeekDays(weekRepeat);

		// 显示目标卡路里
		calorieButton.setText(getString(R.string.calerie, ""
				+ model.getGoalCalorie() + " "));
		// Written after checkWeekDays so that the stored goal replaces the total refreshCalorie
		// computed while the boxes were being ticked.
		calorieButton.setTag(model.getGoalCalorie());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.goBack:// 返回
			finish();
			break;
		case R.id.layoutSportType:// 运动类型选择
			openSportTypeList();
			break;
		case R.id.layoutSportTime:// 编辑运动值
			openSportNumPicker(sportNumType);
			break;
		case R.id.layoutRemind:// 提示时间
			showTimePicker();
			break;
		case R.id.btnSure:// 确定
			// 如果设置了提示时间，则直接保存
			if (validateInput() && isRemindTimeSet()) {
				// A ticked reminder with a time saves with the switch taken from the checkbox.
				saveSportGroup();
				return;
			}
			// Valid input that reaches here has no reminder time set, so the group is saved with
			// its switch forced to 0.
			if (validateInput()) {
				saveSportGroupWithSwitch();
			}
			return;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent changes nothing.
		if (data == null) {
			return;
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SPORT_ACTIVITY: // 选择运动类型

				// Changing the sport type resets the days, the reminder text and the value, since
				// their meaning depends on the type.
				sportType = (SportNewType) data.getSerializableExtra("key");
				weekRepeat = 0;//clear the week days
				remindTimeValue.setText("");//clear the time text when changing sport type
				
				// Each cleared box fires refreshCalorie through onCheckedChanged.
				clearWeekdayChecks();
				
				updateSportType(sportType);

				break;
			case SPORT_NUM: // 编辑运动数值
				int num = data.getIntExtra("key", 0);
				sportTimeValue.setText(String.valueOf(num));
				break;

			default:
				// Unknown request codes return before the calorie refresh.
				return;
			}
			// 刷新卡路里
			refreshCalorie();

		}
	}

	private void updateSportType(SportNewType type) {
		if (type == null)
			return;
		if (type == SportNewType.SPORT_TYPE_WALKING) {
			sportTitleView.setText(R.string.tv_sport_step);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_STEPS;
		} else if (type == SportNewType.SPORT_TYPE_SITUP 
				|| type == SportNewType.SPORT_TYPE_PULLUP 
				|| type == SportNewType.SPORT_TYPE_PUSHUP 
				|| type == SportNewType.SPORT_TYPE_JUMP) {
			sportTitleView.setText(R.string.tv_sport_count);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_COUNT;
		} else {
			sportTitleView.setText(R.string.tv_sport_time);
			sportNumType = SportTypeNumAct.SportNumType.SPORT_NUM_TIME;
		}

		sportTypeIcon.setImageResource(type.getSportRes());

		// With the value cleared, refreshCalorie skips the calorie update and validateInput
		// rejects saving until a new value is picked.
		sportTimeValue.setText("");
	}
	
	/***
	 * 保存运动组,判断参数是否合法
	 */
	private boolean validateInput() {
		
		// Checks run in the order type, value, days, and only the first failure's message is
		// shown.
		int resourceId;
		
		if (sportType == null) {
			resourceId = (R.string.please_choosen_sport_type);
		} else if (HeartUtils.isEmptyValue(sportTimeValue.getText().toString())) {
			resourceId = (R.string.please_choosen_type_value);
		} else if (weekRepeat == 0) {
			resourceId = (R.string.please_setting_repeat_date);
		} else {
			return true;
		}
		
		showToast(resourceId);
		return false;
	}
	
	/**
	 * 用户是否设置了提醒时间
	 */
	private boolean isRemindTimeSet() {
		if (!remindCheck.isChecked()) {
			return false;
		}
		
		if (HeartUtils.isEmptyValue(remindTimeValue.getText().toString())) {
			return false;
		}
		
		return true;
	}
	
	// 选择运动类型
	private final int SPORT_ACTIVITY = 291;
	// 编辑运动数值
	private final int SPORT_NUM = 292;

	/***
	 * 打开编辑运动数值
	 */
	private void openSportNumPicker(SportTypeNumAct.SportNumType type) {

		// A null type means no sport has been chosen yet, since sportNumType is set only once a
		// type is known.
		if (type != null) {
			Intent intent = new android.content.Intent(this,
					SportTypeNumAct.class);
			intent.putExtra("key", type);
			startActivityForResult(intent, SPORT_NUM);
		} else {
			showToast(R.string.please_choosen_sport_type);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every box change, whether reminder or day, recomputes the days and calories.
		refreshCalorie();

	}
	
	/**
	 * 清除所有星期的选择
	 */
	public void clearWeekdayChecks(){
		// Each change fires refreshCalorie through onCheckedChanged.
		mondayCheck.setChecked(false);
		tuesdayCheck.setChecked(false);
		wednesdayCheck.setChecked(false);
		thursdayCheck.setChecked(false);
		fridayCheck.setChecked(false);
		saturdayCheck.setChecked(false);
		sundayCheck.setChecked(false);
	}
	
	/**
	 * Same flow as saveSportGroup, except that the clock switch is forced to 0 after filling, for
	 * groups saved without a reminder time.
	 */
	private void saveSportGroupWithSwitch() {
		
		try {
			int oldWeekRepeat = groupModel != null ? groupModel.getWeekRepeat() : 0;
			if (groupModel != null) {
				groupModel = fillModelFromViews(groupModel);
				groupModel.setClockSwitch(0);
				// 数据存入数据库
				SportGroupDao.getInstance().updateById(groupModel.getId(),
						groupModel);
				// 步行的时候需要将目标步数保留到session里面去
				Session session = ZeronerMyApplication.getInstance()
						.getSession();
				if (sportType == SportNewType.SPORT_TYPE_WALKING) {
					session.setTargetSteps(groupModel.getSportSteps());
					ZeronerMyApplication.getInstance().setSession(session);
				}
			} else {
				groupModel = new TbV3SportGroupModel();
				groupModel = fillModelFromViews(groupModel);
				groupModel.setClockSwitch(0);
				if (SportGroupDao.getInstance().existsBySportType(
						groupModel.getSportType())) {
					showToast(R.string.not_insert_sport_type);
					groupModel = null;
					return;
				}
				// 数据存入数据库
				SportGroupDao.getInstance().save(groupModel);
			}
			/***
			 * 发送通知，数据有更新
			 */
			Session session = ZeronerMyApplication.getInstance().getSession();
			HashMap<String, Object> reminder = new HashMap<String, Object>();
			ArrayList<Integer> weekDays = HeartUtils
					.getSetBitIndexes(groupModel.getWeekRepeat() | oldWeekRepeat);
			for (int i = 0; weekDays != null && i < weekDays.size(); i++) {
				int option = weekDays.get(i);
				List<TbV3SportGroupModel> models = SportGroupDao
						.getInstance().findByUserAndDay(
								String.valueOf(session.getUid()),
								session.getBluetoothDeviceId(), option);
				reminder.put(String.valueOf(option), models);
			}
			Facede.getInstance()
					.sendNotification(
							new Notification(
									"CMD_PROJECT_PUBLIC",
									"", 1048629,
									reminder));

			//数据更新回来之后，需要更新闹钟提醒
			ReminderManager.getInstance().loadReminders(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/*******************各种事件刷新页面**********************/
	/***
	 * 手动刷新卡路里
	 */
	public void refreshCalorie() {
		
		// The reminder time shows whenever the box is ticked, even before a value is entered.
		if(remindCheck.isChecked()){
			remindTimeValue.setVisibility(View.VISIBLE);
		}else{
			remindTimeValue.setVisibility(View.INVISIBLE);
		}
		
		// weekRepeat and the calorie total are rebuilt only when a value is entered and a type is
		// chosen; otherwise both keep their last values.
		if (!HeartUtils.isEmptyValue(sportTimeValue.getText().toString())){
			if(sportType==null){
				return;
			}
			
			// Each ticked day adds the same per-day calories, so 15 per day over Monday, Wednesday
			// and Friday gives 45, which is stored in the button tag.
			double calorie =  sportType.getEnergy() * HeartUtils.parseIntOrDefault(
					sportTimeValue.getText().toString(), 0);
			int calories = (int) calorie;
			int totalCal = 0;
			
			// Each day's bit is set or cleared to mirror its box.
			if (mondayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(6, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(6, weekRepeat);
			}
			if (tuesdayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(5, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(5, weekRepeat);
			}
			if (wednesdayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(4, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(4, weekRepeat);
			}
			if (thursdayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(3, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(3, weekRepeat);
			}
			if (fridayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(2, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(2, weekRepeat);
			}
			if (saturdayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(1, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(1, weekRepeat);
			}
			if (sundayCheck.isChecked()) {
				weekRepeat = HeartUtils.setBit(0, weekRepeat);
				totalCal += calories;
			} else {
				weekRepeat = HeartUtils.clearBit(0, weekRepeat);
			}
			
			calorieButton.setText(getString(R.string.calerie, "" + totalCal + " "));
			// 保存目标卡路里
			calorieButton.setTag(totalCal);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null fields are left out of the bundle, so initView reads them back as null; weekRepeat
		// is always stored.
		if (sportType != null) {
			outState.putSerializable("key", sportType);
		}
		if (sportNumType != null) {
			outState.putSerializable("numType", sportNumType);
		}
		if (groupModel != null) {
			outState.putSerializable("mGroupModel", groupModel);
		}
		outState.putInt("weekRepeat", weekRepeat);
	}
}
