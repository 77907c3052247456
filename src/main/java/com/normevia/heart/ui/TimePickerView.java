/*
 * Builds a year wheel and a month wheel from the ui_time_picker layout once inflation finishes,
 * preselecting the year and month from the session's birth date. Listeners can be given before or
 * after inflation and still reach the wheels. The setters store them, and onFinishInflate applies
 * any stored ones.
 */
package com.normevia.heart.ui;

import java.util.Calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.normevia.heart.R;
import com.normevia.heart.model.Session;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;

public class TimePickerView extends LinearLayout {

    WheelView yearWheel;
    WheelView monthWheel;
    private WheelView.OnWheelSelectListener monthListener;
    private WheelView.OnWheelSelectListener yearListener;
    private Session session;

    public TimePickerView(Context context) {
        super(context);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear search comparing each entry's integer value with selected; entries that don't parse
     * count as 0, and no match returns index 0, so a year of 2100 selects the first year entry.
     */
    private int findIndex(ArrayList<String> data, int selected) {
        for (int i = 0; data != null && i < data.size(); i++) {
            if (selected == HeartUtils.parseIntOrDefault(data.get(i), 0)) {
                return i;
            }
        }
        return 0;
    }


    private ArrayList<String> getMonthData() {
        ArrayList<String> monthData = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            monthData.add(String.valueOf(i));
        }
        return monthData;
    }

    private ArrayList<String> getYearData() {
        ArrayList<String> yearData = new ArrayList<>();
        int currentYear = DateUtil2.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
        // Runs from the current year down to 1917 inclusive, so the wheel's first entry is the
        // current year.
        for (int i = (currentYear); i > 1916; i--) {
            yearData.add(String.valueOf(i));
        }
        return yearData;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The wheels exist only after this inflate, so until now the listener setters skip them.
        LayoutInflater.from(getContext()).inflate(R.layout.ui_time_picker, this);

        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        ArrayList<String> yearData = getYearData();
        ArrayList<String> monthData = getMonthData();
        yearWheel.setData(yearData);
        monthWheel.setData(monthData);

        session = ZeronerMyApplication.getInstance().getSession();

        int year;
        int month;

        if(session != null){
            // Birth is expected as numeric fields separated by '-', year first and month second;
            // an empty value falls back to the same 1988/3 default as a missing session.
            String fixedBirth = session.getBirth().equals("") ? "1988-03-06" : session.getBirth();
            String[] datas = fixedBirth.split("-");

            year = Integer.parseInt(datas[0]);
            month = Integer.parseInt(datas[1]);
        }else {
            year = 1988;
            month = 3;
        }

        yearWheel.setDefault(findIndex(yearData, year));
        monthWheel.setDefault(findIndex(monthData, month));

        // Applies listeners that were set before inflation, while the wheels were still null.
        if (yearListener != null) {
            yearWheel.setOnSelectListener(yearListener);
        }
        if (monthListener != null) {
            monthWheel.setOnSelectListener(monthListener);
        }

    }

    public void setMonthListener(final WheelView.OnWheelSelectListener monthListener) {
        this.monthListener = monthListener;
        if (monthWheel != null) {
            monthWheel.setOnSelectListener(this.monthListener);
        }
    }

    public void setYearListener(final WheelView.OnWheelSelectListener yearListener) {
        this.yearListener = yearListener;
        if (yearWheel != null) {
            yearWheel.setOnSelectListener(this.yearListener);
        }
    }
}
