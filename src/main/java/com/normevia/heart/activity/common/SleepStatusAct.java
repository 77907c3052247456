/*
 * Shows a week or month sleep report and pages the shown period back and forth in the title. The
 * mode arrives as a RES_PROJECT_PUBLIC notification of type 1048634 whose object is
 * "TAG_DATE_WEEK" or "TAG_DATE_MONTH"; handleDateTypeChange shows the matching fragment, resets
 * the period to now and refreshes the title. Each successful refresh sends the mode and date value
 * out through commitDate. weekValue, monthValue and year hold the shown period and are moved by
 * goNext and goPrevious, while dateType and dateValue are kept across recreation in the saved
 * state.
 */
package com.normevia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.fragment.main.home.HomeTopSleepMonthFragment;
import com.normevia.heart.fragment.main.home.WeeklySleepStatusFragment;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_detailsleep)
public class SleepStatusAct extends PELMENEXBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.title)
    private TextView myTitleTextView;// 标题
    @EWidget(id = R.id.nextButton)
    private ImageView nextButton;// 下一页按钮
    @EWidget(id = R.id.preButton)
    private ImageView preButton;// 上一页按钮
    @EWidget(id = R.id.ivLeft)
    private ImageView leftButton;// 返回

    private WeeklySleepStatusFragment weekFragment;
    private HomeTopSleepMonthFragment monthFragment;
    /**
     * Used as the fragment tag and as the mode passed to showFragment, and stored in the
     * fragment's arguments under "key".
     */
    public static String weekTag = "TAG_TOP_WEEK_DATA";
    public static String monthTag = "TAG_TOP_MONTH_DATA";
    /**
     * Week-start date string of the shown week, as returned by DateUtil2.
     */
    private String weekValue = "";//周
    /**
     * Shown month; goNext and goPrevious treat 1 and 12 as the year boundaries, and
     * refreshDateLabel treats 0 as unset.
     */
    private int monthValue = 0;//月
    /**
     * In week mode recomputed from the shown week's end date on each refresh, so a week spanning
     * New Year counts as the later year.
     */
    public int year = 0;
    private String dateType = "TAG_DATE_WEEK";//日期类型标签
    private String dateValue = "";

    /**
     * Starts at the current month, week and year; next begins disabled because the current period
     * is the last one paged to.
     */
    private void initDatesAndButtons() {
        monthValue = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);//获取当前月份
        weekValue = DateUtil2.getCurrentWeekStart();//获取当前周
        year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);//当前年
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);
        leftButton.setOnClickListener(this);
    }

    /**
     * @param mode 周或月，月：TAG_TOP_MONTH_DATA; 周：TAG_TOP_WEEK_DATA
     */
    private void showFragment(String mode) {
        Log.d("8888", "commitFragment: ");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        //往fragment传值
        Bundle bundle = new Bundle();
        // The bundle is built on every call but attached only when a fragment is first created, so
        // later calls pass no new dates to it.
        bundle.putSerializable("dateType", dateType);
        bundle.putString("tempWeek", String.valueOf(weekValue));
        bundle.putString("tempMonth", String.valueOf(monthValue));

        if (weekTag.equals(mode)) {
            //fragment不存在才创建
            if (weekFragment == null) {
                weekFragment = new WeeklySleepStatusFragment();
                bundle.putString("key", weekTag);
                weekFragment.setArguments(bundle);
                transaction.add(R.id.topMiddleView, weekFragment, weekTag);
            }
            // Fragments are kept and toggled with show and hide, so each keeps its state across
            // mode switches.
            transaction.show(weekFragment);

            //启动了另一个fragment的话一定要记得隐藏
            if (monthFragment != null && monthFragment.isAdded()) {
                transaction.hide(monthFragment);
            }
        } else {
            //fragment不存在才创建
            if (monthFragment == null) {
                monthFragment = new HomeTopSleepMonthFragment();
                bundle.putString("key", monthTag);
                monthFragment.setArguments(bundle);
                transaction.add(R.id.topMiddleView, monthFragment, monthTag);
            }
            transaction.show(monthFragment);

            //启动了另一个fragment的话一定要记得隐藏
            if (weekFragment != null && weekFragment.isAdded()) {
                transaction.hide(weekFragment);
            }
        }
        transaction.commit();
    }


    /**
     * 接收到日期选择事件的反馈，来区分现在显示的是月数据还是周数据
     *
     * @param in
     */
    private void handleDateTypeChange(INotification in) {
        Log.d("8888", "handleWeekOrMonth: ");
        if (in != null) {
            dateType = in.getObj().toString();
            // The fragment is shown before the period is reset; refreshDateLabel then commits the
            // reset period.
            if (dateType.equals("TAG_DATE_WEEK")) {
                showFragment(weekTag);
                weekValue = DateUtil2.getCurrentWeekStart();
            } else {
                showFragment(monthTag);
                monthValue = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
            }
            // Reset in both modes; in week mode refreshDateLabel may then overwrite it from the
            // week end.
            year = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
            refreshDateLabel(dateType);
        }
    }

    /**
     * 选择下个周/月
     */
    private void goNext() {
        //周历或月历的下一页
        if (dateType.equals("TAG_DATE_MONTH")) {
            monthValue = DateUtil2.getNextMonth(monthValue, year);
            // A result of 1 is taken as a wrap from December into January, so the year advances.
            if (monthValue == 1) {
                year += 1;
            }
            // Reaching the current month and year hides and disables next; in week mode this is
            // left to refreshDateLabel.
            if (monthValue == Calendar.getInstance().get(Calendar.MONTH) + 1
                    && year == Calendar.getInstance().get(Calendar.YEAR)) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            }
        } else if (dateType.equals("TAG_DATE_WEEK")) {
            //获得当前周的后一周的第一天
            String tempStr = DateUtil2.getNextDayYmd(DateUtil2.getWeekEnd(weekValue));
            // The next week's start is found from the day after this week's end.
            weekValue = DateUtil2.getWeekStart(tempStr);
        }
        refreshDateLabel(dateType);
    }

    /**
     * Time of the last accepted previous tap; goNext has no such guard.
     */
    long lastNavTime = 0L;
    /**
     * 选择前个周/月
     */
    private void goPrevious() {
        // A tap within one second of the last refresh is ignored and changes nothing.
        if (Math.abs(lastNavTime - System.currentTimeMillis()) <= 1000) {
            return;
        }
        //周历或月历的上一页
        if (dateType.equals("TAG_DATE_MONTH")) {
            monthValue = DateUtil2.getPreviousMonth(monthValue, year);
            // A result of 12 is taken as a wrap back from January, so the year drops.
            if (monthValue == 12) {
                year -= 1;
            }
        } else if (dateType.equals("TAG_DATE_WEEK")) {
            //获得当前周的前一周的第一天
            String temStr = DateUtil2.getPreviousDayYmd(weekValue);
            // The previous week's start is found from the day before this week's start.
            weekValue = DateUtil2.getWeekStart(temStr);
        }
        // A step back always leaves a later period, so next is shown and enabled.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        refreshDateLabel(dateType);
        lastNavTime = System.currentTimeMillis();
    }

    /**
     * 更新年月或周日数据
     *
     * @param mode
     */
    private void refreshDateLabel(String mode) {
        if (mode.equals("TAG_DATE_WEEK")) {
            //next按钮显示隐藏
            String currWeekValue = DateUtil2.getCurrentWeekStart();
            // Next is hidden only while the current week is shown; week mode does not change its
            // enabled state here.
            if (weekValue.equals(currWeekValue)) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            String firstValue = DateUtil2.getWeekStart(weekValue);
            String lastValue = DateUtil2.getWeekEnd(weekValue);
            myTitleTextView.setText(DateUtil2.formatDayMonth(firstValue) + " - " + DateUtil2.formatDayMonth(lastValue));

            dateValue = String.valueOf(weekValue);
            // Takes the first four characters of the week-end string as the year, so that string
            // must begin with a four-digit year.
            year = Integer.parseInt(lastValue.substring(0, 4));
        } else if (mode.equals("TAG_DATE_MONTH")) {
            int tempM = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
            // Zero counts as unset and is replaced by the current month.
            if (monthValue == 0) {
                monthValue = tempM;
            }
            if (monthValue == tempM && year == DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR)) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }
            // Month padded to two digits, e.g. month 3 of 2024 gives "03.2024".
            myTitleTextView.setText((monthValue > 9 ? monthValue : "0" + monthValue) + "." + year);
            dateValue = String.valueOf(monthValue);
        } else {
            // An unknown mode changes nothing and sends nothing.
            return;
        }
        commitDate(mode, dateValue);
    }

    /**
     * 返回前报告selected date
     */
    private void reportSelectedDate() {
        HashMap<String, Object> map = new HashMap<>();
        String datevalue = getIntent().getStringExtra("datevalue");
        // Sends only when the launching intent carried a "datevalue", and sends that value back
        // unchanged as type 1048637, not the period shown now.
        if (!HeartUtils.isEmptyValue(datevalue)) {
            map.put("data_value", datevalue);
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048637, map));
        }
    }

    /**
     * 输入查询策略
     *
     * @param dateType 类型（月或者周）
     * @param DateValue 日期值
     */
    public void commitDate(String dateType, String DateValue) {
        Log.d("8888", "commitDate: ");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", dateType);
        map.put("data_value", DateValue);
        // The mode goes under "key" and the value under "data_value": the week-start string in
        // week mode, the month number as text in month mode.
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048648, map));
    }

    @Override
    public void handNotification(INotification in) {
        Log.d("8888", "handNotification: ");
        if ("RES_PROJECT_PUBLIC".equals(in.getName())) {
            switch (in.getType()) {
                case 1048634:
                    //接收周或月数据，展示相应fragment
                    handleDateTypeChange(in);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initView(View arg0, Bundle arg1) {
        Log.d("8888", "initView: ");
        initDatesAndButtons();
        FragmentManager manager = getSupportFragmentManager();
        // A fresh start defaults to week mode. After recreation the fragments are found again by
        // tag so showFragment reuses them rather than adding them twice, and mode and value come
        // from the saved bundle.
        if (arg1 == null) {
            dateType = "TAG_DATE_WEEK";
            dateValue = String.valueOf(weekValue);
        } else {
            monthFragment = (HomeTopSleepMonthFragment) manager.findFragmentByTag(monthTag);
            weekFragment = (WeeklySleepStatusFragment) manager.findFragmentByTag(weekTag);
            dateType = arg1.getString("dateType");
            dateValue = arg1.getString("dateValue");
        }
    }

    @Override
    public String[] listNotificationInterests() {
        Log.d("8888", "listNotificationInterests: ");
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onBackPressed() {
        // The back key and the top-left button both report before leaving.
        reportSelectedDate();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                goNext();
                break;
            case R.id.preButton:
                goPrevious();
                break;
            case R.id.ivLeft:
                reportSelectedDate();
                finish();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        Log.d("8888", "onSaveInstanceState: ");
        super.onSaveInstanceState(arg0);
        // Only mode and value are kept; weekValue, monthValue and year restart at the current date
        // in initDatesAndButtons.
        arg0.putString("dateType", dateType);
        arg0.putString("dateValue", dateValue);

    }


}
