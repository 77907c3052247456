package com.normevia.heart;

/**
 * Attribute arrays that the custom views pass to obtainStyledAttributes and then read by index
 * (ui.RoundProgressBar, ui.RoundProgressBarI3, ui.CircleRefreshLayout, gif.GifMovieView). The
 * attributes are declared in res/values/attrs.xml. Each array lists them in the order the views
 * read them, which is also their ascending id order, as obtainStyledAttributes requires.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * 0 max, 1 progress, 2 ring colour, 3 ring progress colour, 4 ring width, 5 style (0 STROKE,
         * 1 FILL), 6 text colour, 7 text shown, 8 text size.
         */
        public static final int[] RoundProgressBar = {
                R.attr.barMax,
                R.attr.barProgress,
                R.attr.barRingColor,
                R.attr.barRingProgressColor,
                R.attr.barRingWidth,
                R.attr.barStyle,
                R.attr.barTextColor,
                R.attr.barTextShown,
                R.attr.barTextSize
        };

        /** 0 animation background colour, 1 animation foreground colour, 2 radius. */
        public static final int[] CirCleRefreshLayout = {
                R.attr.aniBackColor,
                R.attr.aniForeColor,
                R.attr.aniRadius
        };

        /** 0 GIF resource, 1 paused flag. */
        public static final int[] GifMoviewView = {
                R.attr.gif,
                R.attr.paused
        };
    }
}
