/*
 * Wraps a device's Wi-Fi MAC address as a byte array, returned as given.
 */
package com.autonavi.indoormap.wifiapi.location;

/**
 * 设备的Wifi MAC地址，6字节
 */
public class WifiMac {
	private byte[] macAddress;

	public WifiMac(byte[] macAddress) {
		this.macAddress = macAddress;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}
}
