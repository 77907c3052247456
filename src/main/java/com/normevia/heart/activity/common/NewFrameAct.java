/*
 * Hosts the main tab screen: four radio-button tabs each map to a string tag, and switchFragment
 * adds the matching fragment the first time it is needed and hides the others in one transaction.
 * The current tag and every added fragment are written to the saved-state bundle, and initView
 * reads them back, so a recreated activity reuses the restored fragments instead of adding second
 * copies. initView also builds a firmware-update popup. When a "RES_PROJECT_PUBLIC" notification
 * delivers the bound device, a background firmware check reports to firmwareCheckHandler, which
 * shows the popup at most once per device per day. Back must be pressed twice within 2 seconds to
 * exit.
 */
package com.normevia.heart.activity.common;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.heart.R;
import com.normevia.heart.fragment.main.ActivityFragment;
import com.normevia.heart.fragment.main.DeviceHomeFragment;
import com.normevia.heart.fragment.main.HomeFragment;
import com.normevia.heart.fragment.main.MeFragment;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.i6update.DeviceActivity;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.HeartUtils;

import java.io.File;
import java.util.Calendar;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * project entrance activity. deal with tab bar switch,inflate fragments.
 */
@ELayout(Layout = R.layout.activity_new_frame)
public class NewFrameAct extends PELMENEXBaseAct implements View.OnClickListener {

	/**
	 * Widget ids do not match the field names; onClick maps dayButton to TAG_HOME, hisstoryButton
	 * to TAG_DEVICE_LIST, sleepButton to TAG_ACTIVITY and cameraButton to TAG_ME.
	 */
	@EWidget(id = R.id.dayButton)
	private RadioButton homeTabButton;
	@EWidget(id = R.id.hisstoryButton)
	private RadioButton deviceTabButton;
	@EWidget(id = R.id.sleepButton)
	private RadioButton activityTabButton;
	@EWidget(id = R.id.cameraButton)
	private RadioButton meTabButton;
	/**
	 * Created on the first switch to their tag, or restored from saved state in initView, and then
	 * kept for the life of the activity.
	 */
	private HomeFragment homeFragment;
	private DeviceHomeFragment deviceHomeFragment;
	private ActivityFragment activityFragment;
	private MeFragment meFragment;

	/**
	 * time of the last back press; a second press within 2 seconds exits the app.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Empty until a tab is chosen or restored; initView treats an empty tag as TAG_HOME.
	 */
	private String currentTag = "";

	/**
	 * Built in initView before any firmware check can start, so the handler can show it without a
	 * null check.
	 */
	PopupWindow updatePopup;
	/**
	 * Set by handNotification; firmwareCheckHandler returns early while it is null.
	 */
	BluetoothDeviceModel boundDevice;
	/**
	 * Recomputed from preferences on every handler message rather than kept across messages.
	 */
	boolean firmwareTipShown;

