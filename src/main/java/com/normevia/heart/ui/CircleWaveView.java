/*
 * Draws WAVES rings that grow from the centre out to the shorter half-side while fading. Each ring
 * runs a third of PERIOD behind the next. The view keeps redrawing every frame only while it is
 * shown.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 搜索手环时的雷达波：从中心不断向外扩散、渐渐变淡的圆环，只在可见时动
 */
public class CircleWaveView extends View {

    private static final int WAVES = 3;
    private static final long PERIOD = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime = SystemClock.uptimeMillis();

    public CircleWaveView(Context context) {
        this(context, null);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // Restarting the clock and invalidating restarts the redraw loop that onDraw stopped
            // while the view was hidden.
            startTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        long elapsed = SystemClock.uptimeMillis() - startTime;
        for (int i = 0; i < WAVES; i++) {
            // Wave i is shifted by i × 1000 ms. At 500 ms elapsed the fractions are about 0.17,
            // 0.5 and 0.83, which give radius maxRadius × fraction and alpha 255 × (1 − fraction).
            float fraction = ((elapsed + i * PERIOD / WAVES) % PERIOD) / (float) PERIOD;
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
