/*
 * Animates a blob-style loading indicator: five fixed chain balls in a row and one smaller lead
 * ball that slides back and forth across them, fusing with each chain ball it nears through a
 * curved bridge. Attaching to a window or becoming visible starts PhaseAnimation, which writes
 * phase in the range 0 to 1 and invalidates. onDraw turns phase into the lead ball's x position
 * and calls drawBridge once per chain ball. drawBridge draws both circles and, when they are close
 * enough, fills a path whose two cubic curves join their edges. onMeasure fixes the size rather
 * than the layout.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;

public class MetaballView extends View {
	/**
	 * Circle whose center is a two-element {x, y} array; onDraw rewrites the lead ball's x in
	 * place on every frame.
	 */
	private class Ball {
		float[] center;
		float radius;
	}

	/**
	 * Drives phase: with the repeat settings from startWave, interpolatedTime runs from 0 to 1 and
	 * back, so the lead ball sweeps from x 0 to x 300 and returns, with a redraw on every step.
	 */
	private class PhaseAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			phase = (interpolatedTime);

			MetaballView.this.invalidate();
		}

	}

	// Paint configuration
	private Paint paint = new Paint();

	// Total balls count
	private final int ballCount = 6;
	// Ball spacing
	private final int spacing = 30;
	// Radius growth of a chain ball close to the lead ball
	private final float neckFactor = 0.3f;
	// Max stretch factor for the connecting handles
	private float radius = 2;

	/**
	 * Chain-ball radius in pixels; positions, the lead radius, the bridge cutoff distance and the
	 * measured height all scale from it.
	 */
	private float baseSize = 10f;
	// balls references
	private ArrayList<Ball> balls = new ArrayList<Ball>();

	// Lead ball that moves along the chain
	private Ball leadBall;

	// Animator and phase
	private PhaseAnimation animation;
	/**
	 * Span the lead ball travels, 6 * (2 * 10 + 30) = 300 px, the same as the measured width.
	 */
	private float totalWidth;
	/**
	 * Animation fraction from 0 to 1, set by PhaseAnimation and read in onDraw.
	 */
	private float phase;

	public MetaballView(Context context) {
		super(context);
		initBalls();
	}

	public MetaballView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBalls();
	}

	public MetaballView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBalls();
	}

	private float vectorLength(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
	}

	private float distance(float[] p1, float[] p2) {
		float dx = p1[0] - p2[0];
		float dy = p1[1] - p2[1];
		return (float) Math.sqrt(dx * dx + dy * dy);

	}

	private void initBalls() {
		// Init paints
		paint.setColor(0xFF4DB9FF);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// Create lead ball
		Ball b = new Ball();
		// The lead ball starts at x 40, y 14 with radius 7.5; the first draw overwrites its x.
		b.center = new float[] { baseSize + spacing, 1.4f * baseSize };
		b.radius = baseSize / 4 * 3;
		balls.add(b);

		// Create chain balls
		for (int i = 1; i < ballCount; i++) {
			b = new Ball();
			// Chain ball i sits at x = 50 * i, giving 50, 100, 150, 200 and 250, all at y 14 with
			// radius 10.
			b.center = new float[] { (baseSize * 2 + spacing) * i,
					1.4f * baseSize };
			b.radius = baseSize;
			balls.add(b);
		}
		totalWidth = (baseSize * 2 + spacing) * ballCount;

	}

	// Draws the ball at ind2, the ball at ind1 and the bridge connecting them
	private void drawBridge(Canvas c, int ind1, int ind2, float handleLenRate,
			float maxStretch, float maxDistance) {
		// b1 is the ball at ind2 (the lead ball, as onDraw calls it) and b2 the ball at ind1, so
		// r2 below is the chain ball's radius, the one the neck factor enlarges.
		Ball b1 = balls.get(ind2);
		Ball b2 = balls.get(ind1);
		// Calculate bounds and centers
		RectF b1r = new RectF();
		b1r.left = b1.center[0] - b1.radius;
		b1r.top = b1.center[1] - b1.radius;
		b1r.right = b1r.left + b1.radius * 2;
		b1r.bottom = b1r.top + b1.radius * 2;
		RectF b2r = new RectF();
		b2r.left = b2.center[0] - b2.radius;
		b2r.top = b2.center[1] - b2.radius;
		b2r.right = b2r.left + b2.radius * 2;
		b2r.bottom = b2r.top + b2.radius * 2;

		float[] midPoint1 = { b1r.centerX(), b1r.centerY() };
		float[] midPoint2 = { b2r.centerX(), b2r.centerY() };

		// Calculate distance
		float d = distance(midPoint1, midPoint2);

		float u1 = 0, u2 = 0;

		// Radii
		float r1 = b1r.width() / 2;
		float r2 = b2r.width() / 2;
		// Draw separate circles if distance is too big
		if (d > maxDistance) {
			c.drawCircle(b1r.centerX(), b1r.centerY(), b1.radius, paint);
			c.drawCircle(b2r.centerX(), b2r.centerY(), b2.radius, paint);
		} else {
			Paint p = paint;

			// Add neck factor
			float factor = 1
					+ (neckFactor * (1 - (d / ((float) maxDistance))));
			r2 *= factor;
			c.drawCircle(b1r.centerX(), b1r.centerY(), r1, p);
			c.drawCircle(b2r.centerX(), b2r.centerY(), r2, p);
		}
		// Nothing to connect
		if (r1 == 0 || r2 == 0 || d > maxDistance) {
			return;
		}
		// Stop if one circle lies inside the other
		if (d <= Math.abs(r1 - r2)) {
			return;
		}
		// Calculate u1 and u2 if the circles intersect
		// d cannot be zero here because we had d <= |r1-r2|
		if (d < r1 + r2) {
			// Law of cosines: each u is the angle at its circle's center between the center line
			// and an intersection point; without overlap both stay 0.
			u1 = (float) Math.acos((r1 * r1 + d * d - r2 * r2) / (2 * r1 * d));
			u2 = (float) Math.acos((r2 * r2 + d * d - r1 * r1) / (2 * r2 * d));
		}
		// Calculate main angle and angle spans
		float angleBetweenCenters = (float) Math.atan2(midPoint2[1]
				- midPoint1[1], midPoint2[0] - midPoint1[0]);

		// Angle at circle 1 from the center line to the outer tangent point. Example: lead ball at
		// x 70 and chain ball at x 50 give d = 20, r1 = 7.5 and r2 = 11.5; since 19 < 20, u1 = u2
		// = 0, maxSpread = acos(-0.2) ≈ 1.77 rad and, with handleLenRate 0.6, spread1 ≈ 1.06.
		float maxSpread = (float) Math.acos((r1 - r2) / d);
		float spread1 = (maxSpread - u1) * handleLenRate;
		float angle1 = angleBetweenCenters + u1 + spread1;
		float angle2 = angleBetweenCenters - u1 - spread1;
		double spread2 = (Math.PI - u2 - maxSpread) * handleLenRate;
		// Circle 2's anchor angles are offset by PI so they face back toward circle 1, mirroring
		// angle1 and angle2 across the center line.
		float angle21 = (float) (angleBetweenCenters + Math.PI - u2 - spread2);
		float angle22 = (float) (angleBetweenCenters - Math.PI + u2 + spread2);

		// Calculate points in the space around the origin
		float[] p1a = this.polarToCartesian(angle1, r1);
		float[] p1b = this.polarToCartesian(angle2, r1);
		float[] p2a = this.polarToCartesian(angle21, r2);
		float[] p2b = this.polarToCartesian(angle22, r2);

		// Offset them to get proper coordinates
		p1a = new float[] { p1a[0] + midPoint1[0], p1a[1] + midPoint1[1] };
		p1b = new float[] { p1b[0] + midPoint1[0], p1b[1] + midPoint1[1] };
		p2a = new float[] { p2a[0] + midPoint2[0], p2a[1] + midPoint2[1] };
		p2b = new float[] { p2b[0] + midPoint2[0], p2b[1] + midPoint2[1] };

		// Tangent lengths
		float totalRadius = r1 + r2;

		// Factor for handle length
		float d2Base = Math.min(handleLenRate * maxStretch,
				vectorLength(new float[] { p1a[0] - p2a[0], p1a[1] - p2a[1] })
						/ totalRadius);

		// Tangent length
		d2Base *= Math.min(1, ((d * 2) / totalRadius));

		float h1 = r1 * d2Base;
		float h2 = r2 * d2Base;

		// Calculate tangent vectors
		float[] t1 = polarToCartesian(angle1 - (float) (Math.PI / 2), h1);
		float[] t2 = polarToCartesian(angle21 + (float) (Math.PI / 2), h2);
		float[] t3 = polarToCartesian(angle22 - (float) (Math.PI / 2), h2);
		float[] t4 = polarToCartesian(angle2 + (float) (Math.PI / 2), h1);

		// The outline curves from circle 1's first anchor to circle 2's, goes straight across
		// circle 2, then curves back to circle 1's second anchor and closes, filling the gap
		// between the circles.
		Path p = new Path();
		p.moveTo(p1a[0], p1a[1]);
		// Draw arcs
		p.cubicTo(p1a[0] + t1[0], p1a[1] + t1[1], p2a[0] + t2[0], p2a[1]
				+ t2[1], p2a[0], p2a[1]);
		p.lineTo(p2b[0], p2b[1]);
		p.cubicTo(p2b[0] + t3[0], p2b[1] + t3[1], p1b[0] + t4[0], p1b[1]
				+ t4[1], p1b[0], p1b[1]);

		p.lineTo(p1a[0], p1a[1]);
		p.close();
		c.drawPath(p, paint);

	}

	private float[] polarToCartesian(float angle, float len) {
		return new float[] { (float) (len * Math.cos(angle)),
				(float) (len * Math.sin(angle)) };
	}

	/**
	 * The postInvalidate after clearing lets one more frame draw with the last phase.
	 */
	private void stopWave() {
		super.clearAnimation();
		super.postInvalidate();
	}

	private void startWave() {
		// Create animations for lead ball movement
		animation = new PhaseAnimation();
		// Each sweep takes 2500 ms. REVERSE with INFINITE repeat sends phase from 0 to 1 and back
		// endlessly, easing at both ends.
		animation.setDuration(2500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		startAnimation(animation);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startWave();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopWave();
		super.onDetachedFromWindow();
	}

	/** 画图 **/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		leadBall = balls.get(0);
		// Places the lead ball along the 300 px span; halfway through a sweep it sits at x 150, on
		// chain ball 3.
		leadBall.center[0] = totalWidth * phase;
		final float maxStretch = 0.6f;
		final float maxDist = baseSize * 4;
		// Every chain ball is bridged to the lead ball at index 0, so the lead ball is drawn once
		// per chain ball. By position, maxStretch lands in handleLenRate, radius in maxStretch and
		// maxDist in maxDistance.
		for (int i = 1, size = balls.size(); i < size; i++) {
			drawBridge(canvas, i, 0, maxStretch, radius, maxDist);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The incoming specs are ignored: the view always asks for 300 x 28 px, the sweep span by
		// 2 * baseSize * 1.4.
		int width = MeasureSpec.makeMeasureSpec((int) (ballCount
				* (baseSize * 2 + spacing)), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(
				(int) (baseSize * 2 * 1.4f), MeasureSpec.EXACTLY);
		super.onMeasure(width, height);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Hidden or gone stops the animation; any other visibility starts a new one.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			stopWave();
		} else {
			startWave();
		}
	}

	// Draws outlines for 0, filled shapes otherwise
	public void setPaintMode(int fill) {
		// Only the shared paint changes; the new style appears at the next redraw.
		if (fill == 0) {
			this.paint.setStyle(Paint.Style.STROKE);
		} else {
			this.paint.setStyle(Paint.Style.FILL);
		}
	}

}
