/*
 * Base request holding the completion listener, the sender's mediator name and a sequence number
 * taken from a shared counter.
 */
package org.belveto.framework.model.httpMode;

import java.util.concurrent.atomic.AtomicInteger;

import org.belveto.framework.controller.net.http.complet.CompletListener;

/**
 * @description 请求基类：完成回调、发送者mediatorName与请求序号
 */
public class Request {

	/**
	 * Static and atomic, so requests of every subclass, even when created on different threads,
	 * get distinct numbers 1, 2, 3 in creation order.
	 */
	private static final AtomicInteger PIP_SEQUENCE = new AtomicInteger();

	protected CompletListener mListener;
	protected String mediatorName;
	/**
	 * Unique per request; socket responses are matched by protocolId + "_" + pipIndex.
	 */
	private final int pipIndex = PIP_SEQUENCE.incrementAndGet();

	public Request() {
	}

	public CompletListener getmListener() {
		return mListener;
	}

	public void setmListener(CompletListener listener) {
		mListener = listener;
	}

	public int getPipIndex() {
		return pipIndex;
	}

}
