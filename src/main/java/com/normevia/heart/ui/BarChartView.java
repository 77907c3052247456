/*
 * A horizontally scrollable bar chart with one labelled bar per item. setItems derives the chart
 * ceiling from the reference value, sizes the axis gap and bar layout, and clears the recorded hit
 * bounds. onDraw sizes the chart area on its first run, clamps the scroll, and draws the bars,
 * their labels, optional star marks and a dashed reference line. It records each bar's horizontal
 * span once after every setItems. Touch moves change scrollOffset directly, and a tap is matched
 * against the recorded spans. On release a FlingRunnable thread keeps scrolling with decaying
 * speed, sharing scrollOffset under a lock on the view.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BarChartView extends View {
    /**
     * The array given to setItems; onDraw lowers any value above maxItemValue in place, so whoever
     * holds this array also sees the capped values.
     */
    private BarChartItem[] items;
    private boolean showMark;
    private Paint barPaint;
    private Paint linePaint;
    /**
     * Status-bar height plus 30dp; it is the width passed to layoutBars and the right end of the
     * baseline and reference line.
     */
    private int chartWidth;
    private int horizontalPadding;
    private int verticalPadding;
    private int contentWidth;
    private int visibleWidth;
    private int barWidth;
    private int barGap;

    private Paint labelPaint;

    private Paint markPaint;

    /**
     * Set by updateScale and used only to size axisOffset from the widest axis label.
     */
    private float maxValue;
    private int strokeWidth;
    private float axisOffset;
    private float baselineY;
    private int measuredHeight;
    private Rect barRect;
    private boolean laidOut;
    private int chartHeight;
    private float touchDownX;
    private float touchDownRawX;
    /**
     * Pixels the content is shifted left: 0 shows the first bar and contentWidth - visibleWidth
     * shows the last.
     */
    private float scrollOffset;
    ItemSelectListener listener;
    private float flingVelocity = 0;
    private FlingRunnable flingRunnable;
    /**
     * True after setItems, so the next onDraw records bar spans exactly once before clearing it.
     */
    private boolean needsRecord = true;
    private float maxItemValue;     // maximum range value for the chart-y-axis
    /**
     * One map per bar in index order, holding leftX and rightX in content coordinates (screen x
     * plus scrollOffset), so the spans stay valid at any scroll position.
     */
    private List<HashMap<String,Float>> itemBounds=new ArrayList<>();
    int referenceValue=0;
    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    /**
     * Linear scan returning the first bar whose recorded span contains the given content x, or -1
     * if none does or if nothing has been drawn yet; callers pass a view x plus scrollOffset.
     */
    private int findIndexAt(float rawX) {
        for (int i=0; i<itemBounds.size(); i++) {
            HashMap<String,Float> map=itemBounds.get(i);
            if (Float.parseFloat(""+map.get("leftX")) <= rawX && Float.parseFloat(""+map.get("rightX")) >= rawX) {
                return i;
            }
        }
        return -1;
    }

    private void clampScroll() {
        // The lower bound is applied first, so when the content is narrower than the visible width
        // the upper bound wins and the offset ends up negative.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > contentWidth - visibleWidth) {
            scrollOffset = contentWidth - visibleWidth;
        }
    }

    // rounds the maximum up to a nice step of its power of ten
    private void updateScale(float localMax, float targetMin) {

        double magnitude = DensityUtils.exponentOf(localMax);

        // For example, if exponentOf gives 2 for 166, the compact value is 1.66, niceStep returns
        // 2 and maxValue becomes 200.
        float compactLocalMax = (float) (localMax / Math.pow(10, magnitude));

        maxValue = (float) (niceStep(compactLocalMax) * Math.pow(10, magnitude));

        // Leaves room left of the first bar for the widest axis label plus 10 pixels.
        axisOffset = measureLabelWidth(maxValue) + 10;

    }

    /**
     * Sets bar width, gap and scroll extents; it needs axisOffset from updateScale and a non-empty
     * items array, so setItems calls updateScale first.
     */
    private void layoutBars(int phoneWidth, int numberOfBars) {
        int barMaxWidth=DensityUtils.dpToPx(getContext(),25f);
        int barMaxGap=DensityUtils.dpToPx(getContext(),25f);
        barWidth=(phoneWidth - 2 * horizontalPadding)/7;
        barGap = (phoneWidth - horizontalPadding * 2 - barWidth * numberOfBars) / (numberOfBars + 1);
        // The final width and gap are both 25dp; at density 2 each is 50px, so seven items give
        // contentWidth = axisOffset + strokeWidth + 700.
        barWidth=barMaxWidth;
        barGap=barMaxGap;
        contentWidth = (int) axisOffset + strokeWidth + (barGap + barWidth) * (items.length);
        visibleWidth = phoneWidth - horizontalPadding - barGap;
        // Starts scrolled to the far end, so the last bars are visible first.
        scrollOffset = contentWidth - visibleWidth;
    }

    private void initPaints(Context context) {
        chartWidth=DensityUtils.getStatusBarHeight(context)+ DensityUtils.dpToPx(getContext(),30f);
        horizontalPadding = DensityUtils.dpToPx(context, 16f);
        verticalPadding = DensityUtils.dpToPx(context, 30f);
        barPaint = new Paint();

        barPaint.setColor(getResources().getColor(
                R.color.color_light_white));

        linePaint = new Paint();

        linePaint.setColor(Color.WHITE);

        strokeWidth = DensityUtils.dpToPx(context, 1f);

        linePaint.setStrokeWidth(strokeWidth);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());

        barRect = new Rect(0, 0, 0, 0);

        markPaint = new Paint();
    }

    private void drawReferenceLine(Canvas canvas){
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(Color.WHITE);
        markPaint.setAntiAlias(true);
        Path path = new Path();
        // 40% down from the top of the chart area is 60% of the height above the baseline, which
        // is where a value equal to referenceValue reaches, given maxItemValue = referenceValue /
        // 0.6.
        path.moveTo(0, (int) (chartHeight * 0.4) + verticalPadding);
        path.lineTo(chartWidth, (int) (chartHeight * 0.4) + verticalPadding);
        // Five pixels on and five off, with a phase of 1.
        DashPathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        markPaint.setPathEffect(effects);
        canvas.drawPath(path, markPaint);
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setTextSize(HeartUtils.spToPx(ZeronerMyApplication.getInstance(), 10));
        // The reference number sits 10px from the left edge and 20px above the dashed line.
        canvas.drawText(referenceValue + "", 10, (int) (chartHeight * 0.4) + verticalPadding - 20, markPaint);
    }

    /**
     * Returns the smallest of 1.2, 1.5, 2, 3, 4, 5, 6 and 8 that is strictly greater than the
     * input, else 10; 1.66 gives 2, but exactly 2 gives 3.
     */
    private float niceStep(float maxValue) {

        if (maxValue < 1.2) {
            return 1.2f;

        } else if (maxValue < 1.5) {
            return 1.5f;
        } else if (maxValue < 2) {
            return 2;
        } else if (maxValue < 3) {
            return 3;
        } else if (maxValue < 4) {
            return 4;
        } else if (maxValue < 5) {
            return 5;
        } else if (maxValue < 6) {
            return 6;
        } else if (maxValue < 8) {
            return 8;
        } else {
            return 10;
        }
    }

    /**
     * Chart area runs from verticalPadding to measuredHeight - verticalPadding; baselineY and the
     * bar bottom stay at that lower edge.
     */
    private void updateBounds(){
        barRect.top = verticalPadding;
        barRect.bottom = measuredHeight - verticalPadding;
        chartHeight = barRect.bottom - barRect.top;
        baselineY = barRect.bottom;
    }

    // the widest label of the ten axis steps
    private float measureLabelWidth(float magnitude) {

        Paint p = new Paint();
        p.setTextSize(DensityUtils.dpToPx(getContext(), 10));

        float maxWidth;

        // For a maximum of 200 the step is 20, so the labels measured are "20.0" through "200.0"
        // in a default-typeface paint at 10dp.
        float step = magnitude * 0.1f;
        maxWidth = p.measureText(String.valueOf(step));

        for (int i = 2; i <= 10; i++) {
            float thisWidth = p.measureText(String.valueOf(step * i));
            if (thisWidth > maxWidth) {
                maxWidth = thisWidth;
            }
        }

        return maxWidth;
    }

    public BarChartItem[] getItems() {
        return items;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        System.currentTimeMillis();
        // Builds today's key as month "." zero-padded day, for example "3.05" on March 5, to match
        // against item labels.
        Calendar calendar=Calendar.getInstance();
        int day=calendar.get(Calendar.DAY_OF_MONTH);
        int month=calendar.get(Calendar.MONTH)+1;
        String currentDay=month+".";
        if (day<10){
            currentDay+="0"+day;
        }else {
            currentDay+=day;
        }
        super.onDraw(canvas);
        measuredHeight = getMeasuredHeight();
        // Bounds are computed only on the first draw, so a later change in measured height does
        // not move the chart area.
        if (!laidOut) { // first layout
            updateBounds();
            laidOut = true;
        }
        // MOVE events change scrollOffset without limits, so clamping here keeps every drawn frame
        // in range.
        clampScroll();
        labelPaint.setTextSize(DensityUtils.dpToPx(getContext(), 10));
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].value > (maxItemValue)) {
                items[i].value = (maxItemValue);
            }
            int deletValue=DensityUtils.dpToPx(getContext(),20f);
            // Bars are spaced by barGap on both sides: for i = 2 the left edge is axisOffset + 2
            // barWidth + 3 barGap, shifted by the scroll and pulled left by a fixed 20dp.
            barRect.left = (int) axisOffset + barWidth * i + barGap * (i + 1) - (int) (scrollOffset)-deletValue;
            // Height is proportional to value / maxItemValue; a value of half the ceiling puts the
            // top halfway down the chart area, and barRect.bottom stays at the baseline.
            barRect.top = verticalPadding + (int) (chartHeight * (1 - items[i].value / maxItemValue));
            barRect.right = barRect.left + barWidth;
            // The bar whose label equals today's key is drawn solid white with blue-light label
            // text; all others use the light-white bar and white text.
            if (currentDay.equals(items[i].type)){
                barPaint.setColor(Color.WHITE);
                labelPaint.setColor(getResources().getColor(R.color.blue_light_text));
            }else {
                barPaint.setColor(getResources().getColor(R.color.color_light_white));
                labelPaint.setColor(Color.WHITE);
            }

            if(needsRecord){
                HashMap<String, Float> map=new HashMap<>();
                // Adding scrollOffset back converts the on-screen edge to content coordinates,
                // matching what findIndexAt is given.
                map.put("leftX", barRect.left+scrollOffset);
                map.put("rightX", barRect.right+scrollOffset);
                itemBounds.add(map);
            }

            canvas.drawRect(barRect, barPaint);
            Bitmap star= BitmapFactory.decodeResource(getResources(),R.drawable.img_star_whole);
            // A star marks bars at or above the reference value, centred on the bar and 20px below
            // its top.
            if (items[i].value >=referenceValue&&showMark){
                canvas.drawBitmap(star,barRect.left + (barWidth - star.getWidth())/2.0f,barRect.top+20,markPaint);
            }

            String itemLabel = items[i].type;
            float labelWidth = labelPaint.measureText(itemLabel);

            int bottomIncrease=DensityUtils.dpToPx(getContext(),12f);
            // Label is centred under the bar, 12dp below the baseline.
            canvas.drawText(itemLabel, barRect.left + (barWidth - labelWidth)
                    / 2, barRect.bottom + bottomIncrease, labelPaint);
        }

        canvas.drawLine(0, baselineY, chartWidth, baselineY, linePaint);
        if (showMark){
            drawReferenceLine(canvas);
        }
        // Cleared after the loop, so spans are recorded only on the first draw following setItems.
        needsRecord = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the fling under the view lock means the fling thread, which rechecks
                // the flag under the same lock, applies no further step.
                synchronized (this) {
                    if (flingRunnable != null) {
                        flingRunnable.running = false;
                    }
                }
                flingVelocity = 0;
                touchDownRawX = event.getRawX();
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                // Moving the finger left gives a positive delta, which scrolls toward later bars;
                // the last delta is kept as the fling speed.
                float offsetDelta = touchDownRawX - rawX;
                flingVelocity = offsetDelta;
                scrollOffset += offsetDelta;
                touchDownRawX = rawX;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release within 30px of the down x counts as a tap; the down position is
                // converted to content coordinates for the lookup.
                if (Math.abs(touchDownX - event.getX()) < 30 && listener!=null&&findIndexAt(touchDownX+ scrollOffset)!=-1) {
                    listener.onItemSelected(findIndexAt(touchDownX+ scrollOffset));
                }
                // A new thread starts on every release, including taps; with a speed near zero it
                // stops after one step.
                flingRunnable = new FlingRunnable(flingVelocity);
                (new Thread(flingRunnable)).start();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    private class FlingRunnable implements Runnable {

        float velocity;
        boolean running = true;

        private FlingRunnable(float velocity) {
            this.velocity = velocity;
            running = true;
        }

        @Override
        public void run() {
            while (running) {
                long time = System.currentTimeMillis();
                // Speed decays by 10% and is truncated each step: 40, 36, 32, 28, 25, 22 and so
                // on, until a step below 5 is applied and the loop ends.
                velocity = (int) (velocity * .9f);
                synchronized (BarChartView.this) {
                    if (!running) {
                        break;
                    }
                    scrollOffset += velocity;
                    clampScroll();
                }
                postInvalidate();
                if (Math.abs(velocity) < 5) {
                    running = false;
                }
                long elapsedTime = System.currentTimeMillis() - time;
                // Each step takes at least 20ms, so the fling advances at most about 50 times per
                // second.
                if (elapsedTime < 20) {
                    try {
                        Thread.sleep(20 - elapsedTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    public void setItems(BarChartItem[] items,int referenceValue,boolean showMark) {
        this.showMark = showMark;
        // A reference value of 0 keeps the previous one.
        if (referenceValue!=0){
            this.referenceValue=referenceValue;
        }
        if (items == null) {
            throw new RuntimeException(
                    "BarChartView.setItems(): the param items cannot be null.");
        }
        // the length of the array represents the number of items
        if (items.length == 0) {
            // An empty array returns early, keeping the old items and layout, although showMark
            // and referenceValue were already updated.
            return;
        }
        this.items = items;
        // the reference value sits at 60% of the chart height
        maxItemValue= (int) (this.referenceValue / 0.6);

        updateScale(maxItemValue, 0);

        layoutBars(chartWidth, items.length);

        if (itemBounds!=null){
            itemBounds.clear();
        }
        needsRecord = true;
        invalidate();
    }

    public void setOnItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * One bar: type is both the label drawn under it and the key compared with today's "M.dd"
     * string, and value is its height in the same units as referenceValue.
     */
    public static class BarChartItem {
        private String type;
        private float value;

        public BarChartItem(String loadText, float loadPercent) {
            this.type = loadText;
            this.value = loadPercent;
        }

        @Override
        public String toString() {

            return "BarChartItemBean{" +
                    "itemType='" + type + '\'' +
                    ", itemValue=" + value +
                    '}';
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }
}
