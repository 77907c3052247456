/*
 * Shows a week of sleep figures and a bar chart, and lets the user open one day's detail or an
 * info dialog. It works through notifications. A RES_PROJECT_PUBLIC notification of the matching
 * type stores the week's date and, when its key is TAG_DATE_WEEK, triggers
 * CMD_GET_TOP_SPORT_OR_SLEEP_DATA, which registNotifications binds to TopSportOrSleepCmd. The
 * RES_GET_TOP_SPORT_OR_SLEEP_DATA answer fills the texts and the chart. Tapping a bar sends that
 * day out as CMD_PROJECT_PUBLIC and finishes the activity, while the info icon opens a WebView
 * dialog whose page pulls its texts through a JavaScript bridge.
 */
package com.normevia.heart.fragment.main.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.TopSportOrSleepCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.SleepStatusAct;
import com.normevia.heart.ui.DetailSleepChart;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * Weekly sleep summary shown at the top of the sleep status screen.
 */
@ELayout(Layout = R.layout.fragment_home_top_week_sleep)
public class WeeklySleepStatusFragment extends PELMENEXBaseFragment implements
		View.OnClickListener {

	/**
	 * These five texts each show a minute count as hours and minutes; updateSleepStats fills them
	 * from the DEEPLIGHT, DURING_DEEP_SLEEP_TIME, DURING_LIGHT_SLEEP_TIME, LONG and SHORT keys, in
	 * that order.
	 */
	@EWidget(id = R.id.sleepAverage)
	TextView sleepAverageText;

	@EWidget(id = R.id.sleepDeep)
	TextView sleepDeepText;

	@EWidget(id = R.id.sleepLight)
	TextView sleepLightText;

	@EWidget(id = R.id.sleepMost)
	TextView sleepMostText;

	@EWidget(id = R.id.sleepLeast)
	TextView sleepLeastText;

	/**
	 * Draws the y_point bar heights and reports bar taps through the WeekItemSelector set in
	 * initView.
	 */
	@EWidget(id = R.id.sleep_week_chart)
	private DetailSleepChart sleepChart;
	@EWidget(id = R.id.img_info)
	private ImageView infoImage;  // question-mark icon that opens the sleep info dialog
	/**
	 * Marks a RES_PROJECT_PUBLIC notification as a week request, and is sent again as the key of
	 * the data request.
	 */
	private String dateWeekKey = "TAG_DATE_WEEK";
	/**
	 * Week date from the last matching RES_PROJECT_PUBLIC; tapped days are computed as offsets
	 * from it.
	 */
	private String selectedDate="";

	/**
	 * Sends key, date and the host's year in one map, together with this fragment's mediatorName;
	 * the cast requires the host activity to be a SleepStatusAct.
	 */
	private void requestSleepData(String dateKey,String dateValue) {
		HashMap<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("key", dateKey);
		requestMap.put("data_value", dateValue);
		requestMap.put("YEAR", ((SleepStatusAct) getActivity()).year);
		sendNotification(new Notification(
				"CMD_GET_TOP_SPORT_OR_SLEEP_DATA",
				mediatorName,requestMap));

	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		infoImage.setOnClickListener(this);
		sleepChart.setOnWeekItemSelector(new DetailSleepChart.WeekItemSelector() {
			
			@Override
			public void onWeekItemSelected(int which) {
				final Calendar calendar=Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The chart reports the tapped bar as which; which - 1 is passed to addDays as
				// the offset from selectedDate. selectedDate stays empty until a
				// RES_PROJECT_PUBLIC notification has set it.
				String step1 = DateUtil2.addDays(selectedDate, which-1);
				HashMap<String, String> requestMap1 = new HashMap<String, String>();
				requestMap1.put("data_value", step1);
				requestMap1.put("key", "TAG_BOTTOM_SLEEP");
				// only days up to today can be opened
				boolean isFutureDay = Long
						.parseLong(step1) <= DateUtil2
						.getTodayInt() ? false : true;
				// Both dates are parsed as longs, so step1 must be all digits and in the same form
				// as getTodayInt for the order to hold; a day equal to today counts as not future.
				if(!isFutureDay)
				{
					// Passes the chosen day under the key TAG_BOTTOM_SLEEP to the
					// CMD_PROJECT_PUBLIC handler, then finishes the host activity; taps on future
					// days do nothing.
					sendNotification(new Notification(
							"CMD_PROJECT_PUBLIC", "",
							1048641, requestMap1));
					getActivity().finish();
				}
			}

			
			
		});
	}

	/**
	 * removeNotifications undoes exactly this one binding.
	 */
	@Override
	public void registNotifications() {
		registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA",
				new TopSportOrSleepCmd());

	}

	/**
	 * handNotification branches on these same two names.
	 */
	@Override
	public String[] listNotificationInterests() {
		return new String[] {
				"RES_GET_TOP_SPORT_OR_SLEEP_DATA",
				"RES_PROJECT_PUBLIC" };
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");

	}

	/**
	 * The data answer always goes to updateSleepStats; RES_PROJECT_PUBLIC goes to
	 * handleProjectPublic only with the matching type, and anything else is dropped.
	 */
	@Override
	public void handNotification(INotification notification) {
		if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(
				notification.getName())) {
			updateSleepStats(notification);

		} else if ("RES_PROJECT_PUBLIC".equals(
				notification.getName())
				&& notification.getType() == 1048648) {
			handleProjectPublic(notification);
		}

	}

	private void updateSleepStats(INotification notification) { // fills the summary texts and the chart
		// A missing or non-map object leaves every text and the chart unchanged.
		if (notification.getObj() != null
				&& notification.getObj() instanceof HashMap<?, ?>) {
			HashMap<String, Object> sportData = (HashMap<String, Object>) notification
					.getObj();

			// Each value is minutes: it is turned into text so any stored type can be parsed,
			// truncated to int, then split, e.g. 135 gives hours 2 and minutes 15, and 90.7
			// becomes 90, giving 1 and 30; a missing key shows zero hours and zero minutes.
			if (sportData.get("DEEPLIGHT") != null) {
				int sumSleepTime = (int) HeartUtils.parseDoubleOrDefault(
						"" + sportData.get("DEEPLIGHT"), 0D);
				sleepAverageText
						.setText(getString(
								R.string.sleep_hour_2,
								HeartUtils.formatTwoDigits(sumSleepTime / 60),
								HeartUtils.formatTwoDigits(sumSleepTime % 60)));
			} else {
				sleepAverageText.setText(getString(R.string.sleep_hour_2,
						HeartUtils.formatTwoDigits(0),
						HeartUtils.formatTwoDigits(0)));
			}

			if (sportData.get("DURING_DEEP_SLEEP_TIME") != null) {
				int sumSleepTime = (int) HeartUtils
						.parseDoubleOrDefault("" + sportData.get("DURING_DEEP_SLEEP_TIME"), 0D);
				sleepDeepText
						.setText(getString(
								R.string.sleep_hour_2,
								HeartUtils.formatTwoDigits(sumSleepTime / 60),
								HeartUtils.formatTwoDigits(sumSleepTime % 60)));
			} else {
				sleepDeepText.setText(getString(R.string.sleep_hour_2,
						HeartUtils.formatTwoDigits(0),
						HeartUtils.formatTwoDigits(0)));
			}

			if (sportData.get("DURING_LIGHT_SLEEP_TIME") != null) {

				int sumSleepTime = (int) HeartUtils
						.parseDoubleOrDefault("" + sportData.get("DURING_LIGHT_SLEEP_TIME"), 0D);
				sleepLightText
						.setText(getString(
								R.string.sleep_hour_2,
								HeartUtils.formatTwoDigits(sumSleepTime / 60),
								HeartUtils.formatTwoDigits(sumSleepTime % 60)));
			} else {
				sleepLightText.setText(getString(R.string.sleep_hour_2,
						HeartUtils.formatTwoDigits(0),
						HeartUtils.formatTwoDigits(0)));
			}

			if (sportData.get("LONG") != null) {

				int sumSleepTime = (int) HeartUtils
						.parseDoubleOrDefault("" + sportData.get("LONG"), 0D);
				sleepMostText
						.setText(getString(
								R.string.sleep_hour_2,
								HeartUtils.formatTwoDigits(sumSleepTime / 60),
								HeartUtils.formatTwoDigits(sumSleepTime % 60)));
			} else {
				sleepMostText.setText(getString(R.string.sleep_hour_2,
						HeartUtils.formatTwoDigits(0),
						HeartUtils.formatTwoDigits(0)));
			}

			if (sportData.get("SHORT") != null) {

				int sumSleepTime = (int) HeartUtils
						.parseDoubleOrDefault("" + sportData.get("SHORT"), 0D);
				sleepLeastText
						.setText(getString(
								R.string.sleep_hour_2,
								HeartUtils.formatTwoDigits(sumSleepTime / 60),
								HeartUtils.formatTwoDigits(sumSleepTime % 60)));
			} else {
				sleepLeastText.setText(getString(R.string.sleep_hour_2,
						HeartUtils.formatTwoDigits(0),
						HeartUtils.formatTwoDigits(0)));
			}

			// Without y_point the chart keeps its previous bars; invalidate redraws it with the
			// new heights and count.
			if (sportData.get("y_point") != null) {
				float[] sleepData=(float[]) sportData.get("y_point");
				sleepChart.setBarHeights(sleepData);
				sleepChart.setCount(50);
				sleepChart.invalidate();
			}
		}
	}

	private void handleProjectPublic(INotification notification) {
		if (notification.getObj() != null) {
			HashMap<String, String> data = (HashMap<String, String>) notification
					.getObj();
			// selectedDate is replaced for every matching notification, even when the key is not
			// TAG_DATE_WEEK, so later bar taps use this date.
			selectedDate = data.get("data_value");
			final String requestTAG = data.get("key");

			if (dateWeekKey.equals(requestTAG)) {

				// Posting to the main looper sends the request on a later loop pass, after the
				// current notification handling has returned. The runnable reads selectedDate when
				// it runs, so a newer value by then is the one sent.
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {

							@Override
							public void run() {
								requestSleepData(dateWeekKey, selectedDate);
							}
						}, 1);

			}

		}

	}

	/**
	 * Only the info icon registers this listener, so every click opens the info dialog.
	 */
	@Override
	public void onClick(View v) {
	onRefreshComplete();
		//小问号的点击事件
	}


	/**
	 * Builds a new dialog on each call and shows it only while the activity exists and is not
	 * finishing; setContentView after show() replaces the AlertDialog's own content with the
	 * inflated fragment_sleep_info layout.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void onRefreshComplete() {
		final Dialog dialog;
		RelativeLayout view;
		view = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_sleep_info, null);
	
			dialog = new AlertDialog.Builder(getActivity()).create();
		
		if (getActivity() != null && !getActivity().isFinishing()) {
			dialog.show();
		}
		Window window = dialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		window.setContentView(view);
		ImageButton btn_off = (ImageButton) view.findViewById(R.id.btn_off);
		WebView info=(WebView) view.findViewById(R.id.info_web);
		WebSettings webSettings=info.getSettings();;

		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		// transparent background
		info.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// the page fetches its texts through this bridge
		info.addJavascriptInterface(new DemoJavaScriptInterface(), "djsi");
		// The bridge is added before loadUrl so the page can reach djsi when it loads.
		info.loadUrl("file:///android_asset/html/sleep_detail_information.html");
		info.setWebChromeClient(new WebChromeClient() );
		// Closing only dismisses; the next click builds a fresh dialog and WebView.
		btn_off.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			
	}
	 public class DemoJavaScriptInterface {
			 DemoJavaScriptInterface() {}

			 /**
			  * Maps the page's tag to a localized tip: title, one, twe and three each pick their
			  * own string, and any other tag returns the fourth tip.
			  */
			 @JavascriptInterface
	         public String getdata(String tag)
	         {
				 String result=null;
	        	 switch (tag) {
				case "title":
					result=getResources().getString(R.string.sleep_detail_tip_title);
					break;
				case "one":
					result=getString(R.string.sleep_detail_tip_one);
					break;
				case "twe":
					result=getString(R.string.sleep_detail_tip_twe);
					break;
				case "three":
					result=getString(R.string.sleep_detail_tip_three);
					break;
				default:
					result=getString(R.string.sleep_detail_tip_four);
					break;
				}
	             return result;
	         }
	        }
}
