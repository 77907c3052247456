/*
 * Shows one day's sleep summary. requestSleepStatus sends a CMD_GET_SLEEP_STATUS notification
 * carrying tempDate. The RES_GET_SLEEP_STATUS reply is unpacked by updateSleepData into duration,
 * bedtime, wake time, score and star views and into the y_point segment list. refreshChart turns
 * that list into the parallel yType and yOffset arrays that CustomSleepBar draws, and the touch
 * callbacks set in initView read the same arrays to place a floating label with a segment's start
 * and end time. Date changes, data updates, showing again and resuming all re-request the data,
 * and tempDate survives recreation through the saved state bundle.
 */
package com.normevia.heart.fragment.main.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.SleepStatusCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.model.Session;
import com.normevia.heart.ui.CustomSleepBar;
import com.normevia.heart.ui.CustomTextView;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_daily_sleep)
public class DailySleepStatusFragment extends PELMENEXBaseFragment implements View.OnClickListener {

	/**
	 * Sleep segments from the last reply, each map holding an integer type and offset; a reply
	 * without y_point keeps the previous list, and refreshChart reads it.
	 */
	private List<HashMap<String, Integer>> yPointList;
	/**
	 * Wall-clock millis of the last applied reply; handNotification drops replies within 500 ms of
	 * it, and onResume resets it to 0 so the next reply is always applied.
	 */
	private long lastUpdateTime = 0;
	@EWidget(id = R.id.sleepPoint)
	private CustomTextView sleepPoint;
	@EWidget(id = R.id.sleep_null_data)
	private RelativeLayout layout_404_RL;
	@EWidget(id = R.id.info_to_you)
	private LinearLayout infoToYou;
	@EWidget(id = R.id.home_sleep_chart)
	private CustomSleepBar chart;
	@EWidget(id = R.id.stare1)
	private ImageView mStar1;
	@EWidget(id = R.id.stare2)
	private ImageView mStar2;
	@EWidget(id = R.id.stare3)
	private ImageView mStar3;
	@EWidget(id = R.id.stare4)
	private ImageView mStar4;
	@EWidget(id = R.id.stare5)
	private ImageView mStar5;
	@EWidget(id = R.id.info)
	private ImageView info;
	@EWidget(id = R.id.tvAvgSleepTime)
	private TextView tvAvgSleepTime;
	@EWidget(id = R.id.tvAvgDeepTime)
	private TextView tvAvgDeepTime;
	@EWidget(id = R.id.tvAvgLightTime)
	private TextView tvAvgLightTime;
	@EWidget(id = R.id.tvAvgGoingOnSleepTime)
	private TextView tvAvgGoingOnSleepTime;
	@EWidget(id = R.id.tvAvgGoingUpSleepTime)
	private TextView tvAvgGoingUpSleepTime;
	@EWidget(id = R.id.frameLayout_chart)
	private RelativeLayout chartLayout;
	/**
	 * Floating label inflated once in initView, added to chartLayout on press and removed on
	 * release; textView1 and textView2 inside it hold the segment start and end.
	 */
	private LinearLayout markView;
	private TextView textView1, textView2;
	/**
	 * Rebuilt on every press so rules and margins from an earlier touch do not carry over;
	 * markAction and setTopMargin write its margins during press and drag.
	 */
	private RelativeLayout.LayoutParams masklp;
	/**
	 * Sleep start in minutes from midnight, taken from START_TIME; markAction adds segment offsets
	 * to it to get clock times.
	 */
	private int startTime;
	/**
	 * Day whose data is shown, sent as data_value; empty until initView reads it from saved state
	 * or arguments.
	 */
	private String tempDate = "";
	/**
	 * Both arrays have one entry per segment at the same index; offsets are cumulative, so
	 * yOffset[i-1] to yOffset[i] bounds segment i and the last entry is the whole span that the
	 * chart width is scaled to.
	 */
	private int[] yType;// y轴刻度类型 1深睡 3浅睡 4清醒
	private int[] yOffset;// y轴刻度偏移量 y所在位置

