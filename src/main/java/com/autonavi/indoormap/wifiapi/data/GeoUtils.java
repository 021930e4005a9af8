/*
 * Computes the great-circle distance in metres between two points with the haversine formula on a
 * sphere of mean Earth radius; the arguments come as both longitudes, then both latitudes.
 */
package com.autonavi.indoormap.wifiapi.data;

public class GeoUtils {

	/**
	 * 地球平均半径，单位米
	 */
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * 计算两个经纬度点之间的球面距离(haversine)
	 * @return 距离，单位米
	 */
	public static double CalculateSphereDistance(double lng1, double lng2, double lat1, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Math.min(1, ...) keeps rounding from pushing asin's argument past 1 for points almost
		// opposite each other.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
