/*
 * Text view that loads Arial from the app's assets in its three-argument constructor, which the
 * other two constructors call, so every creation path sets the font except inside the layout
 * editor.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom text view which must be changed font
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
            setTypeface(typeface);
        }
    }
}
