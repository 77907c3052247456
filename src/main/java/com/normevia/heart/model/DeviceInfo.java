package com.normevia.heart.model;

import android.bluetooth.BluetoothDevice;

/**
 * A band seen in a scan or already bonded. Two entries are equal when their devices have the same
 * address; a LookupKey with that address is equal too, so lists can be searched by address alone.
 */
public class DeviceInfo {

	public BluetoothDevice device;
	public String name;
	public int rssi;
	public boolean bound;

	public DeviceInfo(BluetoothDevice device, String name, int rssi, boolean bound) {
		this.device = device;
		this.name = name;
		this.rssi = rssi;
		this.bound = bound;
	}

	private String address() {
		return device == null ? null : device.getAddress();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DeviceInfo) {
			return sameAddress(address(), ((DeviceInfo) o).address());
		}
		if (o instanceof LookupKey) {
			return sameAddress(address(), ((LookupKey) o).address);
		}
		return false;
	}

	@Override
	public int hashCode() {
		String address = address();
		return address == null ? 0 : address.hashCode();
	}

	private static boolean sameAddress(String a, String b) {
		return a != null && a.equals(b);
	}

	/**
	 * Stands for any DeviceInfo whose device has this address.
	 */
	public static class LookupKey {
		public String address;

		@Override
		public boolean equals(Object o) {
			if (o instanceof DeviceInfo) {
				return sameAddress(address, ((DeviceInfo) o).address());
			}
			if (o instanceof LookupKey) {
				return sameAddress(address, ((LookupKey) o).address);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return address == null ? 0 : address.hashCode();
		}
	}
}
