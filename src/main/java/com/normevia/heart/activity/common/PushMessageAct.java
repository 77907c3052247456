/*
 * Shows one on/off switch per notification source plus a master switch, each stored per bound
 * Bluetooth device through SettingsStore under keys such as PHONE_CALL, GMAIL and CLOSE_ALL.
 * loadSwitchStates reads the stored flags into switch backgrounds and view tags on every resume.
 * onClick treats a switch's tag as its current state, writes the inverse, redraws from the stored
 * value and then flips the tag. After loading, the screen checks whether this app is among the
 * system's enabled notification listeners and, if not, prompts the user toward the system page
 * where that is granted.
 */
package com.normevia.heart.activity.common;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * initView and loadSwitchStates use the EWidget fields directly, so the widgets must already be
 * bound to this layout when they run.
 */
@ELayout(Layout = R.layout.activity_push_message)
public class PushMessageAct extends PELMENEXBaseAct implements View.OnClickListener{
	@EWidget(id = R.id.goBack)
	private ImageView backButton;

	@EWidget(id = R.id.title)
	private TextView titleView;

	/**
	 * Each source switch is a TextView whose background drawable shows on or off and whose tag
	 * carries the Boolean state that onClick toggles.
	 */
	@EWidget(id = R.id.phoneCallCheckBox)
	private TextView phoneCallSwitch;

	@EWidget(id = R.id.messageCheckBox)
	private TextView messageSwitch;

	@EWidget(id = R.id.facebookCheckBox)
	private TextView facebookSwitch;

	@EWidget(id = R.id.twitterCheckBox)
	private TextView twitterSwitch;

	@EWidget(id = R.id.whatCheckBox)
	private TextView whatsAppSwitch;

	@EWidget(id = R.id.skypeCheckBox)
	private TextView skypeSwitch;

	@EWidget(id = R.id.qqCheckBox)
	private TextView qqSwitch;

	@EWidget(id = R.id.weChatCheckBox)
	private TextView weChatSwitch;

	@EWidget(id = R.id.gmailCheckBox)
	private TextView gmailSwitch;

	/**
	 * Master switch stored as CLOSE_ALL; when it is on, every source switch is drawn off but the
	 * sources' stored flags are left untouched.
	 */
	@EWidget(id = R.id.allCheckBox)
	private TextView allSwitch;

	/**
	 * Opens APPListActivity; it goes through the shared onClick but has no stored flag of its own.
	 */
	@EWidget(id = R.id.add_more)
	private Button addMoreButton;

