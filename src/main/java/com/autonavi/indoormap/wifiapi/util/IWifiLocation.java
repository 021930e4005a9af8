/*
 * Declares an empty interface with no methods of its own.
 */
package com.autonavi.indoormap.wifiapi.util;

public interface IWifiLocation {
}
