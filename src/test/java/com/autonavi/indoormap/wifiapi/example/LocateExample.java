package com.autonavi.indoormap.wifiapi.example;

import com.autonavi.indoormap.wifiapi.LocateSupport;
import com.autonavi.indoormap.wifiapi.WifiLocation;
import com.autonavi.indoormap.wifiapi.WifiLocationManager;
import com.autonavi.indoormap.wifiapi.util.WifiLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app and its phone under Robolectric, and no more: it grants READ_PHONE_STATE, gives the
 * WifiManager the scan of -Dscan ("mac/rssi,..."), points the library at -Dserver, attaches a
 * listener that prints every callback, waits -Dseconds, detaches and prints the last known
 * location. Surefire's default patterns leave it out of `mvn test`; run it with -Dtest=LocateExample.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateExample {

	@Test
	public void locate() throws Exception {
		LocateSupport.setScan(System.getProperty("scan").split(","));
		WifiLocationManager.setInnerWebIpAddress(System.getProperty("server", "127.0.0.1:8089"));
		WifiLocationManager.setLocationUpdateInteval(1000);
		WifiLocationListener listener = new WifiLocationListener() {
			public void onLocationChanged(WifiLocation location) {
				System.out.println("onLocationChanged " + location);
			}

			public void onLocationChangedAnimation(WifiLocation location) {
				System.out.println("onLocationChangedAnimation " + location.getLng() + ", " + location.getLat());
			}

			public void onLocationFail(int code) {
				System.out.println("onLocationFail " + code);
			}

			public void onLocationStop() {
				System.out.println("onLocationStop");
			}
		};
		WifiLocationManager.attach(listener, LocateSupport.app(), System.getProperty("cmsId", LocateSupport.BUILDING));
		Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "8")));
		WifiLocationManager.detach(listener);
		System.out.println("last known location: " + WifiLocationManager.getInstance().getLastKnownLocation());
	}
}
