/*
 * ViewPager subclass adding only the two standard constructors, for use from code or XML layouts.
 */
package com.normevia.heart.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ActivityViewPager extends ViewPager {
	public ActivityViewPager(Context context) {
		super(context);
	}

	public ActivityViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
