/*
 * Nested holder classes map layout, menu and view names to the integer resource ids used by the
 * activity.
 */
package com.pelmenex.android_pelmenex_ble;

public final class AppResources {
    public static final class LayoutIds {
        public static int activity_main = 2130903040;
    }

    public static final class MenuIds {
        public static int main = 2131165184;
    }

    public static final class ViewIds {
        public static int action_settings = 2131230720;
    }
}
