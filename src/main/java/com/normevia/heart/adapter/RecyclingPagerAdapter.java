/*
 * PagerAdapter that reuses page views the way a list adapter does. instantiateItem asks the
 * RecycleBin for a scrap view of the position's type and passes it to the subclass's getView, and
 * destroyItem returns removed views to the bin. notifyDataSetChanged calls
 * recycler.scrapActiveViews() before the pager refreshes.
 */
package com.normevia.heart.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final RecycleBin recycler;

	public RecyclingPagerAdapter() {
		this(new RecycleBin());
	}

	RecyclingPagerAdapter(RecycleBin recycleBin) {
		recycler = recycleBin;
		// getViewTypeCount runs inside the constructor, before subclass fields are initialized, so
		// an override must not rely on instance state.
		recycler.setViewTypeCount(getViewTypeCount());
	}

	@Override
	public final Object instantiateItem(ViewGroup container,
			int position) {
		int viewType = getItemViewType(position);
		View view = null;

		// -1 means the item's view is never recycled
		if (viewType != -1) {
			view = recycler.getScrapView(position, viewType);
		}

		view = getView(position, view, container);
		
		container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container,
			int position, Object object) {
		View view = (View) object;
		container.removeView(view);

		int viewType = getItemViewType(position);

		if (viewType != -1) {
			recycler.addScrapView(view, position, viewType);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page object, so identity is the match
		// test.
		return view == object;
	}

	/**
	 * Subclasses with several layouts override this and getViewTypeCount; returning -1 keeps a
	 * position out of recycling.
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public abstract View getView(int position, View convertView,
			ViewGroup container);

	@Override
	public void notifyDataSetChanged() {
		recycler.scrapActiveViews();
		super.notifyDataSetChanged();
	}

}
