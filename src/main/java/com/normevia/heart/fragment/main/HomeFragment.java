/*
 * Shows one selected day, kept in `date` as a yyyyMMdd string, and one of three bottom panels
 * (sport, sleep, heart) chosen by `tag`. The previous and next buttons move the day but never past
 * today. Data, sync and reload requests go out as typed CMD_PROJECT_PUBLIC notifications, and
 * handNotification takes RES_PROJECT_PUBLIC replies that can reload data or switch day and panel.
 * onRefreshComplete is the common step after any date change: it clamps the date, updates the
 * title and requests that day's data. The selected panel and the created child fragments are saved
 * to, and restored from, the instance state bundle.
 */
package com.normevia.heart.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DetailHeartAct;
import com.normevia.heart.activity.common.DetailSportAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.SleepStatusAct;
import com.normevia.heart.fragment.main.home.DailySleepStatusFragment;
import com.normevia.heart.fragment.main.home.HomeBottomHeartFragment;
import com.normevia.heart.fragment.main.home.HomeBottomSportFragment;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.HashMap;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * The widget fields below are used without null checks from initView onward.
 */
@ELayout(Layout = R.layout.fragment_home)
public class HomeFragment extends PELMENEXBaseFragment implements OnClickListener{
	@EWidget(id=R.id.refresh_data)
	private ImageView refresh;
	@EWidget(id=R.id.preButton)
	private ImageView preButton;
	@EWidget(id=R.id.nextButton)
	private ImageView nextButton;
	@EWidget(id=R.id.ivRight)
	private ImageView ivRight;
	@EWidget(id=R.id.title)
	private TextView title;
	@EWidget(id=R.id.rbSportRadioButton)
	private RadioButton rbSportRadioButton;
	@EWidget(id=R.id.rbSleepRadioButton)
	private RadioButton rbSleepRadioButton;
	@EWidget(id=R.id.rbHeartRadioButton)
	private RadioButton rbHeartRadioButton;
	/**
	 * The only notification name this fragment sends on; each request is told apart by its integer
	 * type.
	 */
	private static final String CMD_PROJECT_PUBLIC = "CMD_PROJECT_PUBLIC";
	/**
	 * The only name listed in listNotificationInterests, so replies arrive under it.
	 */
	private static final String RES_PROJECT_PUBLIC = "RES_PROJECT_PUBLIC";
	
	/**
	 * Each panel is null until showBottomFragment first creates it or initView restores it from
	 * saved state.
	 */
	private HomeBottomSportFragment mSportFragment;
	private DailySleepStatusFragment mDailySleepStatusFragment;
	private HomeBottomHeartFragment mHomeBottomHeartFragment;
	
	/**
	 * Selected panel key: it picks the child fragment, goes out in the refresh broadcast and
	 * chooses the detail activity for ivRight.
	 */
	private String tag = "TAG_BOTTOM_SPORT";
	/**
	 * Selected day as yyyyMMdd; an empty value is treated as today by onRefreshComplete.
	 */
	public String date = "";
	
