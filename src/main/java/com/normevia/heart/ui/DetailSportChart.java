/*
 * Draws a seven-day bar chart of values scaled against a goal: setData converts a JSON array into
 * fractions of goal/0.6, so a value that exactly meets the goal reaches 60% of the chart height.
 * Each onDraw rebuilds the paints, reads the measured size and calls drawBars, which advances
 * animationStep toward 50 and invalidates until the bars reach full height, then optionally adds a
 * dashed goal line. Bar edges are recorded in hitRegions on the first draw, and a short tap on
 * release looks them up and passes the 0-based day index to the ItemSelectListener.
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom week chart view
 */
public class DetailSportChart extends View
{
    int viewWidth;
    int viewHeight;
    Paint barPaint;
    Paint labelPaint;
    float[] values=new float[7];
    /**
     * Bars grow linearly over 50 draws; animationStep counts the draws so far, capped at
     * animationSteps.
     */
    int animationSteps=50;
    int animationStep=0;
    /**
     * Week labels
     */
    String[] weekLabels = new String[]{getResources().getString(R.string.sunday), getResources().getString(R.string.monday),
            getResources().getString(R.string.tuesday), getResources().getString(R.string.wednesday),
            getResources().getString(R.string.thursday), getResources().getString(R.string.friday),
            getResources().getString(R.string.saturday)};
    int goal;
    boolean showGoalLine;
    private boolean firstDraw = true;
    /**
     * Left and right pixel edges of each bar, filled once on the first draw from the width at that
     * time.
     */
    private List<HashMap<String, Float>> hitRegions = new ArrayList<HashMap<String, Float>>();
    ItemSelectListener itemSelectListener;
    float downX;
    /**
     * When set, today's bar is highlighted and taps on days after today are ignored.
     */
    private boolean currentWeekOnly;

    public DetailSportChart(Context context) {
        super(context);
    }

    public DetailSportChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailSportChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void drawBars(Canvas canvas) {
        float labelWidth = labelPaint.measureText(weekLabels[0]);
        // Reserves 30dp at the bottom for labels; onDraw resets viewHeight each frame, so this
        // doesn't accumulate.
        viewHeight -= DensityUtils.dpToPx(getContext(), 30);
        animationStep++;
        if (animationStep > animationSteps) {
            animationStep = animationSteps;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());             //Get current day in week
        // DAY_OF_WEEK runs from Sunday = 1, matching the loop index i and the label order.
        int currentDayInWeek = cal.get(Calendar.DAY_OF_WEEK);

        float coordY, coordX;
        // Integer division, so slot is truncated: a 1000 px width gives 66 px slots.
        float slot = viewWidth / 15;
        // Draw base line

        canvas.drawLine(0, viewHeight, viewWidth, viewHeight, barPaint);

        for (int i = 1; i <= 7; i++) {
            if (currentWeekOnly && currentDayInWeek == i) {
                barPaint.setColor(Color.WHITE);
                labelPaint.setColor(getResources().getColor(R.color.blue_light_text));
            } else {
                barPaint.setColor(getResources().getColor(R.color.color_light_white));
                labelPaint.setColor(Color.WHITE);
            }
            if (firstDraw) {
                HashMap<String, Float> region = new HashMap<String, Float>();
                region.put("leftX", slot * (2 * i - 1));
                region.put("rightX", slot * (2 * i));
                hitRegions.add(region);
            }
            coordX = slot * (2 * i - 1);
            coordY = viewHeight * (1 - values[i - 1]/50 * animationStep);
            canvas.drawRect(coordX, coordY, slot * (2 * i), viewHeight, barPaint);
            canvas.drawText(weekLabels[i - 1], coordX + (slot - labelWidth) / 2, viewHeight + DensityUtils.dpToPx(getContext(),12), labelPaint);

            // Another frame is requested while the animation runs; stars appear only once it has
            // finished, on bars at or above the goal.
            if (animationSteps > animationStep) {
                invalidate();
            } else if(values[i-1]>=0.6 && showGoalLine) {
                Bitmap star = BitmapFactory.decodeResource(getResources(), R.drawable.img_star_whole);
                canvas.drawBitmap(star, coordX + (slot - star.getWidth()) / 2, viewHeight * (1 - values[i - 1]) + 10, barPaint);
            }
        }
        firstDraw = false;
    }

    private void drawGoalLine(Canvas canvas) {
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.WHITE);
        barPaint.setAntiAlias(true);
        // Dashed goal line
        Path path = new Path();
        path.moveTo(0, viewHeight * 0.4f);
        path.lineTo(viewWidth, viewHeight * 0.4f);
        // Dashes 5 px on and 5 px off, drawn at the same 40% line that a goal-level bar reaches.
        DashPathEffect dashPath = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        barPaint.setPathEffect(dashPath);
        canvas.drawPath(path, barPaint);

        // Back to fill so the goal number is drawn as solid text 20 px above the line.
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setTextSize(HeartUtils.spToPx(ZeronerMyApplication.getInstance(), 10));

        canvas.drawText("" + goal, 10, viewHeight * 0.4f - 20, barPaint);
    }

    public void setData(String values, int goal, boolean showGoalLine, boolean currentWeekOnly) {
        this.goal = goal;
        this.showGoalLine = showGoalLine;
        this.currentWeekOnly = currentWeekOnly;
        try {
            JSONArray array = new JSONArray(values);
            for(int i=0;i<array.length();i++) {
                float goalPercentage=Float.parseFloat(""+array.get(i));
                // Example: goal 6000 gives max 10000, so 8000 becomes 0.8 and 12000 is capped at
                // 1.
                float max=goal/0.6f;
                // values are capped at 1
                float value = 1;
                if(!(goalPercentage/max>1))
                    value = Float.parseFloat(""+array.get(i))/max;
                this.values[i] =value;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure zeroes every bar, including ones already filled from earlier
            // entries.
            Arrays.fill(this.values, 0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fresh paints each frame, so the stroke style and dash effect left by drawGoalLine never
        // reach the next frame's bars and base line.
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        viewWidth = getMeasuredWidth();
        barPaint.setColor(Color.WHITE);
        viewHeight = getMeasuredHeight();

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());
        labelPaint.setTextSize(DensityUtils.dpToPx(getContext(), 12));
        drawBars(canvas);
        if(showGoalLine) drawGoalLine(canvas);
        super.onDraw(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());             //Get current day in week
        int currentDayInWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (currentWeekOnly) {
                    // A lift 30 px or more from the press point counts as a swipe and selects
                    // nothing.
                    if (Math.abs(downX - event.getX()) < 30)
                        for (int i = 0; i < currentDayInWeek; i++) {
                            HashMap<String, Float> region = hitRegions.get(i);
                            if (region.get("leftX") <= event.getX() && region.get("rightX") >= event.getX()) {
                                itemSelectListener.onItemSelected(i);
                                break;
                            }
                        }
                } else {
                    if (Math.abs(downX - event.getX()) < 30)
                        for (int i = 0; i < hitRegions.size(); i++) {
                            HashMap<String, Float> region = hitRegions.get(i);
                            if (region.get("leftX") <= event.getX() && region.get("rightX") >= event.getX()){
                                itemSelectListener.onItemSelected(i);
                                break;
                            }
                        }
                }
                break;
            default:
                // Other actions, such as cancel, fall back to the default View handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * set itemSelectListener
     *
     * @param itemSelectListener
     */
    public void setOnItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public interface ItemSelectListener {
        void onItemSelected(int day);
    }

}
