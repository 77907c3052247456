package com.normevia.heart.adapter;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {

	private static final float MAX_SCALE = 1f;
	private static final float MIN_SCALE = 0.6f;
	private static final float MIN_ALPHA = 0.5F;
	private static final float MAX_ALPHA = 1.0F;

	@SuppressLint("NewApi")
	@Override
	public void transformPage(View page, float position) {
		// Pages further than one width away are treated as if they were exactly one away, so the
		// scale never drops below MIN_SCALE.
		if (position < -1) {
			position = -1;
		} else if (position > 1) {
			position = 1;
		}

		// tempScale is 1 - |position|: 1 when centred, 0 at one page away.
		float tempScale = position < 0 ? 1 + position : 1 - position;

		float slope = (MAX_SCALE - MIN_SCALE) / 1;
		float scaleValue = MIN_SCALE + tempScale * slope;
		// the alpha uses its own slope between MIN_ALPHA and MAX_ALPHA
		slope = (MAX_ALPHA - MIN_ALPHA) / 1;
		// At position 0.5 this gives scale 0.8 and alpha 0.75; a centred page reaches scale 1.0 and alpha 1.0.
		page.setScaleX(scaleValue);
		page.setScaleY(scaleValue);
		page.setAlpha(MIN_ALPHA + tempScale * slope);

	}
}
