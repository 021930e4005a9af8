/*
 * Declares one method that gives the most recent location result as a WifiLocation.
 */
package com.autonavi.indoormap.wifiapi.util;

import com.autonavi.indoormap.wifiapi.WifiLocation;

public interface IWifiLocationManager {

	/**
	 * 获取最后一次定位结果
	 */
	WifiLocation getLastKnownLocation();
}
