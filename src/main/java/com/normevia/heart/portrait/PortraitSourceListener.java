/*
 * Receives the request code of the photo source the user picked.
 */
package com.normevia.heart.portrait;

public interface PortraitSourceListener {
	void onSourceSelected(int requestCode);
}
