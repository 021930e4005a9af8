/*
 * Comparator that orders WifiLocationIndex entries by ascending getWeight(), so the lowest weight
 * comes first and equal weights compare as 0.
 */
package com.autonavi.indoormap.wifiapi.location;

import java.util.Comparator;

/**
 * WifiLocationIndex排序
 * 
 *
 */
public class SortByWeigth implements Comparator {
	public int compare(final Object o1, final Object o2) {
	
		WifiLocationIndex wlio1 = (WifiLocationIndex) o1;
		WifiLocationIndex wlio2 = (WifiLocationIndex) o2;
		
		return wlio1.getWeight() < wlio2.getWeight() ? -1 : (wlio1.getWeight() ==  wlio2
				.getWeight() ? 0 : 1);
	}
}
