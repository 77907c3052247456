/*
 * Base for commands that go beyond SimpleCmd. It sends HTTP requests through the HttpClient
 * singleton and socket requests through the SocketClient singleton, and it serves as their
 * completion and data listener. Results are posted back to the main thread by wrapping a
 * notification in an ExcutionRespone. Background work runs on a new thread, and its return value
 * is passed to handleCompleted. Each send method skips null or empty input instead of calling the
 * client.
 */
package org.belveto.framework.model.controlMode.imp;

import android.os.Handler;
import android.os.Looper;

import org.belveto.framework.controller.control.imp.ExcutionRespone;
import org.belveto.framework.controller.net.http.client.HttpClient;
import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.controller.net.http.complet.OnBackDataListener;
import org.belveto.framework.controller.net.soket.IServerConfig;
import org.belveto.framework.controller.net.soket.SocketClient;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.httpMode.SocketRequest;

/**
 * @description 复杂的命令，如需要有Ui交互，加载Net数据等
 * 
 * 
 */
public abstract class ComplexCmd extends SimpleCmd implements CompletListener,
		OnBackDataListener {
	/**
	 * Bound to the main looper, so posted responses run on the UI thread whichever thread calls
	 * addComplexResult.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public interface OnRunInNewThread<T> {
		T run(Object obj);
	}
	
	public final void addComplexResult(INotification notification) {
		handler.post(new ExcutionRespone(notification, this));
	}

	/**
	 * 新建线程来执行
	 * 
	 * @param run
	 */
	public <T> void doRunNewThread(final Object obj, final OnRunInNewThread<T> run) {
		// Starts a new unpooled thread on every call. handleCompleted runs on that worker thread,
		// not the main thread. When run is null, the thread does nothing.
		new Thread() {
			public void run() {
				
				if (run != null) {
					handleCompleted(run.run(obj));
				}
			}
		}.start();

	}

	/**
	 * Does nothing by default, so exceptions are swallowed unless a subclass overrides this.
	 */
	@Override
	public void handleException(SoftException e) {

	}

	/**
	 * 发送单一的httpRequest
	 * 
	 * @param httpRequest
	 */
	public final void sendHttpRequest(HttpRequest httpRequest) {
		if (httpRequest != null)
			HttpClient.getInstance().sendRequest(httpRequest);
	}

	/**
	 * 发送多个httpRequest
	 * 
	 * @param requests
	 */
	public final void sendHttpRequests(HttpRequest[] requests) {
		if (requests != null && requests.length > 0)
			HttpClient.getInstance().sendRequest(requests);
	}


	/**
	 * 发送响应通知
	 * 
	 * @param request
	 */
	@Override
	public final void sendResponeNotification(INotification request) {
		// Hands the response on through the inherited notification path.
		sendNotification(request);
	}

	public final void sendSocketRequests(SocketRequest[] request) {
		if (request != null && request.length > 0)
			SocketClient.getInstance().sendRequests(request);

	}

	/**
	 * This overload lets the caller choose the target server for each call.
	 */
	public final void sendSocketRequests(SocketRequest[] requests, IServerConfig config) {
		if (requests != null && requests.length > 0)
			SocketClient.getInstance().sendRequests(requests, config);

	}

	public final void sendSocketReuest(SocketRequest request) {
		if (request != null)
			SocketClient.getInstance().sendRequest(request);

	}

	public final void sendSocketReuest(SocketRequest request, IServerConfig config) {
		if (request != null)
			SocketClient.getInstance().sendRequest(request, config);

	}

}
