/*
 * Horizontal adapter view that builds one child per adapter item, with no view recycling, and lays
 * them edge to edge from the left padding. It scrolls by shifting the children left by
 * mScrollOffset. A GestureDetector turns drags into direct offset changes, flings into a Scroller
 * run that computeScroll advances, and taps into item clicks. Data changes only mark mDataChanged,
 * and the next measure or layout rebuilds the children. The offset is kept between 0 and
 * mMaxOffset, which layout derives from the children's widths.
 */
package org.belveto.framework.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * @description 横向列表：子项从左到右排列，可拖动与快速滑动，点击子项回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * True at start so the first measure builds the children. fillChildren clears it.
	 */
	private boolean mDataChanged = true;
	private int mScrollOffset;
	/**
	 * Largest usable offset, never negative. Three 200-pixel children in a 400-pixel inner width
	 * give 600 - 400 = 200.
	 */
	private int mMaxOffset;
	/**
	 * A setSelection position waiting for layout, when the child widths are known.
	 */
	private int mPendingSelection = INVALID_POSITION;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		// Unlike onChanged, an invalidated data set also returns the list to its start.
		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mScrollOffset = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stopping the fling lets a touch catch a moving list. Returning true keeps the
				// detector receiving the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current one, so moving the finger 30
				// pixels left raises the offset by 30 and shows later items.
				scrollOffsetTo(mScrollOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling (negative velocityX) must raise the
				// offset. The bounds 0 and mMaxOffset stop the fling at either end.
				mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, mMaxOffset, 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop()
							&& e.getY() < child.getBottom()) {
						// The child index doubles as the adapter position because children match
						// items one to one and in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrollOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	/**
	 * 没有选中项
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * 滚动到使该项位于最左
	 */
	@Override
	public void setSelection(int position) {
		mPendingSelection = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillChildren();
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(),
						MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Only a positive width is exact. MATCH_PARENT and WRAP_CONTENT both measure
			// unbounded, at the child's own width.
			int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeightSpec;
			child.measure(widthSpec, heightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fillChildren();
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		mMaxOffset = Math.max(0, total - (right - left - getPaddingLeft() - getPaddingRight()));
		// A position at or past the child count is dropped, and any pending position is cleared
		// once layout runs.
		if (mPendingSelection != INVALID_POSITION && mPendingSelection < getChildCount()) {
			mScrollOffset = getChildOffset(mPendingSelection);
		}
		mPendingSelection = INVALID_POSITION;
		// Clamping here also corrects an offset left too large after the data shrank.
		mScrollOffset = Math.max(0, Math.min(mScrollOffset, mMaxOffset));
		layoutChildren();
	}

	/**
	 * Sums the widths before position: widths 100 and 150 place position 2 at offset 250, which
	 * onLayout then clamps to mMaxOffset.
	 */
	private int getChildOffset(int position) {
		int offset = 0;
		for (int i = 0; i < position; i++) {
			offset += getChildAt(i).getMeasuredWidth();
		}
		return offset;
	}

	/**
	 * Rebuilds one child per adapter item after the data changed.
	 */
	private void fillChildren() {
		if (!mDataChanged) {
			return;
		}
		mDataChanged = false;
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
	}

	private void layoutChildren() {
		// With padding 10 and offset 250, the first child's left edge is at -240.
		int x = getPaddingLeft() - mScrollOffset;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private void scrollOffsetTo(int offset) {
		int clamped = Math.max(0, Math.min(offset, mMaxOffset));
		if (clamped != mScrollOffset) {
			mScrollOffset = clamped;
			layoutChildren();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each drawn frame advances the fling and posts the next frame until the Scroller
		// finishes.
		if (mScroller.computeScrollOffset()) {
			scrollOffsetTo(mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Every touch goes to the list, which scrolls and turns taps into item clicks.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

}
