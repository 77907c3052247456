/*
 * Draws a progress ring: a background circle with a colored arc on the same radius. onMeasure
 * works out the radius and the arc's bounding square from the measured width, and onDraw paints
 * both. setCurrentArc and setProgress set the arc's start and end. They then run a 500 ms linear
 * animation whose frames grow the shared sweepAngle field from zero and request redraws.
 */
package com.normevia.heart.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.normevia.heart.R;

public class SleepRoundView extends View {
    private Paint trackPaint; //画背景的环
    private Paint arcPaint; //画移动的弧形
    /**
     * Only lets onMeasure tell whether the width changed; drawing never reads it.
     */
    private RectF outerBounds; // 内外边缘
    private RectF arcBounds;

    private int viewSize = 0; // view的大小
    private int startAngle = 0; // 当前开始位置
    private int sweepAngle = 0; // 当前扇形尺度
    private int innerRadius = 0; // 内环半径
    /**
     * Final sweep for setCurrentArc's animation, read on every frame, so a call made mid-animation
     * retargets the running animation.
     */
    private int targetSweep = 0;

    private double scale = 0.5;
    private Animation animation;
    private boolean animating = false;

    public SleepRoundView(Context context) {
        this(context, null);
    }

    public SleepRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化paint
        initPaints();
    }

    /**
     * Maps an input angle into drawArc's system, where 0 is three o'clock: input 0 gives 0*0.5-90
     * = -90 (twelve o'clock), input 180 gives 0.
     */
    private int toStartAngle(int angle) {
        return (int) (angle * scale - 90);
    }

    private int scaleSweep(int value) {
        return value == 0 ? 0 : (int) (value * scale);
    }

    public void initPaints() {
        // 初始化paint
        trackPaint = new Paint();
        trackPaint.setColor(getResources().getColor(R.color.sleep_round_color));
        trackPaint.setStrokeWidth(15);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        // 初始化paint
        arcPaint = new Paint();
        arcPaint.setColor(getResources().getColor(R.color.danlan_blue2));
        arcPaint.setStrokeWidth(15);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 画最外面的圆
        canvas.drawCircle(viewSize / 2, viewSize / 2, innerRadius, trackPaint);
        // arcBounds shares the circle's center and radius, so the arc traces over the background
        // ring; both use only the width, as the circle takes viewSize/2 for x and y.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // set view size
        viewSize = getMeasuredWidth();

        // Geometry is computed on the first measure and again whenever the measured width
        // changes.
        if (outerBounds == null || outerBounds.width() != viewSize) {
            outerBounds = new RectF(0, 0, viewSize, viewSize);
            // Ring radius is three quarters of half the width: width 200 gives 100*0.75 = 75.
            innerRadius = (int) ((viewSize / 2) * 0.75);

            // Inset that fits the arc's bounding square to the ring: with width 200, tmp = 25 and
            // arcBounds runs 25..175, a radius of 75.
            int tmp = viewSize / 2 - innerRadius;
            // 取外接矩形的坐标
            arcBounds = new RectF(tmp, tmp, viewSize - tmp, viewSize - tmp);
        }

    }

    /**
     * Takes a color resource id, not a color value, since it is resolved through
     * getResources().getColor.
     */
    public void setColor(int color) {
        arcPaint.setColor(getResources().getColor(color));
    }

    public void setCurrentArc(int base, final int current) {
        startAngle = toStartAngle(base);
        sweepAngle = scaleSweep(current);
        targetSweep = sweepAngle;

        // While an animation runs, its next frame picks up the new targetSweep instead of being
        // restarted.
        if (animating) {
            return;
        }
        // 动画处理
        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // 完成则全部绘制完
                if (interpolatedTime == 1.0f) {

                    sweepAngle = targetSweep;
                } else {
                    sweepAngle = (int) (targetSweep * interpolatedTime);
                }
                // 刷新view
                postInvalidate();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 时间
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        startAnimation(animation);
    }

    //比例进度
    public void setProgress(int current) {
        startAngle = toStartAngle(0);
        // 总进度360
        final int sweepAngle = (int) (current / 100.0 * 720);
        // 动画
        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // 完成则全部绘制完
                if (interpolatedTime == 1.0f) {
                    // The input is a percentage: 50 gives 50/100*720 = 360, halved by scaleSweep
                    // to 180 degrees, half the ring; the local sweepAngle shadows the field, hence
                    // the qualified write.
                    SleepRoundView.this.sweepAngle = scaleSweep(sweepAngle);
                } else {
                    SleepRoundView.this.sweepAngle = (int) (scaleSweep(sweepAngle) * interpolatedTime);
                }
                // 重新绘制
                postInvalidate();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 时间
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        // Unlike setCurrentArc, no listener is attached, so animating stays as it was and
        // targetSweep is not updated.
        startAnimation(animation);
    }
}