	/**
	 * Read per reply in updateSleepData from the device's settings; formatTime and the bedtime and
	 * wake labels branch on it.
	 */
	private boolean use24Hour;

	// Positions the mark view over the touched segment and shows its start and end time
	private void markAction(float x, float y) {
		// Scans every segment, and the one whose bounds strictly contain x sets start, end and the
		// top margin. With x in offset units, startTime 1380 and yOffset {30, 90}, x 50 gives
		// start 1410 and end 1470. If x sits exactly on a bound or outside the span, start and end
		// stay 0.
		int start = 0;
		int end = 0;
		for (int i = 0; i < yOffset.length; i++) {
			if (i == 0) {
				if (x < yOffset[i] && x > 0) {
					start = startTime;
					end = startTime + yOffset[i];
					setTopMargin(yType[i], y);
				}
			} else {
				if (x < yOffset[i] && x > yOffset[i - 1]) {
					start = startTime + yOffset[i - 1];
					end = startTime + yOffset[i];
					setTopMargin(yType[i], y);
				}
			}
			// Times past midnight wrap once by 1440, so 1470 becomes 30 and formatTime shows
			// 00:30.
			if (end > 24 * 60)
				end -= 24 * 60;
			if (start > 24 * 60)
				start -= 24 * 60;
			// This local String shadows the startTime field only from here to the end of the loop
			// body, so the next pass still reads the field. The texts are set on every pass and
			// end up showing the last matched segment.
			String startTime = formatTime(start);
			String endTime = formatTime(end);
			textView1.setText(startTime);
			textView2.setText(endTime);
		}

		// Converts x from offset units to pixels by chart width over the last offset, centres the
		// label on it and shifts it 20dp. For example, width 600, last offset 480, x 240 and a
		// label 100 wide give 300 - 50 + 20dp.
		Locale lal = Locale.getDefault();
		String lan = lal.getLanguage();
		// For Arabic, Persian and Hebrew only the right margin is set; other languages also get
		// ALIGN_PARENT_END, a matching end margin and a left margin.
		if (lan.equals("ar") || lan.equals("fa") || lan.equals("iw")) {
			int left = (int) (x * (chart.getWidth() * 1.0f / yOffset[yOffset.length - 1]) - markView.getWidth() / 2)
					+ DensityUtils.dpToPx(getActivity(), 20f);
			masklp.rightMargin = chart.getWidth() - left + DensityUtils.dpToPx(getActivity(), 8f);
		} else {
			int left = (int) (x * (chart.getWidth() * 1.0f / yOffset[yOffset.length - 1]) - markView.getWidth() / 2)
					+ DensityUtils.dpToPx(getActivity(), 20f);
			masklp.rightMargin = chart.getWidth() - left + DensityUtils.dpToPx(getActivity(), 8f);
			masklp.addRule(RelativeLayout.ALIGN_PARENT_END);
			masklp.setMarginEnd(masklp.rightMargin);

			left = (int) (x * (chart.getWidth() * 1.0f / yOffset[yOffset.length - 1]) - markView.getWidth() / 2)
					+ DensityUtils.dpToPx(getActivity(), 20f);
			masklp.leftMargin = left;
		}
		markView.setLayoutParams(masklp);
	}

