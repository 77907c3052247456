package com.analytics.tracker;

import android.app.Activity;

/*
 * Stand-in for the analytics library behind com.analytics.tracker.PageTracker (no registry serves
 * it): page views are not reported anywhere, so both calls do nothing.
 */
public class PageTracker {

    private PageTracker() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
