package com.github.mikephil.charting.data;

import java.util.List;

/*
 * Stand-in for MPAndroidChart 2.x's LineData (no registry serves that version): the x labels and the
 * data set a LineChart draws, and whether it writes each value above its point.
 */
public class LineData {

    private final List<String> xVals;
    private final LineDataSet dataSet;
    private boolean drawValues = true;
    private float valueTextSize = 9f;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Size of the value texts in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
