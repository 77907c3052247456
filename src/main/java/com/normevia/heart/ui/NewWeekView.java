/*
 * Builds a horizontal row holding one HomeMiddleWeekView per entry of the newHomeTopArrays string
 * array. Each entry takes an equal share of the width; the first starts in the clicked state and
 * the rest start normal.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.normevia.heart.R;

public class NewWeekView extends LinearLayout {
    public String[] tags = {
            "TAG_DATE_WEEK",
            "TAG_DATE_MONTH"
    };
    public NewWeekView(Context context) {
        super(context);
        populateWeeks();
    }

    public NewWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateWeeks();
    }

    /**
     * Existing children are removed first, so repeated calls do not stack duplicates; entry i
     * takes the tag at the same index in tags.
     */
    private void populateWeeks() {
        String[] weeks = getResources().getStringArray(R.array.newHomeTopArrays);
        this.removeAllViews();
        for(int i = 0; i < weeks.length; i++) {
            HomeMiddleWeekView view = new HomeMiddleWeekView(getContext());
            view.setWeekState(i == 0 ? HomeMiddleWeekView.WeekClickState.WEEK_CLICK : HomeMiddleWeekView.WeekClickState.WEEK_NORMAL);
            // The layout editor preview, where isInEditMode is true, skips the names.
            if(!isInEditMode()) {
                view.setWeekName(weeks[i]);
            }
            view.setDateTag(tags[i]);
            this.addView(view.getView(),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

    }
}
