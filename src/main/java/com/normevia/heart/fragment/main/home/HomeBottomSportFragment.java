/*
 * Shows one day's step, distance, calorie and time totals, a goal-progress ring and a line chart
 * of that day's per-slot values. request sends CMD_GET_BOTTOM_SPORT_DATA with dateValue and year,
 * and BottomSportCmd, registered in registNotifications, answers with RES_GET_BOTTOM_SPORT_DATA.
 * handleBottomSportData then fills the text fields and ring, and calls loadCalorieValues, which
 * reads chart data and the day total from the local stores and redraws the chart through
 * onRefreshComplete. Public notifications change dateValue or year, or trigger a delayed
 * re-request. HeartUtils.isI3Model() decides whether the ring-with-percentage layout or the
 * line-chart-with-figure layout is shown.
 */
package com.normevia.heart.fragment.main.home;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.command.BottomSportCmd;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.chart.CalorieCalculator;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.RoundProgressBar;
import com.normevia.heart.ui.RoundProgressBarI3;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.SettingsStore;
import com.normevia.heart.util.SportType;
import com.normevia.heart.util.ZeronerMyApplication;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;

@ELayout(Layout = R.layout.fragment_home_bottom_sport)
public class HomeBottomSportFragment extends PELMENEXBaseFragment {



    /**
     * Used only when HeartUtils.isI3Model() is false; I3 devices use sportProgressBarI3 and hide
     * this bar.
     */
    @EWidget(id = R.id.sport_progress)
    private RoundProgressBar sportProgressBar;

    @EWidget(id = R.id.sport_progressI3)
    private RoundProgressBarI3 sportProgressBarI3;


    /**
     * The no-data overlay, set by loadCalorieValues. It is always hidden on I3 devices.
     */
    @EWidget(id = R.id.sport_null_data)
    private RelativeLayout mNullDataLayout;

    @EWidget(id = R.id.tvBottomTextTime)
    private TextView timeText;

    @EWidget(id = R.id.t1)
    private TextView durationLabel;

    @EWidget(id = R.id.home_sport_chartI3)
    private RelativeLayout chartLayout;

    @EWidget(id = R.id.comple_progress_i3)
    private TextView completeProgress;

    @EWidget(id = R.id.tvBottomTextDistance)
    private TextView distanceText;

    @EWidget(id = R.id.tvBottomTextStep)
    private TextView stepText;

    @EWidget(id = R.id.tvBottomTextCal)
    private TextView calText;

    @EWidget(id = R.id.ivPerson)
    private ImageView person;

    @EWidget(id = R.id.home_sport_chart)
    private LineChart chart;


    /**
     * The day key sent with each request. loadCalorieValues and loadTotalData parse it as a long,
     * with 0 when it is not numeric. It comes from the "tempDate" argument or saved state and is
     * written back in onSaveInstanceState.
     */
    private String dateValue = "";

    /**
     * The chart series drawn by onRefreshComplete, one entry per index. It is replaced only when
     * the calorie JSON parses, so a parse failure redraws the previous values.
     */
    private float[] sportValues = new float[]{0, 0, 0};

    /**
     * Sent as "YEAR" with every request and replaced by changedTopChart. onSaveInstanceState does
     * not store it.
     */
    private String year = "2017";


    @Override
    public void registNotifications() {
        // Binds the command name to BottomSportCmd, so request() is handled by that command.
        // removeNotifications undoes this binding.
        registNotification("CMD_GET_BOTTOM_SPORT_DATA", new BottomSportCmd());

    }

    @Override
    public String[] listNotificationInterests() {
        // Only notifications with these names reach handNotification.
        return new String[]{
                "RES_GET_BOTTOM_SPORT_DATA",
                "RES_PROJECT_PUBLIC",
        };
    }


    /**
     * The "key" is always TAG_DATE_DAY, so this fragment only asks for single-day data.
     * mediatorName tells the command where to send its reply.
     */
    private void request(String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", "TAG_DATE_DAY");
        map.put("data_value", value);
        map.put("YEAR", year);

        sendNotification(new Notification("CMD_GET_BOTTOM_SPORT_DATA", mediatorName, map));
    }


