package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.List;

/*
 * Stand-in for MPAndroidChart 2.x's LineDataSet (no registry serves that version): the entries of one
 * line and how LineChart draws them. Sizes are in dp, as in the library.
 */
public class LineDataSet {

    private static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    private final List<Entry> yVals;
    private final String label;
    private boolean drawCubic = false;
    private float cubicIntensity = 0.2f;
    private boolean drawCircles = true;
    private boolean drawHighlightIndicators = true;
    private float lineWidth = 1f;
    private int color = DEFAULT_COLOR;
    private boolean drawFilled = false;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    /** Draws the line as cubic curves through the points instead of straight segments. */
    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    /** How far the cubic curves bend, 0.05 to 1. */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /** Whether the highlighted entry gets a vertical and a horizontal line through it. */
    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    /** Line width in dp, 0.2 to 10. */
    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Fills the area between the line and the bottom of the chart. */
    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /** The drawable the filled area is painted with (the line colour when there is none). */
    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }

    public float getCubicIntensity() {
        return cubicIntensity;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public boolean isDrawHighlightIndicatorsEnabled() {
        return drawHighlightIndicators;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getColor() {
        return color;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }
}
