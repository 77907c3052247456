/*
 * Draws a pull-down header: a background band with a foreground dot near the bottom middle. While
 * refreshing is true, onDraw orbits three small dots round that dot and asks for a redraw every
 * frame. setRefreshing(false) ends the orbit and runs a 300 ms animator. Its fraction, held in
 * doneFraction, makes onDraw show a growing, fading dot. When the animator ends, the fraction
 * returns to 0 and the AniDoneListener is called.
 */
package com.normevia.heart.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * CircleRefreshLayout 顶部的下拉动画：背景色的条带，底部中间一个前景色圆点；
 * 刷新时三个小点绕圆点转，刷新结束后圆点扩散消失，然后通知 AniDoneListener
 */
public class AnimationView extends View {

    public interface AniDoneListener {
        void onAniDone();
    }

    private final Paint backPaint = new Paint();
    private final Paint forePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private boolean refreshing;
    private long refreshStart;
    /** 结束动画的进度，0..1，不在结束动画中为0 */
    private float doneFraction;
    private AniDoneListener aniDoneListener;

    public AnimationView(Context context) {
        super(context);
        setRadius(6);
    }

    public void setAniBackColor(int color) {
        backPaint.setColor(color);
        invalidate();
    }

    public void setAniForeColor(int color) {
        forePaint.setColor(color);
        invalidate();
    }

    /**
     * 圆点半径，单位dp
     */
    public void setRadius(int radius) {
        // Converts dp to pixels once, so the default 6 becomes 12 px at density 2; every drawn
        // size is a multiple of this.
        this.radius = radius * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setOnViewAniDone(AniDoneListener listener) {
        this.aniDoneListener = listener;
    }

    /**
     * 开始刷新动画
     */
    public void startAnimation() {
        refreshing = true;
        doneFraction = 0;
        // Time origin for the orbit angle, so the first dot always starts at angle 0, to the right
        // of the centre.
        refreshStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * false：停止刷新动画，播放结束动画，结束后通知监听者
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            startAnimation();
            return;
        }
        this.refreshing = false;
        // Each call with false starts its own animator and so leads to its own onAniDone call.
        ValueAnimator done = ValueAnimator.ofFloat(0f, 1f);
        done.setDuration(300);
        done.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                doneFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        done.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to 0 so the next onDraw shows the plain dot again instead of the last faded
                // frame.
                doneFraction = 0;
                if (aniDoneListener != null) {
                    aniDoneListener.onAniDone();
                }
            }
        });
        done.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        canvas.drawRect(0, 0, width, height, backPaint);
        float cx = width / 2f;
        // The dot sits three radii above the bottom edge. When the view is shorter than four radii
        // it is centred instead: radius 12 px and height 40 give 4, so cy becomes 20.
        float cy = height - radius * 3;
        if (cy < radius) {
            cy = height / 2f;
        }
        if (doneFraction > 0) {
            // At fraction 0.5 the dot is drawn at alpha 127 and three times its radius. Alpha is
            // put back to 255 because the same paint draws the normal dot.
            forePaint.setAlpha((int) (255 * (1f - doneFraction)));
            canvas.drawCircle(cx, cy, radius * (1f + 4f * doneFraction), forePaint);
            forePaint.setAlpha(255);
            return;
        }
        canvas.drawCircle(cx, cy, radius, forePaint);
        if (refreshing) {
            // One full turn per second; the three dots sit 120 degrees apart on a circle of 2.5
            // radii, each half the dot's size.
            double angle = (SystemClock.uptimeMillis() - refreshStart) / 1000.0 * 2 * Math.PI;
            for (int i = 0; i < 3; i++) {
                double a = angle + i * 2 * Math.PI / 3;
                canvas.drawCircle(cx + (float) (Math.cos(a) * radius * 2.5), cy + (float) (Math.sin(a) * radius * 2.5),
                        radius / 2, forePaint);
            }
            // Redraws are requested only while refreshing, so the loop stops on its own once
            // setRefreshing(false) clears the flag.
            postInvalidateOnAnimation();
        }
    }
}