	/**
	 * Reads every flag for the current device and paints the switches; onResume and the master
	 * switch both call it. The defaults differ: CLOSE_ALL falls back to false and each source to
	 * true, so with nothing stored the master shows off and all nine sources show on.
	 */
	private void loadSwitchStates() {
		Session session = ZeronerMyApplication.getInstance().getSession();
		// The device id from the session scopes every key, so each device keeps its own
		// independent set of flags.
		boolean closeAll = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "CLOSE_ALL", false);
		allSwitch.setTag(closeAll);
		// With the master on, only the backgrounds change; the source switches keep whatever tags
		// they already had, and their stored flags stay as they were.
		if (closeAll) {
			allSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			phoneCallSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			messageSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			facebookSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			twitterSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			whatsAppSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			skypeSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			qqSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			weChatSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			gmailSwitch.setBackgroundResource(R.drawable.ic_switch_off);
		} else {
			// Each block draws the stored flag and mirrors it into the tag that onClick reads as
			// the current state.
			boolean phoneCall = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "PHONE_CALL", true);
			if (phoneCall) {
				phoneCallSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				phoneCallSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			phoneCallSwitch.setTag(phoneCall);

			boolean message = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "MESSAGE", true);
			if (message) {
				messageSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				messageSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			messageSwitch.setTag(message);

			boolean facebook = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "FACEBOOK", true);
			if (facebook) {
				facebookSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				facebookSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			facebookSwitch.setTag(facebook);

			boolean twitter = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "TWITTER", true);
			if (twitter) {
				twitterSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				twitterSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			twitterSwitch.setTag(twitter);
			// The stored key is spelled WHATAPP; onClick writes the same spelling, and the two
			// must match for a toggle to be read back here.
			boolean what = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "WHATAPP", true);
			if (what) {
				whatsAppSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				whatsAppSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			whatsAppSwitch.setTag(what);
			boolean skype = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "SKYPE", true);
			if (skype) {
				skypeSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				skypeSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			skypeSwitch.setTag(skype);
			boolean qq = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "QQ", true);
			if (qq) {
				qqSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				qqSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			qqSwitch.setTag(qq);
			boolean weixin = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "WECHAT", true);
			if (weixin) {
				weChatSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				weChatSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			weChatSwitch.setTag(weixin);
			boolean gmail = SettingsStore.getSettingBoolean(this, session.getBluetoothDeviceId(), "GMAIL", true);
			if (gmail) {
				gmailSwitch.setBackgroundResource(R.drawable.ic_switch_on);
			} else {
				gmailSwitch.setBackgroundResource(R.drawable.ic_switch_off);
			}
			gmailSwitch.setTag(gmail);
		}
		// This runs on every load, so the prompt returns on each resume until the listener is
		// enabled.
		if (!isNotificationListenerEnabled()) {
			showNotificationPermissionDialog();
		}
	}

	/**
	 * 显示需要进入手机系统设置-通知中心络许权限的弹框
	 */
	private void showNotificationPermissionDialog() {

		// The dialog's button closes the dialog before launching the system listener settings;
		// coming back triggers onResume, which checks again.
		showTipDialog(getResources().getString(R.string.please_open_notification), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialogHelper().dismiss();
				startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
			}
		});
	}

	/**
	 * The secure setting holds colon-separated flattened component names. This returns true as
	 * soon as one entry parses and belongs to this package, and false for an unset or empty value
	 * or when nothing matches. For example, a value holding two entries is split into two names,
	 * and each is unflattened in turn.
	 */
	private boolean isNotificationListenerEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		Log.d("hinteen", "isEnabled: " + flat);
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				// Entries that fail to parse give null and are skipped rather than ending the
				// search.
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void handNotification(INotification notification) {

	}

	@Override
	public void handleException(SoftException e) {

	}

	/**
	 * Routes every source switch, the master switch and the add-more button to onClick; the back
	 * arrow has its own listener that just closes the screen.
	 */
	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		phoneCallSwitch.setOnClickListener(this);
		messageSwitch.setOnClickListener(this);
		facebookSwitch.setOnClickListener(this);
		twitterSwitch.setOnClickListener(this);
		weChatSwitch.setOnClickListener(this);
		whatsAppSwitch.setOnClickListener(this);
		skypeSwitch.setOnClickListener(this);
		qqSwitch.setOnClickListener(this);
		gmailSwitch.setOnClickListener(this);
		allSwitch.setOnClickListener(this);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setText(R.string.message_push);

		addMoreButton.setOnClickListener(this);

	}

	/**
	 * Declares no notification names of interest, which matches the empty notification hooks
	 * around it.
	 */
	@Override
	public String[] listNotificationInterests() {
		return new String[0];
	}

	@Override
	public void registNotifications() {

	}

	@Override
	public void removeNotifications() {

	}

	/**
	 * Toggles the clicked switch: the tag read as the current state is negated, stored under that
	 * switch's key for this device, then read back with getSettingFlag to choose the drawable.
	 * Everything runs inside one try, so any exception is printed and the screen stays open.
	 */
	@Override
	public void onClick(View v) {
		try {
			Session session = ZeronerMyApplication.getInstance().getSession();
			// The tag holds the Boolean set by loadSwitchStates, or is unset and taken as off.
			Boolean open = v.getTag() == null ? Boolean.FALSE : (Boolean) v.getTag();
			switch (v.getId()) {
			case R.id.phoneCallCheckBox: {

				// Example: a tag of true stores false here, the read-back picks ic_switch_off, and
				// the tag is set to false after the switch.
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "PHONE_CALL", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "PHONE_CALL")) {
					phoneCallSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					phoneCallSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;

			case R.id.messageCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "MESSAGE", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "MESSAGE")) {
					messageSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					messageSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.facebookCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "FACEBOOK", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "FACEBOOK")) {
					facebookSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					facebookSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.twitterCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "TWITTER", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "TWITTER")) {
					twitterSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					twitterSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.whatCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "WHATAPP", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "WHATAPP")) {
					whatsAppSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					whatsAppSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.skypeCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "SKYPE", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "SKYPE")) {
					skypeSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					skypeSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.qqCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "QQ", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "QQ")) {
					qqSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					qqSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.weChatCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "WECHAT", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "WECHAT")) {
					weChatSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					weChatSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			case R.id.gmailCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "GMAIL", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "GMAIL")) {
					gmailSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					gmailSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
			}
				break;
			// After storing the master flag it reloads everything. Turning it on repaints all
			// sources off, and turning it off repaints them from their own stored flags; the
			// reload also repeats the listener check.
			case R.id.allCheckBox: {
				SettingsStore.putSettingValue(this, session.getBluetoothDeviceId(), "CLOSE_ALL", !open);
				if (SettingsStore.getSettingFlag(this, session.getBluetoothDeviceId(), "CLOSE_ALL")) {
					allSwitch.setBackgroundResource(R.drawable.ic_switch_on);
				} else {
					allSwitch.setBackgroundResource(R.drawable.ic_switch_off);
				}
				loadSwitchStates();
			}
				break;
			case R.id.add_more:
				changeView(APPListActivity.class);
				break;
			default:

				break;
			}
			// Flipping the tag last keeps it matching the value just written, so the next click
			// inverts again; for the master switch this equals the tag the reload just set.
			v.setTag(!open);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloading on each resume picks up the state after returning from the listener settings or
	 * from APPListActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadSwitchStates();
	}
}
