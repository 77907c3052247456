/*
 * Only one data set is drawn, with fixed 15 dp view-port offsets by default, where the library
 * sizes its offsets to fit the axis labels and legend unless setViewPortOffsets is called.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;
import java.util.Locale;

/*
 * Stand-in for MPAndroidChart 2.x's LineChart (com.github.mikephil.charting; no registry serves that
 * version), with the members the app calls. A View that draws its LineData with Canvas inside the
 * view-port offsets: the grid background, the x labels with their axis and grid lines, each enabled
 * y axis, the data set's line (straight or cubic, growing with animateX), its fill, circles and
 * values, the legend and the description. A tap highlights the nearest entry (a second tap on it
 * clears it) and draws the MarkerView there. It has no dragging or zooming.
 */
public class LineChart extends View {

    /** Share of the value range left free above the highest value. */
    private static final float SPACE_TOP = 0.1f;
    /**
     * The y axis always gets six labels here, whatever the YAxis holds, while the library's YAxis
     * takes its label count from setLabelCount.
     */
    private static final int Y_LABEL_COUNT = 6;
    private static final int GRID_BACKGROUND = Color.rgb(240, 240, 240);
    private static final int HIGHLIGHT_COLOR = Color.rgb(255, 187, 115);
    private static final int FILL_ALPHA = 85;

    private final float density;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();

