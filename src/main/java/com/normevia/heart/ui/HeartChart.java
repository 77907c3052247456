/*
 * Draws a day of heart-rate readings as a curve over a grid labeled 40 to 200 bpm, with two dashed
 * reference lines at 80 and 160 and time labels underneath. setData copies the readings and starts
 * a background thread that takes every fifth entry into sampledList and its minute index into
 * sampleTimes, asking updateHandler for a redraw after each one so the curve grows step by step.
 * onMeasure recomputes the chart rectangle and scales from the view size. A touch picks the nearby
 * sample whose value and time then appear in a marker box. onDraw, onTouchEvent, setData and each
 * append by the sampler all hold the chart's lock, and dataVersion lets a newer setData stop an
 * older sampler.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the widget for statistic with drawing or touch view.
 */
public class HeartChart extends View {
	int dataVersion;  //心跳数据数据版本
	private int chartLeft = DensityUtils.dpToPx(getContext(), 33); //背景图片最做边坐标
	private int chartBottom = DensityUtils.dpToPx(getContext(), 183);  //背景图最底部坐标
	/**
	 * Pixels per sample on the x axis. computeLayout sets it to pixels per minute, and onDraw
	 * multiplies that by five once there is data, so touch hit-testing uses the per-sample value
	 * set by the last draw.
	 */
	private float xScale = (float) 1440 / 2880; //x轴比例
	/**
	 * Pixels per bpm above the 40 bpm baseline, from chartHeight / 160. With chartHeight 400 px it
	 * is 2.5, so 120 bpm sits 80 * 2.5 = 200 px above chartBottom.
	 */
	private float yScale = 1.82f;  //y轴比例
	private int chartWidth = DensityUtils.dpToPx(getContext(), 293);  //背景图宽度
	private int chartHeight = DensityUtils.dpToPx(getContext(), 133);  //背景图高度
	private int gridStep = DensityUtils.dpToPx(getContext(), 73);  //背景横线间隔
	private List<Integer> dataList = new ArrayList<>();  //心跳数据数据
	private List<Integer> sampledList = new ArrayList<>();   //心跳采样数据
	private int lastSampleIndex = 0;
	/**
	 * onDraw shows the marker only when this differs from chartLeft, and the marker stays
	 * invisible until a touch makes its paints opaque.
	 */
	private int selectedX = DensityUtils.dpToPx(getContext(), 33);   //选中坐标
	private int selectedY = DensityUtils.dpToPx(getContext(), 233);  //选中Y值坐标
	/**
	 * Labels for the bottom, middle and top grid lines, matching the 40 bpm baseline and the 160
	 * bpm span used by yScale.
	 */
	private String[] yAxisLabels = new String[]{"40", "120", "200"};   //Y坐标显示值
	private String[] xAxisLabels = new String[]{"00:00", "12:00", "23:59"};   //x坐标显示值

	/**
	 * Minute of the day for each entry in sampledList, at the same index; entry i holds 5 * i.
	 */
	private List<Integer> sampleTimes = new ArrayList<>();

	/**
	 * Text for the tip box, set by touch handling.
	 */
	String selectedTime = "00:00";
	String selectedValue = "0";

	/**
	 * Lets the sampling thread ask for a redraw: message 0x1234 is handled on the looper of the
	 * thread that built the view, where invalidate runs.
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
	Paint barPaint;  //心跳曲线画笔
	Paint gridPaint;  //背景线画笔
	Paint dashPaint;  //虚线画笔
	Paint linePaint;  //暂无使用
	Paint labelPaint;  //x,y轴显示文字画笔

	Paint tipPaintAbove;  //点击显示时间文字画笔
	Paint tipPaintBelow;  //点击显示心率值文字画笔

	/**
	 * Marker and box paints start fully transparent and become opaque only when a touch selects a
	 * sample; setData makes them transparent again.
	 */
	private Paint markerPaint;
	private Paint boxPaint;
	private Bitmap dotBitmap;  //图片资源
	/**
	 * Tip box placed above the marker when the selected point lies in the lower half.
	 */
	private Bitmap boxDownBitmap;
	/**
	 * Tip box placed below the marker when the selected point lies in the upper half.
	 */
	private Bitmap boxUpBitmap;

