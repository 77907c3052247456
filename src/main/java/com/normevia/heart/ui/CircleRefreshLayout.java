/*
 * A pull-to-refresh FrameLayout around one child view. It intercepts downward vertical drags when
 * the child cannot scroll further up, moves the child down along a damped curve and grows a top
 * AnimationView header to the same height. Releasing at or beyond refreshDistance settles the
 * child at that distance, starts the header animation and calls onRefresh; an earlier release
 * animates back to 0. After finishRefreshing stops the header, its done callback runs
 * resetAnimator to bring child and header back to 0. The child and header are picked up in a
 * post() after construction.
 */
package com.normevia.heart.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.normevia.heart.ResourceIds;

/**
 * Pull-to-refresh layout that wraps a single child view.
 */
public class CircleRefreshLayout extends FrameLayout {

	private static String TAG = "pullToRefresh";
	private AnimationView animationView;
	private RefreshListener refreshListener;
	private boolean refreshing;

	private View targetView;

	private DecelerateInterpolator interpolator;
	/**
	 * Translation in pixels (100dp) that a release must reach to start a refresh and where the
	 * child rests while refreshing.
	 */
	private float refreshDistance;
	/**
	 * Pixels (150dp) that scale the drag damping; the child can move at most this far.
	 */
	private float pullDistance;
	private ValueAnimator holdAnimator;
	private ValueAnimator resetAnimator;
	private float lastY;
	private float downY;
	private float downX;
	private float lastX;

	private int aniBackColor = 0xFF8B90AF;
	private int aniForeColor = 0xFFFFFFFF;
	private int aniRadius = 6;// default radius

	public CircleRefreshLayout(Context context) {
		this(context, null, 0);
	}

	public CircleRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		interpolator = new DecelerateInterpolator(10);