	/**
	 * Maps the 0–100 score to stars: 100 gives five full; 80–99 four full and a half; 60–79 three
	 * full, a half and an empty; 40–59 two full, a half and two empty; 20–39 a half and four
	 * empty; under 20 all empty. Scores outside 0–100 match no branch and leave the stars as they
	 * were.
	 */
	private void setStar(int point) {
		if (point == 100) {
			mStar1.setImageResource(R.drawable.img_star_whole);
			mStar2.setImageResource(R.drawable.img_star_whole);
			mStar3.setImageResource(R.drawable.img_star_whole);
			mStar4.setImageResource(R.drawable.img_star_whole);
			mStar5.setImageResource(R.drawable.img_star_whole);
		} else if (point >= 80 && point < 100) {
			mStar1.setImageResource(R.drawable.img_star_whole);
			mStar2.setImageResource(R.drawable.img_star_whole);
			mStar3.setImageResource(R.drawable.img_star_whole);
			mStar4.setImageResource(R.drawable.img_star_whole);
			mStar5.setImageResource(R.drawable.img_starhalf);
		} else if (point >= 60 && point < 80) {
			mStar1.setImageResource(R.drawable.img_star_whole);
			mStar2.setImageResource(R.drawable.img_star_whole);
			mStar3.setImageResource(R.drawable.img_star_whole);
			mStar4.setImageResource(R.drawable.img_starhalf);
			mStar5.setImageResource(R.drawable.img_starempty);
		} else if (point >= 40 && point < 60) {
			mStar1.setImageResource(R.drawable.img_star_whole);
			mStar2.setImageResource(R.drawable.img_star_whole);
			mStar3.setImageResource(R.drawable.img_starhalf);
			mStar4.setImageResource(R.drawable.img_starempty);
			mStar5.setImageResource(R.drawable.img_starempty);
		} else if (point >= 20 && point < 40) {
			mStar1.setImageResource(R.drawable.img_starhalf);
			mStar2.setImageResource(R.drawable.img_starempty);
			mStar3.setImageResource(R.drawable.img_starempty);
			mStar4.setImageResource(R.drawable.img_starempty);
			mStar5.setImageResource(R.drawable.img_starempty);
		} else if (point >= 0 && point < 20) {
			mStar1.setImageResource(R.drawable.img_starempty);
			mStar2.setImageResource(R.drawable.img_starempty);
			mStar3.setImageResource(R.drawable.img_starempty);
			mStar4.setImageResource(R.drawable.img_starempty);
			mStar5.setImageResource(R.drawable.img_starempty);
		}
	}

	// Vertical position of the mark view depends on the sleep type of the segment
	private void setTopMargin(int type, float y) {
		// Places the label at two thirds of y for type 1, a quarter for type 3 and a third for
		// type 4, raised by its own height and lowered 20dp. Any other type leaves topMargin as it
		// was.
		switch (type) {
		case 1:
			masklp.topMargin = (int) (y * 2f / 3f) - markView.getHeight() + DensityUtils.dpToPx(getActivity(), 20f);
			break;
		case 3:
			masklp.topMargin = (int) (y * 1f / 4f) - markView.getHeight() + DensityUtils.dpToPx(getActivity(), 20f);
			break;
		case 4:
			masklp.topMargin = (int) (y * 1f / 3f) - markView.getHeight() + DensityUtils.dpToPx(getActivity(), 20f);
			break;
		}
	}

	@Override
	public void initView(View baseView, Bundle savedInstanceState) {

		// Inflated without a parent so it can later be added to chartLayout; until first laid out
		// its width and height read 0, which the margin math then uses.
		markView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.activity_demo, null);
		textView1 = (TextView) markView.findViewById(R.id.textView1);
		textView2 = (TextView) markView.findViewById(R.id.textView2);

		// Saved state is checked first so a recreated fragment keeps a day set later by
		// handleDateValue rather than the one in its arguments.
		if (savedInstanceState != null) {
			tempDate = savedInstanceState.getString("dateValue");
		} else {
			Bundle b = getArguments();
			tempDate = b.getString("tempDate");
		}

