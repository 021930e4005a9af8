/*
 * Checks how the Wi-Fi listener filters, orders and packs scan results set through the test
 * support, both for the current scan and for a mean over cached scans.
 */
package com.autonavi.indoormap.wifiapi.location;

import static com.autonavi.indoormap.wifiapi.LocateSupport.*;
import static org.junit.Assert.*;

import android.net.wifi.ScanResult;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiScanResultListenerTest {

	/**
	 * Joins each result's RSSI in list order with spaces, so one string assertion checks both
	 * order and filtering.
	 */
	private static String levels(List<ScanResult> scan) {
		return scan.stream().map(sr -> String.valueOf(sr.level)).collect(Collectors.joining(" "));
	}

	@Test
	public void scansAreSortedWithoutAdHocNetworksAndCutAtMinus90AfterTheFirstFive() {
		WifiScanResultListener listener = new WifiScanResultListener(null, app());
		assertTrue(listener.wifiConnect());
		setScan("00:00:00:00:00:01/-95", "00:00:00:00:00:02/-40", "00:00:00:00:00:03/-91");
		assertEquals("-40 -91 -95", levels(listener.getCurrentWifiArray()));

		setScan("00:00:00:00:00:01/-95", "00:00:00:00:00:02/-40", "00:00:00:00:00:03/-91", "00:00:00:00:00:04/-50",
				"00:00:00:00:00:05/-60", "00:00:00:00:00:06/-70", "00:00:00:00:00:07/-80", "00:00:00:00:00:08/-45/[IBSS]");
		List<ScanResult> scan = listener.getCurrentWifiArray();
		// Of eight results the IBSS one (-45) is dropped and the rest sort to -40 -50 -60 -70 -80
		// -91 -95; after the first five, both entries below -90 are cut, whereas with only three
		// results above -91 and -95 stayed.
		assertEquals("-40 -50 -60 -70 -80", levels(scan));

		byte[] packed = listener.getWifiResultListArray(scan, 0);
		// Packed layout is a 4-byte big-endian count, then 7 bytes per entry (six of MAC, one of
		// RSSI), so five entries give 39 bytes.
		assertEquals(4 + 5 * 7, packed.length);
		assertEquals(5, WifiUtils.byteToIntBigEndian(packed, 0));
		assertEquals("00:00:00:00:00:02", WifiUtils.getMacString(java.util.Arrays.copyOfRange(packed, 4, 10)));
		assertEquals(-40, packed[10]);
	}

	@Test
	public void meanListAveragesTheCachedScansPerMacStrongestFirst() throws Exception {
		WifiScanResultListener listener = new WifiScanResultListener(null, app());
		listener.registerListener();
		try {
			setScan("00:00:00:00:00:01/-40", "00:00:00:00:00:02/-60");
			Thread.sleep(700);
			setScan("00:00:00:00:00:02/-40", "00:00:00:00:00:01/-50", "00:00:00:00:00:03/-80");
			Thread.sleep(700);
			byte[] mean = listener.getWifiResultMeanListArray();
			assertEquals(3, WifiUtils.byteToIntBigEndian(mean, 0));
			assertEquals(4 + 3 * 7, mean.length);
			// MAC 1 averages -40 and -50 to -45, MAC 2 averages -60 and -40 to -50, and MAC 3,
			// heard once, stays -80; entries come strongest first.
			assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, -45, 0, 0, 0, 0, 0, 2, -50, 0, 0, 0, 0, 0, 3, -80 },
					java.util.Arrays.copyOfRange(mean, 4, 25));
		} finally {
			listener.unregisterListener();
		}
	}
}