    /**
     * Looks up the stored total for the parsed date, user id and device id. The result may be
     * null, and loadCalorieValues handles that case.
     */
    private TbV3SportTotalModel loadTotalData(Session session, String sportDateStr){
        TbV3SportTotalModel totalModel = SportTotalDao.getInstance()
                .findFirstSportTotal(HeartUtils.parseLongOrDefault(sportDateStr, 0),
                        String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        return totalModel;
    }


    /**
     * The time the last response was drawn. handNotification ignores responses that arrive within
     * 500 ms of it, and onResume resets it to 0 so the first reply after resuming is always drawn.
     */
    long lastUpdatetime;

    /**
     * Reads TOTAL_STEP, TOTAL_DISTANCE and TOTAL_CAL through toString, so either strings or
     * numbers work, with 0 on parse failure. TOTAL_TIME is unboxed directly and must be an
     * Integer. A missing key throws before any view is touched.
     */
    private void handleBottomSportData(INotification notification) {


        // The goal that the step total is divided by to get the ring percentage.
        int mtargetSport = ZeronerMyApplication.getInstance().getSession().getTargetSteps();

        HashMap<String, Object> obj = (HashMap<String, Object>) notification.getObj();
        int totalStep = (int) HeartUtils.parseDoubleOrDefault(obj.get("TOTAL_STEP").toString(), 0);
        int totalDistance = (int) HeartUtils.parseDoubleOrDefault(obj.get("TOTAL_DISTANCE").toString(), 0);
        int totalCal = (int) HeartUtils.parseDoubleOrDefault(obj.get("TOTAL_CAL").toString(), 0);
        int totalTime = (int) obj.get("TOTAL_TIME");

        // Refreshes the no-data overlay and the chart synchronously, before the text fields below
        // are updated.
        loadCalorieValues();

        boolean isEnglish = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(),
                ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId(),
                "target_yingzhi");

        stepText.setText(String.valueOf(totalStep));
        // For example, 6500 steps against a target of 10000 gives 65. The value is not capped at
        // 100. A zero target gives Infinity, which the int cast turns into Integer.MAX_VALUE.
        int progress = (int) (totalStep * 100.0 / mtargetSport);
        if (HeartUtils.isI3Model()) {
            sportProgressBarI3.setCricleProgressColor(Color.argb(0xff, 0x01, 0xc3, 0xff));
            sportProgressBarI3.setProgress(progress);
            completeProgress.setText((progress) + "%");
            completeProgress.invalidate();
        } else {
            sportProgressBar.setProgress(progress);
            sportProgressBar.invalidate();
        }



        // The flag comes from the per-device setting "target_yingzhi". When it is set, metres are
        // divided by 1000 and passed through kmToMiles before rounding to zero decimals. For
        // example, 5000 m is converted from 5.0.
        if (isEnglish) {
            double dbdistance = totalDistance / 1000.0;
            HeartUtils.parseDoubleOrDefault(HeartUtils.kmToMiles(dbdistance+""),0);
            double distance = HeartUtils.roundToDecimal(HeartUtils.parseDoubleOrDefault(HeartUtils.kmToMiles(dbdistance+""),0),0);

            distanceText.setText(distance + " " + getResources().getString(R.string.unit_distance_km));
        } else {

            // Metres are divided by 1000, so 2600 becomes 2.6, and the result goes through
            // roundToDecimal with zero decimals.
            double distance = HeartUtils.roundToDecimal(totalDistance / 1000.0, 0);
            distanceText.setText(getString(R.string.distance, distance + " "));

        }

        calText.setText(getString(R.string.calerie, totalCal + " "));

        // 添加时间
        if (totalTime > 60) {
            timeText.setText(getString(R.string.hour_value, HeartUtils.roundToDecimal(totalTime / 60.0, 0) + " "));
        } else {
            timeText.setText(getString(R.string.time, totalTime + " "));
        }
        // Sets the throttle window that handNotification checks.
        lastUpdatetime = System.currentTimeMillis();


    }