    private LineData data;
    /**
     * No description is written by default here, while MPAndroidChart 2.x writes "Description"
     * until setDescription changes it.
     */
    private String description = "";
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;
    private boolean touchEnabled = true;
    private boolean highlightPerDrag = true;
    private boolean drawGridBackground = true;
    private MarkerView markerView;
    private Highlight highlight;
    private float phaseX = 1f;
    private ValueAnimator animator;
    private float yMin;
    private float yMax;
    private float downX;
    private float downY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        offsetLeft = offsetTop = offsetRight = offsetBottom = dp(15);
    }

    /** Text written at the bottom right of the chart; empty for none. */
    public void setDescription(String desc) {
        description = desc == null ? "" : desc;
        invalidate();
    }

    /** Fixed space, in pixels, between the view's edges and the area the data is drawn in. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    /** Whether touches highlight entries. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The stand-in has no dragging; the app turns it off. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The stand-in has no zooming; the app turns it off. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Whether moving a finger over the chart moves the highlight along with it. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setMarkerView(MarkerView view) {
        markerView = view;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** New data: any highlight is cleared. */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    /** Draws the line growing from left to right over the given time. */
    public void animateX(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateContent();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GRID_BACKGROUND);
            canvas.drawRect(content, paint);
        }
        if (data == null || data.getDataSet() == null || content.width() <= 0 || content.height() <= 0) {
            return;
        }
        computeYRange();
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawDataSet(canvas, data.getDataSet());
        drawHighlight(canvas, data.getDataSet());
        drawLegendAndDescription(canvas, data.getDataSet());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getDataSet() == null) {
            return false;
        }
        updateContent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (highlightPerDrag) {
                    highlight = highlightAt(event.getX());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    Highlight tapped = highlightAt(event.getX());
                    boolean same = tapped != null && highlight != null && tapped.getXIndex() == highlight.getXIndex();
                    highlight = same ? null : tapped;
                    invalidate();
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** The area the data is drawn in: the view less its view-port offsets. */
    private void updateContent() {
        content.set(offsetLeft, offsetTop, getWidth() - offsetRight, getHeight() - offsetBottom);
    }

    private float dp(float value) {
        return value * density;
    }

    /** The highlight for the entry whose x index lies nearest to an x position, or null when none. */
    private Highlight highlightAt(float x) {
        Entry nearest = null;
        float best = Float.MAX_VALUE;
        for (Entry e : data.getDataSet().getYVals()) {
            float distance = Math.abs(xPos(e.getXIndex()) - x);
            if (distance < best) {
                best = distance;
                nearest = e;
            }
        }
        return nearest == null ? null : new Highlight(nearest.getXIndex(), 0);
    }

    private void computeYRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Entry e : data.getDataSet().getYVals()) {
            min = Math.min(min, e.getVal());
            max = Math.max(max, e.getVal());
        }
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        // Only the left axis's set minimum is read, and one range serves both axes. The library
        // scales each axis from its own settings, including a set maximum.
        yMin = axisLeft.hasAxisMinValue() ? axisLeft.getAxisMinValue() : Math.min(0f, min);
        yMax = max + (max - yMin) * SPACE_TOP;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    private int xCount() {
        List<String> xVals = data.getXVals();
        int count = xVals == null ? 0 : xVals.size();
        for (Entry e : data.getDataSet().getYVals()) {
            count = Math.max(count, e.getXIndex() + 1);
        }
        return count;
    }

    private float xPos(int xIndex) {
        int count = xCount();
        return count <= 1 ? content.left : content.left + content.width() * xIndex / (count - 1);
    }

    private float yPos(float value) {
        return content.bottom - content.height() * (value - yMin) / (yMax - yMin);
    }

    private void drawXAxis(Canvas canvas) {
        List<String> xVals = data.getXVals();
        int count = xVals == null ? 0 : xVals.size();
        paint.setTextSize(dp(10));
        paint.setTextAlign(Paint.Align.CENTER);
        int step = xAxis.getLabelsToSkip() + 1;
        if (xAxis.getLabelsToSkip() < 0) {
            // as many labels skipped as needed to keep them, with their spacing, from overlapping
            float widest = 0f;
            for (int i = 0; i < count; i++) {
                widest = Math.max(widest, paint.measureText(String.valueOf(xVals.get(i))));
            }
            float needed = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("A");
            float available = count <= 1 ? content.width() : content.width() / (count - 1);
            step = Math.max(1, (int) Math.ceil(needed / available));
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? content.bottom : content.top;
        float textY = bottom ? content.bottom + dp(5) - paint.ascent() : content.top - dp(5) - paint.descent();
        paint.setStrokeWidth(dp(1));
        for (int i = 0; i < count; i += step) {
            float x = xPos(i);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(String.valueOf(xVals.get(i)), x, textY, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(content.left, axisY, content.right, axisY, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextSize(dp(10));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setStrokeWidth(dp(1));
        float textX = left ? content.left - dp(5) : content.right + dp(5);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            float y = yPos(value);
            if (axis.isDrawGridLinesEnabled()) {
                // Grid lines are always gray and labels always black here, ignoring the axis's
                // colors, which the library applies.
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(formatValue(value), textX, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? content.left : content.right;
            paint.setColor(Color.GRAY);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private static String formatValue(float value) {
        // Every value gets one decimal here, while the library's default formatter picks the
        // number of decimals from the data's value range.
        return String.format(Locale.US, "%.1f", value);
    }

    /** The points of the entries drawn so far: all of them once the animation has run. */
    private PointF[] visiblePoints(LineDataSet set) {
        List<Entry> entries = set.getYVals();
        int shown = Math.min(entries.size(), (int) Math.ceil(entries.size() * phaseX));
        PointF[] points = new PointF[shown];
        for (int i = 0; i < shown; i++) {
            Entry e = entries.get(i);
            points[i] = new PointF(xPos(e.getXIndex()), yPos(e.getVal()));
        }
        return points;
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        PointF[] p = visiblePoints(set);
        if (p.length == 0) {
            return;
        }
        Path line = new Path();
        line.moveTo(p[0].x, p[0].y);
        float intensity = set.getCubicIntensity();
        for (int j = 1; j < p.length; j++) {
            if (set.isDrawCubicEnabled()) {
                PointF prevPrev = p[Math.max(j - 2, 0)];
                PointF prev = p[j - 1];
                PointF cur = p[j];
                PointF next = p[Math.min(j + 1, p.length - 1)];
                line.cubicTo(prev.x + (cur.x - prevPrev.x) * intensity, prev.y + (cur.y - prevPrev.y) * intensity,
                        cur.x - (next.x - prev.x) * intensity, cur.y - (next.y - prev.y) * intensity, cur.x, cur.y);
            } else {
                line.lineTo(p[j].x, p[j].y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(p[p.length - 1].x, content.bottom);
            fill.lineTo(p[0].x, content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                paint.setAlpha(FILL_ALPHA);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        if (set.isDrawCirclesEnabled()) {
            for (PointF point : p) {
                canvas.drawCircle(point.x, point.y, dp(4), paint);
            }
        }
        if (data.isDrawValuesEnabled()) {
            paint.setTextSize(dp(data.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            List<Entry> entries = set.getYVals();
            for (int i = 0; i < p.length; i++) {
                canvas.drawText(formatValue(entries.get(i).getVal()), p[i].x, p[i].y - dp(5), paint);
            }
        }
    }

    private void drawHighlight(Canvas canvas, LineDataSet set) {
        if (highlight == null) {
            return;
        }
        List<Entry> entries = set.getYVals();
        int shown = (int) Math.ceil(entries.size() * phaseX);
        for (int i = 0; i < Math.min(shown, entries.size()); i++) {
            Entry e = entries.get(i);
            if (e.getXIndex() != highlight.getXIndex()) {
                continue;
            }
            float x = xPos(e.getXIndex());
            float y = yPos(e.getVal());
            if (set.isDrawHighlightIndicatorsEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(0.5f));
                paint.setColor(HIGHLIGHT_COLOR);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (markerView != null) {
                markerView.refreshContent(e, highlight);
                markerView.measureAndLayout();
                markerView.draw(canvas, x, y);
            }
            return;
        }
    }

    private void drawLegendAndDescription(Canvas canvas, LineDataSet set) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(10));
        if (legend.isEnabled()) {
            // The legend is always one square and its label at the bottom left, without reading
            // the Legend's position or form settings as the library does.
            float size = dp(8);
            float top = getHeight() - dp(5) - size;
            paint.setColor(set.getColor());
            canvas.drawRect(dp(5), top, dp(5) + size, top + size, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.valueOf(set.getLabel()), dp(5) + size + dp(4), top + size, paint);
        }
        if (!description.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - offsetRight - dp(10), getHeight() - offsetBottom - dp(10), paint);
        }
    }
}