		// First request; the reply comes back as RES_GET_SLEEP_STATUS through handNotification.
		requestSleepStatus(tempDate);
		info.setOnClickListener(this);
		// Press adds the label, drag moves it and release removes it, all sharing markView and
		// masklp.
		chart.setOnMarkView(new CustomSleepBar.MarkViewListener() {
			@Override
			public void onRelease() {
				chartLayout.removeView(markView);
			}

			@Override
			public void onPress(float x, float y) {
				markView.setBackgroundResource(R.drawable.ios);
				masklp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// No label is added while the no-data layout shows, because the arrays then hold
				// only placeholder zeros.
				if (!layout_404_RL.isShown()) {
					markAction(x, y);
					// addView throws when the view already has a parent, as after a second press
					// with no release between, so the exception is caught and logged.
					try {
						chartLayout.addView(markView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onDrag(float x, float y) {
				// requestLayout makes the new margins take effect while the finger moves.
				markAction(x, y);
				markView.requestLayout();
			}
		});
	}

	@Override
	public String[] listNotificationInterests() {
		// Only these two names are passed to handNotification.
		return new String[] { "RES_GET_SLEEP_STATUS", "RES_PROJECT_PUBLIC" };
	}

	// Formats minutes of the day as hour and minute in 24h or 12h form
	private String formatTime(int min) {
		// 24h form turns hour 24 into 0, so 1410 gives 23:30 and 1440 gives 00:00. 12h form
		// subtracts 12 from hours above 12 and turns the resulting 12 into 0, so 810 gives 01:30
		// and 1440 gives 00:00. Hours 0–12 print unchanged, so 750 gives 12:30. No AM or PM marker
		// is added.
		String time = "";
		if (use24Hour) {
			int timeInt = min / 60;
			if(timeInt == 24){
				timeInt = 0;
			}
			String hour = HeartUtils.formatTwoDigits(timeInt);
			String min1 = HeartUtils.formatTwoDigits(min % 60);
			time = getString(R.string.sleep_hour_2, hour, min1);
		} else {
			int timeInt = min / 60;
			if (timeInt > 12) {
				timeInt = timeInt - 12;
				if (timeInt == 12) {
					timeInt = 0;
				}
				String hour = HeartUtils.formatTwoDigits(timeInt);
				String min1 = HeartUtils.formatTwoDigits(min % 60);
				time = getString(R.string.sleep_hour_2, hour, min1);
			} else {
				int timeInt2 = min / 60;
				if(timeInt2 == 24){
					timeInt2 = 0;
				}
				String hour = HeartUtils.formatTwoDigits(timeInt2);
				String min1 = HeartUtils.formatTwoDigits(min % 60);
				time = getString(R.string.sleep_hour_2, hour, min1);
			}
		}
		return time;
	}

	@Override
	public void handNotification(INotification note) {
		if ("RES_GET_SLEEP_STATUS".equals(note.getName())) {

			// Drops replies that arrive within 500 ms of the last one applied.
			if (System.currentTimeMillis() - lastUpdateTime > 500) {
				updateSleepData(note);
			}

		}  else if ("RES_PROJECT_PUBLIC".equals(note.getName())) {
            // Type codes are routed as they stand: one to handleSportUpdate, two to
            // handleDateValue, and 1048645 re-requests the current day.
            int resultType = note.getType();
            switch (resultType) {
            case 1048625:
                handleSportUpdate(note);
                break;
            case 1048637:
            case 1048641:
                handleDateValue(note);
                break;
            case 1048645:
                // Skipped while no day has been set yet.
                if (!tempDate.isEmpty()) {
                    requestSleepStatus(tempDate);
                }
                break;
            default:
                break;
            }
        }
	}

	/**
	 * Refreshes only when the update is of type SPORT_SLEEP_TIME and its date equals today in
	 * yyyyMMdd form. The request waits 500 ms on the main looper and is skipped if the fragment is
	 * no longer visible; onHiddenChanged reloads when it shows again.
	 */
	private void handleSportUpdate(INotification note) {
        if (note.getObj() instanceof HashMap) {
            HashMap<String, Object> map = (HashMap<String, Object>) note.getObj();
            SportType type = (SportType) map.get("type");
            String todayTemp = DateUtil2.formatDate(
                    System.currentTimeMillis(), "yyyyMMdd");
            String resultDate = map.get("date").toString();
            if (type == SportType.SPORT_SLEEP_TIME && resultDate.equals(todayTemp)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            requestSleepStatus(tempDate);
                        }
                    }
                }, 500);
            }
        }
    }

	private void handleDateValue(INotification note) {
        if (note.getObj() != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) note.getObj();
            // The new day is stored before the delayed request, so saved state and later reloads
            // use it even when the fragment is hidden at that time.
            tempDate = (String) map.get("data_value");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        requestSleepStatus(tempDate);
                    }
                }
            }, 500);
        }
    }

	private void updateSleepData(INotification note) {
		ZeronerMyApplication app = ZeronerMyApplication.getInstance();
		Session session = app.getSession();
		// Keyed by the session's device id, or an empty string when there is none; reading it per
		// reply lets a setting change show on the next update.
		use24Hour = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(),
				HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""), "target_hour");


		if (note.getObj() instanceof HashMap<?, ?>) {
			HashMap<?, ?> map = (HashMap<?, ?>) note.getObj();
			// Reused for every numeric value below. Each duration is split by 60 into two-digit
			// parts, so 450 shows as 07 and 30; a missing key shows 0 and 0, and a value that
			// fails to parse counts as 0.
			int seconds;

			// 总睡眠时间
			if (map.get("DEEPLIGHT") != null) {
				seconds = (int) HeartUtils.parseDoubleOrDefault(
						map.get("DEEPLIGHT").toString(), 0);
				String hour = HeartUtils.formatTwoDigits(seconds / 60);
				String minute = HeartUtils.formatTwoDigits(seconds % 60);
				tvAvgSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
			} else {
				tvAvgSleepTime.setText(getString(R.string.sleep_hour_2, "0", "0"));
			}
			// 深睡眠时间
			if (map.get("DURING_DEEP_SLEEP_TIME") != null) {
				seconds = (int) HeartUtils.parseDoubleOrDefault(map
						.get("DURING_DEEP_SLEEP_TIME").toString(), 0);
				String hour = HeartUtils.formatTwoDigits(seconds / 60);
				String minute = HeartUtils.formatTwoDigits(seconds % 60);
				tvAvgDeepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
			} else {
				tvAvgDeepTime.setText(getString(R.string.sleep_hour_2, "0", "0"));
			}
			// 浅睡眠时间
			if (map.get("DURING_LIGHT_SLEEP_TIME") != null) {
				seconds = (int) HeartUtils.parseDoubleOrDefault(map
						.get("DURING_LIGHT_SLEEP_TIME").toString(), 0);
				String hour = HeartUtils.formatTwoDigits(seconds / 60);
				String minute = HeartUtils.formatTwoDigits(seconds % 60);
				tvAvgLightTime.setText(getString(R.string.sleep_hour_2, hour, minute));
			} else {
				tvAvgLightTime.setText(getString(R.string.sleep_hour_2, "0", "0"));
			}
			// 进入睡眠时间
			if (map.get("START_TIME") != null) {

				// Kept in the field because markAction offsets segments from it. The label follows
				// the same hour rules as formatTime, so 1380 shows 23:00 in 24h form and 11:00 in
				// 12h form.
				startTime = (int) HeartUtils.parseDoubleOrDefault(map
						.get("START_TIME").toString(), 0);
				String hour = "";

				String minute = HeartUtils.formatTwoDigits(startTime % 60);

				if (use24Hour) {
					if (startTime / 60 == 24) {
						hour = HeartUtils.formatTwoDigits(0);
					} else {
						hour = HeartUtils.formatTwoDigits(startTime / 60);
					}
					
					tvAvgGoingOnSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
					chart.setStartTime(getString(R.string.sleep_hour_2, hour, minute));
				} else {
					if (startTime / 60 > 12) {

						if (startTime / 60 - 12 == 12) {
							hour = HeartUtils.formatTwoDigits(0);
						} else {
							hour = HeartUtils.formatTwoDigits(startTime / 60 - 12);
						}
						tvAvgGoingOnSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
						chart.setStartTime(getString(R.string.sleep_hour_2, hour, minute));
					} else {
						if (startTime / 60 == 24) {
							hour = HeartUtils.formatTwoDigits(0);
						} else {
							hour = HeartUtils.formatTwoDigits(startTime / 60);
						}
						tvAvgGoingOnSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
						chart.setStartTime(getString(R.string.sleep_hour_2, hour, minute));
					}

				}
			} else {
				tvAvgGoingOnSleepTime.setText(getString(R.string.sleep_hour_2, "0", "0"));
				chart.setStartTime(getString(R.string.sleep_hour_2, "0", "0"));
			}
			// 退出睡眠时间
			if (map.get("END_TIME") != null) {
				// Same hour rules as the start time: 420 shows 07:00 in either form, and 1440
				// shows 00:00.
				int endMinute = (int) HeartUtils.parseDoubleOrDefault(map
						.get("END_TIME").toString(), 0);
				String hour = "";
				String minute = HeartUtils.formatTwoDigits(endMinute % 60);
				if (use24Hour) {
					
					int timeInt = endMinute / 60;
					if(timeInt == 24){
						timeInt = 0;
					}
					hour = HeartUtils.formatTwoDigits(timeInt);
					
					tvAvgGoingUpSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
					chart.setEndTime(getString(R.string.sleep_hour_2, hour, minute));
				} else {
					if (endMinute / 60 > 12) {
						int temp = endMinute / 60 - 12;
						if (temp == 12) {
							temp = 0;
						}
						hour = HeartUtils.formatTwoDigits(temp);
						tvAvgGoingUpSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
						chart.setEndTime(getString(R.string.sleep_hour_2, hour, minute));
					} else {
						
						int timeInt = endMinute / 60;
						if(timeInt == 24){
							timeInt = 0;
						}
						hour = HeartUtils.formatTwoDigits(timeInt);
						
						tvAvgGoingUpSleepTime.setText(getString(R.string.sleep_hour_2, hour, minute));
						chart.setEndTime(getString(R.string.sleep_hour_2, hour, minute));
					}
				}
			} else {
				tvAvgGoingUpSleepTime.setText(getString(R.string.sleep_hour_2, "0", "0"));
				chart.setEndTime(getString(R.string.sleep_hour_2, "0", "0"));
			}

			// 总分
			if (map.get("POINT") != null) {
				// The score reuses the same variable; a missing POINT means 0 and all stars empty.
				seconds = (int) HeartUtils.parseDoubleOrDefault(map.get("POINT")
						.toString(), 0);
			} else {
				seconds = 0;
			}
			sleepPoint.setText(String.valueOf(seconds));
			setStar(seconds);

			// Without y_point the earlier list stays and is drawn again.
			if (map.get("y_point") != null) {
				yPointList = (List<HashMap<String, Integer>>) map.get("y_point");
				
			}

		}
		// Runs even when the reply object is not a map, redrawing whatever list is held.
		refreshChart();
		// Stamped after drawing, so the 500 ms window counts from the end of this update.
		lastUpdateTime = System.currentTimeMillis();
	}

	// Fills the chart scale from the sleep segments, or shows the no-data layout
	private void refreshChart() {
		// An empty list is replaced by 30 type-1 entries at offset 0 so the chart still has arrays
		// to draw. The no-data layout then shows, which also stops press labels.
		if (yPointList.size() == 0) {
			yType = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
			yOffset = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

			layout_404_RL.setVisibility(View.VISIBLE);
			infoToYou.setVisibility(View.INVISIBLE);
		} else {
			yType = new int[yPointList.size()];
			yOffset = new int[yPointList.size()];

			// Type and offset for each index come from the same map, so the two arrays stay
			// aligned.
			for (int i = 0; i < yPointList.size(); i++) {
				HashMap<String, Integer> map = yPointList.get(i);
				yType[i] = map.get("type");
				yOffset[i] = map.get("offset");

			}
			layout_404_RL.setVisibility(View.GONE);
			infoToYou.setVisibility(View.VISIBLE);
		}

		// Both arrays reach the chart before the invalidate in onRefreshComplete, so the redraw
		// sees them together.
		chart.setyScale(yOffset);
		chart.setyTypes(yType);
		onRefreshComplete();
	}

	/**
	 * Only redraws the chart; it does not reload any data.
	 */
	public void onRefreshComplete() {
		chart.invalidate();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void showInfoDialog() {

		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.fragment_sleep_info, null);
		final android.app.AlertDialog infoDialog = new android.app.AlertDialog.Builder(
				getActivity()).create();
		// The dialog is shown only while the activity is not finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			infoDialog.show();
		}
		infoDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// The inflated layout is set on the dialog's window, replacing the builder's empty
		// content.
		infoDialog.getWindow().setContentView(layout);
		ImageButton btn_off = (ImageButton) layout.findViewById(R.id.btn_off);
		WebView info_web = (WebView) layout.findViewById(R.id.info_web);
		WebSettings settings = info_web.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		// JavaScript is enabled so the bundled page can call getdata through the djsi bridge. The
		// transparent background lets the blurred window show through.
		settings.setJavaScriptEnabled(true);
		info_web.setBackgroundColor(Color.argb(0, 0, 0, 0));
		info_web.addJavascriptInterface(new DemoJavaScriptInterface(), "djsi");
		info_web.loadUrl("file:///android_asset/html/sleep_information.html");
		info_web.setWebChromeClient(new WebChromeClient());
		btn_off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				infoDialog.dismiss();
			}
		});

	}

	/**
	 * Inner class so getdata can reach the fragment's resources.
	 */
	public class DemoJavaScriptInterface {

		DemoJavaScriptInterface() {
		}

		// Supplies the localized texts of the sleep information page
		@JavascriptInterface
		public String getdata(String key) {
			// Keys other than title, content, formula and left all get the formula value text;
			// left returns the literal rtl.
			if (key.equals("title")) {
				return getResources().getString(R.string.sleep_info_title);
			} else if (key.equals("content")) {
				return getResources().getString(R.string.sleep_info_content);
			} else if (key.equals("formula")) {
				return getResources().getString(R.string.sleep_info_formula);
			} else if (key.equals("left")) {
				return "rtl";
			}
			return getResources().getString(R.string.sleep_info_formulaValue);

		}
	}

	private void requestSleepStatus(final String date) {

		// Sends the date under the day key as CMD_GET_SLEEP_STATUS from this mediator.
		// registNotifications must already have paired that name with SleepStatusCmd, and the
		// answer arrives as RES_GET_SLEEP_STATUS.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("data_value", date);
		map.put("key", "TAG_DATE_DAY");
		INotification note = new Notification(
				"CMD_GET_SLEEP_STATUS", mediatorName, map);
		sendNotification(note);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.info:
			showInfoDialog();
			break;
		default:
			break;

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads on showing again, since delayed refreshes are skipped while the fragment is not
		// visible.
		if (!hidden) {
			requestSleepStatus(tempDate);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset so the reply to this request passes the 500 ms check.
		lastUpdateTime = 0;
		if (isVisible()) {
			requestSleepStatus(tempDate);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// initView reads this back under the same key.
		outState.putString("dateValue", tempDate);
	}

	@Override
	public void registNotifications() {
		// Pairs the request name with SleepStatusCmd; removeNotifications unregisters the same
		// name.
		registNotification("CMD_GET_SLEEP_STATUS", new SleepStatusCmd());

	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GET_SLEEP_STATUS");
	}

}