	private void onRefreshComplete(){
		// yyyyMMdd read as an integer orders like the calendar, so a later day always compares
		// larger; an unparsable value becomes 0.
		int nowDate = HeartUtils.parseIntOrDefault(DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);
		if (HeartUtils.isEmptyValue(date)) {
			date = String.valueOf(nowDate);
		}
		int theDate = HeartUtils.parseIntOrZero(date);
		// A day at or after today is reset to today and the next button is hidden, so the user
		// cannot step into the future.
		if (theDate >= nowDate) {
			date = String.valueOf(nowDate);
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
		title.setText(DateUtil2.formatDisplayDate(date, getActivity()));
		requestDayData(date);
	}
	
	/**
	 * Works in one transaction: it creates the requested panel on first use, shows it and hides
	 * whichever of the other two are added; an unknown tag commits an empty transaction.
	 */
	private void showBottomFragment(String tag){
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle bundle = new Bundle();
		// Arguments are only attached when a panel is newly created, so a panel receives tempDate
		// from its creation time only.
		bundle.putString("tempDate", date);
		if("TAG_BOTTOM_SPORT".equals(tag)){
			if(mSportFragment==null){
				mSportFragment = new HomeBottomSportFragment();
				bundle.putString("key", "TAG_BOTTOM_SPORT");
				mSportFragment.setArguments(bundle);
				ft.add(R.id.bottomLayout, mSportFragment, "TAG_BOTTOM_SPORT");
			}
			ft.show(mSportFragment);
			if(mHomeBottomHeartFragment!=null&&mHomeBottomHeartFragment.isAdded()){
				ft.hide(mHomeBottomHeartFragment);
			}
			if(mDailySleepStatusFragment!=null&&mDailySleepStatusFragment.isAdded()){
				ft.hide(mDailySleepStatusFragment);
			}
		}else if("TAG_BOTTOM_SLEEP".equals(tag)){
			if(mDailySleepStatusFragment==null){
				mDailySleepStatusFragment = new DailySleepStatusFragment();
				bundle.putString("key", "TAG_BOTTOM_SLEEP");
				mDailySleepStatusFragment.setArguments(bundle);
				ft.add(R.id.bottomLayout, mDailySleepStatusFragment, "TAG_BOTTOM_SLEEP");
			}
			ft.show(mDailySleepStatusFragment);
			if(mSportFragment!=null&&mSportFragment.isAdded()){
				ft.hide(mSportFragment);
			}
			if(mHomeBottomHeartFragment!=null&&mHomeBottomHeartFragment.isAdded()){
				ft.hide(mHomeBottomHeartFragment);
			}
		}else if("TAG_BOTTOM_HEART".equals(tag)){
			if(mHomeBottomHeartFragment==null){
				mHomeBottomHeartFragment = new HomeBottomHeartFragment();
				bundle.putString("key", "TAG_BOTTOM_HEART");
				mHomeBottomHeartFragment.setArguments(bundle);
				ft.add(R.id.bottomLayout, mHomeBottomHeartFragment,  "TAG_BOTTOM_HEART");
			}
			ft.show(mHomeBottomHeartFragment);
			if(mSportFragment!=null&&mSportFragment.isAdded()){
				ft.hide(mSportFragment);
			}
			if(mDailySleepStatusFragment!=null&&mDailySleepStatusFragment.isAdded()){
				ft.hide(mDailySleepStatusFragment);
			}
		}
		// Allowing state loss avoids an exception when this runs after onSaveInstanceState, for
		// example from a notification, at the cost of the change possibly not surviving restore.
		ft.commitAllowingStateLoss();
	}
		
	private void reloadData(){
		sendReloadCommand();
	}
	
	private void setToday() {
		date = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
	}
	
	private void requestProjectInfo(){
		sendNotification(new Notification(CMD_PROJECT_PUBLIC, mediatorName, 1048618, null));
	}
	
    private void updateHeartRadioVisibility() {
		rbHeartRadioButton.setVisibility(HeartUtils.hasHeartRateModel() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The first command always goes out; the second only while the Bluetooth state reports a
	 * connection.
	 */
	private void sendSyncCommands(){
		sendNotification(new Notification(CMD_PROJECT_PUBLIC, mediatorName, 1048620, true));
		
		if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
			sendNotification(new Notification(CMD_PROJECT_PUBLIC, mediatorName, 1048644, 1));
		}
	}
	
	private void sendReloadCommand(){
		sendNotification(new Notification(CMD_PROJECT_PUBLIC, mediatorName, 1048577, true));
	}
    
    private void scheduleDelayedRequest(){
    	// This Handler uses the looper of the calling thread (initView runs on the main thread),
    	// and the request is sent through the Facede singleton one second later without being
    	// cancelled.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048579, null));
			}
		}, 1000);
    }
    
	private void bindClickListeners() {
		refresh.setOnClickListener(this);
		rbSportRadioButton.setOnClickListener(this);
		rbSleepRadioButton.setOnClickListener(this);
		rbHeartRadioButton.setOnClickListener(this);
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		ivRight.setOnClickListener(this);
	}
	
	private void showPreviousDay(){
		date = DateUtil2.getPreviousDay(date, "yyyyMMdd");
		// A day before a clamped date is always before today, so next can be shown before
		// onRefreshComplete re-checks it.
		nextButton.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}
	
	private void showNextDay(){
		date = DateUtil2.getNextDay(date, "yyyyMMdd");
		int nowData = HeartUtils.parseIntOrDefault(DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);
		int compareDate = HeartUtils.parseIntOrDefault(date, 0);
		// Clamps here as well; onRefreshComplete repeats the same check and reloads the day.
		if (compareDate >= nowData) {
			date = String.valueOf(nowData);
			nextButton.setVisibility(View.GONE);
		}
		onRefreshComplete();
	}
	
	private void startRefresh() {
		// Sync commands go out before the activity check, so they are sent even when the fragment
		// is detached.
		sendSyncCommands();
		
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_rotate3);
		if (null != animation) {
		    refresh.startAnimation(animation);
		    // The icon spins and ignores clicks for a fixed 4000 ms, regardless of when the sync
		    // finishes.
		    refresh.setClickable(false);
		}

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refresh.clearAnimation();   
				refresh.setClickable(true);
			}
		}, 4000);
		
		// Tells receivers of this action which panel is selected.
		Intent intent = new Intent();
		intent.putExtra("tag", tag);
		intent.setAction("com.hinteen.time.broadcast");
		activity.sendBroadcast(intent);
	}
	
	public void requestDayData(String date){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("data_value", date);
		// The day goes under data_value; YEAR is a fixed string.
		map.put("YEAR", "2017");
		sendNotification(new Notification(CMD_PROJECT_PUBLIC, mediatorName, 1048637, map));
	}
	
	public void onDataReceived(INotification intent){
		// The payload must be a String map; a wrong type throws ClassCastException, which
		// handNotification catches and prints.
		HashMap<String,String> map = (HashMap<String,String>) intent.getObj();
		date = map.get("data_value");
		tag = map.get("key");
		// Without a key the visible panel stays, but `tag` is still overwritten with the null
		// value.
		if (tag != null) {
			showBottomFragment(tag);
		}
		onRefreshComplete();
	}

	@Override
	public void handNotification(INotification notification) {
		// Type 1048598 triggers a reload and 1048641 carries a new day and panel; other types are
		// ignored.
		if (RES_PROJECT_PUBLIC.equals(notification.getName())){
			try {
				switch (notification.getType()) {
				case 1048598:
					reloadData();
					break;
				case 1048641:
					onDataReceived(notification);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		FragmentManager fm = getChildFragmentManager();
		// References are restored under the same keys onSaveInstanceState uses, so
		// showBottomFragment reuses the existing panels instead of adding duplicates.
		if (savedInstanceState != null) {	// 恢复
			tag = savedInstanceState.getString("key");
			mSportFragment = (HomeBottomSportFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_SPORT");
			mDailySleepStatusFragment = (DailySleepStatusFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_SLEEP");
			mHomeBottomHeartFragment = (HomeBottomHeartFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_HEART");
		}
		// `date` is not saved, so a recreated screen always starts at today; onRefreshComplete
		// runs before showBottomFragment so new panels get the clamped date.
		setToday();
		scheduleDelayedRequest();
		bindClickListeners();
		onRefreshComplete();
		showBottomFragment(tag);
		updateHeartRadioVisibility();
		requestProjectInfo();
	}
	
	@Override
	public String[] listNotificationInterests() {
		return new String[] {
				RES_PROJECT_PUBLIC
		};
	}

	@Override
	public void onClick(View v) {
		// Date and refresh buttons return early; the radio cases fall through to
		// showBottomFragment with the new tag.
		switch (v.getId()) {
		case R.id.preButton:
			showPreviousDay();
			return;
		case R.id.nextButton:
			showNextDay();
			return;
		case R.id.refresh_data:
			startRefresh();
			return;
		case R.id.rbSportRadioButton:
			mSportFragment.onRefreshComplete();
			tag = "TAG_BOTTOM_SPORT";
			break;
		case R.id.rbSleepRadioButton:
			// Only refreshes the sleep panel if it has already been created.
			if(mDailySleepStatusFragment!=null){
				mDailySleepStatusFragment.onRefreshComplete();
			}
			tag = "TAG_BOTTOM_SLEEP";
			break;
		case R.id.rbHeartRadioButton:
			tag = "TAG_BOTTOM_HEART";
			break;
		case R.id.ivRight:
			Intent intent = null;
			// Opens the detail screen for the current panel, passing the displayed title converted
			// by convertDashToYmd; an unrecognised tag opens nothing.
			if (tag.equals("TAG_BOTTOM_HEART")) {
				intent = new Intent(getActivity(), DetailHeartAct.class);
			} else if (tag.equals("TAG_BOTTOM_SLEEP")) {
				intent = new Intent(getActivity(), SleepStatusAct.class);
			} else if (tag.equals("TAG_BOTTOM_SPORT")) {
				intent = new Intent(getActivity(), DetailSportAct.class);
			} else {
				return;
			}
			String value = title.getText().toString();
			value = DateUtil2.convertDashToYmd(value);
			intent.putExtra("datevalue", value);
			startActivity(intent);
			return;
		default:
			break;
		}
		showBottomFragment(tag);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The heart model can change while the fragment is hidden, so visibility is re-checked on
		// every show or hide.
		updateHeartRadioVisibility();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment resumes without starting a sync or animation.
		if (!isHidden()) {
			startRefresh();
		}
		updateHeartRadioVisibility();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only added panels are stored, and getFragment on restore finds nothing for the others,
		// so they stay null.
		outState.putString("key", tag);
		// 将三个Frament保存起来
		FragmentManager fm = getChildFragmentManager();
		if (mSportFragment != null && mSportFragment.isAdded()) {
			fm.putFragment(outState, "TAG_BOTTOM_SPORT", mSportFragment);
		}
		if (mDailySleepStatusFragment != null && mDailySleepStatusFragment.isAdded()) {
			fm.putFragment(outState, "TAG_BOTTOM_SLEEP", mDailySleepStatusFragment);
		}
		if (mHomeBottomHeartFragment != null && mHomeBottomHeartFragment.isAdded()) {
			fm.putFragment(outState, "TAG_BOTTOM_HEART", mHomeBottomHeartFragment);
		}
	}
}
