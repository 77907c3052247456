/*
 * A horizontal ruler picker: the value moves one unit for every tickSpacing dp of horizontal
 * motion, and ticks are drawn around a fixed center pointer. Drag moves and scroller frames both
 * add pixel motion to scrollRemainder. applyScrollOffset turns that motion into whole units
 * clamped to minValue and maxValue. On release, settleValue rounds the leftover to the nearest
 * tick and a fling may start; its frames reach applyScrollOffset through computeScroll until the
 * scroller finishes and settleValue runs again.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class ScaleRulerView extends View {

    /**
     * 当前值
     */
    private float value = 50;
    private float maxValue = 100;
    private float minValue = 0;
    /**
     * 步长
     */
    private int stepMode = 5;
    /**
     * 刻度间距,dp
     */
    private int tickSpacing = 12;
    /**
     * 刻度的宽度
     */
    private int scaleWidth = 4;
    /**
     * 刻度的颜色
     */
    private String scaleColor = "#E8E8E8";
    /**
     * 指针的宽度
     */
    private int indicatorWidth = 3;
    /**
     * 指针的颜色
     */
    private String indicatorColor = "#00C3FF";
    /**
     * 屏幕密度
     */
    private float density;
    private int viewWidth;//view的宽
    private int viewHeight;//view的高
    private Scroller scroller;
    private Paint indicatorPaint = new Paint();
    private Paint scalePaint = new Paint();
    /**
     * Holds the last touch x during a drag and the last scroller x during a fling; settleValue
     * sets it to 0 before a fling because the scroller starts at x 0.
     */
    private int lastX = 0;//上一次滑动的坐标点
    /**
     * Pixels moved but not yet turned into units; it is lastX - currentX, so content moving left
     * makes it positive and raises the value.
     */
    private int scrollRemainder = 0;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private ValueChangeListener valueChangeListener;

    public ScaleRulerView(Context context) {
        this(context, null);
    }

    public ScaleRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroller(context);
    }

    public interface ValueChangeListener{
        /**
         * 值改变了回调
         *
         * @param newValue 新的值
         */
        void onValueChanged(float newValue);
    }

    /**
     * The arguments come as value, then max, then min; value is stored without clamping and
     * pending motion is discarded.
     */
    public void setRange(float value,float maxValue   , float minValue){
        this.value = value;
        this.maxValue = maxValue;
        this.minValue = minValue;
        invalidate();
        lastX = 0;
        scrollRemainder = 0;
        notifyValueChanged();
    }

    protected void initScroller(Context context) {
        scroller = new Scroller(context);
        density = context.getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }


    @Override
    public void computeScroll() {
        super.computeScroll();
        // A rightward fling has positive velocity, so scroller x grows, the added delta is
        // negative and the value falls, matching a rightward drag; once x reaches its final
        // position the value is snapped.
        if (scroller.computeScrollOffset()) {
            if (scroller.getCurrX() == scroller.getFinalX()) {
                settleValue();
            } else {
                int currentX = scroller.getCurrX();
                scrollRemainder += lastX - currentX;
                applyScrollOffset();
                lastX = currentX;
            }
        }
    }

    /**
     * 获取当前的值
     */
    public float getValue() {
        return value;
    }

    /**
     * 转移滑动X轴的偏移
     */
    private void applyScrollOffset() {
        // The cast truncates toward zero: at tickSpacing 12 and density 2 a unit is 24 px, so 50
        // px moves the value by 2 and keeps 2 px, and -30 moves it by -1 and keeps -6.
        int integerPart = (int) (scrollRemainder / (tickSpacing * density));//整数部分
        if (Math.abs(integerPart) > 0) {
            value += integerPart;
            scrollRemainder -= integerPart * tickSpacing * density;
            // Reaching a bound clears the remainder and stops any fling; the <= test makes landing
            // exactly on minValue stop it too.
            if (value <= minValue || value > maxValue) {
                value = value <= minValue ? minValue : maxValue;
                scrollRemainder = 0;
                scroller.forceFinished(true);//设置为滑动结束状态
            }
            notifyValueChanged();
        }
        // The redraw is posted even without a unit change, because ticks are drawn offset by the
        // remainder and must follow the finger between units.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas) {
        canvas.save();
        scalePaint.setStrokeWidth(scaleWidth);
        scalePaint.setColor(Color.parseColor(scaleColor));
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(18 * density);
        Layout.getDesiredWidth("0", textPaint);
        int tempX = viewWidth;
        int index = 0;
        // i only bounds the number of passes, stepping two spacings up to four view widths; index
        // places one tick per spacing on each side of center.
        for (int i = 0; i <= tempX * 4; i = (int) (i + tickSpacing * 2 * density)) {
            int center = viewWidth / 2;
            float positiveX = center - scrollRemainder + (tickSpacing * index * density);//正数
            // Ticks past the right padding or above maxValue are skipped; the left side mirrors
            // this with the left padding and minValue.
            if (positiveX + getPaddingRight() < viewWidth && value + index <= maxValue) {//最大值的时候不绘制刻度
                // Multiples of stepMode get a 36 dp tick and the rest get 25 dp; with value 50,
                // index 5 gives 55 and a long tick.
                canvas.drawLine(positiveX, getHeight(), positiveX, getHeight() - (((value + index) % stepMode == 0) ? density * 36 : density * 25), scalePaint);
            }
            float negativeX = center - scrollRemainder - (tickSpacing * index * density);//负数
            if (negativeX > getPaddingLeft() && value - index >= minValue) {//最小值的时候不绘制刻度
                canvas.drawLine(negativeX, getHeight(), negativeX, getHeight() - (((value - index) % stepMode == 0) ? density * 36 : density * 25), scalePaint);
            }
            index++;
        }
        canvas.save();
        canvas.restore();
    }

    /**
     * 绘制指针
     *
     * @param canvas
     */
    private void drawIndicator(Canvas canvas) {
        canvas.save();
        indicatorPaint.setStrokeWidth(indicatorWidth);
        indicatorPaint.setColor(Color.parseColor(indicatorColor));
        //1.画竖线
        canvas.drawLine(viewWidth / 2, 20, viewWidth / 2, viewHeight, indicatorPaint);
        //2.画个三角形
        Path path = new Path();
        // The triangle has its tip on the top edge and a 20 px base where the pointer line begins;
        // these offsets are pixels, not scaled by density.
        path.moveTo(viewWidth / 2 + 0, 0);
        path.lineTo(viewWidth / 2 - 10, 20);
        path.lineTo(viewWidth / 2 + 10, 20);
        path.close();
        canvas.drawPath(path, indicatorPaint);
        canvas.save();
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int currentX = (int) event.getX();//获取X轴坐标
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN://滑动开始
                // Stopping the fling and clearing the remainder makes a new drag start from the
                // current value.
                scroller.forceFinished(true);//设置为滑动结束状态
                lastX = currentX;
                scrollRemainder = 0;
                break;
            case MotionEvent.ACTION_MOVE://滑动中
                scrollRemainder += lastX - currentX;
                applyScrollOffset();
                break;
            case MotionEvent.ACTION_UP://松开手指
            case MotionEvent.ACTION_CANCEL://同up一样，事件序列被打断了
                // settleValue runs first, and its postInvalidate starts the draws during which
                // computeScroll pulls fling frames.
                settleValue();
                startFling(event);
                return false;
            default:
                break;
        }
        lastX = currentX;
        return true;
    }

    /**
     * 对齐到最近的刻度
     */
    private void settleValue() {
        // Rounds instead of truncating: with 24 px per unit, a 14 px leftover adds 1 and a 10 px
        // leftover adds nothing; the result is clamped and all motion state is reset.
        int integerPart = Math.round(scrollRemainder / (tickSpacing * density));//整数部分
        value += integerPart;
        // The lower clamp here is minValue.
        value = value <= minValue ? minValue : value;
        value = value > maxValue ? maxValue : value;
        lastX = 0;
        scrollRemainder = 0;
        notifyValueChanged();
        postInvalidate();
    }

    /**
     * fling手势
     */
    private void startFling(MotionEvent event) {
        // Velocity is in pixels per second; the fling starts at x 0 with no bounds, so it ends by
        // deceleration unless applyScrollOffset stops it at a limit.
        velocityTracker.computeCurrentVelocity(1000);
        float xVelocity = velocityTracker.getXVelocity();
        if (Math.abs(xVelocity) > minFlingVelocity) {
            scroller.fling(
                    0,
                    0,
                    (int) xVelocity,
                    0,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE,
                    0,
                    0);
        }
    }

    /**
     * 数值改变了，回调
     */
    private void notifyValueChanged() {
        if (valueChangeListener != null) {
            // stepMode is never reassigned here, so every change is reported once a listener is
            // set.
            if (stepMode == 5) {
                valueChangeListener.onValueChanged(value);
            }
        }
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

}
