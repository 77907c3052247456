package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart 2.x's Legend (no registry serves that version): whether LineChart draws
 * the data set's colour and label under the chart.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
