package com.autonavi.indoormap.wifiapi.location;

import com.autonavi.indoormap.wifiapi.locationold.WifiLocationIndexNoderWeigth;

import java.util.Comparator;

/**
 * WifiLocationIndex排序
 * 
 *
 */
public class SortByWeigth implements Comparator {
	public int compare(final Object o1, final Object o2) {
	
		WifiLocationIndexNoderWeigth wlio1 = (WifiLocationIndexNoderWeigth) o1;
		WifiLocationIndexNoderWeigth wlio2 = (WifiLocationIndexNoderWeigth) o2;
		
		// Ascending order, so a smaller weight sorts first, the opposite of the RSSI comparators.
		return wlio1.getWeight() < wlio2.getWeight() ? -1 : (wlio1.getWeight() ==  wlio2
				.getWeight() ? 0 : 1);
	}
}
