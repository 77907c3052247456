package com.github.mikephil.charting.data;

/*
 * Stand-in for MPAndroidChart 2.x's Entry (no registry serves that version): one value of a data set
 * and the index of the x label it belongs to.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
