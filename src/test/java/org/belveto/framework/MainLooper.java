package org.belveto.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work done on other threads, running the paused main looper meanwhile.
 */
public final class MainLooper {

	private MainLooper() {
	}

	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}
