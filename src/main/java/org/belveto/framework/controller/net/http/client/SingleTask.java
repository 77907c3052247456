/*
 * Hands an HttpRequest to the shared HttpClient after replacing its listener with a wrapper that
 * re-posts every completion or exception onto the Android main looper, where the caller's own
 * CompletListener is then called. The caller's listener is held in an instance field rather than
 * per request, so a later sendRequest on the same SingleTask changes which listener earlier
 * pending callbacks reach.
 */
package org.belveto.framework.controller.net.http.client;

import android.os.Handler;
import android.os.Looper;

import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;

/**
 * 
 * @Title : {@link }发送请求，并在主线程回调结果。
 * @Descripton : {@link }
 */
public class SingleTask {

	/**
	 * Read on the main thread at delivery time, not when the wrapper callback fires, so it holds
	 * whatever the latest sendRequest stored.
	 */
	private CompletListener mListener;

	public void sendRequest(HttpRequest request) {
		if (request != null) {
			mListener = request.getmListener();
			request.setmListener(new ComplexCmd() {
				@Override
				public void excute(INotification note) {

				}

				@Override
				public void handleCompleted(final Object obj) {
					// A Handler bound to the main looper is made on each callback because the
					// wrapper may be invoked on any thread.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.handleCompleted(obj);
							}
						}
					});

				}

				@Override
				public void handleException(final SoftException err) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.handleException(err);
							}
						}
					});
				}
			});
		}

		HttpClient.getInstance().sendRequest(request);
	}
}
