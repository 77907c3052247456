/*
 * Applies one shared typeface to an activity's views. applyFont takes the root of the layout the
 * activity set as content and hands it to applyFontToView. That walks the tree depth first and
 * retypes each TextView, including subclasses such as Button, while keeping each one's bold or
 * italic style.
 */
package com.normevia.heart.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UiUtil {

    /**
     * Both arguments are ignored; every call returns the application's single typeface, so
     * fontPath only switches the walk on or off.
     */
    public static Typeface getTypeface(Context ctx, String font) {
        return ZeronerMyApplication.getInstance().getTypeface();
    }

    public static View getContentView(Activity activity) {
        // Child 0 of android.R.id.content is the root of the layout given to setContentView;
        // getChildAt gives null when there is none, which applyFontToView then ignores.
        return ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    public static void setTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    public static void applyFont(Activity activity, String fontPath) {
        View contentView = getContentView(activity);
        applyFontToView(contentView, fontPath);
    }

    public static void applyFontToView(View view, String fontPath) {
        // An empty fontPath skips the whole subtree, even though the path never chooses the font.
        if (view == null || TextUtils.isEmpty(fontPath)) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Starts from NORMAL when the view has no typeface yet, otherwise carries its style
            // over so bold or italic text stays that way.
            int typefaceStyle = Typeface.NORMAL;
            if (textView.getTypeface() != null) {
                typefaceStyle = textView.getTypeface().getStyle();
            }

            textView.setTypeface(getTypeface(view.getContext(), fontPath),
                    typefaceStyle);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View childView = vg.getChildAt(i);
                applyFontToView(childView, fontPath);
            }
        }
    }
}
