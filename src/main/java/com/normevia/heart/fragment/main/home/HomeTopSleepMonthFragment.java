/*
 * Shows one month of sleep statistics: five duration texts and a bar chart with one bar per day. A
 * month selection arrives as RES_PROJECT_PUBLIC type 1048648 and is stored in date. That triggers
 * CMD_GET_TOP_SPORT_OR_SLEEP_DATA, handled by the registered TopSportOrSleepCmd, with the year
 * read from the host activity, which must be a SleepStatusAct since every year lookup casts to it.
 * The response fills the texts and calls drawChart, whose bars, when tapped, announce the chosen
 * day and close the activity. The info icon opens a dialog holding a bundled HTML page that pulls
 * its text through DemoJavaScriptInterface.
 */
package com.normevia.heart.fragment.main.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.DetailSportAct;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.activity.common.SleepStatusAct;
import com.normevia.heart.command.TopSportOrSleepCmd;
import com.normevia.heart.ui.SleepBarChartView;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 首页顶部睡眠页面展示布局。
 *
 */
@ELayout(Layout = R.layout.fragment_home_top_month_sleep)
public class HomeTopSleepMonthFragment extends PELMENEXBaseFragment implements View.OnClickListener{
	@EWidget(id = R.id.sleepAverage)
	TextView sleepAverage;
	@EWidget(id = R.id.sleepToA)
	TextView sleepTo;
	@EWidget(id = R.id.sleepUpA)
	TextView sleepUp;
	@EWidget(id = R.id.sleepLeast)
	TextView sleepLeast;
	@EWidget(id = R.id.sleepMost)
	TextView sleepMost;
	@EWidget(id = R.id.chart)
	SleepBarChartView chart;
	@EWidget(id = R.id.img_info)
	private ImageView infoImage;
	/**
	 * Rebuilt from scratch by each drawChart call, one entry per charted day.
	 */
	private SleepBarChartView.BarItem[] barItems;
	private String[] labels;
	private float[] points;

	private String dateType = "TAG_DATE_MONTH";
	private String date = "";
	/**
	 * Sent as "TAG" when a bar is tapped.
	 */
	private String tag = DetailSportAct.monthTag;

	private float[] chartValues = new float[0];

