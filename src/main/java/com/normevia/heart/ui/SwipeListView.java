/*
 * Handles row swiping in dispatchTouchEvent before the list sees the events. A down picks the
 * touched row and closes any other open row. A mostly horizontal move past the touch slop starts a
 * swipe and cancels the list's own press; from then on the row's scrollX follows the finger.
 * Lifting the finger snaps the row open or shut. openedRow holds the one open row, and a vertical
 * move past the slop closes it.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.normevia.heart.R;

/**
 * 左滑显示右侧删除区的列表。每行是横向布局：左边占满整行，右边（R.id.item_right）宽
 * getRightViewWidth()，在行外；左滑时整行横向滚动把右边露出来，同一时间只开一行。
 */
public class SwipeListView extends ListView {

    private final int rightViewWidth;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int startScrollX;
    private boolean swiping;
    private View touchedRow;
    private View openedRow;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                context.getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 右侧删除区的宽度（像素），适配器按它设置右边的宽
     */
    public int getRightViewWidth() {
        return rightViewWidth;
    }

    /**
     * 收起已打开的那一行
     */
    public void hideRightView() {
        if (openedRow != null) {
            openedRow.scrollTo(0, 0);
            openedRow = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                int position = pointToPosition((int) downX, (int) downY);
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index.
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // 只有带右侧删除区的行能滑（列表头不能）
                if (touchedRow != null && touchedRow.findViewById(R.id.item_right) == null) {
                    touchedRow = null;
                }
                if (openedRow != null && openedRow != touchedRow) {
                    hideRightView();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping && touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // Starting from the row's current scroll lets an open row be dragged shut as
                    // well as a closed row be dragged open.
                    startScrollX = touchedRow.getScrollX();
                    // 取消列表和行上已开始的按下/点击
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (!swiping && Math.abs(dy) > touchSlop) {
                    // A vertical move before any swipe closes the open row and still reaches the
                    // list as normal.
                    hideRightView();
                }
                if (swiping) {
                    // A leftward drag raises scrollX. With a 160 px area (80 dp at density 2) and
                    // a start of 0, dx −100 gives 100 and dx −300 stops at 160. Dragging an open
                    // row right by 50 gives 110.
                    int x = Math.max(0, Math.min(rightViewWidth, startScrollX - (int) dx));
                    touchedRow.scrollTo(x, 0);
                    // Swipe moves are consumed, so the list does not scroll with them.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // A row scrolled past half the area snaps open: with 160 px, 81 opens and 80
                    // closes.
                    if (touchedRow.getScrollX() > rightViewWidth / 2) {
                        touchedRow.scrollTo(rightViewWidth, 0);
                        openedRow = touchedRow;
                    } else {
                        touchedRow.scrollTo(0, 0);
                        if (openedRow == touchedRow) {
                            openedRow = null;
                        }
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