    /**
     * Expects a map whose "date" entry is compared with today's date formatted as yyyyMMdd. Only a
     * match schedules a re-request, 500 ms later on the main looper. The re-request uses this
     * fragment's own dateValue, not the notified date, and is skipped if the fragment is hidden
     * when it fires.
     */
    private void handleDateInfo(INotification notification) {
        if (notification.getObj() instanceof HashMap) {


            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();

            String noworder = "yyyyMMdd";
            String orderDay = DateUtil2.formatDate(System.currentTimeMillis(), noworder);
            String datavalue = map.get("date").toString();
            if (datavalue.equals(orderDay)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isVisible()) {
                        request(dateValue);
                    }
                }, 500);
            }
        }

    }

    /**
     * I3 devices get the ring container and percentage text, with the line chart, figure, time
     * text and its label hidden. Other devices get the reverse, with the standard progress bar
     * shown.
     */
    private void showOrgainzeView() {

        if (HeartUtils.isI3Model()) {
            chartLayout.setVisibility(View.VISIBLE);
            completeProgress.setVisibility(View.VISIBLE);
            sportProgressBar.setVisibility(View.GONE);

            chart.setVisibility(View.GONE);
            person.setVisibility(View.GONE);
            completeProgress.invalidate();

            timeText.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);


        } else {
            person.setVisibility(View.VISIBLE);
            chart.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.GONE);
            completeProgress.setVisibility(View.GONE);
            sportProgressBar.setVisibility(View.VISIBLE);

            timeText.setVisibility(View.VISIBLE);
            durationLabel.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Works like handleDateInfo, except that the notification object itself, through toString, is
     * the yyyyMMdd date to compare with today.
     */
    private void reloadIfToday(INotification notification) {
        String noworder = "yyyyMMdd";
        String orderDay = DateUtil2.formatDate(System.currentTimeMillis(), noworder);
        String datavalue = notification.getObj().toString();
        if (datavalue.equals(orderDay)) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isVisible()) {
                    request(dateValue);
                }
            }, 500);
        }

    }

    /**
     * 按通知中的日期和年份重新获取底部图表数据
     *
     * @param notification
     */
    private void changedTopChart(INotification notification) {

        // The map must carry "data_value" and "YEAR". Both fields are replaced immediately, and
        // the delayed lambda reads dateValue when it fires. If another change arrives within the
        // 500 ms, the later value is the one requested.
        if (notification.getObj() != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
            dateValue = (String) map.get("data_value");
            year = (String) map.get("YEAR");

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isVisible()) {
                    request(dateValue);
                }
            }, 500);


        }

    }

    /**
     * 初始化各View的显示状态
     */
    private void hideAllView() {
        // Sets the same visibilities as showOrgainzeView and also resets the I3 ring to 0 and its
        // text to "0%", so nothing is shown until the first response is drawn.
        if (HeartUtils.isI3Model()) {
            chartLayout.setVisibility(View.VISIBLE);
            completeProgress.setVisibility(View.VISIBLE);
            sportProgressBar.setVisibility(View.GONE);

            chart.setVisibility(View.GONE);
            person.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);

            sportProgressBarI3.setCricleProgressColor(Color.argb(0xff, 0x01, 0xc3, 0xff));
            sportProgressBarI3.setProgress(0);
            completeProgress.setText((0) + "%");

        } else {
            person.setVisibility(View.VISIBLE);
            chart.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.GONE);
            completeProgress.setVisibility(View.GONE);
            sportProgressBar.setVisibility(View.VISIBLE);

            timeText.setVisibility(View.VISIBLE);
            durationLabel.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void handNotification(INotification notification) {
        // Responses closer than 500 ms to the last drawn one are dropped. For example, two replies
        // 200 ms apart draw only the first.
        if ("RES_GET_BOTTOM_SPORT_DATA".equals(notification.getName())) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastUpdatetime > 500)
                handleBottomSportData(notification);
        }

        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Each public type routes to one handler. Types not listed are ignored.
            switch (notification.getType()) {
                case 1048598:
                    reloadIfToday(notification);
                    break;
                case 1048599:
                    showOrgainzeView();
                    break;
                case 1048625:
                    handleDateInfo(notification);
                    break;
                case 1048637:
                    changedTopChart(notification);
                    break;

                case 1048645:     //刷新当前日期数据
                    // Re-requests only when a day is already known. An empty dateValue sends
                    // nothing.
                    if (!dateValue.isEmpty()) {
                        request(dateValue);
                    }

                    break;


            }
        }
    }





    @Override
    public void initView(View view, Bundle savedInstanceState) {

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.hinteen.time.broadcast");


        // A recreated fragment keeps its saved day. A new one takes the "tempDate" argument, which
        // must be present in that case.
        if (savedInstanceState != null) {
            dateValue = savedInstanceState.getString("dateValue");
        } else {
            dateValue = getArguments().getString("tempDate");
        }

        // The request is sent first, and hideAllView then sets the views to their initial state.
        request(dateValue);

        // 初始化各View的显示状态
        hideAllView();

    }



    @Override
    public void onResume() {
        super.onResume();

        showOrgainzeView();


        // Clears the throttle so the reply to the request below is not dropped.
        lastUpdatetime = 0;

        if (isVisible()) {
            request(dateValue);
        }
        // On I3 devices the standard bar is hidden again after showOrgainzeView runs.
        if (HeartUtils.isI3Model()) {
            sportProgressBar.setVisibility(View.GONE);
        }
    }



    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the day key is saved. year returns to its field default after recreation.
        outState.putString("dateValue", dateValue);

    }

    /**
     * 当隐藏或者显示时
     * 1.显示刷新当前页面的当天值
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The layout is reapplied on every change, and a fresh request is sent only when the
        // fragment becomes shown.
        showOrgainzeView();

        if (!hidden) {
            request(dateValue);
        }

    }

    @Override
    public void removeNotifications() {
        // Removes the command registered in registNotifications.
        removeNotification("CMD_GET_BOTTOM_SPORT_DATA");
    }

    /**
     * Fetches step chart rows for dateValue from SportDataManager and the day total from
     * SportTotalDao. It sets the no-data overlay, formats the rows as a JSON array string through
     * CalorieCalculator with SPORT_CALORIE, parses that string into sportValues, and finally
     * redraws the chart.
     */
    private void loadCalorieValues() {
        Session mSession = ZeronerMyApplication.getInstance().getSession();

        boolean isEnglish = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(),
                mSession.getBluetoothDeviceId(),
                "target_yingzhi");

        SportDataManager sportDataManager = SportDataManager.getInstance();

        long sportDate = HeartUtils.parseLongOrDefault(dateValue, 0);

        ArrayList<HashMap<String, Object>> datas = sportDataManager
                .getSportChartData(sportDate, String.valueOf(mSession.getUid()), mSession.getBluetoothDeviceId(),
                        SportType.SPORT_STEPS);

        String value = null;
        TbV3SportTotalModel totalModel = loadTotalData(mSession, dateValue);


        // none Data
        if (HeartUtils.isI3Model()) {
            mNullDataLayout.setVisibility(View.GONE);
        } else {
            // On other devices the overlay shows when there is no total or the total has zero
            // steps. The null check after it overrides the first branch when totalModel is null.
            if (totalModel != null && totalModel.getSportSteps() == 0) {
                mNullDataLayout.setVisibility(View.VISIBLE);
            } else {
                mNullDataLayout.setVisibility(View.GONE);
            }

            if (totalModel == null) {
                mNullDataLayout.setVisibility(View.VISIBLE);
            }
        }
        // end none Data


        // load Calorie data
        if (totalModel != null && totalModel.getSportSteps() == 0) {
            value = new CalorieCalculator(datas, SportType.SPORT_CALORIE).calculate(CalorieCalculator.FORMAT_KEY);
        } else {
            value = new CalorieCalculator(datas, SportType.SPORT_CALORIE).calculate(isEnglish, CalorieCalculator.FORMAT_KEY);
        }

        // The string is parsed as a JSON array, converted element by element to strings and then
        // to floats. On JSONException the old sportValues stay and the chart is still redrawn.
        try {
            sportValues = HeartUtils.toFloatArray(HeartUtils.toStringArray(new JSONArray(value)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // end load Calorie data

        onRefreshComplete();
    }



    /**
     * Reconfigures the chart on every call, then installs a fresh data set built from sportValues
     * and replays a 2000 ms horizontal animation. It depends on sportValues having been set by
     * loadCalorieValues.
     */
    public void onRefreshComplete() {




        chart.setDescription("");
        chart.setViewPortOffsets(50, 110, 20, 50);
        // Touch stays on so the marker can show a value, while drag, scale and highlight-by-drag
        // are off.
        chart.setTouchEnabled(true);

        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setHighlightPerDragEnabled(false);
        MyMarkView mv = new MyMarkView(getActivity(), R.layout.ui_chart_item);
        chart.setMarkerView(mv);

        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        // Skipping one label means every other x label is drawn.
        xAxis.setLabelsToSkip(1);

        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(10);
        xAxis.setGridColor(Color.parseColor("#293342"));
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        // The left axis is hidden but still fixes the chart's lower bound at 0.
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


        ArrayList<String> xVals = new ArrayList<String>();


        // Creates 26 x labels, "0" to "25". Each entry below uses its array index as its x
        // position.
        for (int i = 0; i < 26; i++) {
            xVals.add(i + "");
        }


        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // Entry i takes sportValues[i] at x index i. For example, values {3, 0, 7} become points
        // at x 0, 1 and 2.
        for (int i = 0; i < sportValues.length; i++) {
            yVals1.add(new Entry(sportValues[i], i));
        }

        LineDataSet set1 = new LineDataSet(yVals1, "DataSet 1");
        set1.setDrawCubic(false);
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setDrawHighlightIndicators(false);
        set1.setLineWidth(1.2f);
        set1.setColor(Color.parseColor("#48BEDE"));
        set1.setDrawFilled(false);

        set1.setFillDrawable(getResources().getDrawable(R.drawable.shape_my_shape));

        LineData data = new LineData(xVals, set1);
        // Values are not drawn on the line; the marker view shows them instead.
        data.setDrawValues(false);
        data.setValueTextSize(1f);
        chart.setData(data);
        Legend l = chart.getLegend();
        l.setEnabled(false);

        chart.animateX(2000);
        chart.invalidate();

    }

    /**
     * The popup marker over a touched point, built from ui_chart_item, whose tvChart text holds
     * the value.
     */
    private class MyMarkView extends MarkerView {

        private TextView chartItem;

        /**
         * Constructor. Sets up the MarkerView with a custom layout resource.
         *
         * @param context
         * @param layoutResource the layout resource to use for the MarkerView
         */
        public MyMarkView(Context context, int layoutResource) {
            super(context, layoutResource);
            chartItem = (TextView) findViewById(R.id.tvChart);
        }

        @Override
        public int getXOffset(float xpos) {
            // this will center the marker-view horizontally
            Log.d("888", "getXOffset: " + DensityUtils.dpToPx(getActivity(), 5.0F));

            // Centres the marker on the point and shifts it 15 px right. For example, a width of
            // 80 gives -25.
            return -(getWidth() / 2) + 15;

        }

        @Override
        public int getYOffset(float ypos) {
            // Places the marker's bottom edge at the touched point, so it sits above it.
            return -getHeight();
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            // The int cast truncates, so 12.9 is shown as "12".
            chartItem.setText(String.valueOf((int) e.getVal()));
        }
    }



}
