/*
 * Holds a bitmap's display settings (target width, target height and corner radius in pixels) as
 * plain mutable fields; nothing here checks the values or uses them.
 */
package org.belveto.framework.controller.net.bitmap.tsz.bitmap.core;

/**
 * @description 显示图片的配置：目标宽高（0为原始大小）与圆角半径（px）
 */
public class BitmapDisplayConfig {

	private int bitmapWidth;
	private int bitmapHeight;
	private int cornerPx;

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}

	public int getCornerPx() {
		return cornerPx;
	}

	public void setCornerPx(int cornerPx) {
		this.cornerPx = cornerPx;
	}

}