		if (getChildCount() > 1) {
			throw new RuntimeException("you can only attach one child");
		}
		setAttrs(attrs);
		pullDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				150, context.getResources().getDisplayMetrics());
		refreshDistance = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources()
						.getDisplayMetrics());
		// Deferred with post() so the first child is attached before it is taken as targetView and
		// the header is added.
		this.post(new Runnable() {
			@Override
			public void run() {
				targetView = getChildAt(0);
				setupAnimationView();
			}
		});
	}
	
	/**
	 * This will ensure that animation view always on top of others
	 * @param child
	 */
	private void addChildView(View child) {
		// Calls super.addView directly so the header can be added as a second child without the
		// one-child check in the overridden addView.
		super.addView(child);
	}

	/**
	 * setup the animation view
	 */
	private void setupAnimationView() {
		animationView = new AnimationView(getContext());
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		params.gravity = Gravity.TOP;
		animationView.setLayoutParams(params);
		addChildView(animationView);
		animationView.setAniBackColor(aniBackColor);
		animationView.setAniForeColor(aniForeColor);
		animationView.setRadius(aniRadius);

		setupAnimators();
	}

	private void setupAnimators() {
		// With no child or no animation view yet, no animators are created.
		if (targetView == null || animationView == null)
			return;
		// On release the child settles from its current translation back to the refresh distance.
		holdAnimator = ValueAnimator.ofFloat(pullDistance, refreshDistance);
		holdAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float height = (float) animation.getAnimatedValue();
						if (null != targetView) {
							targetView.setTranslationY(height);
						}
					}
				});
		holdAnimator.setDuration(200);
		resetAnimator = ValueAnimator.ofFloat(refreshDistance, 0);
		resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float height = (float) animation.getAnimatedValue();
						// DecelerateInterpolator(10) computes 1 - (1 - t)^20, so near the top the
						// value barely changes, while 10% of refreshDistance becomes about 8.8%,
						// softening the end of the return.
						height = interpolator.getInterpolation(height / refreshDistance) * height;
						if (null != targetView) {
							targetView.setTranslationY(height);
						}
						// The header shrinks along with the child only here and in the
						// short-release return; holdAnimator moves the child alone, so the header
						// keeps its release height while refreshing.
						animationView.getLayoutParams().height = (int) height;
						animationView.requestLayout();
					}
				});
		resetAnimator.setDuration(600);

		animationView.setOnViewAniDone(new AnimationView.AniDoneListener() {
			@Override
			public void onAniDone() {
				resetAnimator.start();
			}
		});
	}

	private boolean canChildScrollUp() {
		if (targetView == null)
			return false;
		// A negative direction asks whether the child can still scroll toward its top; if it can,
		// downward drags stay with the child.
		return ViewCompat.canScrollVertically(targetView, -1);
	}

	private void setAttrs(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				ResourceIds.Styleable.CirCleRefreshLayout);
		// Indexes 0, 1 and 2 of the styleable array give back colour, fore colour and radius;
		// absent attributes keep the field defaults.
		aniBackColor = typedArray.getColor(0, aniBackColor);
		aniForeColor = typedArray.getColor(1, aniForeColor);
		aniRadius = typedArray.getInt(2, aniRadius);
		typedArray.recycle();
	}

	/**
	 * invoked by user to finish refreshing
	 */
	public void finishRefreshing() {
		if (refreshListener != null) {
			refreshListener.onRefreshComplete();
		}
		// Clearing the flag lets touch handling resume; the header's done callback then starts
		// resetAnimator.
		refreshing = false;
		// Before setupAnimationView has run there is no animation view to stop yet.
		if (animationView != null)
			animationView.setRefreshing(false);
	}

	@Override
	public void addView(View child) {
		// Only the overload taking just a view is checked here; the child passed in becomes the
		// target and the animators are rebuilt.
		if (getChildCount() >= 1) {
			throw new RuntimeException("you can only attach one child");
		}
		targetView = child;
		super.addView(child);
		setupAnimators();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// While refreshing every event is intercepted, so the child gets no touches and
		// onTouchEvent passes them to the superclass.
		if (refreshing) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final float y = event.getY();
			final float x = event.getX();
			final float yDiff = Math.abs(y - downY);
			final float xDiff = Math.abs(x - downX);
			// A mostly horizontal move is left to the child; a mostly vertical downward move is
			// taken over only when the child is already at its top.
			if (xDiff < yDiff) {
				final float dis = y - downY;

				if (dis > 0 && !canChildScrollUp()) {
					return true;
				}

			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastY = downY;
			downX = event.getX();
			lastX = downX;
			break;
		}

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (null == targetView) {
				break;
			}
			if (targetView.getTranslationY() >= refreshDistance) {
				// Starts from the current translation, which may be up to pullDistance, and
				// settles at refreshDistance.
				holdAnimator.setFloatValues(targetView.getTranslationY(), refreshDistance);
				holdAnimator.start();
				animationView.startAnimation();
				refreshing = true;
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else {
				float from = targetView.getTranslationY();
				ValueAnimator animator = ValueAnimator.ofFloat(from, 0);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float height = (float) animation.getAnimatedValue();
						height = interpolator.getInterpolation(height / refreshDistance) * height;
						if (null != targetView) {
							targetView.setTranslationY(height);
						}
						animationView.getLayoutParams().height = (int) height;
						animationView.requestLayout();
					}
				});
				// Duration scales with distance: a release at half of refreshDistance takes 300ms.
				animator.setDuration((long) (600 * from / refreshDistance));
				animator.start();
			}
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			float currentY = event.getY();
			float dis = currentY - downY;
			lastY = currentY;
			// The finger distance is clamped to 0 through twice pullDistance and halved, so a
			// 150dp drag gives 75dp. The damping factor is then almost 1, since 1 - 0.5^20 is
			// nearly 1. About a 200dp drag is needed to reach refreshDistance.
			dis = Math.max(0, Math.min(pullDistance * 2, dis));
			if (null != targetView) {
				float height = dis / 2;
				height = interpolator.getInterpolation(height / pullDistance) * (dis / 2);
				targetView.setTranslationY(height);
				animationView.getLayoutParams().height = (int) height;
				animationView.requestLayout();
			}
		}
			break;
		default:
			return super.onTouchEvent(event);
		}

		return true;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;

	}

	public interface RefreshListener {
		void onRefreshComplete();
		void onRefresh();
	}

}