	public HeartChart(Context context) {
		this(context, null);
	}

	public HeartChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		barPaint = new Paint();

		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(Color.WHITE);

		dashPaint = new Paint();
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAntiAlias(true);
		dashPaint.setColor(Color.WHITE);


		linePaint = new Paint();
		linePaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(HeartUtils.spToPx(context, 10));
		labelPaint.setTypeface(ZeronerMyApplication.getInstance().getTypeface());


		tipPaintAbove = new Paint();
		tipPaintAbove.setStyle(Paint.Style.FILL);
		tipPaintAbove.setAntiAlias(true);
		tipPaintAbove.setColor(Color.WHITE);
		// The tip text is hidden until a touch selects a sample.
		tipPaintAbove.setAlpha(0);
		tipPaintAbove.setTextAlign(Paint.Align.CENTER);
		tipPaintAbove.setTextSize(HeartUtils.spToPx(context, 8));

		tipPaintBelow = new Paint();
		tipPaintBelow.setStyle(Paint.Style.FILL);
		tipPaintBelow.setAntiAlias(true);
		tipPaintBelow.setColor(Color.WHITE);
		tipPaintBelow.setAlpha(0);
		tipPaintBelow.setTextAlign(Paint.Align.CENTER);
		tipPaintBelow.setTextSize(HeartUtils.spToPx(context, 8));
		markerPaint = new Paint();
		markerPaint.setAlpha(0);
		boxPaint = new Paint();
		boxPaint.setAlpha(0);


