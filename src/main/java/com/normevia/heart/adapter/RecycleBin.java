/*
 * Holds views that have left a list so they can be reused, in one SparseArray pile per view type,
 * keyed by position. setViewTypeCount must be called first, because the other methods use the
 * piles it creates. scrapActiveViews moves views from activeViews into their piles and then trims
 * each pile to the length of activeViews. getScrapView hands a view back and prefers one scrapped
 * at the requested position.
 */
package com.normevia.heart.adapter;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class RecycleBin {

	private SparseArray<View>[] scrapViews;
	private int viewTypeCount;
	private View[] activeViews = new View[0];
	private int[] activeViewTypes = new int[0];
	private SparseArray<View> scrapHeap;

	/**
	 * Scans for an exact position key and removes and returns that view. Otherwise it removes and
	 * returns the entry with the largest key, since SparseArray keeps its keys in ascending order.
	 * It returns null when the pile is empty.
	 */
	static View retrieveFromScrap(SparseArray<View> scrapViews,
			int desiredPosition) {
		int numIdx = scrapViews.size();
		if (numIdx > 0) {
			for (int i = 0; i < numIdx; i++) {
				int position = scrapViews.keyAt(i);
				View r = scrapViews.get(position);
				if (position == desiredPosition) {
					scrapViews.remove(position);
					return r;
				}
			}
			int position = numIdx - 1;
			View r = scrapViews.valueAt(numIdx - 1);
			scrapViews.remove(scrapViews.keyAt(position));
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Removes entries from the high-key end until each pile holds at most maxViews views. For
	 * example, a pile of 5 with maxViews 3 has 2 extras, so the entries at indices 4 and 3 are
	 * removed.
	 */
	private void pruneScrapViews() {
		final int maxViews = activeViews.length;
		final int viewTypeCount = this.viewTypeCount;
		final SparseArray<View>[] scrapViews = this.scrapViews;
		for (int i = 0; i < viewTypeCount; ++i) {
			final SparseArray<View> scrapPile = scrapViews[i];
			int size = scrapPile.size();
			final int extras = size - maxViews;
			size--;
			for (int j = 0; j < extras; j++) {
				scrapPile.remove(scrapPile.keyAt(size--));
			}
		}
	}

	View getScrapView(int position, int viewType) {
		// With a single type, scrapHeap is the same array as scrapViews[0]. A view type outside
		// the piles yields null instead of an exception.
		if (viewTypeCount == 1) {
			return retrieveFromScrap(scrapHeap, position);
		} else if (viewType >= 0 && viewType < scrapViews.length) {
			return retrieveFromScrap(scrapViews[viewType], position);
		}
		return null;
	}

	void scrapActiveViews() {
		final View[] activeViews = this.activeViews;
		final int[] activeViewTypes = this.activeViewTypes;
		final boolean multipleScraps = viewTypeCount > 1;

		SparseArray<View> scrapViews = scrapHeap;

		final int count = activeViews.length;
		// Every occupied slot is cleared and its type reset to -1, even when the view is then
		// discarded instead of being scrapped.
		for (int i = count - 1; i >= 0; i--) {
			final View victim = activeViews[i];
			if (victim != null) {
				int whichScrap = activeViewTypes[i];
				activeViews[i] = null;
				activeViewTypes[i] = -1;
				// Negative view types are never kept for reuse.
				if (!shouldRecycleViewType(whichScrap)) {
					continue;
				}
				if (multipleScraps) {
					scrapViews = this.scrapViews[whichScrap];
				}

				// The slot index i serves as the position key, so a later getScrapView for the
				// same index gets this view back first.
				scrapViews.put(i, victim);
				if (Build.VERSION.SDK_INT >= 14) {
					// Clears any accessibility delegate left from the view's previous use.
					// setAccessibilityDelegate exists only from API 14 on.
					victim.setAccessibilityDelegate(null);
				}
			}
		}
		pruneScrapViews();
	}

	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException(
					"Can't have a viewTypeCount < 1");
		}

		// Each call replaces all piles, which drops every view scrapped so far.
		@SuppressWarnings("unchecked")
		SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArray<View>();
		}
		this.viewTypeCount = viewTypeCount;
		scrapHeap = scrapViews[0];
		this.scrapViews = scrapViews;
	}

	/**
	 * viewType must lie between 0 and viewTypeCount - 1 when several types exist, or the array
	 * index fails. A second view put at the same position replaces the first.
	 */
	void addScrapView(View scrap, int position, int viewType) {

		if (viewTypeCount == 1) {
			scrapHeap.put(position, scrap);
		} else {
			scrapViews[viewType].put(position, scrap);
		}
		if (Build.VERSION.SDK_INT >= 14) {
			scrap.setAccessibilityDelegate(null);
		}
	}

	/**
	 * Subclasses can override this to keep some types out of the piles.
	 */
	protected boolean shouldRecycleViewType(int viewType) {
		return viewType >= 0;
	}
}
