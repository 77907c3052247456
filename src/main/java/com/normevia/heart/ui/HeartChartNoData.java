/*
 * Draws the placeholder shown when there is no heart-rate data: the same time labels and baseline
 * as the full chart, plus a centered "no data" message from the string resources. onMeasure places
 * these with the same 10 percent margins, so they line up with HeartChart at the same size.
 */
package com.normevia.heart.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the widget for statistic empty view with drawing.
 */
public class HeartChartNoData extends View {
	/**
	 * These defaults apply only until the first measure replaces them.
	 */
	private int chartLeft = DensityUtils.dpToPx(getContext(), 33);
	private int chartBottom = DensityUtils.dpToPx(getContext(), 183);
	private float xScale = (float) 1440 / 2880;
	private float yScale = 1.82f;
	private int chartWidth = DensityUtils.dpToPx(getContext(), 293);
	private int chartHeight = DensityUtils.dpToPx(getContext(), 133);
	private int gridStep = DensityUtils.dpToPx(getContext(), 73);
	private List<Integer> dataList = new ArrayList<>();
	private List<Integer> sampledList = new ArrayList<>();
	private int unusedCount = 0;
	private int unusedIndex = 0;
	private String[] yAxisLabels = new String[]{"0", "100", "200"};
	private String[] xAxisLabels = new String[]{"00:00", "12:00", "23:59"};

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
	Paint messagePaint;

	public HeartChartNoData(Context context) {
		this(context, null);
	}

	public HeartChartNoData(Context context, AttributeSet attrs) {
		super(context, attrs);

		barPaint = new Paint();

		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(Color.WHITE);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(HeartUtils.spToPx(context, 10));

		// The message is drawn in grey, at 16 sp, centered on its x position.
		messagePaint = new Paint();
		messagePaint.setStyle(Paint.Style.FILL);
		messagePaint.setAntiAlias(true);
		messagePaint.setColor(Color.argb(0xff, 0x6a, 0x7e, 0x89));
		messagePaint.setTextAlign(Paint.Align.CENTER);
		messagePaint.setTextSize(HeartUtils.spToPx(context, 16));
	}

	/**
	 * Uses the same margin math as HeartChart. For a 320 x 180 dp view this gives left 32, bottom
	 * 162 and width 256 dp, converted to pixels.
	 */
	private void computeLayout() {
		int iscreenWidth = DensityUtils.pxToDp(getContext(), this.getMeasuredWidth());
		int iscreenHeight = DensityUtils.pxToDp(getContext(), this.getMeasuredHeight());
		int chartStartX = iscreenWidth / 10;
		int chartStartY = iscreenHeight / 10;
		chartLeft = DensityUtils.dpToPx(getContext(), chartStartX);
		chartBottom = DensityUtils.dpToPx(getContext(), iscreenHeight - chartStartY);
		chartWidth = DensityUtils.dpToPx(getContext(), iscreenWidth - chartStartX * 2);
		chartHeight = DensityUtils.dpToPx(getContext(), iscreenHeight - chartStartY * 2);
		gridStep = DensityUtils.dpToPx(getContext(), (iscreenHeight / 2 - chartStartY));


		xScale = (float) chartWidth / (1440);
		yScale = (float) chartHeight / (160);

	}

	@TargetApi(21)
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < 3; i++) {
			// Time labels at the left edge, middle and right edge, 12 dp below the baseline.
			canvas.drawText(xAxisLabels[i], chartLeft + (chartWidth / 2) * i, chartBottom + DensityUtils.dpToPx(getContext(), 12), labelPaint);
		}
		// The message is centered over the chart and sits 24 dp above the baseline.
		canvas.drawText(getContext().getString(R.string.heart_tip_nodata), chartLeft + (chartWidth / 2), chartBottom - DensityUtils.dpToPx(getContext(), 24), messagePaint);

		canvas.drawLine(chartLeft, chartBottom, chartLeft + chartWidth, chartBottom, gridPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Recomputes the layout on every measure so the labels follow the view size.
		computeLayout();
	}

}
