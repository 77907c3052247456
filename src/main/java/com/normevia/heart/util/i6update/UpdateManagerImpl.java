/*
 * Binds the abstract update steps to a DeviceActivity, passing characteristic discovery and every
 * progress or failure report to it unchanged.
 */
package com.normevia.heart.util.i6update;

/**
 * The update as DeviceActivity shows it.
 */
public class UpdateManagerImpl extends UpdateManager {
	private final DeviceActivity activity;

	public UpdateManagerImpl(DeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void discoverCharacteristics() {
		activity.discoverCharacteristics();
	}

	@Override
	protected void onProgress(int progress, boolean failed) {
		activity.onDfuProgress(progress, failed);
	}
}
