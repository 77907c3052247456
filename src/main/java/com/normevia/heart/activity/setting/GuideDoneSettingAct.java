/*
 * Final guide step: picks a daily step goal and a sleep goal on two ruler views. On next, it
 * stores both in the session and in preferences, sends a notification, opens NewFrameAct, marks
 * the guide done, stores a max heart rate, uploads the profile and finishes. preButton and the
 * back key only return the sleep goal to the caller. A "from" extra hides the step-goal parts.
 */
package com.normevia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.activity.common.NewFrameAct;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.ScaleRulerView;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout=R.layout.activity_guide_done)
/***********************************************************************************************
 * 设置界面最后步骤：完成设置
 ***********************************************************************************************/
public class GuideDoneSettingAct extends PELMENEXBaseAct implements
		View.OnClickListener {
	@EWidget(id = R.id.sport_goal)
	private TextView sportGoalView;
	@EWidget(id = R.id.tv_target)
	private TextView targetView;
	@EWidget(id = R.id.sleep_goal)
	private TextView sleepGoalView;
	@EWidget(id = R.id.preButton)
	private Button preButton;
	@EWidget(id = R.id.nextButton)
	private Button nextButton;
	@EWidget(id = R.id.sport_picker)
	private ScaleRulerView sportPicker;
	@EWidget(id = R.id.sleep_picker)
	private ScaleRulerView sleepPicker;
	@EWidget(id = R.id.frameLayout)
	private FrameLayout frameLayout;
	// 目标运动量（默认15000）
	int targetSteps = 15000;
	// 目标睡眠（默认490）
	int targetSleep = 490;
	/**
	 * Sleep goal as loaded when the screen opens, returned by the back key no matter what the
	 * picker shows.
	 */
	int initialSleep = 490;

	/***********************************************************************************************
	 * 提交用户信息
	 ***********************************************************************************************/
	private void uploadUserProfile() {
		try {
			// 有网络时提交
			if (ServerSyncUtil.isNetworkConnected(this)) {
				ServerSyncUtil.updateUser();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.preButton:
			// Returns the picker's current sleep goal as an int extra without writing it to the
			// session or preferences.
			intent.putExtra("sleep", targetSleep);
			this.setResult(RESULT_OK, intent);
			break;
		case R.id.nextButton:
			// 保存设置项
			Session currSession = ZeronerMyApplication.getInstance()
					.getSession();
			currSession.setTargetSteps(targetSteps);
			currSession.setTargetSleep(targetSleep);
			ZeronerMyApplication.getInstance().setSession(currSession);
			// Both goals are stored as strings; the sleep goal goes under the key
			// "target_stepses".
			PrefUtil.put(this, "target_steps",
					targetSteps + "");
			PrefUtil.put(this, "target_stepses",
					targetSleep + "");
			// 用户信息已改变
			Notification userNotify = new Notification(
					"CMD_PROJECT_PUBLIC", mediatorName,
					1048619, true);
			// Type 1048619 is sent under CMD_PROJECT_PUBLIC, not the RES_PROJECT_PUBLIC name the
			// other guide screens listen for.
			sendNotification(userNotify);
			// 跳转至主界面
			this.changeView(NewFrameAct.class);
			// 保存已完成设置标记
			PrefUtil.put(this, "PARAM_GUIDE_SETTING_DONE",
					true);
			// Height is divided by 100, so a session height of "165" is passed as 1.65. Empty or
			// non-numeric height, weight or age makes a parse throw here, after NewFrameAct was
			// already opened, which skips the upload and finish.
			int maxHeartRate = HeartUtils.getHeartRateLimit(
					Float.parseFloat(currSession.getHeight()) / 100,
					Float.parseFloat(currSession.getWeight()),
					Integer.parseInt(currSession.getAge()));
			System.out.println("max heart : " + maxHeartRate);
			PrefUtil.put(this, "HRMAX", maxHeartRate);// 极限心率
			// 提交用户信息
			uploadUserProfile();
			break;
		default:
			// Returning here skips the finish call below for any other view.
			return;
		}
		this.finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("sleep", initialSleep);
			this.setResult(RESULT_OK, intent);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void registNotifications() {
	}

	@Override
	public void removeNotifications() {

	}

	@Override
	public void handleException(SoftException exception) {

	}

	@Override
	public void handNotification(INotification iNotification) {

	}

	@Override
	public void initView(View v, Bundle savedInstanceState) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		// A stored non-zero sleep goal replaces the 490 default. The step goal always starts at
		// 15000 and is not read from the session.
		if (session != null && session.getTargetSleep() != 0) {
			targetSleep = session.getTargetSleep();
			initialSleep = targetSleep;
		}
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// The rulers work in scaled units: steps in thousands (15000 gives 15) and sleep in tens
		// of minutes (490 gives 49). The listeners multiply back.
		sportPicker.setRange(targetSteps / 1000, 99, 2);
		sleepPicker.setRange(targetSleep / 10, 24 * 3, 30);
		// 490 minutes shows as 8 hours and 10 minutes (490 / 60 = 8, 490 % 60 = 10).
		sleepGoalView.setText(targetSleep / 60 + " "
				+ getString(R.string.time_hour_name) + " " + targetSleep % 60
				+ " " + getString(R.string.time_minute_name));
		sportGoalView.setText(targetSteps + " "
				+ getResources().getString(R.string.day_steps));
		sportPicker.setValueChangeListener(new ScaleRulerView.ValueChangeListener() {
			@Override
			public void onValueChanged(float newValue) {
				// Values below 2 are raised to 2, so the lowest goal is 2000 steps. 7.5 becomes
				// 7500.
				if (newValue < 2) {
					newValue = 2;
				}
				sportGoalView.setText((int) (newValue * 1000) + " "
						+ getResources().getString(R.string.day_steps));
				if (newValue != 0) {
					targetSteps = (int) (1000 * newValue);
				}
			}
		});
		sleepPicker.setValueChangeListener(new ScaleRulerView.ValueChangeListener() {
			@Override
			public void onValueChanged(float newValue) {
				// Values below 30 are raised to 30, so the lowest sleep goal is 300 minutes, shown
				// as 5 hours 0 minutes.
				if (newValue < 30) {
					newValue = 30;
				}
				int newSleep = (int) newValue * 10;
				int hour = newSleep / 60;
				int min = newSleep % 60;
				sleepGoalView.setText(hour + " "
						+ getString(R.string.time_hour_name) + " " + min + " "
						+ getString(R.string.time_minute_name));
				if (newValue != 0) {
					targetSleep = (int) (10 * newValue);
				}
			}
		});
		int visibility = View.VISIBLE;
		// In editing mode the step target label, value and ruler are hidden; only the sleep goal
		// stays.
		if (getIntent().getStringExtra("from") != null) {
			frameLayout.setVisibility(View.GONE);
			preButton.setText(getResources().getString(R.string.done_text));
			visibility = View.GONE;
		}
		targetView.setVisibility(visibility);
		sportGoalView.setVisibility(visibility);
		sportPicker.setVisibility(visibility);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[0];
	}
}
