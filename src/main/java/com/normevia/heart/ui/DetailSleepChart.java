/*
 * Draws a seven-day bar chart: a white base line, a label under each bar, and bars coloured by
 * whether they hold the week's largest, smallest non-zero or another value. onMeasure splits the
 * width into 15 equal slots and sets the baseline that every drawing step uses; bar i fills slot
 * 2i+1, leaving gaps between. Bars grow over successive frames because onDraw decrements count and
 * invalidates until it reaches 0. A finger lifted over a bar reports its 1-based day to the
 * WeekItemSelector, which must be set first.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

/**
 * Custom week chart view
 */
public class DetailSleepChart extends View {

    /**
     * Heights in chart units, where 10 reaches the top of the view once the animation ends;
     * drawBars reads exactly seven entries.
     */
    private float[] barHeights = new float[]{0, 0, 0, 0, 0, 0, 0};

    private float viewWidth;

    /**
     * Week labels
     */
    String[] weekLabels = new String[]{getResources().getString(R.string.sunday),
            getResources().getString(R.string.monday),
            getResources().getString(R.string.tuesday),
            getResources().getString(R.string.wednesday),
            getResources().getString(R.string.thursday),
            getResources().getString(R.string.friday),
            getResources().getString(R.string.saturday)};

    private Paint textPaint;
    private Paint linePaint;
    private Paint barPaint;

    /**
     * height of week label
     * padding of bottom
     */
    private float labelHeight;
    private float padding;

    /**
     * width of a bar
     */
    private float barSlotWidth;

    /**
     * bottom of the bars, above the week labels
     */
    private float baseline;

    public DetailSleepChart(Context context) {
        this(context, null);
    }

    public DetailSleepChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailSleepChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint = new Paint();
        linePaint = new Paint();
        barPaint = new Paint();
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 10));
        textPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());
        // Text line height plus 5 px, reserved below the base line for the labels.
        labelHeight = Math.abs(textPaint.ascent()) + Math.abs(textPaint.descent()) + 5;
        padding = DensityUtils.dpToPx(getContext(), 8);
    }

    /**
     * Draw week labels
     *
     * @param canvas
     */
    private void drawWeekLabels(Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        // Every label is centred using the width of the first one.
        float labelWidth = textPaint.measureText(weekLabels[0]);
        for (int i = 0; i < weekLabels.length; i++) {
            canvas.drawText(weekLabels[i], barSlotWidth * (2 * i + 1) + barSlotWidth / 2 - labelWidth / 2, viewBottom - 5, textPaint);
        }
    }

    /**
     * Draw base line, white
     *
     * @param canvas
     */
    private void drawGridLine(Canvas canvas) {
        linePaint.setColor(Color.WHITE);
        int gap = DensityUtils.dpToPx(getContext(), 1);
        linePaint.setStrokeWidth(gap);
        canvas.drawLine(0, viewBottom - labelHeight - padding, viewWidth, viewBottom - labelHeight - padding, linePaint);
    }

    /**
     * Animation frames remaining; bars are scaled by 1 - count/50, so 50 draws them with no height
     * and 0 draws them full height.
     */
    float count = 50;

    private void drawBars(Canvas canvas) {
        float min = HeartUtils.findMinNonZero(barHeights);
        float max = HeartUtils.findMax(barHeights);
        for (int i = 0; i < 7; i++) {
            float coordY;
            float coordX;
            if (barHeights[i] == 0) {
                barPaint.setColor(Color.WHITE);
                coordX = barSlotWidth * (2 * i + 1);
                coordY = baseline - barHeights[i];
            } else {
                // The max check comes first, so when all non-zero values are equal they take the
                // max colour.
                if (barHeights[i] == max) {
                    barPaint.setColor(Color.parseColor("#ED7ADF"));
                } else if (barHeights[i] == min) {
                    barPaint.setColor(Color.parseColor("#7ACAED"));
                } else {
                    barPaint.setColor(Color.parseColor("#8C79EF"));
                }
                coordX = barSlotWidth * (2 * i + 1);
                // Example: baseline 200, value 5, count 25 gives a top at 200 - 0.5 * 200 * 0.5 =
                // 150.
                coordY = baseline - barHeights[i] / 10 * baseline * (1 - count / 50);
            }
            canvas.drawRect(coordX, coordY, barSlotWidth * (2 * i + 2), baseline, barPaint);
        }
    }

    private float viewBottom;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWeekLabels(canvas);
        drawGridLine(canvas);
        drawBars(canvas);
        // Each draw schedules the next until count reaches 0, which drives the growth animation.
        if (count > 0) {
            count--;
            invalidate();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewBottom = getMeasuredHeight() - padding;
        viewWidth = getMeasuredWidth();
        // Fifteen slots: seven bars on the odd slots and gaps on slots 0, 2, ... 14.
        barSlotWidth = viewWidth / 15;

        // Bars stand on the base line above the week labels
        baseline = viewBottom - labelHeight - padding;
    }

    float touchX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                // Day i matches bar i - 1. Example: width 300 gives 20 px slots; x = 70 falls in
                // 60-80 and reports day 2, while x = 50 sits in a gap and reports nothing.
                for (int i = 1; i <= 7; i++) {
                    if (touchX >= barSlotWidth * (2 * i - 1) && touchX <= barSlotWidth * (2 * i)) {
                        // Item selected
                        weekItemSelector.onWeekItemSelected(i);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Set bar height
     *
     * @param barHeights
     */
    public void setBarHeights(float[] barHeights) {
        this.barHeights = barHeights;
    }

    /**
     * Restarts or skips the animation at the next draw; 0 shows full heights at once.
     */
    public void setCount(float count) {
        this.count = count;
    }

    private WeekItemSelector weekItemSelector;

    /**
     * set weekItemSelector
     *
     * @param weekItemSelector
     */
    public void setOnWeekItemSelector(WeekItemSelector weekItemSelector) {
        this.weekItemSelector = weekItemSelector;
    }

    public interface WeekItemSelector {
        void onWeekItemSelected(int day);
    }
}
