/*
 * Draws a circular progress indicator: a base ring, a progress arc or filled wedge that starts at
 * 12 o'clock and runs clockwise, and an optional centered percentage. The constructor reads
 * colors, sizes, max, progress, text visibility and style from styled attributes. The plain
 * setters only store values. setProgress redraws by running a 500 ms linear animation that
 * rebuilds progress from zero toward targetProgress on each frame; while that animation runs,
 * later calls only move the target.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.normevia.heart.ResourceIds;

public class RoundProgressBarI3 extends View {

    private int circleColor;
    private int circleProgressColor;
    private int textColor;
    private float textSize;

    private float roundWidth;
    private int max;
    private int progress;
    private boolean showText;
    /**
     * 0 draws a stroked arc plus the percentage text, and 1 draws a filled sector with no text;
     * any other value leaves only the base ring.
     */
    private int style;

    public RoundProgressBarI3(Context context) {
        this(context, null);
    }

    public RoundProgressBarI3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public RoundProgressBarI3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each attribute is read by its index in the styleable array, with the given fallback when
        // it is absent; recycle has to come after the last read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundProgressBar);
        circleColor = typedArray.getColor(2, 0xFFFF0000);
        circleProgressColor = typedArray.getColor(3, 0xFF00FF00);
        textColor = typedArray.getColor(6, 0xFF00FF00);
        // getDimension returns pixels, so the fallbacks of 15 and 20 are raw pixels, not dp.
        textSize = typedArray.getDimension(8, 15);
        roundWidth = typedArray.getDimension(4, 20);
        max = typedArray.getInteger(0, 100);
        showText = typedArray.getBoolean(7, true);
        // The default progress equals the default max, so a bar with no attributes draws full.
        progress = typedArray.getInteger(1, 100);
        style = typedArray.getInt(5, 0);
        typedArray.recycle();
    }


    public int getCricleColor() {
        return circleColor;
    }

    public int getCricleProgressColor() {
        return circleProgressColor;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    private Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the view width is both center x and center y, so the ring is laid out as if the
        // view were square; the height is not consulted.
        int width = getWidth() / 2;

        // A 200 px wide view with roundWidth 20 gives center 100 and radius (int)(100 - 10) - 2 =
        // 88, so the 18 px base stroke reaches 97 and stays inside the view.
        int radius = (int) (width - roundWidth / 2)-2;

        paint.setColor(circleColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(roundWidth-2); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(width, width, radius, paint); // 画出圆环

        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
        // Computed in float, then truncated: progress 33 of max 200 gives 16.5 and shows 16%.
        int percent = (int) (((float) progress / (float) max) * 100);
        float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        if (showText && style == 0) {
            // Subtracting half the measured width centers the text horizontally, and lowering the
            // baseline by half the text size roughly centers it vertically.
            canvas.drawText(percent + "%", width - textWidth / 2, width + textSize / 2, paint); // 画出进度百分比
        }
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setColor(circleProgressColor); // 设置进度的颜色
        // The oval is one pixel wider than the radius on every side, and the stroke is roundWidth
        // instead of roundWidth - 2, so the arc covers the base ring beneath it.
        RectF oval = new RectF(
                width - radius-1, width - radius - 1, width + radius + 1, width + radius + 1);
        switch (style) {
            case 0: {
                paint.setStyle(Paint.Style.STROKE);
                // Integer sweep from -90 degrees: progress 25 of max 100 sweeps 90 degrees and
                // ends at 3 o'clock.
                canvas.drawArc(oval, -90, 360 * progress / max, false, paint); // 根据进度画圆弧
                break;
            }
            case 1: {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // With useCenter true, the arc closes to the center as a pie slice; nothing is
                // drawn at zero progress.
                if (progress != 0)
                    canvas.drawArc(oval, -90, 360 * progress / max, true, paint); // 根据进度画圆弧
                break;
            }
        }
    }

    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    /**
     * Zero is accepted; the current progress is neither clamped to the new max nor redrawn.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }


    private Animation animation;
    private boolean animating = false;
    private int targetProgress = 0;

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     *
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw and values above max are cut to max, so the branch below runs for
        // every accepted value.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            this.targetProgress = progress;
            // A running animation reads targetProgress on every frame, so updating the target is
            // enough for it to end at the new value.
            if (animating)
                return;

            animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Middle frames truncate (target 80 at fraction 0.25 gives 20), so the final
                    // frame assigns the exact target; postInvalidate allows the redraw request
                    // from any thread.
                    if (interpolatedTime == 1.0f) {
                        RoundProgressBarI3.this.progress = targetProgress;
                    } else {
                        RoundProgressBarI3.this.progress = (int) (targetProgress * interpolatedTime);
                    }
                    postInvalidate();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            // animating becomes true only when the animation actually starts, not when
            // startAnimation is called.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    /**
     * These setters only store the value; the change appears the next time the view is drawn.
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

}