		// onDraw skips the marker if any of these three bitmaps failed to decode.
		dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.diandian);
		boxDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_box_down);
		boxUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_box_up);


		sampleTimes.clear();
	}

	/**
	 * Turns a minute of the day into zero-padded hours and minutes, for example 65 gives h 1, m 5,
	 * "01:05", and 725 gives "12:05". Hours are not wrapped, so 1440 gives "24:00".
	 */
	private String formatMinutes(int minute) {
		int h = minute / 60;
		int m = minute % 60;
		String result = "00:00";
		if (m < 10 && h >= 10) {
			result = h + ":" + "0" + m;
		} else if (m >= 10 && h < 10) {
			result = "0" + h + ":" + m;
		} else if (m < 10 && h < 10) {
			result = "0" + h + ":0" + m;
		} else {
			result = h + ":" + m;
		}
		return result;
	}

	/**
	 * Works in dp and keeps a 10 percent margin on every side. For a 360 x 200 dp view,
	 * chartStartX is 36 and chartStartY is 20, giving left 36, bottom 180, width 288, height 160
	 * and gridStep 80 dp, all turned back into pixels. The integer dp math rounds, so gridStep * 2
	 * can differ slightly from chartHeight.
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


		// 1440 minutes span the chart width, and 160 bpm (40 to 200) span its height.
		xScale = (float) chartWidth / (1440);
		yScale = (float) chartHeight / (160);

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Three grid lines at the baseline, one gridStep up and two gridSteps up, each labeled 16
		// dp to its left.
		for (int i = 0; i < 3; i++) {
			canvas.drawLine(chartLeft, chartBottom - gridStep * i, chartLeft + chartWidth, chartBottom - gridStep * i, gridPaint);
			canvas.drawText(yAxisLabels[i], chartLeft - DensityUtils.dpToPx(getContext(), 16), chartBottom - gridStep * i, labelPaint);
		}

		// This reduces to gridStep * 2, the pixel height between the 40 and 200 lines.
		float chartDrawArea = chartBottom - (chartBottom - gridStep * 2);

		float chartValueRange = 200 - 40;

		// Pixels per bpm based on the grid, close to yScale.
		float singleValueHeight = chartDrawArea / chartValueRange;

		Path path = new Path();
		// Dashes 8 px on and 8 px off, with a phase of 1.
		DashPathEffect effect = new DashPathEffect(new float[]{8, 8, 8, 8}, 1);
		dashPaint.setPathEffect(effect);
		dashPaint.setStyle(Paint.Style.STROKE);

		dashPaint.setColor(Color.argb(50, 255, 255, 255));

		path.moveTo(chartLeft, (chartBottom - 40 * singleValueHeight));
		path.lineTo(chartLeft + chartWidth, (chartBottom - 40 * singleValueHeight));
		canvas.drawPath(path, dashPaint);

		path.moveTo(chartLeft, (chartBottom - 120 * singleValueHeight));
		path.lineTo(chartLeft + chartWidth, (chartBottom - 120 * singleValueHeight));
		dashPaint.setColor(Color.argb(160, 255, 255, 255));
		canvas.drawPath(path, dashPaint);
		canvas.drawText("80", chartLeft - DensityUtils.dpToPx(getContext(), 16), chartBottom - 40 * singleValueHeight, labelPaint);
		canvas.drawText("160", chartLeft - DensityUtils.dpToPx(getContext(), 16), chartBottom - 120 * singleValueHeight, labelPaint);


		// Time labels at the left edge, middle and right edge, 12 dp below the baseline.
		for (int i = 0; i < 3; i++) {
			canvas.drawText(xAxisLabels[i], chartLeft + (chartWidth / 2) * i, chartBottom + DensityUtils.dpToPx(getContext(), 12), labelPaint);
		}

		if (selectedX != chartLeft && dotBitmap != null && boxDownBitmap != null && boxUpBitmap != null) {
			// A point lower than half of chartBottom is in the lower half, so its box goes above
			// it. With chartBottom 540 px, a point at y 400 uses the box above.
			if (selectedY > chartBottom / 2) {
				canvas.drawBitmap(dotBitmap, selectedX - dotBitmap.getWidth() / 2, selectedY - dotBitmap.getHeight() / 2, markerPaint);
				canvas.drawBitmap(boxDownBitmap, selectedX - dotBitmap.getWidth() / 2 - DensityUtils.dpToPx(getContext(), 10), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtils.dpToPx(getContext(), 20), boxPaint);
				canvas.drawText(selectedTime, selectedX - dotBitmap.getWidth() / 2 + DensityUtils.dpToPx(getContext(), 7), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtils.dpToPx(getContext(), 12), tipPaintAbove);
				canvas.drawText(selectedValue, selectedX - dotBitmap.getWidth() / 2 + DensityUtils.dpToPx(getContext(), 7), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtils.dpToPx(getContext(), 3), tipPaintBelow);
			} else {
				canvas.drawBitmap(dotBitmap, selectedX - dotBitmap.getWidth() / 2, selectedY - dotBitmap.getHeight() / 2, markerPaint);
				canvas.drawBitmap(boxUpBitmap, selectedX - dotBitmap.getWidth() / 2 - DensityUtils.dpToPx(getContext(), 10), selectedY + boxUpBitmap.getHeight() / 2 - DensityUtils.dpToPx(getContext(), 10), boxPaint);

				canvas.drawText(selectedValue, selectedX - dotBitmap.getWidth() / 2 + DensityUtils.dpToPx(getContext(), 7), selectedY + boxUpBitmap.getHeight() / 2 + DensityUtils.dpToPx(getContext(), 12), tipPaintBelow);
				canvas.drawText(selectedTime, selectedX - dotBitmap.getWidth() / 2 + DensityUtils.dpToPx(getContext(), 7), selectedY + boxUpBitmap.getHeight() / 2 + DensityUtils.dpToPx(getContext(), 3), tipPaintAbove);
			}
		}

		canvas.drawLine(chartLeft, chartBottom, chartLeft + chartWidth, chartBottom, gridPaint);

		// A vertical gradient from the baseline up to the chart top, going from blue to red. With
		// the 160 bpm span, the color stops fall at about 77, 118, 120, 152 and 176 bpm.
		LinearGradient lg = new LinearGradient(0, chartBottom, 0, chartBottom - chartHeight, new int[]{Color.argb(255, 1, 195, 255), Color.argb(255, 193, 254, 0), Color.argb(255, 255, 224, 1), Color.argb(255, 255, 127, 0), Color.argb(255, 255, 17, 0)}, new float[]{0.23f, 0.49f, 0.5f, 0.70f, 0.85f}, Shader.TileMode.CLAMP);
		barPaint.setShader(lg);
		if (dataList.size() > 1) {
			// Each sample covers five minutes, so with a 1440 px chart width the samples are 5 px
			// apart.
			xScale = (float) chartWidth / (1440) * 5;
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setAntiAlias(true);
			barPaint.setStrokeWidth(2f);
			// Samples under 40 bpm, including zeros left for null entries, count as gaps. The
			// search finds the first usable one.
			int firstDataPos = -1;
			for (int i = 0; i < sampledList.size(); i++) {
				int value = sampledList.get(i);
				if (value != 0 && value >= 40) {
					firstDataPos = i;
					break;
				}
			}

			if (firstDataPos != -1) {
				int lastPossibleDataPos = firstDataPos;
				int lastDrawPos = firstDataPos;
				// Each usable sample is joined to the previous usable one by a line when they are
				// at most 12 samples (60 minutes) apart. Otherwise only a 1 px dot is drawn at the
				// earlier one. For example, usable samples at 10 and 20 are joined, while samples
				// at 10 and 30 leave a dot at 10.
				for (int i = lastPossibleDataPos + 1; i < sampledList.size(); i++) {
					int value = sampledList.get(i);
					if (value != 0 && value >= 40) {
						lastPossibleDataPos = i;

						// The first point to start drawing
						int startDrawPosition = lastDrawPos;
						int stopDrawPosition = lastPossibleDataPos;
						int difference = stopDrawPosition - startDrawPosition;
						if (difference <= 12) {//两个数据相隔不远时连线，相隔太远只绘制点数据
							barPaint.setStrokeWidth(2f);
							canvas.drawLine(chartLeft + startDrawPosition * xScale, chartBottom - (sampledList.get(startDrawPosition) - 40) * yScale, chartLeft + stopDrawPosition * xScale, chartBottom - (sampledList.get(stopDrawPosition) - 40) * yScale, barPaint);
						} else {
							barPaint.setStrokeWidth(1f);
							canvas.drawCircle(chartLeft + startDrawPosition * xScale, chartBottom - (sampledList.get(startDrawPosition) - 40) * yScale, 1f, barPaint);
						}
						lastDrawPos = lastPossibleDataPos;
					}
				}
				// The last usable sample always gets a dot, so a lone reading or a final isolated
				// reading is still visible.
				barPaint.setStrokeWidth(1f);
				canvas.drawCircle(chartLeft + lastDrawPos * xScale, chartBottom - (sampledList.get(lastDrawPos) - 40) * yScale, 1f, barPaint);
			}
		}
		barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));//DST模式只保留原先的图形
		canvas.drawRect(chartLeft, chartBottom - chartHeight * 2 / 3, chartLeft + (chartWidth * 2 / 3), chartBottom, barPaint);
		barPaint.setXfermode(null);
		canvas.save();
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Recomputes the layout on every measure so the chart follows the view size.
		computeLayout();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (dataList.size() > 1) {

					// Selection works only when exactly 1440 readings were given, one per minute.
					if (dataList.size() == 1440) {
						// Every usable sample within 60 px of the touch updates the selection, and
						// the loop does not stop, so the rightmost match wins. A sample counts
						// when its x lies in (eventX - 60, eventX + 60].
						for (int i = 0; i < sampledList.size(); i++) {
							if (sampledList.get(i) != 0 && sampledList.get(i) >= 40 && eventX >= chartLeft + i * xScale - 60 &&
									eventX < chartLeft + i * xScale + 60) {
								markerPaint.setAlpha(255);
								boxPaint.setAlpha(255);
								tipPaintBelow.setAlpha(255);
								tipPaintAbove.setAlpha(255);


								selectedX = (int) (chartLeft + i * xScale);
								selectedY = (int) (chartBottom - (sampledList.get(i) - 40) * yScale);

								selectedValue = "" + sampledList.get(i);


								// sampleTimes holds the minute for index i because the sampler
								// appends to both lists together under the lock.
								int times = sampleTimes.get(i);
								selectedTime = formatMinutes(times);

								invalidate();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dataList.size() > 1) {

					if (dataList.size() == 1440) {
						for (int i = 0; i < sampledList.size(); i++) {
							if (sampledList.get(i) != 0 && sampledList.get(i) >= 40 && eventX >= chartLeft + i * xScale - 60 &&
									eventX < chartLeft + i * xScale + 60) {
								markerPaint.setAlpha(255);
								boxPaint.setAlpha(255);
								tipPaintBelow.setAlpha(255);
								tipPaintAbove.setAlpha(255);

								selectedX = (int) (chartLeft + i * xScale);
								selectedY = (int) (chartBottom - (sampledList.get(i) - 40) * yScale);

								selectedValue = "" + sampledList.get(i);
								int times = sampleTimes.get(i);
								selectedTime = formatMinutes(times);
								invalidate();
							}
						}
					}
				}
				break;
		}
		// Redraws after every event. Returning true keeps this view receiving the move events of
		// the gesture.
		invalidate();
		return true;
	}

	/**
	 * Load the data in a new thread.
	 *
	 * @param data The statistic data.
	 */
	public synchronized void setData(List<Integer> data) {

		// Each call bumps the version, wrapping at 100, so an older sampling thread sees the
		// change and stops. The samples change only under the chart's lock, which drawing and
		// touches hold too.
		dataVersion = (dataVersion + 1) % 100;
		// Copies the readings, so later changes to the caller's list do not reach the sampler.
		dataList.clear();
		dataList.addAll(data);
		// Clears both sample lists so the new sampler starts from index 0 and keeps them the same
		// length.
		sampledList.clear();
		sampleTimes.clear();
		final int dataVersionCopy = dataVersion;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Hides any marker left over from the previous data.
				markerPaint.setAlpha(0);
				boxPaint.setAlpha(0);
				tipPaintBelow.setAlpha(0);
				tipPaintAbove.setAlpha(0);

				if (dataList != null) {
					// Takes every fifth reading. For 1440 readings that gives 288 samples, at
					// minutes 0, 5, 10 and so on.
					for (int i = 0; i < dataList.size(); i += 5) {
						synchronized (HeartChart.this) {
							if (dataVersionCopy != dataVersion) {
								Log.d("HeartChart", "run: data dirty.");
								break;
							}
							sampleTimes.add(i);

							// A null reading becomes 0, which drawing and touch treat as a gap.
							sampledList.add(dataList.get(i) != null ? dataList.get(i) : 0);
						}
						try {
							// i always steps by 5, so this holds for every sample. Each sample
							// posts a redraw and waits 5 ms, which for 288 samples is roughly 1.4
							// s.
							if (i % 5 == 0) {
								updateHandler.sendEmptyMessage(0x1234);
								Thread.sleep(5);

							}
						} catch (InterruptedException e) {
							// An interrupted sleep is only logged, and sampling continues.
							e.printStackTrace();
						}
					}
				}
				// A final redraw is posted even when a newer setData caused the loop to stop
				// early.
				updateHandler.sendEmptyMessage(0x1234);
			}
		});
		thread.start();

	}
}
