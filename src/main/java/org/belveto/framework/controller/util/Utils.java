/*
 * Converts dp to px using the screen density; for example, 10 dp at density 1.5 gives (int)(15 +
 * 0.5) = 15.
 */
package org.belveto.framework.controller.util;

import android.content.Context;

/**
 * @description 尺寸工具
 */
public class Utils {

	private Utils() {
	}

	/**
	 * dp转px（四舍五入）
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
