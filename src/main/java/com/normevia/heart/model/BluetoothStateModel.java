package com.normevia.heart.model;

/**
 * The band link as the app sees it: connected, binding in progress, and the two requests the band
 * made (find the phone, open the camera).
 */
public class BluetoothStateModel {

	private boolean connect;
	private boolean isBinding;
	private boolean findPhone;
	private boolean selfOpenCamera;

	public boolean isConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public boolean isBinding() {
		return isBinding;
	}

	public void setIsBinding(boolean isBinding) {
		this.isBinding = isBinding;
	}

	public void setFindPhone(boolean findPhone) {
		this.findPhone = findPhone;
	}

	public void setSelfOpenCamera(boolean selfOpenCamera) {
		this.selfOpenCamera = selfOpenCamera;
	}
}
