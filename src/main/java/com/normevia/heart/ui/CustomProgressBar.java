/*
 * A ProgressBar whose setProgress animates from 0 up to the target over 500ms at a constant rate
 * instead of jumping. Each animation frame passes progress times the elapsed fraction to the
 * superclass setProgress, and the last frame sets the exact target. Every call starts again from 0
 * and replaces any running animation.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {
    private Animation progressAnimation;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void setProgress(final int progress) {
        progressAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation trans) {
                //通过interpolatedTime，设置进度条的progress
                // 动画数值从0到1
                if (interpolatedTime == 1) {
                    CustomProgressBar.super.setProgress(progress);
                } else {
                    // Truncated to int: a target of 75 at half time shows 37.
                    CustomProgressBar.super.setProgress((int) (progress * interpolatedTime));
                }
                postInvalidate();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        progressAnimation.setDuration(500);
        progressAnimation.setInterpolator(new LinearInterpolator());
        // Running as a view animation ties the progress updates to animation frames on this view.
        this.startAnimation(progressAnimation);
    }
}
