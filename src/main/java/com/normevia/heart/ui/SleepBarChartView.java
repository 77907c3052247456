/*
 * Draws a horizontally scrollable bar chart with a label under each bar. setItems stores the bars,
 * sets the ceiling to sport / 0.8 and lays out fixed-size bars and gaps. Each onDraw places the
 * bars by scrollOffset, grows them from the baseline as a draw counter rises to 40, colors them
 * from points, and records their content-space edges on the first draw after setItems. Dragging
 * changes scrollOffset; on release a FlingRunnable thread applies a decaying copy of the last move
 * delta, and a short tap is matched against the recorded edges and passed to OnItemSelectListener.
 * onDraw reads points whenever items are set, so setPoints must be called first.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 柱形图表
 */
public class SleepBarChartView extends View {

    private Paint barPaint;
    private Paint axisPaint;
    private Rect chartRect;
    private Paint backgroundPaint;
    private Paint textPaint;

    private int chartHeight;

    /**
     * horizontalPadding
     */
    private int horizontalPadding;
    /**
     * verticalPadding
     */
    private int verticalPadding;
    /**
     * viewHeight
     */
    private int viewHeight;
    /**
     * chartEndX
     */
    private int chartEndX;
    int selectedIndex = 0;
    /**
     * scale value step
     */
    private float valueStep;

    /**
     * label width
     */
    private float labelWidth;
    /**
     * item arrays
     */
    private BarItem[] items;
    /**
     * longest bar item value
     */
    private float maxItemValue;
    /**
     * bar allwidth
     */
    private int totalWidth;
    /**
     * bar width for draw
     */
    private int barWidth;
    /**
     * bar gap for draw
     */
    private int barGap;
    /**
     * strokeWidth
     */
    private int strokeWidth;

    private int maxScroll;

    /**
     * Horizontal shift of all bars in pixels; larger values move the bars left.
     */
    private float scrollOffset;

    private float downX;
    int defaultCurrentTime = 40;
    int currentTime = 0;

    /**
     * When true at construction, scrollOffset starts at 200 px and is clamped on the first draw.
     */
    private boolean animateOnStart = true;
    private boolean firstDraw = true;

    private float velocity = 0;//滑动速度

    private FlingRunnable flingRunnable;

    private float rawDownX;//按下屏幕时x轴坐标

    private int day;
    private int month;

    private float baselineY;
    /**
     * One entry per bar, in item order, holding its left and right x as screen x plus the
     * scrollOffset at recording time.
     */
    private List<HashMap<String, Float>> labelPositions = new ArrayList<>();

    public SleepBarChartView(Context context) {
        this(context, null);
    }

    public SleepBarChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init view and resources
     */
    public SleepBarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    /**
     * The proportional size is computed and then overwritten by fixed 25 dp values. At density 3
     * with 10 items, bar and gap are 75 px each and totalWidth is labelWidth + 3 + 1500.
     */
    private void layoutBars(int measuredWidth, int length) {
        int fixedBarWidth = DensityUtils.dpToPx(getContext(), 25);
        int fixedBarGap = DensityUtils.dpToPx(getContext(), 25);
        barWidth = (measuredWidth - horizontalPadding * 2) / (length + 3);
        barGap = (measuredWidth - horizontalPadding * 2 - barWidth * length) / (length + 1);
        // the fixed sizes replace the computed ones
        barWidth = fixedBarWidth;
        barGap = fixedBarGap;

        totalWidth = (int) labelWidth  + strokeWidth + (barGap + barWidth) * items.length;
        maxScroll = measuredWidth - horizontalPadding - barGap;
    }

    /**
     * calculate max label width
     */
    private float maxLabelWidth(float valueStep) {
        Paint paint = new Paint();
        paint.setTextSize(DensityUtils.dpToPx(getContext(), 10));
        float unit = valueStep * 0.1F;
        float max = paint.measureText(String.valueOf(unit));
        for (int i = 2; i <= 10; i++) {
            float width = paint.measureText(String.valueOf(i * unit));
            if (width > max) {
                max = width;
            }
        }
        return max;
    }

    /**
     * 初始化所用到的画笔资源
     */
    private void initResources(Context context) {
        int xLineLeftPadding = DensityUtils.dpToPx(getContext(), 30);
        // The status bar height plus 30 dp serves as the width given to layoutBars and as the end
        // of the x axis.
        chartEndX = DensityUtils.getStatusBarHeight(context) + xLineLeftPadding;
        horizontalPadding = DensityUtils.dpToPx(context, 16);
        verticalPadding = DensityUtils.dpToPx(context, 30);

        barPaint = new Paint();
        barPaint.setColor(Color.WHITE);

        axisPaint = new Paint();
        axisPaint.setColor(Color.WHITE);
        strokeWidth = DensityUtils.dpToPx(context, 1);
        axisPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());

