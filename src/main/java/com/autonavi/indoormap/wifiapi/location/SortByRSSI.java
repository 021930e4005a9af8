/*
 * Comparator that orders ScanResult entries strongest first: a higher level sorts earlier, so -40
 * comes before -70.
 */
package com.autonavi.indoormap.wifiapi.location;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * 对ScanResult列表按照RSSI从强到弱排序
 * 
 *
 */
public class SortByRSSI implements Comparator {
	public int compare(final Object o1, final Object o2) {

		ScanResult wlio1 = (ScanResult) o1;
		ScanResult wlio2 = (ScanResult) o2;

		return wlio1.level > wlio2.level ? -1
				: (wlio1.level == wlio2.level ? 0 : 1);
	}
}
