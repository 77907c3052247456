/*
 * Draws 48 short rounded bars side by side along the view's bottom edge and picks one of three
 * colors for each bar by its index band. Sizes come from the measured width and height on every
 * draw.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyBarChart extends View {

    int height = 10;
    int width = 10;
    Paint paint = new Paint();
    int barCount = 48;
    float barValue = height;
    int randomRange = 60;
    public MyBarChart(Context context) {
        this(context, null);
    }

    public MyBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Maps 1, 2 and 3 to fixed colors; any other value leaves the paint's color unchanged.
     */
    private void setPaintColor(int color) {
        switch (color) {
            case 1:
                paint.setColor(Color.parseColor("#037EDB"));
                break;
            case 2:
                paint.setColor(Color.parseColor("#EF7D0A"));
                break;
            case 3:
                paint.setColor(Color.parseColor("#C9E810"));
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        setPaintColor(2);
        // The loop runs while i < barCount, so it draws 48 bars (indices 0 to 47).
        for (int i = 0; i < barCount; i++) {
            // Indices 5–10, 21–30 and 39–42 take color 3; 11–19, 31–38 and 47 take color 1; 0–4
            // and 43–46 take color 2. Index 20 passes the outer test but neither inner one, so it
            // keeps color 1 from index 19.
            if (i > 4 && (i <= 42 || i > 46)) {
                if ((i > 4 && i <= 10) || (i > 20 && i <= 30) || (i > 38 && i <= 42)) {
                    setPaintColor(3);
                    barValue = (float) (height * 0.24 + Math.random() * randomRange);
                } else if ((i > 30 && i <= 38) || (i > 10 && i < 20) || i > 46) {
                    setPaintColor(1);
                    barValue = (float) (height * 0.8 + Math.random() * randomRange);
                }
            } else {
                setPaintColor(2);
                barValue = (float) (height / 6 + Math.random() * randomRange);
            }
            // width / 97 is integer division into 97 slots, 48 for bars and 49 for gaps. With
            // width 970, bar i spans x 10(2i+1) to 10(2i+2), so bar 0 covers 10 to 20, and every
            // bar is 2 px tall.
            canvas.drawRoundRect(new RectF(width / 97 * (i * 2 + 1), height - 2, width / 97 * (2 * i + 2), height),
                    20, 20, paint);
        }
    }
}
