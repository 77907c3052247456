/*
 * Shows one day's detail: the hourly heart-rate chart plus four duration rows, each with an "hours
 * minutes" text and a bar whose width grows with its minutes. initView first shows zeros, then
 * reads the yyyyMMdd "dateposition" extra and converts it to dashed form for the title and the
 * load. loadDayData fetches the hourly values, passes them to getHeartTimeOfSport for the
 * durations, and hands the result to showSummaryTimes. That method fills the texts and calls
 * setBarWidths, falling back to zeros when there is no data.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.HeartDataCmd;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.HeartChart;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.belveto.framework.controller.util.Utils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_heart_detail_detail)
public class DetailHeartDetailAct extends PELMENEXBaseAct implements View.OnClickListener {

	/**
	 * Hourly values for the shown day; an empty list when the repository has none.
	 */
	List<Integer> chartValues = new ArrayList<Integer>();
	@EWidget(id = R.id.back)
	private ImageView backButton;
	@EWidget(id = R.id.detail_title)
	private TextView titleView;
	@EWidget(id = R.id.info)
	private ImageView infoButton;

	@EWidget(id = R.id.aerobic_exercise)
	private View aerobic_exercise;
	@EWidget(id = R.id.aerobic_exercise_data)
	private TextView aerobic_exercise_data;

	@EWidget(id = R.id.anaerobic_exercise)
	private View anaerobic_exercise;
	@EWidget(id = R.id.anaerobic_exercise_data)
	private TextView anaerobic_exercise_data;

	@EWidget(id = R.id.cardio_pulmonary_exercise)
	private View cardio_pulmonary_exercise;
	@EWidget(id = R.id.cardio_pulmonary_exercise_data)
	private TextView cardio_pulmonary_exercise_data;

	@EWidget(id = R.id.heart_rate_alarm)
	private View heart_rate_alarm;
	@EWidget(id = R.id.heart_rate_alarm_data)
	private TextView heart_rate_alarm_data;

	private String dateValue;
	Calendar calendar = null;
	/**
	 * Durations in minutes; only indices 1 to 4 are read, one for each row. It keeps its initial
	 * empty list when no hourly data exists, which makes the summary show zeros.
	 */
	List<Integer> heartValues = new ArrayList<Integer>();
	@Override
	public String[] listNotificationInterests() {
		return new String[]{
				"RES_PROJECT_PUBLIC",//public notification
				"RES_GET_BOTTOM_HEART"};//底部工具栏
	}

	@Override
	public void handNotification(INotification arg0) {
		if ("RES_GET_BOTTOM_HEART".equals(arg0.getName())) {
			handleHeartNotification(arg0);
		} else if ("RES_PROJECT_PUBLIC".equals(arg0.getName())) {
			// Type 1048634 is accepted but triggers nothing.
			switch (arg0.getType()) {
				case 1048634:
					break;
			}
		}
	}

	/**
	 * 将各项时间显示置零
	 */
	private void showZeroDurations() {
		// Placeholder text for all four rows so the screen reads "0 h 0 min" before loadDayData
		// runs.
		aerobic_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
		anaerobic_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
		cardio_pulmonary_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
		heart_rate_alarm_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
	}

	/**
	 * Each bar is 10 dp wide plus heightUnitValue pixels per minute and is 20 dp high. For
	 * example, 90 minutes at 1.75 adds (int) 157.5 = 157 px. values needs at least five entries,
	 * and index 0 is ignored.
	 */
	private void setBarWidths(float heightUnitValue, List<Integer> values) {
		ViewGroup.LayoutParams aerobicLayouParams = aerobic_exercise
				.getLayoutParams();
		aerobicLayouParams.width = Utils.dip2px(this, 10)+(int) (heightUnitValue * (values.get(1)));
		aerobicLayouParams.height = Utils.dip2px(this, 20);
		aerobic_exercise.setLayoutParams(aerobicLayouParams);

		ViewGroup.LayoutParams anaerobicLayouParams = anaerobic_exercise
				.getLayoutParams();
		anaerobicLayouParams.width = Utils.dip2px(this, 10)+(int) (heightUnitValue * (values.get(2)));
		anaerobicLayouParams.height = Utils.dip2px(this, 20);
		anaerobic_exercise.setLayoutParams(anaerobicLayouParams);

		ViewGroup.LayoutParams cardioLayouParams = cardio_pulmonary_exercise
				.getLayoutParams();
		cardioLayouParams.width = Utils.dip2px(this, 10)+(int) (heightUnitValue * (values.get(3)));
		cardioLayouParams.height = Utils.dip2px(this, 20);
		cardio_pulmonary_exercise.setLayoutParams(cardioLayouParams);

		ViewGroup.LayoutParams alarmLayouParams = heart_rate_alarm
				.getLayoutParams();
		alarmLayouParams.width = Utils.dip2px(this, 10)+(int) (heightUnitValue * (values.get(4)));
		alarmLayouParams.height = Utils.dip2px(this, 20);
		heart_rate_alarm.setLayoutParams(alarmLayouParams);
		aerobic_exercise.invalidate();
		anaerobic_exercise.invalidate();
		cardio_pulmonary_exercise.invalidate();
		heart_rate_alarm.invalidate();
	}


	private void loadDayData(String date) {

		// Expects yyyy-MM-dd, the form initView produces with convertYmdToDash; the date is
		// reformatted to a yyyyMMdd number for the duration query.
		long a = DateUtil2.parseToMillis(date, "yyyy-MM-dd");
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		int y = DateUtil2.getCalendarField(calendar, a, Calendar.YEAR);
		int m = DateUtil2.getCalendarField(calendar, a, Calendar.MONTH);
		int d = DateUtil2.getCalendarField(calendar, a, Calendar.DAY_OF_MONTH);
		long dateNumber = Long.parseLong(DateUtil2.formatDate(a, "yyyyMMdd"));
		Session s = ZeronerMyApplication.getInstance().getSession();

		if (chartValues != null) {
			chartValues.clear();
		}

		chartValues = HeartRateRepository.getInstance().getHeartRateHours(
				y, m, d, s.getUid() + "", s.getBluetoothDeviceId());
		HeartChart chart = (HeartChart) findViewById(R.id.heart_layout);
		// Durations are computed from the hourly values, so they are only requested when those
		// values exist.
		if (chartValues != null) {
			heartValues = HeartRateRepository.getInstance().getHeartTimeOfSport(dateNumber, s.getUid() + "", s.getBluetoothDeviceId(), chartValues);
		} else {
			chartValues = new ArrayList<Integer>();
		}

		chart.setData(chartValues);
		showSummaryTimes(heartValues);
	}

	/**
	 * 显示总结时间
	 *
	 * @param list
	 */
	private void showSummaryTimes(List<Integer> list) {

		// Null or empty input shows zeros. The five-zero list gives setBarWidths indices 1 to 4,
		// so every bar drops to its 10 dp base width.
		if (list == null || list.size() <= 0) {
			aerobic_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
			anaerobic_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
			cardio_pulmonary_exercise_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
			heart_rate_alarm_data.setText("0"+" "+ getResources().getString(R.string.time_hour_name)+" " + "0"+" "+ getResources().getString(R.string.time_minute_name));
			aerobic_exercise_data.invalidate();
			anaerobic_exercise_data.invalidate();
			cardio_pulmonary_exercise_data.invalidate();
			heart_rate_alarm_data.invalidate();

			List<Integer> list2 = new ArrayList<Integer>();
			list2.add(0);
			list2.add(0);
			list2.add(0);
			list2.add(0);
			list2.add(0);
			setBarWidths(1.75f, list2);
			Log.d("comdateValue", "refresHeartDatanew: "+null);
			return;
		}
		// Minutes split into hours and remainder, e.g. 135 becomes "2 h 15 min", with the unit
		// words taken from string resources.
		aerobic_exercise_data.setText(list.get(1) / 60+" "+ getResources().getString(R.string.time_hour_name)+" "
				+ list.get(1) % 60+" "+ getResources().getString(R.string.time_minute_name));
		anaerobic_exercise_data.setText(list.get(2) / 60+" "+ getResources().getString(R.string.time_hour_name)+" "
				+ list.get(2) % 60+" "+ getResources().getString(R.string.time_minute_name));
		cardio_pulmonary_exercise_data.setText(list.get(3) / 60+" "+ getResources().getString(R.string.time_hour_name)+" "
				+ list.get(3) % 60+" "+ getResources().getString(R.string.time_minute_name));
		heart_rate_alarm_data.setText(list.get(4) / 60+" "+ getResources().getString(R.string.time_hour_name)+" "
				+ list.get(4) % 60+" "+ getResources().getString(R.string.time_minute_name));

		aerobic_exercise_data.invalidate();
		anaerobic_exercise_data.invalidate();
		cardio_pulmonary_exercise_data.invalidate();
		heart_rate_alarm_data.invalidate();
		// Bars use the same 1.75 pixels per minute as the empty case, so widths stay comparable
		// between days.
		setBarWidths(1.75f, list);
	}

	/**
	 * 底部心跳
	 *
	 * @param arg0
	 */
	private void handleHeartNotification(INotification arg0) {

	}

	private void loadDateValue(String dateValue) {
		loadDayData(dateValue);
	}

	@Override
	public void onClick(View arg0) {
		// Only the back button is handled; a tap on the info button, which also routes here, does
		// nothing.
		switch (arg0.getId()) {

			case R.id.back:
				finish();
				break;
		}
	}

	@Override
	public void initView(View view, Bundle arg1) {
		showZeroDurations();
		infoButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// "dateposition" carries the row name that DetailHeartAct puts in the intent. If the extra
		// is absent, null goes to convertYmdToDash.
		dateValue = getIntent().getStringExtra("dateposition");
		dateValue = DateUtil2.convertYmdToDash(dateValue);

		// Dashes are stripped to recover yyyyMMdd, the form convertDateFormat receives from
		// DetailHeartAct too.
		titleView.setText(HeartUtils.convertDateFormat(dateValue.replaceAll("-", ""), "dd-MM-yyyy"));
		loadDateValue(dateValue);

	}

	@Override
	public void registNotifications() {
		// Registered and removed under the same name as in DetailHeartAct, with a new HeartDataCmd
		// for this screen.
		registNotification("CMD_GET_BOTTOM_HEART", new HeartDataCmd());
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_BOTTOM_HEART");
	}

	@Override
	public void onResume() {
		super.onResume();



	}

}
