package com.autonavi.indoormap.wifiapi.util;

import com.autonavi.indoormap.wifiapi.WifiLocation;

/**
 * 定位结果回调，由应用传给WifiLocationManager.attach
 */
public interface WifiLocationListener {

	/**
	 * 定位点变化
	 */
	void onLocationChanged(WifiLocation location);

	/**
	 * 两次定位点之间的动画过渡位置
	 */
	void onLocationChangedAnimation(WifiLocation location);

	/**
	 * 定位失败，code为WifiLocationManager.FAIL_NO_MATCH等
	 */
	void onLocationFail(int code);

	/**
	 * 定位点超过阀值时间未变化
	 */
	void onLocationStop();
}
