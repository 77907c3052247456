package com.normevia.heart.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.normevia.heart.AppRun;
import com.normevia.heart.R;
import com.normevia.heart.adapter.ActivityAdapter;
import com.normevia.heart.model.ItemEntry;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.BarChartView;
import com.normevia.heart.ui.BraceletWebView;
import com.normevia.heart.ui.NewWeekView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The band's data synced into the database, shown on Home and the detail screens,
 * and uploaded. The stand-in band holds two days: yesterday's and today's sport segments, the
 * nights before them, and hourly heart rate.
 */
public class BandDataJobsTest extends JobsBase {
	final LocalDate today = LocalDate.now();
	final LocalDate yesterday = today.minusDays(1);

	/** The band's memory: two days of steps, sport segments, sleep and hourly heart rate. */
	void giveTwoDays() {
		LocalDate t = today, y = yesterday, z = today.minusDays(2);
		band.setDayTotals(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), 5000, 200, 4200, 78);
		segment(y, 420, 480, 150, 4000, 2800);
		segment(y, 1080, 1140, 100, 2500, 1700);
		segment(t, 480, 540, 120, 3000, 2100);
		segment(t, 600, 618, 80, 2000, 1400);
		// the night into yesterday: 23:30 to 05:30, deep 30 + 130, light 200
		sleep(z, 1, 1410, 1410, 0);
		sleep(z, 3, 1410, 1440, 30);
		sleep(y, 4, 0, 200, 200);
		sleep(y, 3, 200, 330, 130);
		sleep(y, 2, 330, 330, 0);
		// the night into today: 23:00 to 06:30, deep 120 + 90, light 60 + 180
		sleep(y, 1, 1380, 1380, 0);
		sleep(y, 4, 1380, 1440, 60);
		sleep(t, 3, 0, 120, 120);
		sleep(t, 4, 120, 300, 180);
		sleep(t, 3, 300, 390, 90);
		sleep(t, 2, 390, 390, 0);
		// hourly heart rate: minutes in the zones of HRmax 180 (90-126, 127-144, 145-162, above)
		hour(y, 8, 30, 100, 30, 70);
		hour(y, 9, 20, 135, 40, 80);
		hour(t, 9, 30, 100, 15, 130, 15, 70);
		hour(t, 10, 10, 150, 5, 170, 45, 80);
	}

	void segment(LocalDate d, int start, int end, int kcal, int steps, int metres) {
		band.addSportSegment(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 1, start, end, kcal, steps, metres, 0);
	}

	void sleep(LocalDate d, int type, int start, int end, int activity) {
		band.addSleepSegment(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), type, start, end, activity);
	}

	/** runs of (minutes, bpm); each run alternates bpm and bpm+1 so that no run is a flat line */
	void hour(LocalDate d, int hour, int... runs) {
		int[] bpm = new int[60];
		int m = 0;
		for (int i = 0; i < runs.length; i += 2) {
			for (int k = 0; k < runs[i]; k++, m++) {
				bpm[m] = runs[i + 1] + (m % 2);
			}
		}
		band.addHourlyHeartRate(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), hour, bpm);
	}

	/** From the launcher to Home with the band, which holds the two days, bound and connected; the two days stored. */
	void launchSynced() {
		band = run.startBand("I7S", ADDRESS);
		band.setFirmware("I7", "1.0.0.1");
		giveTwoDays();
		run.bindBand(band);
		launchConnected();
		run.await("segments stored", () -> run.app.getDatabase().findAll(TbV3SleepModel.class).size() == 11
				&& run.app.getDatabase().findAll(TbV3SportModel.class).size() == 4);
		run.click(R.id.refresh_data);
		run.await("hourly heart rate stored", () -> run.app.getDatabase().findAll(TbV3HeartRateHourModel.class).size() == 4);
		run.idleInRealTime(1000);
	}

	boolean inThisWeek(LocalDate d) {
		return !d.isBefore(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)));
	}

	boolean inThisMonth(LocalDate d) {
		return d.getMonth() == today.getMonth();
	}

	/** A fragment of the screen in front, by its tag. */
	Fragment detailFragment(String tag) {
		return ((FragmentActivity) run.current).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The week/month tabs of the detail screens (a NewWeekView). */
	void tapPeriodTab(int index) {
		ViewGroup tabs = AppRun.find(run.current.getWindow().getDecorView(), NewWeekView.class);
		assertTrue(tabs.getChildAt(index).performClick());
		run.idleInRealTime(1500);
	}

	/** The chart is drawn on screen, then the user taps at x. */
	static void drawAndTap(View chart, float x) {
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		float y = chart.getHeight() / 2f;
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A view the user sees on the screen in front. */
	View shown(int id) {
		View view = run.current.findViewById(id);
		assertTrue(run.current.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
		return view;
	}

	/** A pane of the Home tab (TAG_BOTTOM_SPORT, TAG_BOTTOM_SLEEP, TAG_BOTTOM_HEART). */
	Fragment homePane(String tag) {
		Fragment home = ((FragmentActivity) run.current).getSupportFragmentManager().findFragmentByTag("TAG_HOME");
		return home.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** Taps a view of that pane, as a user does. */
	void tap(Fragment pane, int id) {
		View view = pane.getView().findViewById(id);
		assertTrue(view.isShown());
		assertTrue(view.performClick());
		run.idleInRealTime(500);
	}

	/** The info page the app opened: its address and what its script reads through djsi.getdata(key). */
	String infoPage(String key) throws Exception {
		WebView page = (WebView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.info_web);
		Object djsi = shadowOf(page).getJavascriptInterface("djsi");
		return shadowOf(page).getLastLoadedUrl() + " " + djsi.getClass().getMethod("getdata", String.class).invoke(djsi, key);
	}

	String day(LocalDate d) {
		return d.toString();
	}

	/** The home sport pane's line chart: one value an hour. */
	float[] sportLine() {
		LineChart chart = (LineChart) homePane("TAG_BOTTOM_SPORT").getView().findViewById(R.id.home_sport_chart);
		LineData data = ReflectionHelpers.getField(chart, "data");
		float[] values = new float[data.getDataSet().getYVals().size()];
		for (Entry e : data.getDataSet().getYVals()) {
			values[e.getXIndex()] = e.getVal();
		}
		return values;
	}

	/** The records of one answer, reaching the app together (its main thread busy while the band sends), are stored in the band's order: the Me tab's sleep is the two nights' average, of 6 h and 7 h 30. */
	@Test
	public void recordsOfOneAnswerAreStoredInTheBandsOrder() throws Exception {
		band = run.startBand("I7S", ADDRESS);
		giveTwoDays();
		run.bindBand(band);
		launchConnected();
		run.await("the segment query", () -> !band.getReceivedFrames(0x28).isEmpty());
		Thread.sleep(1000);
		run.await("sleep stored", () -> run.app.getDatabase().findAll(TbV3SleepModel.class).size() == 11);
		StringBuilder stored = new StringBuilder();
		for (TbV3SleepModel sleep : run.app.getDatabase().findAll(TbV3SleepModel.class)) {
			stored.append(sleep.getStart_time()).append('/').append(sleep.getSleep_type()).append(' ');
		}
		assertEquals("1410/1 1410/3 0/4 200/3 330/2 1380/1 1380/4 0/3 120/4 300/3 390/2 ", stored.toString());
		run.click(R.id.cameraButton);
		run.await("the Me tab's totals", () -> run.text(R.id.tvSleepValue).length() > 0);
		assertEquals("6 h 45 min", run.text(R.id.tvSleepValue));
	}

	@Test
	public void homeShowsTheSyncedDaysPaneByPane() throws Exception {
		// the sync after connecting (day totals 0x29, segments 0x28) and the user's (0x29, hourly heart rate 0x53)
		launchSynced();
		assertEquals(2, run.app.getDatabase().findAll(TbV3SportTotalModel.class).size());
		assertEquals(1, band.getReceivedFrames(0x53).size());

		// today: the band's totals, the hourly line of the segments (08:00 3000 steps, 10:00 2000)
		assertEquals(day(today), run.text(R.id.title));
		assertEquals("5000", run.text(R.id.tvBottomTextStep));
		assertEquals("4.2 km", run.text(R.id.tvBottomTextDistance));
		assertEquals("200 kcal", run.text(R.id.tvBottomTextCal));
		assertEquals("1.3 h", run.text(R.id.tvBottomTextTime));
		float[] line = new float[24];
		line[8] = 3000;
		line[10] = 2000;
		assertArrayEquals(line, sportLine(), 0);
		assertEquals(View.GONE, run.current.findViewById(R.id.nextButton).getVisibility());

		// yesterday: totals summed from its segments (4000 + 2500 steps, 150 + 100 kcal, 60 + 60 min)
		run.click(R.id.preButton);
		run.idleInRealTime(1000);
		assertEquals(day(yesterday), run.text(R.id.title));
		assertEquals("6500", run.text(R.id.tvBottomTextStep));
		assertEquals("4.5 km", run.text(R.id.tvBottomTextDistance));
		assertEquals("250 kcal", run.text(R.id.tvBottomTextCal));
		assertEquals("2.0 h", run.text(R.id.tvBottomTextTime));
		shown(R.id.nextButton);

		// the day before: nothing stored, the empty state
		run.click(R.id.preButton);
		run.idleInRealTime(1000);
		shown(R.id.sport_null_data);
		assertEquals("0", run.text(R.id.tvBottomTextStep));
		run.click(R.id.nextButton);
		run.idleInRealTime(1000);
		run.click(R.id.nextButton);
		run.idleInRealTime(1000);
		assertEquals(day(today), run.text(R.id.title));
		assertEquals("5000", run.text(R.id.tvBottomTextStep));
		assertEquals(View.GONE, run.current.findViewById(R.id.nextButton).getVisibility());

		// the sleep pane: the night into today, 23:00 to 06:30 (450 min), deep 120 + 90, light 60 + 180
		run.click(R.id.rbSleepRadioButton);
		run.idleInRealTime(1000);
		assertEquals("07:30", run.text(R.id.tvAvgSleepTime));
		assertEquals("03:30", run.text(R.id.tvAvgDeepTime));
		assertEquals("04:00", run.text(R.id.tvAvgLightTime));
		assertEquals("11:00", run.text(R.id.tvAvgGoingOnSleepTime));
		assertEquals("06:30", run.text(R.id.tvAvgGoingUpSleepTime));
		assertEquals("98", run.text(R.id.sleepPoint));
		tap(homePane("TAG_BOTTOM_SLEEP"), R.id.info);
		assertEquals("file:///android_asset/html/sleep_information.html "
				+ run.app.getString(R.string.sleep_info_title), infoPage("title"));
		ShadowDialog.getLatestDialog().dismiss();
		// the night into yesterday, 23:30 to 05:30 (360 min), deep 30 + 130, light 200
		run.click(R.id.preButton);
		run.idleInRealTime(1000);
		assertEquals("06:00", run.text(R.id.tvAvgSleepTime));
		assertEquals("02:40", run.text(R.id.tvAvgDeepTime));
		assertEquals("03:20", run.text(R.id.tvAvgLightTime));
		assertEquals("11:30", run.text(R.id.tvAvgGoingOnSleepTime));
		assertEquals("05:30", run.text(R.id.tvAvgGoingUpSleepTime));
		run.click(R.id.nextButton);
		run.idleInRealTime(1000);

		openHeartPane();
		// today's minutes by zone of HRmax 180: 30 at 100, 15 at 130, 10 at 150, 5 at 170
		assertEquals("0 h 30 min", run.text(R.id.aerobic_exercise_data));
		assertEquals("0 h 15 min", run.text(R.id.anaerobic_exercise_data));
		assertEquals("0 h 10 min", run.text(R.id.cardio_pulmonary_exercise_data));
		assertEquals("0 h 5 min", run.text(R.id.heart_rate_alarm_data));
		List<Integer> minutes = ReflectionHelpers.getField(run.current.findViewById(R.id.heart_layout), "dataList");
		assertEquals(24 * 60, minutes.size());
		assertEquals(100, (int) minutes.get(9 * 60));
		assertEquals(171, (int) minutes.get(10 * 60 + 11));
		tap(homePane("TAG_BOTTOM_HEART"), R.id.info);
		assertEquals("file:///android_asset/html/Heart_information.html "
				+ run.app.getString(R.string.heart_info_title), infoPage("title"));
		ShadowDialog.getLatestDialog().dismiss();
		// yesterday: 30 at 100, 20 at 135
		run.click(R.id.preButton);
		run.idleInRealTime(1000);
		assertEquals("0 h 30 min", run.text(R.id.aerobic_exercise_data));
		assertEquals("0 h 20 min", run.text(R.id.anaerobic_exercise_data));
		assertEquals("0 h 0 min", run.text(R.id.cardio_pulmonary_exercise_data));
	}

	@Test
	public void sportDetailShowsWeekAndMonthAndOpensATappedDay() throws Exception {
		launchSynced();
		Activity home = run.current;
		run.click(R.id.ivRight);
		run.follow();
		run.stop(home);
		run.idleInRealTime(1500);

		// this week: today's 5000 steps, 200 kcal, 4200 m, 78 min, and yesterday's 6500, 250, 4500, 120
		boolean both = inThisWeek(yesterday);
		assertEquals((both ? 11500 : 5000) + " ", run.text(R.id.tv_avgStep));
		assertEquals(both ? "3.3 h" : "1.3 h", run.text(R.id.tv_avgTime));
		assertEquals(both ? "8.7 km" : "4.2 km", run.text(R.id.total_distance));
		assertEquals(both ? "450 kcal" : "200 kcal", run.text(R.id.total_Calorie));
		// one bar a weekday, Sunday first, the step goal (8000) at 0.6 of the height
		float[] bars = ReflectionHelpers.getField(detailFragment("TAG_TOP_WEEK_DATA").getView().findViewById(R.id.barchart), "values");
		int t = today.getDayOfWeek().getValue() % 7, y = yesterday.getDayOfWeek().getValue() % 7;
		assertEquals(5000 / (8000 / 0.6f), bars[t], 0.001);
		assertEquals(both ? 6500 / (8000 / 0.6f) : 0, bars[y], 0.001);

		// the metric: distance, its goal 8000 steps / 2000 = 4 km at 0.6 of the height
		run.click(R.id.total_distance);
		run.idleInRealTime(1500);
		bars = ReflectionHelpers.getField(detailFragment("TAG_TOP_WEEK_DATA").getView().findViewById(R.id.barchart), "values");
		assertEquals(4200 / (4000 / 0.6f), bars[t], 0.001);

		// the metric: calories
		run.click(R.id.total_Calorie);
		run.idleInRealTime(1500);
		assertEquals(run.app.getResources().getColor(R.color.deep_yellow), ((TextView) run.current.findViewById(R.id.total_Calorie)).getCurrentTextColor());
		bars = ReflectionHelpers.getField(detailFragment("TAG_TOP_WEEK_DATA").getView().findViewById(R.id.barchart), "values");
		if (both) {
			assertEquals(250 / 200f, bars[y] / bars[t], 0.001);
		}

		// the month: its totals and one bar a day, in calories
		tapPeriodTab(1);
		boolean month = inThisMonth(yesterday);
		assertEquals(String.format("%02d.%d", today.getMonthValue(), today.getYear()), run.text(R.id.title));
		assertEquals((month ? 11500 : 5000) + " ", run.text(R.id.tv_avgStep));
		assertEquals(month ? "450 kcal" : "200 kcal", run.text(R.id.total_Calorie));
		Fragment monthView = detailFragment("TAG_TOP_MONTH_DATA");
		BarChartView monthChart = (BarChartView) monthView.getView().findViewById(R.id.chart);
		assertEquals(today.getDayOfMonth(), monthChart.getItems().length);
		assertEquals(200f, ReflectionHelpers.getField(monthChart.getItems()[today.getDayOfMonth() - 1], "value"), 0);
		LocalDate tapped = month ? yesterday : today;
		if (month) {
			assertEquals(250f, ReflectionHelpers.getField(monthChart.getItems()[yesterday.getDayOfMonth() - 1], "value"), 0);
		}
		run.click(R.id.total_distance);
		run.idleInRealTime(1500);
		assertEquals(4000, (int) ReflectionHelpers.getField(monthChart, "referenceValue"));

		// a tapped day opens on Home
		monthChart.draw(new Canvas(Bitmap.createBitmap(monthChart.getWidth(), monthChart.getHeight(), Bitmap.Config.ARGB_8888)));
		List<HashMap<String, Float>> bounds = ReflectionHelpers.getField(monthChart, "itemBounds");
		float scroll = ReflectionHelpers.getField(monthChart, "scrollOffset");
		HashMap<String, Float> bar = bounds.get(tapped.getDayOfMonth() - 1);
		drawAndTap(monthChart, (bar.get("leftX") + bar.get("rightX")) / 2 - scroll);
		run.idleInRealTime(500);
		assertTrue(run.current.isFinishing());
		run.backTo(home);
		run.idleInRealTime(1500);
		assertEquals(day(tapped), run.text(R.id.title));
		assertEquals(month ? "6500" : "5000", run.text(R.id.tvBottomTextStep));
	}

	/** Taps preButton as a person does: the figures of the period before come from a command's thread; waits until the field with that id shows them. */
	private void stepBack(int figuresId) {
		int[] shown = {0};
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
				shown[0]++;
			}

			public void afterTextChanged(Editable text) {
			}
		};
		TextView figures = (TextView) run.current.findViewById(figuresId);
		figures.addTextChangedListener(watcher);
		run.click(R.id.preButton);
		run.await("the figures of the period before", () -> shown[0] > 0);
		figures.removeTextChangedListener(watcher);
	}

	@Test
	public void aWeekOfLastYearShowsItsDays() {
		// the nearest week wholly in last year, that many weeks back; a walk on its Wednesday and
		// the night into it, 23:00 to 06:00, all deep
		LocalDate week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		int back = 0;
		for (; week.plusDays(6).getYear() == today.getYear(); back++) {
			week = week.minusWeeks(1);
		}
		band = run.startBand("I7S", ADDRESS);
		band.setFirmware("I7", "1.0.0.1");
		segment(week.plusDays(3), 480, 540, 120, 3000, 2100);
		sleep(week.plusDays(2), 1, 1380, 1380, 0);
		sleep(week.plusDays(2), 3, 1380, 1440, 60);
		sleep(week.plusDays(3), 3, 0, 360, 360);
		sleep(week.plusDays(3), 2, 360, 360, 0);
		run.bindBand(band);
		launchConnected();
		run.await("the walk and the night stored", () -> run.app.getDatabase().findAll(TbV3SportModel.class).size() == 1
				&& run.app.getDatabase().findAll(TbV3SleepModel.class).size() == 4);
		Activity home = run.current;
		run.click(R.id.ivRight);
		run.follow();
		run.await("the week's figures", () -> run.text(R.id.tv_avgStep).length() > 0);
		for (int i = 0; i < back; i++) {
			stepBack(R.id.tv_avgStep);
		}
		assertEquals("3000 ", run.text(R.id.tv_avgStep));

		// the sleep detail, stepped back as far (each step more than a second after the one before:
		// quicker taps are ignored)
		run.back();
		run.closeFinished();
		run.backTo(home);
		run.click(R.id.rbSleepRadioButton);
		run.idleInRealTime(1000);
		run.click(R.id.ivRight);
		run.follow();
		run.await("the week's figures", () -> run.text(R.id.sleepAverage).length() > 0);
		for (int i = 0; i < back; i++) {
			run.idleInRealTime(1100);
			stepBack(R.id.sleepAverage);
		}
		assertEquals("07:00", run.text(R.id.sleepAverage));
		View chart = detailFragment("TAG_TOP_WEEK_DATA").getView().findViewById(R.id.sleep_week_chart);
		assertEquals(7f, ((float[]) ReflectionHelpers.getField(chart, "barHeights"))[3], 0);
	}

	@Test
	public void sleepDetailShowsWeekAndMonthAndOpensATappedDay() throws Exception {
		launchSynced();
		Activity home = run.current;
		run.click(R.id.rbSleepRadioButton);
		run.idleInRealTime(1000);
		run.click(R.id.ivRight);
		run.follow();
		run.stop(home);
		run.idleInRealTime(1500);

		// this week's nights: into yesterday 360 min (deep 160, light 200), into today 450 (210, 240)
		boolean both = inThisWeek(yesterday);
		assertEquals(both ? "06:45" : "07:30", run.text(R.id.sleepAverage));
		assertEquals(both ? "03:05" : "03:30", run.text(R.id.sleepDeep));
		assertEquals(both ? "03:40" : "04:00", run.text(R.id.sleepLight));
		assertEquals("07:30", run.text(R.id.sleepMost));
		assertEquals(both ? "06:00" : "07:30", run.text(R.id.sleepLeast));
		View chart = detailFragment("TAG_TOP_WEEK_DATA").getView().findViewById(R.id.sleep_week_chart);
		float[] hours = ReflectionHelpers.getField(chart, "barHeights");
		int t = today.getDayOfWeek().getValue() % 7, y = yesterday.getDayOfWeek().getValue() % 7;
		assertEquals(7.5f, hours[t], 0);
		assertEquals(both ? 6f : 0f, hours[y], 0);

		// the month: average bedtime 23:15 and wake-up 06:00 of the two nights
		tapPeriodTab(1);
		boolean month = inThisMonth(yesterday);
		assertEquals(String.format("%02d.%d", today.getMonthValue(), today.getYear()), run.text(R.id.title));
		assertEquals(month ? "06:45" : "07:30", run.text(R.id.sleepAverage));
		assertEquals(month ? "23:15" : "23:00", run.text(R.id.sleepToA));
		assertEquals(month ? "06:00" : "06:30", run.text(R.id.sleepUpA));

		// the month's chart flung back, then held by the next touch: it stops where it is
		View monthChart = detailFragment("TAG_TOP_MONTH_DATA").getView().findViewById(R.id.chart);
		monthChart.draw(new Canvas(Bitmap.createBitmap(monthChart.getWidth(), monthChart.getHeight(), Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < 4; i++) {
			monthChart.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100 + 60 * i, 10, 0));
		}
		monthChart.dispatchTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 280, 10, 0));
		monthChart.dispatchTouchEvent(MotionEvent.obtain(5, 5, MotionEvent.ACTION_DOWN, 280, 10, 0));
		float held = ReflectionHelpers.getField(monthChart, "scrollOffset");
		Thread.sleep(200);
		assertEquals(held, ReflectionHelpers.<Float>getField(monthChart, "scrollOffset"), 0);
		monthChart.dispatchTouchEvent(MotionEvent.obtain(5, 6, MotionEvent.ACTION_UP, 340, 10, 0));

		// back on the week, the user taps a day: Home opens it in the sleep pane
		tapPeriodTab(0);
		LocalDate tapped = both ? yesterday : today;
		int bar = tapped.getDayOfWeek().getValue() % 7;
		float slot = chart.getWidth() / 15f;
		drawAndTap(chart, slot * (2 * bar + 1) + slot / 2);
		run.idleInRealTime(500);
		assertTrue(run.current.isFinishing());
		run.backTo(home);
		run.idleInRealTime(1500);
		assertEquals(day(tapped), run.text(R.id.title));
		assertEquals(both ? "06:00" : "07:30", run.text(R.id.tvAvgSleepTime));
	}

	/**
	 * Home's heart pane, offered for a band whose model has heart rate (I7): the device tab asks the
	 * band for its model (0x00); back on Home the heart tab shows.
	 */
	void openHeartPane() {
		run.click(R.id.hisstoryButton);
		run.idleInRealTime(2000);
		run.click(R.id.dayButton);
		shown(R.id.rbHeartRadioButton);
		run.click(R.id.rbHeartRadioButton);
		run.idleInRealTime(1000);
	}

	@Test
	public void heartDetailShowsTheDayChartTheHistoryAndADaysZones() throws Exception {
		launchSynced();
		openHeartPane();
		run.click(R.id.ivRight);
		run.follow();
		run.idleInRealTime(1000);
		// today's minute chart: 09:00 at 100 bpm
		assertEquals(today.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), run.text(R.id.title));
		List<Integer> minutes = ReflectionHelpers.getField(run.current.findViewById(R.id.heart_chart_details), "dataList");
		assertEquals(100, (int) minutes.get(9 * 60));
		// the history lists the earlier days with heart rate: yesterday
		ListView history = (ListView) shown(R.id.heart_listView);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals(yesterday.format(DateTimeFormatter.BASIC_ISO_DATE), ((ItemEntry) history.getAdapter().getItem(0)).getName());
		// the day before: yesterday's chart, 08:00 at 100 bpm, 09:00 at 135
		run.click(R.id.preButton);
		run.idleInRealTime(1000);
		assertEquals(yesterday.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), run.text(R.id.title));
		minutes = ReflectionHelpers.getField(run.current.findViewById(R.id.heart_chart_details), "dataList");
		assertEquals(100, (int) minutes.get(8 * 60));
		assertEquals(135, (int) minutes.get(9 * 60));
		// a history row opens the day's zones: 30 min at 100, 20 at 135
		assertTrue(shadowOf(history).performItemClick(0));
		run.follow();
		run.idleInRealTime(500);
		assertEquals(yesterday.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), run.text(R.id.detail_title));
		assertEquals("0 h 30 min", run.text(R.id.aerobic_exercise_data));
		assertEquals("0 h 20 min", run.text(R.id.anaerobic_exercise_data));
		assertEquals("0 h 0 min", run.text(R.id.cardio_pulmonary_exercise_data));
		assertEquals("0 h 0 min", run.text(R.id.heart_rate_alarm_data));
	}

	@Test
	public void heartZoneCardAndWebChartShowTheDaysFigures() throws Exception {
		launchSynced();
		// two workouts the band reports: minutes in zones 1-5
		band.pushHeartRateSession(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 1, 0, 30, 180,
				new int[]{12, 8, 5, 0, 0}, new int[]{110, 130, 150, 0, 0});
		band.pushHeartRateSession(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 1, 0, 20, 120,
				new int[]{10, 4, 0, 3, 1}, new int[]{105, 128, 0, 168, 175});
		run.await("workouts stored", () -> run.app.getDatabase().findAll(TbV3HeartRateModel.class).size() == 2);
		openHeartPane();
		run.click(R.id.ivRight);
		run.follow();
		run.idleInRealTime(1500);

		// the zone card on the heart detail: today's minutes in zone 1 (12 + 10) of a 180-minute goal
		assertEquals(run.app.getString(R.string.you_yang_sport), run.text(R.id.tvHeartTip));
		assertEquals("22", run.text(R.id.tvHeartNum));
		// a tap flips it to zone 2: 8 + 4
		run.click(R.id.fanZhuanView);
		run.idleInRealTime(1500);
		assertEquals(run.app.getString(R.string.wu_yang_sport), run.text(R.id.tvHeartTip));
		assertEquals("12", run.text(R.id.tvHeartNum));

		// the web chart: the page, then the day's kcal an hour handed to its start(...)
		BraceletWebView web = (BraceletWebView) shown(R.id.webView);
		assertEquals("file:///android_asset/html/area_sport.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(webChart(8, 120, 10, 80), shadowOf(web).getLastLoadedUrl());

		// the day before: no workouts in zone 2, yesterday's kcal (07:00 150, 18:00 100)
		run.click(R.id.preButton);
		run.idleInRealTime(1500);
		assertEquals("0", run.text(R.id.tvHeartNum));
		assertEquals(webChart(7, 150, 18, 100), shadowOf(web).getLastLoadedUrl());
	}

	/** The start(...) call of the web chart: 24 hours, kcal in two of them. */
	static String webChart(int hour1, int kcal1, int hour2, int kcal2) {
		StringBuilder values = new StringBuilder();
		for (int h = 0; h < 24; h++) {
			values.append(h == 0 ? "" : ",").append(h == hour1 ? kcal1 + ".0" : h == hour2 ? kcal2 + ".0" : "0.0");
		}
		return "javascript:start(['0', '1', '2','3', '4', '5','6', '7', '8','9', '10', '11','12', '13', '14','15', '16', '17',"
				+ "'18', '19', '20','21', '22', '23'],[" + values + "],'KCals','Kcal','#1893B4',':00')";
	}

	@Test
	public void activityPagesThroughSegmentsTenAtATime() throws Exception {
		band = run.startBand("I7S", ADDRESS);
		band.setFirmware("I7", "1.0.0.1");
		// the day before yesterday and yesterday: six half-hour walks each
		LocalDate before = today.minusDays(2);
		for (int i = 0; i < 6; i++) {
			segment(before, 360 + 60 * i, 390 + 60 * i, 60 + i, 1000, 700);
		}
		for (int i = 0; i < 6; i++) {
			segment(yesterday, 360 + 60 * i, 390 + 60 * i, 100 + i, 2000, 1400);
		}
		band.setDayTotals(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 5000, 200, 3500, 90);
		run.bindBand(band);
		launch();
		run.await("segments stored", () -> run.app.getDatabase().findAll(TbV3SportModel.class).size() == 12
				&& run.app.getDatabase().findAll(TbV3SportTotalModel.class).size() == 3);
		run.idleInRealTime(1000);

		// the activity tab: the calories of all stored days (200 + 100..105 + 60..65), then the
		// walks newest first, ten
		run.click(R.id.sleepButton);
		run.idleInRealTime(1500);
		assertEquals("1190 kcal", run.text(R.id.total_Calorie));
		ViewPager pager = (ViewPager) shown(R.id.viewpager);
		ActivityAdapter pages = (ActivityAdapter) pager.getAdapter();
		assertEquals(10, pages.getCount());
		assertEquals("105.0 kcal", walk(pages, pager, 0));
		// swiped towards the end of the first ten: the next ten are asked for, the last two come
		for (int i = 1; i <= 8; i++) {
			pager.setCurrentItem(i);
			run.idleInRealTime(300);
		}
		run.idleInRealTime(1000);
		assertEquals(12, pages.getCount());
		assertEquals("61.0 kcal", walk(pages, pager, 10));
		assertEquals("60.0 kcal", walk(pages, pager, 11));
	}

	/** A page of the activity carousel: its calories. */
	static String walk(ActivityAdapter pages, ViewPager pager, int position) {
		return ((TextView) pages.getView(position, null, pager).findViewById(R.id.tvCalorie)).getText().toString();
	}

	@Test
	public void everyStoredRecordIsUploaded() throws Exception {
		launchSynced();
		band.pushHeartRateSession(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 1, 0, 30, 180,
				new int[]{12, 8, 5, 0, 0}, new int[]{110, 130, 150, 0, 0});
		run.await("workout stored", () -> run.app.getDatabase().findAll(TbV3HeartRateModel.class).size() == 1);
		run.idleInRealTime(2000);
		String addr = "C0FFEE123456";

		// the day totals, as stored last: today's from the band, yesterday's summed from its segments
		List<Map<String, String>> days = run.server.uploads("linksmart_day_sport");
		for (TbV3SportTotalModel total : run.app.getDatabase().findAll(TbV3SportTotalModel.class)) {
			Map<String, String> last = null;
			for (Map<String, String> up : days) {
				if (up.get("Day").equals(String.valueOf(total.getDay()))) {
					last = up;
				}
			}
			assertEquals(addr, last.get("BT_addr"));
			assertEquals("I7S", last.get("Band_name"));
			assertEquals(String.valueOf((int) total.getSportSteps()), last.get("steps"));
			assertEquals(String.valueOf(total.getSportDistances()), last.get("Distance"));
			assertEquals(String.valueOf(total.getSportCalories()), last.get("Calorie"));
		}
		assertEquals("5000 6500", sent(days, today, "steps") + " " + sent(days, yesterday, "steps"));

		// each segment, each sleep record, each hour, the workout
		for (TbV3SportModel sport : run.app.getDatabase().findAll(TbV3SportModel.class)) {
			assertTrue(sport.getStart_time() + " not uploaded", uploaded("linksmart_sport", "Day", sport.getDay(),
					"Start_time", sport.getStart_time(), "End_time", sport.getEnd_time(), "Calorie", sport.getCalorie()));
		}
		assertTrue(uploaded("linksmart_sport", "Day", yesterday.getDayOfMonth(), "Start_time", 420, "Steps", 4000, "Distance", 2800.0, "Activity", 60));
		List<TbV3SleepModel> nights = run.app.getDatabase().findAll(TbV3SleepModel.class);
		assertEquals(nights.size(), run.server.uploads("linksmart_sleep").size());
		for (TbV3SleepModel sleep : nights) {
			assertTrue(uploaded("linksmart_sleep", "BT_addr", addr, "Day", sleep.getDay(), "Start_time", sleep.getStart_time(),
					"End_time", sleep.getEnd_time(), "Sleep_type", sleep.getSleep_type(), "Activity", sleep.getActivity()));
		}
		List<TbV3HeartRateHourModel> hours = run.app.getDatabase().findAll(TbV3HeartRateHourModel.class);
		assertEquals(hours.size(), run.server.uploads("linksmart_day_hr").size());
		for (TbV3HeartRateHourModel hour : hours) {
			assertTrue(uploaded("linksmart_day_hr", "Day", hour.getDay(), "Hr_aver", hour.getAvgHr()));
		}
		// 09:00 today: 15 min at 70/71, 30 at 100/101, 15 at 130/131: mean 100, median 101
		assertTrue(uploaded("linksmart_day_hr", "Day", today.getDayOfMonth(), "Hr_mid", 101, "Hr_aver", 100));
		// the workout: its sport type (1) picks the zone sent, zone 2
		assertTrue(uploaded("linksmart_sport_hr", "BT_addr", addr, "Start_time", 0, "End_time", 30, "Energy", 180.0,
				"R2Time", 8, "R2Hr", 130, "R1Time", 0));
	}

	/** The last value of field sent for that day. */
	static String sent(List<Map<String, String>> uploads, LocalDate day, String field) {
		String value = null;
		for (Map<String, String> up : uploads) {
			if (up.get("Day").equals(String.valueOf(day.getDayOfMonth()))) {
				value = up.get(field);
			}
		}
		return value;
	}

	/** Whether the server stored, under that action, a record with these field values. */
	boolean uploaded(String action, Object... fields) {
		for (Map<String, String> up : run.server.uploads(action)) {
			boolean all = true;
			for (int i = 0; i < fields.length; i += 2) {
				all &= String.valueOf(fields[i + 1]).equals(up.get(fields[i]));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