	/**
	 * Each branch adds the target fragment only when its field is null, so later taps only show
	 * and hide. Only fragments already added are hidden. For example, tapping the device tab twice
	 * adds DeviceHomeFragment once and then just re-shows it. An unknown tag commits an empty
	 * transaction.
	 */
	private void switchFragment(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if ("TAG_HOME".equals(tag)) {
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				// Every tab fragment receives the activity's intent extras as its arguments.
				homeFragment.setArguments(getIntent().getExtras());
				transaction.add(R.id.contntLayout, homeFragment, "TAG_HOME");
			}
			transaction.show(homeFragment);
			if (deviceHomeFragment != null && deviceHomeFragment.isAdded()) {
				transaction.hide(deviceHomeFragment);
			}
			if (activityFragment != null && activityFragment.isAdded()) {
				transaction.hide(activityFragment);
			}
			if (meFragment != null && meFragment.isAdded()) {
				transaction.hide(meFragment);
			}
		} else if ("TAG_DEVICE_LIST".equals(tag)) {
			if (deviceHomeFragment == null) {
				deviceHomeFragment = new DeviceHomeFragment();
				deviceHomeFragment.setArguments(getIntent().getExtras());
				transaction.add(R.id.contntLayout, deviceHomeFragment, "TAG_DEVICE_LIST");
			}
			transaction.show(deviceHomeFragment);
			if (homeFragment != null && homeFragment.isAdded()) {
				transaction.hide(homeFragment);
			}
			if (activityFragment != null && activityFragment.isAdded()) {
				transaction.hide(activityFragment);
			}
			if (meFragment != null && meFragment.isAdded()) {
				transaction.hide(meFragment);
			}
		} else if ("TAG_ACTIVITY".equals(tag)) {
			if (activityFragment == null) {
				activityFragment = new ActivityFragment();
				activityFragment.setArguments(getIntent().getExtras());
				transaction.add(R.id.contntLayout, activityFragment, "TAG_ACTIVITY");
			}
			transaction.show(activityFragment);
			if (homeFragment != null && homeFragment.isAdded()) {
				transaction.hide(homeFragment);
			}
			if (deviceHomeFragment != null && deviceHomeFragment.isAdded()) {
				transaction.hide(deviceHomeFragment);
			}
			if (meFragment != null && meFragment.isAdded()) {
				transaction.hide(meFragment);
			}
		} else if ("TAG_ME".equals(tag)) {
			if (meFragment == null) {
				meFragment = new MeFragment();
				meFragment.setArguments(getIntent().getExtras());
				transaction.add(R.id.contntLayout, meFragment, "TAG_ME");
			}
			transaction.show(meFragment);
			if (homeFragment != null && homeFragment.isAdded()) {
				transaction.hide(homeFragment);
			}
			if (deviceHomeFragment != null && deviceHomeFragment.isAdded()) {
				transaction.hide(deviceHomeFragment);
			}
			if (activityFragment != null && activityFragment.isAdded()) {
				transaction.hide(activityFragment);
			}
		}
		// commit schedules the transaction, and the fragment manager applies it later on the main
		// thread.
		transaction.commit();
	}

	/**
	 * Any exception from updateUser is printed and swallowed, so a failed sync does not stop the
	 * screen from starting.
	 */
	private void initDeviceService() {
		try {
			ServerSyncUtil.updateUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTabs() {
		homeTabButton.setOnClickListener(this);
		deviceTabButton.setOnClickListener(this);
		activityTabButton.setOnClickListener(this);
		meTabButton.setOnClickListener(this);
		// Runs after the listeners are set, and may immediately open the bind screen.
		checkDeviceBinding();
	}

	/**
	 * Only a session with an empty bluetooth device id triggers this. In that case the bind screen
	 * opens, and notification type 1048612 is sent first if the bluetooth state reports a
	 * connection.
	 */
	private void checkDeviceBinding() {
		Session session = ZeronerMyApplication.getInstance().getSession();
		if (session != null && HeartUtils.isEmptyValue(session.getBluetoothDeviceId())) {
			if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
				sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
			}
			changeView(DeviceBindNewAct.class);
		}
	}

	/**
	 * Picks the update screen by bracelet kind. When no bracelet is bound, it shows a toast
	 * instead of starting anything.
	 */
	private void startFirmwareUpdate() {
		if (!HeartUtils.isNoBraceletBound(this)) {
			Intent intent;
			if (HeartUtils.isI6Bracelet(this)) {
				intent = new Intent(this, DeviceActivity.class);
			} else {
				intent = new Intent(this, DFUAct.class);
			}
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.device_update_tip, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The popup fills the whole display (width and height from getSize), has no background
	 * drawable and closes on outside touches. The confirm button starts the update before
	 * dismissing.
	 */
	public void buildUpdatePopup() {
		updatePopup = new PopupWindow(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.popup_tip_ui_view, null);
		TextView tipText = (TextView) root.findViewById(R.id.dialog_title_tail);
		Button sureBtn = (Button) root.findViewById(R.id.sure);
		Button cancelBtn = (Button) root.findViewById(R.id.cancel);
		tipText.setText(R.string.update_new_version_desc);
		cancelBtn.setText(getResources().getString(R.string.cancel));
		sureBtn.setText(getResources().getString(R.string.ok));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updatePopup.isShowing()) {
					updatePopup.dismiss();
				}
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFirmwareUpdate();
				if (updatePopup.isShowing()) {
					updatePopup.dismiss();
				}
			}
		});
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		updatePopup.setBackgroundDrawable(null);
		updatePopup.setWidth(outSize.x);
		updatePopup.setHeight(outSize.y);
		updatePopup.setContentView(root);
		updatePopup.setOutsideTouchable(true);
	}

	/**
	 * msg.obj is cast to Boolean, so every message must carry one. The popup shows only if it has
	 * not been shown today, obj is true, the session firmware name is non-empty, and the firmware
	 * file exists with a non-zero length.
	 */
	Handler firmwareCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Session session = ZeronerMyApplication.getInstance().getSession();
			String name = session.getFirmware();
			Calendar calendar = Calendar.getInstance();
			if (boundDevice == null) {
				return;
			}
			String base = ServerSyncUtil.getInstance().getFirmwarePath(boundDevice.getDeviceModel());
			if (base == null) {
				return;
			}
			File f = new File(base);

			// The stored value is the device id, the year, the zero-based Calendar month and the
			// day, joined without separators. A match therefore means the tip was already shown
			// for this device today. The default "0" never equals such a string when the id is
			// non-empty.
			firmwareTipShown = PrefUtil.getString(ZeronerMyApplication.getInstance(), "Firmware_tip", "0").equals(session.getBluetoothDeviceId() + calendar.get(Calendar.YEAR)
					+ calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH));
			if (!firmwareTipShown && ((Boolean) msg.obj) && name != null && !name.isEmpty() && f.exists() && f.length() > 0) {
				// Shown with its top-left at offset (0, 17) relative to the content container's
				// window.
				updatePopup.showAtLocation((View) findViewById(R.id.contntLayout), Gravity.NO_GRAVITY, 0, 17);
				// Recording today's string means later checks on the same day find a match and
				// stay silent.
				PrefUtil.putString(ZeronerMyApplication.getInstance(), "Firmware_tip", session.getBluetoothDeviceId() + calendar.get(Calendar.YEAR)
						+ calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH));

			}
		}
	};

	@Override
	public String[] listNotificationInterests() {

		// The only notification name this screen receives; handNotification filters it further by
		// type.
		return new String[] { "RES_PROJECT_PUBLIC" };
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();
		// After recreation, the fragment manager has already re-added the fragments, so the fields
		// must point at those instances, or switchFragment would add duplicates.
		if (savedInstanceState != null) {
			currentTag = savedInstanceState.getString("key");

			// previous fragment already added, so reconstruct previous
			// fragment.
			homeFragment = (HomeFragment) fm.getFragment(savedInstanceState, "TAG_HOME");
			deviceHomeFragment = (DeviceHomeFragment) fm.getFragment(savedInstanceState, "TAG_DEVICE_LIST");
			activityFragment = (ActivityFragment) fm.getFragment(savedInstanceState, "TAG_ACTIVITY");
			meFragment = (MeFragment) fm.getFragment(savedInstanceState, "TAG_ME");
		}
		// The popup must exist before initDeviceService and notifications can lead to the handler.
		// switchFragment runs last so the restored tag is shown.
		buildUpdatePopup();
		initTabs();
		initDeviceService();
		switchFragment(HeartUtils.isEmptyValue(currentTag) ? "TAG_HOME" : currentTag);
	}

	@Override
	public void onClick(View v) {
		// Any other id leaves currentTag unchanged and simply re-shows the current tab.
		switch (v.getId()) {
		case R.id.dayButton: {
			currentTag = "TAG_HOME";
			break;
		}
		case R.id.hisstoryButton: {
			currentTag = "TAG_DEVICE_LIST";
			break;
		}
		case R.id.sleepButton: {
			currentTag = "TAG_ACTIVITY";
			break;
		}
		case R.id.cameraButton: {
			currentTag = "TAG_ME";
			break;
		}
		default:
			break;
		}
		switchFragment(currentTag);
	}

	@Override
	public void handNotification(INotification notifi) {
		String name = notifi.getName();
		int type = notifi.getType();
		// Only type 1048594 carries the bound device object.
		if ("RES_PROJECT_PUBLIC".equals(name) && type == 1048594) {
			boundDevice = (BluetoothDeviceModel) notifi.getObj();
			// The device model is stored under "getMd".
			PrefUtil.putString(this, "getMd", boundDevice.getDeviceModel());
			if (boundDevice != null && ServerSyncUtil.isNetworkAvailable(ZeronerMyApplication.getInstance())) {
				// The firmware check runs only while the network is available, and its result
				// arrives in firmwareCheckHandler.
				ServerSyncUtil.getInstance().checkFirmwareAsync(boundDevice, firmwareCheckHandler);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: with a press at time t, a second press at t+1500 ms exits. A press at
			// t+2500 ms instead restarts the window and shows the toast again.
			if (System.currentTimeMillis() - lastBackPressTime < 2000) {
				// Other tracked activities are finished and the application's list is cleared, so
				// nothing stays behind this one.
				ZeronerMyApplication.getInstance().finishOtherActivities(this);
				finish();
				ZeronerMyApplication.getInstance().getActivities().clear();
			} else {
				lastBackPressTime = System.currentTimeMillis();
				showToast(R.string.frame_act_aglin_click_loginout);
			}
			// Consuming back here stops the default behaviour from finishing the activity on the
			// first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Tab labels are reapplied from resources on every resume.
		homeTabButton.setText(R.string.tv_home);
		deviceTabButton.setText(R.string.tv_device);
		activityTabButton.setText(R.string.tv_activity);
		meTabButton.setText(R.string.tv_me);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The tag is stored under "key", the same key initView reads on restore.
		if (!HeartUtils.isEmptyValue(currentTag)) {
			outState.putString("key", currentTag);
		}
		FragmentManager fm = getSupportFragmentManager();
		// putFragment is called only for fragments the manager holds, since the fragment manager
		// rejects fragments that are not attached to it.
		if (homeFragment != null && homeFragment.isAdded()) {
			fm.putFragment(outState, "TAG_HOME", homeFragment);
		}
		if (deviceHomeFragment != null && deviceHomeFragment.isAdded()) {
			fm.putFragment(outState, "TAG_DEVICE_LIST", deviceHomeFragment);
		}
		if (activityFragment != null && activityFragment.isAdded()) {
			fm.putFragment(outState, "TAG_ACTIVITY", activityFragment);
		}
		if (meFragment != null && meFragment.isAdded()) {
			fm.putFragment(outState, "TAG_ME", meFragment);
		}
	}
}
