/*
 * Requests top-of-home chart data for one period and hands the result to the web view. Each
 * request goes out as CMD_GET_TOP_SPORT_OR_SLEEP_DATA, handled by the TopSportOrSleepCmd2 that
 * registNotifications binds, and the answer comes back as RES_GET_TOP_SPORT_OR_SLEEP_DATA. The
 * fields key, dateType and dateValue describe what to ask for and are shared by every path.
 * initView fills them from saved state or arguments, and onSaveInstanceState persists them.
 * RES_PROJECT_PUBLIC messages update them or trigger a re-request, as do onResume and being
 * unhidden.
 */
package com.normevia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.command.TopSportOrSleepCmd2;
import com.normevia.heart.ui.BraceletWebView;
import com.normevia.heart.util.DateUtil2;

import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 首页顶部普通模式、包括日、周、月、年页面展示布局。
 *
 */
@ELayout(Layout = R.layout.fragment_home_top_normal)
public class HomeTopNormalFragment extends PELMENEXBaseFragment {
	@EWidget(id = R.id.webView)
	private BraceletWebView webView;

	/**
	 * Sent as the "TAG" entry of each request; initView replaces this default from saved state or
	 * arguments before the first request.
	 */
	private String key = "TAG_BOTTOM_SPORT";
	private String dateType = "TAG_DATE_DAY";
	private String dateValue = "";

	/**
	 * Packs the period type, the period value and this fragment's key into the request map the
	 * registered command reads.
	 */
	private void refreshDate(final String dateType, final String date) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", dateType);
		map.put("data_value", date);
		map.put("TAG", key);
		sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", mediatorName, map));
	}

	private void handleSportOrSleepData(INotification notification) {
		try {
			if (notification.getObj() != null && notification.getObj() instanceof HashMap<?, ?>) {
				HashMap<?, ?> map = (HashMap<?, ?>)notification.getObj();
				// A missing "x_point", "NAME", "DANWEI" or "HOUZUI" entry makes toString throw;
				// the catch below absorbs it, so the chart simply keeps its old data.
				final BraceletWebView.WebViewDataType type = (BraceletWebView.WebViewDataType) map.get("WEB_VIEW_DATA_TYPE");
				final String xPoint = map.get("x_point").toString();
				final String values[] = (String[]) map.get("y_point");
				final String name = map.get("NAME").toString();
				final String dw = map.get("DANWEI").toString();
				final String houzui = map.get("HOUZUI").toString();
				// Posting to the main looper puts setData on the UI thread whatever thread
				// delivered the response, 500 ms after it arrives.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable(){   
					@Override
					public void run() {
						webView.setData(type, xPoint, values, name, dw, houzui);
					}	     
				},500);   
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-requests only when the map's "date" equals today formatted as yyyyMMdd, so changes to
	 * other days leave the chart alone.
	 */
	private void onDateNotification(INotification notification) {
		if (notification.getObj() instanceof HashMap<?, ?>) {
			HashMap<?, ?> map = (HashMap<?, ?>)notification.getObj();
			String date = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
			String value = map.get("date").toString();
			if (value.equals(date)) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable(){   
					@Override
					public void run() {
						// Hidden fragments skip the request; onHiddenChanged requests again when
						// they are shown.
						if (isVisible()) {
							refreshDate(dateType, dateValue);
						}
					}     
				},500);

			}
		}
	}

	private void onDayNotification(INotification notification) {
		String date = DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd");
		// Same today check, but the message object itself is the date string rather than a map.
		if (notification.getObj().toString().equals(date)) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable(){   
				@Override
				public void run() {
					if (isVisible()) {
						refreshDate(dateType, dateValue);
					}
				}     
			},500);    		
		}
	}

	/**
	 * Changes only the period type; nothing is re-requested until the next refresh trigger, and
	 * dateValue is kept.
	 */
	private void onDateTypeNotification(INotification notification) {
		if (notification.getObj() != null) {
			dateType = notification.getObj().toString();
		}
	}

	/**
	 * Takes both period type and value from the map, then re-requests 500 ms later if visible.
	 */
	private void onDataUpdateNotification(INotification notification) {
		if (notification.getObj() != null) {
			HashMap<?, ?> map = (HashMap<?, ?>)notification.getObj();
			dateType = (String) map.get("key");
			dateValue = (String) map.get("data_value");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable(){   
				@Override
				public void run() {
					if (isVisible()) {
						refreshDate(dateType, dateValue);
					}
				}     
			},500);
		}
	}

	@Override
	public void handNotification(INotification notification) {
		if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(notification.getName())) {
			handleSportOrSleepData(notification);
		}
		else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
			// Dispatches on the numeric type carried by the shared RES_PROJECT_PUBLIC channel;
			// unknown types are ignored.
			switch (notification.getType()) {
			case 1048634:
				onDateTypeNotification(notification);
				break;
			case 1048637:
				onDataUpdateNotification(notification);
				break;
			case 1048598:
				onDayNotification(notification);
				break;
			case 1048625:
				onDateNotification(notification);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		// Restored state wins over the creation arguments.
		if (savedInstanceState != null) {
			key = savedInstanceState.getString("key");
			dateType = savedInstanceState.getString("dateType");
			dateValue = savedInstanceState.getString("dateValue");
		}
		else {
			key = getArguments().getString("key");
			dateType = (String) getArguments().getSerializable("dateType");
			// Picks the argument entry matching the period type; an unrecognised type leaves
			// dateValue at its default empty string.
			if("TAG_DATE_DAY".equals(dateType))
				dateValue =getArguments().getString("tempDate");
			else if("TAG_DATE_WEEK".equals(dateType))
				dateValue = getArguments().getString("tempWeek");
			else if("TAG_DATE_MONTH".equals(dateType))
				dateValue = getArguments().getString("tempMonth");
			else if("TAG_DATE_YEAR".equals(dateType))
				dateValue = getArguments().getString("tempYear");

		}
		// Every initView issues a first request, so the chart loads as soon as the view is built.
		refreshDate(dateType, dateValue);
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] { "RES_GET_TOP_SPORT_OR_SLEEP_DATA", 
				"RES_PROJECT_PUBLIC"};
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshDate(dateType, dateValue);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isVisible()) {
			refreshDate(dateType, dateValue);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These three fields are exactly what initView reads back on recreation.
		outState.putString("key", key);
		outState.putString("dateType", dateType);
		outState.putString("dateValue", dateValue);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void registNotifications() {
		// Binds the request name to this fragment's command; removeNotifications unbinds the same
		// name.
		registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepCmd2());
	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");
	}
}
