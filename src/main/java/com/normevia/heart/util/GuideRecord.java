package com.normevia.heart.util;

import android.content.Context;

/**
 * Remembers, per screen, that its guide overlay has been shown once.
 */
public class GuideRecord {

    private static final String PREFIX = "guide_shown_";

    public static boolean isShown(Context context, String key) {
        return PrefUtil.getBoolean(context, PREFIX + key, false);
    }

    public static void markShown(Context context, String key) {
        PrefUtil.putBoolean(context, PREFIX + key, true);
    }
}
