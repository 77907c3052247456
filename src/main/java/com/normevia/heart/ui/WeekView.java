/*
 * Fills the layout with one equal-weight HomeMiddleWeekView per homeTopArrays entry, each tagged
 * from tags by position. The first item is marked clicked and the rest normal.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normevia.heart.R;

public class WeekView extends LinearLayout {
    /**
     * Indexed in step with homeTopArrays, so that array may hold at most four entries before
     * tags[i] goes out of bounds.
     */
    public String[] tags = {"TAG_DATE_DAY",
            "TAG_DATE_WEEK", "TAG_DATE_MONTH", "TAG_DATE_YEAR"};

    public WeekView(Context context) {
        super(context);
        populateViews();
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateViews();
    }

    private void populateViews() {
        String[] weeks = getResources().getStringArray(R.array.homeTopArrays);
        // Clears existing children so that calling this more than once doesn't stack duplicate
        // items.
        removeAllViews();
        HomeMiddleWeekView homeMiddleWeeks;
        for (int i = 0; i < weeks.length; i++) {
            homeMiddleWeeks = new HomeMiddleWeekView(getContext());
            homeMiddleWeeks.setWeekState(i == 0 ? HomeMiddleWeekView.WeekClickState.WEEK_CLICK : HomeMiddleWeekView.WeekClickState.WEEK_NORMAL);
            homeMiddleWeeks.setWeekName(weeks[i]);
            homeMiddleWeeks.setDateTag(tags[i]);
            addView(homeMiddleWeeks.getView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }
}
