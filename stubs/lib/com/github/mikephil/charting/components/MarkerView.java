package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/*
 * Stand-in for MPAndroidChart 2.x's MarkerView (no registry serves that version): a view made from a
 * layout that LineChart draws next to the highlighted entry, after letting the subclass fill it in.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    /** Fills the marker in for the highlighted entry; called before each time it is drawn. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Where the marker's left edge goes, relative to the entry's x position in pixels. */
    public abstract int getXOffset(float xpos);

    /** Where the marker's top edge goes, relative to the entry's y position in pixels. */
    public abstract int getYOffset(float ypos);

    /** Measures and lays the marker out at its wanted size, so getWidth()/getHeight() are known. */
    public void measureAndLayout() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker for an entry at (posx, posy), moved by its offsets. */
    public void draw(Canvas canvas, float posx, float posy) {
        float left = posx + getXOffset(posx);
        float top = posy + getYOffset(posy);
        canvas.translate(left, top);
        draw(canvas);
        canvas.translate(-left, -top);
    }
}
