package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart 2.x's YAxis (no registry serves that version): whether LineChart draws
 * this side's labels, axis line and horizontal grid lines, and the lowest value the axis shows.
 */
public class YAxis {

    private boolean enabled = true;
    private boolean hasMinValue;
    private float minValue;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Fixes the bottom of the axis at this value instead of at 0 or the lowest entry. */
    public void setAxisMinValue(float min) {
        hasMinValue = true;
        minValue = min;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasAxisMinValue() {
        return hasMinValue;
    }

    public float getAxisMinValue() {
        return minValue;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }
}
