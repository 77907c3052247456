/*
 * A socket request that holds a protocol number, the listener told on completion and the mediator
 * name. Its payload is the bytes written through SocketPackage.
 */
package org.belveto.framework.model.httpMode;

import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * @description 请求
 */
public class SocketRequest extends SocketPackage {

	/**
	 * 协议号
	 */
	protected int mProtocolId = -1;

	public SocketRequest(CompletListener listener,
			String mediatorName, int protocolId) {
		super();
		mListener = listener;
		this.mediatorName = mediatorName;
		setProtocolId(protocolId);
	}

	public SocketRequest(CompletListener listener, INotification notification,
			int protocolId) {
		super();
		mListener = listener;

		// With a null notification, the mediator name keeps whatever value it inherits from
		// Request.
		if (notification != null) {
			mediatorName = notification.getMediatorName();
		}

		setProtocolId(protocolId);
	}

	/**
	 * 获取字节数组
	 */
	public byte[] getByteData() {
		if (os == null) {
			return null;
		}

		// Returns a new copy of the buffer on each call, so later writes don't change an array
		// already returned.
		return os.toByteArray();
	}

	/**
	 * 获取协议号
	 * 
	 * @return
	 */
	public int getProtocolId() {
		return mProtocolId;
	}

	/**
	 * 设置当前的socket协议
	 * 
	 * @param protocolId
	 */
	public void setProtocolId(int protocolId) {
		mProtocolId = protocolId;
	}

}
