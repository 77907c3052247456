/*
 * Draws a compact heart-rate curve with no axes, labels or touch handling, using the same gradient
 * and gap rules as the full chart. setData keeps the given list and samples every fifth entry
 * right away on the calling thread, then posts redraws through updateHandler. onMeasure sets the
 * drawing width and gradient height, while the baseline and vertical scale stay fixed. Only
 * readings above 40 bpm are drawn.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the widget for statistic with drawing.
 */
public class HeartChartList extends View {

	/**
	 * The left edge equals the 33 dp margin that onMeasure subtracts from each side.
	 */
	private int chartLeft = DensityUtils.dpToPx(getContext(), 33);
	/**
	 * The baseline is a fixed 42 dp from the top, and yScale is a fixed 0.3 px per bpm above 40,
	 * so 140 bpm sits 30 px above the baseline.
	 */
	private int chartBottom = DensityUtils.dpToPx(getContext(), 42);
	private float xScale = (float) 1440 / 2880;
	private float yScale = 0.3f;
	private int chartWidth = 0;
	/**
	 * The measured height less 3 dp. It sets the gradient span and is not used for the curve's
	 * vertical scale.
	 */
	private int chartHeightOffset = 0;
	private List<Integer> dataList = new ArrayList<>();
	private List<Integer> sampledList = new ArrayList<>();

	/**
	 * Message 0x1234 triggers invalidate on the looper of the thread that built the view.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0x1234:
					invalidate();
					break;
				default:
					break;
			}
		}
	};
	Paint barPaint;
	Paint gridPaint;
	Paint linePaint;
	Paint labelPaint;

	public HeartChartList(Context context) {
		this(context, null);
	}

	public HeartChartList(Context context, AttributeSet attrs) {
		super(context, attrs);

		barPaint = new Paint();

		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(Color.WHITE);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(20);
		labelPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float topColor = chartBottom;
		// The gradient runs upward from the baseline over chartHeightOffset pixels, going from
		// blue to red.
		float buttomColor = chartBottom - chartHeightOffset;

		int[] colors = new int[]{
				Color.argb(255, 1, 195, 255),
				Color.argb(255, 193, 254, 0),
				Color.argb(255, 255, 224, 1),
				Color.argb(255, 255, 127, 0),
				Color.argb(255, 255, 17, 0)
		};

		float[] positions = new float[]{
				0.3f,
				0.4f,
				0.5f,
				0.6f,
				0.95f
		};

		LinearGradient lg = new LinearGradient(0, topColor, 0, buttomColor, colors, positions, Shader.TileMode.CLAMP);
		barPaint.setShader(lg);

		// dataList is the caller's own list and can be null after setData(null).
		if (dataList != null && dataList.size() > 1) {
			// Pixels per minute times five gives pixels per sample. For example, a chartWidth of
			// 720 px gives 2.5 px per sample.
			xScale = (float) chartWidth / (1440);
			xScale *= 5;
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setAntiAlias(true);
			barPaint.setStrokeWidth(2f);
			int firstDataPos = -1;
			for (int i = 0; i < sampledList.size(); i++) {
				int value = sampledList.get(i);
				// Here the test is strictly greater than 40, so exactly 40 bpm counts as a gap.
				if (value != 0 && value > 40) {
					firstDataPos = i;
					break;
				}
			}

			if (firstDataPos != -1) {
				int lastPossibleDataPos = firstDataPos;
				int lastDrawPos = firstDataPos;
				for (int i = lastPossibleDataPos + 1; i < sampledList.size(); i++) {
					int value = sampledList.get(i);
					if (value != 0 && value > 40) {
						lastPossibleDataPos = i;

						// The first point to start drawing
						int startDrawPosition = lastDrawPos;
						int stopDrawPosition = lastPossibleDataPos;
						int difference = stopDrawPosition - startDrawPosition;
						// Usable samples at most 12 samples (60 minutes) apart are joined. A wider
						// gap leaves only a 1 px dot at the earlier one.
						if (difference <= 12) {//两个数据相隔不远时连线，相隔太远只绘制点数据
							barPaint.setStrokeWidth(2f);
							canvas.drawLine(
									chartLeft + startDrawPosition * xScale, chartBottom - (sampledList.get(startDrawPosition) - 40) * yScale,
									chartLeft + stopDrawPosition * xScale, chartBottom - (sampledList.get(stopDrawPosition) - 40) * yScale, barPaint);
						} else {
							barPaint.setStrokeWidth(1f);
							canvas.drawCircle(chartLeft + startDrawPosition * xScale, chartBottom - (sampledList.get(startDrawPosition) - 40) * yScale, 1f, barPaint);
						}
						lastDrawPos = lastPossibleDataPos;
					}
				}
				// A dot at the last usable sample keeps a lone or final isolated reading visible.
				barPaint.setStrokeWidth(1f);
				canvas.drawCircle(chartLeft + lastDrawPos * xScale, chartBottom - (sampledList.get(lastDrawPos) - 40) * yScale, 1f, barPaint);
			}
		}
		barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		barPaint.setStrokeWidth(0f);
		canvas.drawRect(chartLeft, chartBottom - chartHeightOffset * 2 / 3, chartLeft + (chartWidth * 2 / 3), chartBottom, barPaint);
		barPaint.setXfermode(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The usable width is the view width less 33 dp on each side.
		chartWidth = getMeasuredWidth() - (DensityUtils.dpToPx(getContext(), 33)) * 2;
		chartHeightOffset = (getMeasuredHeight() - DensityUtils.dpToPx(getContext(), 3));
	}

	/**
	 * Load the data.
	 *
	 * @param data The statistic data.
	 */
	public void setData(List<Integer> data) {
		// Keeps a reference to the caller's list. sampledList is built only here, so later changes
		// to that list do not reach the curve until setData runs again.
		dataList = data;

		sampledList.clear();

		if (dataList != null) {
			// Every fifth entry is copied as is, including nulls.
			for (int i = 0; i < dataList.size(); i += 5) {
				sampledList.add(dataList.get(i));
				int result = i % 5;
			}
			updateHandler.sendEmptyMessage(0x1234);
		}
		updateHandler.sendEmptyMessage(0x1234);
	}
}