	/**
	 * The year comes from the host activity, not from date, which holds only the month.
	 */
	private void refreshDate(final String dateType, final String date) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", dateType);
		map.put("data_value", date);
		map.put("YEAR", ((SleepStatusAct)getActivity()).year);
		sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", mediatorName, map));
	}

	private void handleSleepData(INotification notification) {
		if (notification.getObj() != null && notification.getObj() instanceof HashMap<?, ?>) {
			HashMap<?, ?> map = (HashMap<?, ?>) notification.getObj();

			if(map.get("DEEPLIGHT") != null){
				// Each value is treated as minutes and split into hours and remainder: 452 passes
				// 7 and 32 to formatTwoDigits. A missing key shows 0 and 0 instead.
				int hour = (int) HeartUtils.parseDoubleOrDefault(map.get("DEEPLIGHT").toString(), 0);
				sleepAverage.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(hour/60),HeartUtils.formatTwoDigits(hour%60)));
			}else
				sleepAverage.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(0),HeartUtils.formatTwoDigits(0)));

			if(map.get("START_TIME") != null){
				int hour = (int) HeartUtils.parseDoubleOrDefault(map.get("START_TIME").toString(), 0);
				sleepTo.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(hour/60),HeartUtils.formatTwoDigits(hour%60)));
			}else
				sleepTo.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(0),HeartUtils.formatTwoDigits(0)));

			if(map.get("END_TIME") != null){
				int hour = (int) HeartUtils.parseDoubleOrDefault(map.get("END_TIME").toString(), 0);
				sleepUp.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(hour/60),HeartUtils.formatTwoDigits(hour%60)));
			}else
				sleepUp.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(0),HeartUtils.formatTwoDigits(0)));

			if(map.get("LONG") != null){
				int hour = (int) HeartUtils.parseDoubleOrDefault(map.get("LONG").toString(), 0);
				sleepMost.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(hour/60),HeartUtils.formatTwoDigits(hour%60)));
			}else
				sleepMost.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(0),HeartUtils.formatTwoDigits(0)));

			if(map.get("SHORT") != null){
				int hour = (int) HeartUtils.parseDoubleOrDefault(map.get("SHORT").toString(), 0);
				sleepLeast.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(hour/60),HeartUtils.formatTwoDigits(hour%60)));
			}else
				sleepLeast.setText(this.getString(R.string.sleep_hour_2,HeartUtils.formatTwoDigits(0),HeartUtils.formatTwoDigits(0)));

			// Points are handed to the chart before the bars are rebuilt below.
			if(map.get("POINT") != null){
				points = (float[]) map.get("POINT");
				chart.setPoints(points);
			}

			if (map.get("y_point") != null) { 
				float[] values = (float[]) map.get("y_point");
				drawChart(values);
			}
		}
	}

	private void drawChart(final float[] values) {
		// date must already hold a month number (set by onDateSelected) when a response arrives,
		// or parseInt throws.
		final int month = Integer.parseInt(date);
		final int year = ((SleepStatusAct)getActivity()).year;
		int days;
		// For the current month only days up to today get bars; otherwise the whole month, with
		// the 1-based month converted to the zero-based form passed to getDaysInMonth.
		if (isCurrentMonth(month)) {
			days = Calendar.getInstance().get(
					Calendar.DAY_OF_MONTH);
		} else {
			days = DateUtil2.getDaysInMonth(year, month - 1);
		}

		if (days < 1) {
			return;
		}

		barItems = new SleepBarChartView.BarItem[days];
		labels = new String[days];

		// values needs at least days entries, since the loop indexes it once per day.
		chartValues = values;

		for (int i = 0; i < barItems.length; i++) {
			// Day 1 is labelled "01" and day 12 " 12", keeping one-digit and two-digit days padded
			// to a common start.
			if (i < 9) {
				labels[i] = "0" + (i + 1);
			} else {
				labels[i] = " " + (i + 1);
			}
			barItems[i] = new SleepBarChartView.BarItem(labels[i], chartValues[i]);
		}
		if (chart != null) {
			chart.setCurrentTime(0);
			chart.setItems(barItems, 10);
			chart.setOnItemSelectListener(new SleepBarChartView.OnItemSelectListener() {

				@Override
				public void onItemSelected(int position) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Builds year, zero-padded month and zero-padded day: with date "3" and the
					// fifth bar (position 4) the month part is "03" and the day part "05".
					String value = year + (Integer.parseInt(date)<10?"0"+date:date) + ((position + 1)<10?"0"+(position + 1):(position + 1));
					map.put("key", "TAG_BOTTOM_SLEEP");
					map.put("data_value", value);
					map.put("TAG", tag);
					// After announcing the selected day, the activity is finished so control
					// returns to the screen that shows it.
					sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, map));
					getActivity().finish();
				}
			});
			chart.setLeftMoving(20000);
			chart.invalidate();
		}
	}
	/**
	 * Only values of at most two characters are accepted, so a full yyyyMMdd day is dropped. date
	 * is updated even when the key differs, but a request is sent only when the key matches this
	 * fragment's "TAG_DATE_MONTH".
	 */
	private void onDateSelected(INotification notification) {
		if (notification.getObj() != null) {
			HashMap<?, ?> map = (HashMap<?, ?>)notification.getObj();
			String value = (String) map.get("data_value");
			if (value.length() > 2) {
				return;
			}
			date = value;
			if (dateType.equals(map.get("key"))) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable(){   
					@Override
					public void run() {
						refreshDate(dateType, date);
					}     
				},1);   
			}
		}
	}

	@Override
	public void handNotification(INotification notification) {
		if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(notification.getName())) {
			handleSleepData(notification);
		}
		else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
			switch (notification.getType()) {
			case 1048648:	
				onDateSelected(notification);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Compares the 1-based month with Calendar.MONTH plus one, and the host's year with the
	 * current year.
	 */
	public boolean isCurrentMonth(int month) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		if (month == now.get(Calendar.MONTH) + 1 && ((SleepStatusAct)getActivity()).year == now.get(Calendar.YEAR) +0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * No request is made here; data arrives only after a month is selected through onDateSelected.
	 */
	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		infoImage.setOnClickListener(this);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "RES_GET_TOP_SPORT_OR_SLEEP_DATA", 
				"RES_PROJECT_PUBLIC"};
	}

	@Override
	public void registNotifications() {

		registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepCmd());
	}

	@Override
	public void removeNotifications() {

		removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");
	}
	/**
	 * Exposed to the dialog's page as "djsi"; the page asks getdata for each text by name.
	 */
	public class DemoJavaScriptInterface {  
		DemoJavaScriptInterface() {
		}

		@JavascriptInterface
		public String getdata(String name) {  	
			// "title", "one", "twe" and "three" map to their tip strings; any other name returns
			// the fourth tip.
			if(name.equals("title"))
				return HomeTopSleepMonthFragment.this.getResources().getString(R.string.sleep_detail_tip_title);
			else if(name.equals("one"))
				return HomeTopSleepMonthFragment.this.getString(R.string.sleep_detail_tip_one);
			else if(name.equals("twe"))
				return HomeTopSleepMonthFragment.this.getString(R.string.sleep_detail_tip_twe);
			else if(name.equals("three"))
				return HomeTopSleepMonthFragment.this.getString(R.string.sleep_detail_tip_three);
			else 								
				return HomeTopSleepMonthFragment.this.getString(R.string.sleep_detail_tip_four);
		}       
	}


	/**
	 * Only the info icon registers this listener, so every click opens the info dialog.
	 */
	@Override
	public void onClick(View v) {
		onRefreshComplete();
	}
	@SuppressWarnings("deprecation")
	public void onRefreshComplete() {
		LayoutInflater lf = LayoutInflater.from(getActivity());
		RelativeLayout ll = (RelativeLayout) lf.inflate(R.layout.fragment_sleep_info, null);
		// The content is set on the window after show(), so the inflated layout replaces the
		// alert's own layout.
		final Dialog dialog = new AlertDialog.Builder(this.getActivity()).create();
		dialog.show();
		dialog.getWindow().addFlags(0x00000004);
		dialog.getWindow().setContentView(ll);

		ImageButton bt =  (ImageButton)ll.findViewById(R.id.btn_off);
		WebView info=(WebView)ll.findViewById(R.id.info_web);
		String htmlPath; 
		WebSettings webSettings = info.getSettings(); 
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		htmlPath = "file:///android_asset/html/sleep_detail_information.html";
		// A transparent background lets the dialog layout show behind the page.
		info.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The interface is added before loadUrl so the page's script can reach djsi while it
		// loads.
		info.addJavascriptInterface(new DemoJavaScriptInterface(),"djsi");

		info.loadUrl(htmlPath);

		info.setWebChromeClient(new WebChromeClient());
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button is the only place in this code that dismisses the dialog.
				dialog.dismiss();
			}
		});
	}
}
