/*
 * Keeps the wheel's position as a pixel offset and finds the centred item by rounding that offset
 * to whole items. Dragging moves offset directly. On release, a Scroller fling run frame by frame
 * by scrollStep carries it on. settle then snaps to the nearest item with a short scroll and
 * reports onSelected once aligned. notifySelecting reports onSelecting whenever the rounded index
 * changes, tracking it in selectingIndex.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * 滚轮选择器：上下拖动或甩动，停下时中间那一项为选中项
 */
public class WheelView extends View {

    /**
     * onSelecting 在滚动中每换一项调一次，onSelected 在停稳后调一次
     */
    public interface OnWheelSelectListener {
        void onSelected(int index, String item);

        void onSelecting(int index, String item);
    }

    private static final int VISIBLE_ITEMS = 5;

    private ArrayList<String> data = new ArrayList<String>();
    private OnWheelSelectListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int itemHeight;
    private final float textSize;
    /** 第0项在中间时为0，向下一项加itemHeight */
    private int offset;
    /**
     * Starts at -1 so the first index reached always notifies.
     */
    private int selectingIndex = -1;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) dp(40);
        textSize = dp(18);
        scroller = new Scroller(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(dp(1));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setData(ArrayList<String> data) {
        // The list is kept as given, not copied. offset is clamped to the new size, but
        // selectingIndex is kept.
        this.data = data == null ? new ArrayList<String>() : data;
        offset = clamp(offset);
        invalidate();
    }

    /**
     * 不通知监听者；超出范围的下标不改变当前项
     */
    public void setDefault(int index) {
        if (index < 0 || index >= data.size()) {
            return;
        }
        scroller.forceFinished(true);
        // selectingIndex is set as well, so the next scroll reports only real changes.
        offset = index * itemHeight;
        selectingIndex = index;
        invalidate();
    }

    public void setOnSelectListener(OnWheelSelectListener listener) {
        this.listener = listener;
    }

    private int clamp(int value) {
        // Valid offsets run from 0 to (size − 1) × itemHeight; an empty list allows only 0.
        int max = Math.max(0, (data.size() - 1) * itemHeight);
        return Math.max(0, Math.min(max, value));
    }

    private int currentIndex() {
        // Rounds to the nearest item: with itemHeight 80, offset 130 gives 1.625 and so index 2.
        return Math.round(offset / (float) itemHeight);
    }

    private void notifySelecting() {
        int index = currentIndex();
        // The size check covers an empty list, where index 0 has no item.
        if (index != selectingIndex && index < data.size()) {
            selectingIndex = index;
            if (listener != null) {
                listener.onSelecting(index, data.get(index));
            }
        }
    }

    /** 对齐到最近一项，已对齐时报告选中 */
    private void settle() {
        int target = currentIndex() * itemHeight;
        if (target != offset) {
            // After this 200 ms scroll ends, scrollStep calls settle again; the offset is then
            // aligned and onSelected fires.
            scroller.startScroll(0, offset, 0, target - offset, 200);
            startScrolling();
        } else if (listener != null && currentIndex() < data.size()) {
            listener.onSelected(currentIndex(), data.get(currentIndex()));
        }
    }

    /** 每帧走一步滚动，直到停稳 */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Returns false once the scroller has already stopped, which ends the loop.
            if (scroller.computeScrollOffset()) {
                // Clamped so the fling cannot carry offset outside the data range.
                offset = clamp(scroller.getCurrY());
                notifySelecting();
                if (scroller.isFinished()) {
                    settle();
                } else {
                    postOnAnimation(this);
                }
                invalidate();
            }
        }
    };

    private void startScrolling() {
        // Removing any pending step first keeps a single frame loop running.
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            // With no data the view takes no touches.
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                // Keeps parents such as a scroll view from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down raises Y and lowers offset, which brings earlier items to
                // the centre.
                offset = clamp(offset - (int) (event.getY() - lastY));
                lastY = event.getY();
                notifySelecting();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Velocity is negated because offset grows as the finger moves up;
                // clamp(Integer.MAX_VALUE) is the largest valid offset.
                scroller.fling(0, offset, 0, -velocity, 0, 0, 0, clamp(Integer.MAX_VALUE));
                // When the fling has nothing left to run, settle runs at once; otherwise the frame
                // loop calls it at the end.
                if (scroller.isFinished()) {
                    settle();
                } else {
                    startScrolling();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five items tall unless the parent fixes the height.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        // Only items within half the view of the centre, plus one on each side, are drawn. With
        // height 400, itemHeight 80 and offset 160, that is items 0 to 5 where present, and item 2
        // lands at y 200, the centre.
        int first = Math.max(0, (offset - (int) centerY) / itemHeight - 1);
        int last = Math.min(data.size() - 1, (offset + (int) centerY) / itemHeight + 1);
        for (int i = first; i <= last; i++) {
            float y = centerY + i * itemHeight - offset;
            // 离中间越远字越小越淡
            float distance = Math.min(1f, Math.abs(y - centerY) / (centerY == 0 ? 1 : centerY));
            textPaint.setTextSize(textSize * (1f - 0.3f * distance));
            // Text is black only within half an item of the centre: centerY 200 and itemHeight 80
            // give a threshold of 0.2, which is 40 px.
            textPaint.setColor(distance < 0.5f * itemHeight / Math.max(1f, centerY) ? Color.BLACK : Color.GRAY);
            // Alpha is set after setColor, which would otherwise reset it. Far items fade to 40 %
            // and shrink to 70 % of the text size.
            textPaint.setAlpha((int) (255 * (1f - 0.6f * distance)));
            // Subtracting half of descent plus ascent centres the glyphs vertically on y.
            canvas.drawText(data.get(i), centerX, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
