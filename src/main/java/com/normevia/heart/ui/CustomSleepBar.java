/*
 * Draws a horizontal sleep timeline: start and end times along the bottom, and above them coloured
 * segments whose right edges are the cumulative positions in yScale, scaled so the last one meets
 * the right edge, each shaped by the matching yTypes entry. onMeasure stores the size that onDraw
 * and onTouchEvent read, and onDraw sets barBottom, which the touch callbacks report as y. Touches
 * are turned from pixels back into yScale units for the MarkViewListener, which must be set before
 * the view is touched.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;

/**
 * Custom sleep bar view
 */
public class CustomSleepBar extends View {

    /**
     * size of view
     */
    private float viewHeight;
    private float viewWidth;

    /**
     * bottom of the bars, above the time labels
     */
    private float barBottom;

    /**
     * Extra 20dp added to the top of every segment, so even the tallest type starts below the top
     * edge.
     */
    private float topInset;

    private Paint textPaint;
    private Paint barPaint;

    /**
     * sleep bar region data
     */
    private int[] yScale;
    /**
     * Type code per segment, read at the same index as yScale, so both arrays need the same
     * length; codes 1, 4 and 3 are drawn, and any other code leaves the previously set height and
     * colour in place.
     */
    private int[] yTypes;

    /**
     * sleep start/end
     */
    private String startTime;
    private String endTime;

    private MarkViewListener markListener;

    /**
     * Receives positions in yScale units, not pixels, with barBottom as the y value.
     */
    public interface MarkViewListener {
        void onPress(float downX, float downY);

        void onDrag(float moveX, float moveY);

        void onRelease();
    }

    public CustomSleepBar(Context context) {
        this(context, null);
    }

    public CustomSleepBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSleepBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startTime = "20:00";
        endTime = "11:00";
        yTypes = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        yScale = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        topInset = DensityUtils.dpToPx(getContext(), 20);
        textPaint = new Paint();
        barPaint = new Paint();
        // The layout editor gets the default paint; elsewhere text is white, 30 raw pixels (not
        // density-scaled), in the asset font.
        if (!isInEditMode()) {
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(30);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
            textPaint.setTypeface(typeface);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float endTimeWidth = textPaint.measureText(endTime);
        canvas.drawText(startTime, 0f, viewHeight - 5, textPaint);
        canvas.drawText(endTime, viewWidth - endTimeWidth, viewHeight - 5, textPaint);
        // One text line height above the bottom (ascent is negative, so descent minus ascent is
        // positive); bars end here so they don't cover the time labels.
        barBottom = viewHeight - (textPaint.descent() - textPaint.ascent());
        float marginTop = 0f;
        // Pixels per scale unit. Example: width 600 and yScale {120, 300, 480} give 1.25, so the
        // segments span 0-150, 150-375 and 375-600.
        float coefficient = viewWidth / yScale[yScale.length - 1];
        for (int i = 0; i < yScale.length; i++) {
            if (yTypes[i] == 1) {
                // Type 1 is the shortest segment, its top two thirds of the way down; type 4
                // reaches one third and type 3 one quarter, making it the tallest.
                marginTop = barBottom * 2 / 3 + topInset;
                barPaint.setColor(getResources().getColor(R.color.colorAwake));
            } else if (yTypes[i] == 4) {
                marginTop = barBottom * 1 / 3 + topInset;
                barPaint.setColor(getResources().getColor(R.color.colorDeep));
            } else if (yTypes[i] == 3) {
                // light sleep
                marginTop = barBottom * 1 / 4 + topInset;
                barPaint.setColor(getResources().getColor(R.color.colorLight));
            }
            if (i == 0) {
                canvas.drawRect(0f, marginTop, yScale[i] * coefficient, barBottom, barPaint);
            } else {
                canvas.drawRect(yScale[i - 1] * coefficient, marginTop, yScale[i] * coefficient, barBottom, barPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();
    }

    float downX, downY, moveX, moveY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Inverse of the drawing coefficient: with span 480 and width 600, a press at
                // x=300 reports 240.
                float coefficient = yScale[yScale.length - 1] / viewWidth;
                markListener.onPress(downX * coefficient, barBottom);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                moveX = event.getX();
                moveY = event.getY();
                float coefficient = yScale[yScale.length - 1] / viewWidth;
                // keep the mark inside the scale
                float position = moveX * coefficient;
                // Clamped to 1 through span minus 1: with span 480 and width 600, x=-10 becomes 1
                // and x=650 (520) becomes 479.
                if (position <= 0) {
                    position = 1;
                }
                if (position >= yScale[yScale.length - 1]) {
                    position = yScale[yScale.length - 1] - 1;
                }
                markListener.onDrag(position, barBottom);
                break;
            }
            case MotionEvent.ACTION_UP:
                markListener.onRelease();
                break;
        }
        return true;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setOnMarkView(MarkViewListener markListener) {
        this.markListener = markListener;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setyScale(int[] yScale) {
        this.yScale = yScale;
    }

    public void setyTypes(int[] yTypes) {
        this.yTypes = yTypes;
    }
}
