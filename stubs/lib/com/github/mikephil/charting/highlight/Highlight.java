package com.github.mikephil.charting.highlight;

/*
 * Stand-in for MPAndroidChart 2.x's Highlight (no registry serves that version): which entry of a
 * chart is selected, by x index and data set.
 */
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