        chartRect = new Rect(0, 0, 0, 0);
        backgroundPaint = new Paint();

        if (animateOnStart) {
            scrollOffset += 200;
            invalidate();
        }
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH)+1;
    }

    /**
     * calculate suitable scale value
     */
    private void computeScale(float max, float min) {
        // Splits max into a power of ten from DensityUtils.floorLog10 and a mantissa, rounds the
        // mantissa up through niceStep, and multiplies back.
        double log = DensityUtils.floorLog10(max);
        double pow10 = Math.pow(10.0D, log);
        valueStep = (float) (niceStep((float) (max / pow10)) * pow10);
        labelWidth = maxLabelWidth(valueStep) + 10.0F;
    }

    /**
     * Calculate scale unit
     */
    private float niceStep(float step) {
        // Returns the first listed step greater than the input, or 10: 2.5 gives 3.0, 7 gives 8.0,
        // 9 gives 10.0 and 0.5 gives 1.2.
        if (step < 1.2D) {
            return 1.2F;
        }
        if (step < 1.5D) {
            return 1.5F;
        }
        if (step < 2.0D) {
            return 2.0F;
        }
        if (step < 3.0D) {
            return 3.0F;
        }
        if (step < 4.0D) {
            return 4.0F;
        }
        if (step < 5.0D) {
            return 5.0F;
        }
        if (step < 6.0D) {
            return 6.0F;
        }
        if (step < 8.0D) {
            return 8.0F;
        }
        return 10.0F;
    }

    public BarItem[] getItems() {
        return items;
    }

    private float[] points;

    @Override
    protected void onDraw(Canvas canvas) {

        // The cap stops the growth at full height; setItems does not reset the counter, but
        // setCurrentTime does.
        currentTime++;
        if (currentTime>defaultCurrentTime){
            currentTime = defaultCurrentTime;
        }

        // The day is padded to two digits and the month is not, e.g. 3.07; the bar whose label
        // matches gets yellow text.
        String today = month+"."+(day<10?"0"+day:day );


        super.onDraw(canvas);

        viewHeight = getMeasuredHeight();

        chartRect.top = verticalPadding;
        chartRect.bottom = viewHeight - verticalPadding;
        chartHeight = chartRect.bottom - chartRect.top;
        baselineY = chartRect.bottom;
        // Pins any drag or fling that went past the range before the bars are placed.
        clampScroll();

        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 10));

        if (items == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            // The cut is written into the item itself, so it persists in getItems.
            if (items[i].value > maxItemValue) {
                items[i].value = maxItemValue;
            }
            int offset = DensityUtils.dpToPx(getContext(), 20);
            // With labelWidth 40, a 75 px bar and gap, and 20 dp = 60 px: bar 2 starts at 40 + 150
            // + 225 - 60 = 355, minus scrollOffset.
            chartRect.left = (int) labelWidth + barWidth * i + barGap * (i + 1) - (int) scrollOffset-offset;

            // Height is value / maxItemValue times currentTime / 40 of the chart: half the ceiling
            // at count 20 fills a quarter, with the top at verticalPadding + 0.75 × chartHeight.
            chartRect.top = verticalPadding + (int) (chartHeight * (1.0 - items[i].value / maxItemValue * (currentTime * 1.0 / 40.0)));
            chartRect.right = chartRect.left + barWidth;
            if (today.equals(items[i].label)){
                barPaint.setColor(Color.WHITE );
                textPaint.setColor(Color.parseColor("#ffff00"));
            }else {
                barPaint.setColor(Color.WHITE);
                textPaint.setColor(Color.WHITE);
            }
            if (firstDraw){
                // scrollOffset is added back so the edges match indexAtX, which receives touch x
                // plus scrollOffset.
                HashMap<String, Float> position = new HashMap<>();
                position.put("leftX", chartRect.left + scrollOffset);
                position.put("rightX", chartRect.right + scrollOffset);
                labelPositions.add(position);
            }

            // Requests another frame from inside the loop until the growth counter reaches its
            // cap.
            if (defaultCurrentTime>this.currentTime){
            invalidate();
            }
            if (i<points.length){
                // Points above 90 and below 60 each get their own color, and the range between
                // gets a third; bars beyond points.length stay white.
                if (points[i]>90 ){
                    barPaint.setColor(Color.parseColor("#CD7AEE"));
                }else if (points[i]<60){
                    barPaint.setColor(Color.parseColor("#EE7A85"));
                }else {
                    barPaint.setColor(Color.parseColor("#8C79EF"));
                }
            }

            canvas.drawRect(chartRect, barPaint);

            String label = items[i].label;
            float textWidth = textPaint.measureText(label);
            int heightOffset = DensityUtils.dpToPx(getContext(), 20);
            canvas.drawText(label, chartRect.left + (barWidth - textWidth) / 2, chartRect.bottom + heightOffset, textPaint);
        }

        // draw x axis
        canvas.drawLine(0, baselineY, chartEndX, baselineY, axisPaint);
        firstDraw = false;
    }

    /**
     * Guarantee scroll safety,the maximum scroll distance &lt;= (<tt>totalWidth</tt>-<tt>maxScroll</tt>)
     *
     * @see #totalWidth
     * @see #maxScroll
     */
    private void clampScroll() {
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Applied after the lower bound, so when totalWidth is under maxScroll the upper bound
        // wins and scrollOffset turns negative.
        if (scrollOffset > totalWidth - maxScroll) {
            scrollOffset = totalWidth - maxScroll;
        }
    }

    /**
     * Set The BarChartView Items
     */
    public void setItems(BarItem[] barItems, int sport) {
        if (sport!=0) {
            selectedIndex = sport;
        }
        // A null array throws and an empty one is ignored, which leaves the earlier items in
        // place.
        if (barItems == null) {
            throw new RuntimeException("BarChartView.setItems(): the param items cannot be null.");
        }
        if (barItems.length == 0) {
            return;
        }
        items = barItems;
        // Truncated after dividing by 0.8: sport 8000 gives a ceiling of 10000, so a bar equal to
        // sport fills 80% of the height.
        maxItemValue = (int) (sport/0.8);

        computeScale(maxItemValue, 0);
        layoutBars(chartEndX, items.length);
        // Clearing the edges and raising firstDraw makes the next draw record positions for the
        // new bars.
        if (labelPositions!=null) {
            labelPositions.clear();
        }
        firstDraw = true;
        invalidate();
    }

    /**
     * Bar item: label and value
     */
    public static class BarItem {
        private String label;
        private float value;

        public BarItem() {
        }

        public BarItem(String label, float value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return "BarChartItemBean{" +
                    "itemType='" + label + '\'' +
                    ", itemValue=" + value +
                    '}';
        }
    }

    private class FlingRunnable implements Runnable {
        boolean running = true;
        float velocity;

        private FlingRunnable(float velocity) {
            this.velocity = velocity;
            running = true;
        }

        @Override
        public void run() {
            while (running) {

                long cur = System.currentTimeMillis();

                // A starting delta of 40 gives steps 36, 32, 28, 25 and so on; the loop ends after
                // a step under 5 px has been applied.
                velocity = (int) (0.9f * velocity);
                // The lock and the second running check let ACTION_DOWN stop the fling between
                // steps without one more being applied.
                synchronized (SleepBarChartView.this) {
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

                // Sleeps out the rest of a 20 ms frame.
                long wait = System.currentTimeMillis() - cur;

                if (wait < 20) {
                    try {
                        Thread.sleep(20 - wait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Returns the first bar whose recorded edges contain x inclusively, or -1 for a gap or when no
     * edges are recorded.
     */
    private int indexAtX(float x) {
        for (int i = 0; i < labelPositions.size(); i++) {
            HashMap<String, Float> position = labelPositions.get(i);
            if (Float.parseFloat(""+position.get("leftX"))<=x&& Float.parseFloat(""+position.get("rightX"))>=x){
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                synchronized (this) {
                    if (flingRunnable != null) {
                        flingRunnable.running = false;
                    }
                }
                animateOnStart = false;
                velocity = 0;
                downX = event.getX();
                rawDownX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release within 30 px of the down x; the bar is looked up at downX
                // plus scrollOffset.
                if (Math.abs(downX - event.getX())<30){
                    if (itemSelectListener != null && indexAtX(downX+scrollOffset)!=-1){
                        itemSelectListener.onItemSelected(indexAtX(downX+scrollOffset));
                    }

                }
                // A fling starts on every release; after a tap with no moves the velocity is 0 and
                // it stops after one empty step.
                flingRunnable = new FlingRunnable(velocity);
                new Thread(flingRunnable).start();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = event.getRawX();
                // Raw x keeps the delta independent of the view's position; moving the finger left
                // gives a positive delta that moves the bars left, and the last delta becomes the
                // fling velocity.
                velocity = rawDownX - curX;
                scrollOffset += velocity;
                rawDownX = curX;
                invalidate();
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }


    /**
     * Sets the offset with no redraw; it is clamped on the next draw.
     */
    public void setLeftMoving(float leftMoving){
        scrollOffset = leftMoving;

    }

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

    OnItemSelectListener itemSelectListener;
    public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    /**
     * A value below 40 makes the bars regrow from that count when the view next draws.
     */
    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setPoints(float[] points) {
        this.points = points;
    }
}
