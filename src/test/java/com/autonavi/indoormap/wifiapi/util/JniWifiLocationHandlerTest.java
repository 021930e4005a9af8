/*
 * Exercises the location handler for one CMS id with hand-built big-endian byte arrays: a version
 * check listing MACs, scans, downloaded fingerprint files and location requests. setUp initialises
 * and starts location before each test, and tearDown stops it. The tests check which scanned MACs
 * are requested next, that a new data version drops stored fingerprints, and how a fix follows the
 * nearest surveyed point and the barometer's floor change.
 */
package com.autonavi.indoormap.wifiapi.util;

import static org.junit.Assert.*;

import com.autonavi.indoormap.wifiapi.location.WifiUtils;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JniWifiLocationHandlerTest {

	private static final String CMS = "B1";

	@Before
	public void setUp() throws Exception {
		JniWifiLocationHandler.initLocationParam(CMS, Files.createTempDirectory("engine") + "/", "engine.db", false);
		JniWifiLocationHandler.startLocation(CMS);
	}

	@After
	public void tearDown() {
		JniWifiLocationHandler.stopLocation(CMS);
	}

	private static byte[] mac(int i) {
		return new byte[] { 0, 0, 0, 0, 0, (byte) i };
	}

	/** checkVersionByPost's result: status 1, version, algorithm type, hasVersion, the MAC list. */
	private static byte[] versionInfo(int version, int... macs) {
		// With four MACs, 43 of the 100 bytes are used (1+4+1+1+4+4 plus 7 per MAC) and the rest
		// stay zero.
		ByteBuffer b = ByteBuffer.allocate(100).put((byte) 1).putInt(version).put((byte) 1).put((byte) 0).putInt(macs.length).putInt(0);
		for (int m : macs) {
			b.put(mac(m)).put((byte) 1);
		}
		return b.array();
	}

	/** Scan entries as {mac, rssi} pairs. */
	private static byte[] scan(int... macRssi) {
		// The count is the number of pairs, so ten ints give 5 entries of 7 bytes each.
		ByteBuffer b = ByteBuffer.allocate(100).putInt(macRssi.length / 2);
		for (int i = 0; i < macRssi.length; i += 2) {
			b.put(mac(macRssi[i])).put((byte) macRssi[i + 1]);
		}
		return b.array();
	}

	/** One downloaded file: a MAC's records {lngE6, latE6, floor, rssi}. */
	private static byte[] download(int mac, int[]... records) {
		// After two int 1 fields and the MAC comes the records' byte length, 10 per record: int
		// longitude, int latitude, floor byte, RSSI byte.
		ByteBuffer b = ByteBuffer.allocate(200).putInt(1).putInt(1).put(mac(mac)).putInt(records.length * 10);
		for (int[] r : records) {
			b.putInt(r[0]).putInt(r[1]).put((byte) r[2]).put((byte) r[3]);
		}
		return b.array();
	}

	private static String joint(byte[] array) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < WifiUtils.byteToIntBigEndian(array, 0); i++) {
			// Entry i starts at 4 + 7i; its byte 5 is the MAC's last byte, which mac() sets to the
			// MAC number, and byte 6 is the RSSI.
			s.append(array[4 + i * 7 + 5]).append('/').append(array[4 + i * 7 + 6]).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void jointArrayTakesListedMacsWithoutDataNotGivenUpStrongestFirstUpToTheCount() {
		JniWifiLocationHandler.updateCheckVersion(CMS, versionInfo(7, 1, 2, 3, 4));
		byte[] scan = scan(4, -70, 9, -30, 2, -50, 1, -40, 3, -60);
		// MAC 9 is not in the version's list; the remaining MACs ordered by RSSI are 1, 2, 3, 4,
		// and the count 2 keeps the first two.
		assertEquals("1/-40 2/-50", joint(JniWifiLocationHandler.getDownloadJointArray(CMS, scan, 65, 2)));
		// MAC 1 stored; MAC 2 asked for and not sent is given up
		byte[] next = JniWifiLocationHandler.downloadComplete(CMS, download(1, new int[] { 1, 1, 1, -40 }), scan);
		assertEquals("3/-60 4/-70", joint(next));
		// After the failure the joint array has a zero count, so joint yields an empty string.
		assertEquals("", joint(JniWifiLocationHandler.downloadFailure(CMS, scan)));
	}

	@Test
	public void newVersionDropsTheStoredFingerprints() {
		assertArrayEquals(new byte[8], JniWifiLocationHandler.getCheckVersionInfo(CMS));
		JniWifiLocationHandler.updateCheckVersion(CMS, versionInfo(7, 1));
		JniWifiLocationHandler.downloadComplete(CMS, download(1, new int[] { 1, 1, 1, -40 }), scan(1, -40));
		assertArrayEquals(new byte[] { 0, 0, 0, 7, 1, 0, 1, 1 }, JniWifiLocationHandler.getCheckVersionInfo(CMS));
		JniWifiLocationHandler.updateCheckVersion(CMS, versionInfo(7, 1));
		// Byte 6 stays 1 when the same version 7 comes again, so the stored data is kept.
		assertEquals(1, JniWifiLocationHandler.getCheckVersionInfo(CMS)[6]);
		JniWifiLocationHandler.updateCheckVersion(CMS, versionInfo(8, 1));
		assertArrayEquals(new byte[] { 0, 0, 0, 8, 1, 0, 0, 1 }, JniWifiLocationHandler.getCheckVersionInfo(CMS));
		assertNull(JniWifiLocationHandler.location(CMS, scan(1, -40), (byte) 0, 0, 0));
	}

	@Test
	public void nearestSurveyedPointAndItsFloorWinAndTheBarometerPicksTheFloor() throws Exception {
		JniWifiLocationHandler.updateCheckVersion(CMS, versionInfo(7, 1, 2));
		int[] p1 = { 116100000, 39100000, 1 }, p2 = { 116200000, 39200000, 2 }, p3 = { 116300000, 39300000, 1 };
		byte[] scan = scan(1, -42, 2, -68);
		// The scan -42/-68 is 2 dB from p1's pair (-40/-70), 13 from p3's (-55/-55) and 28 from
		// p2's (-70/-40).
		JniWifiLocationHandler.downloadComplete(CMS, download(1, new int[] { p1[0], p1[1], 1, -40 }, new int[] { p2[0], p2[1], 2, -70 }, new int[] { p3[0], p3[1], 1, -55 }), scan);
		JniWifiLocationHandler.downloadComplete(CMS, download(2, new int[] { p1[0], p1[1], 1, -70 }, new int[] { p2[0], p2[1], 2, -40 }, new int[] { p3[0], p3[1], 1, -55 }), scan);

		assertNull(JniWifiLocationHandler.location(CMS, scan(9, -40), (byte) 0, 0, 0));
		byte[] fix = JniWifiLocationHandler.location(CMS, scan, (byte) 0, 0, 0);
		int lng = WifiUtils.byteToIntBigEndian(fix, 0);
		// The fix need not equal p1 exactly; its longitude only has to lie nearer to p1 than to p2
		// or p3.
		assertTrue(lng - p1[0] < p3[0] - lng && lng - p1[0] < p2[0] - lng);
		assertEquals(1, fix[8]);
		assertTrue(WifiUtils.byteToIntBigEndian(fix, 9) > 0);

		// one floor up since that fix: only floor 2's point is left
		fix = JniWifiLocationHandler.location(CMS, scan, (byte) 1, 1, System.currentTimeMillis() + 1000);
		assertEquals(p2[0], WifiUtils.byteToIntBigEndian(fix, 0));
		assertEquals(p2[1], WifiUtils.byteToIntBigEndian(fix, 4));
		assertEquals(2, fix[8]);
		assertEquals(0, WifiUtils.byteToIntBigEndian(fix, 9));

		// the caller writes each floor change of the fixes back as a change time just after the
		// fix: the barometer's one floor up is not applied again, so the fixes settle on floor 1
		long fedBack = justAfterTheFix();
		assertEquals(1, JniWifiLocationHandler.location(CMS, scan, (byte) 1, 1, fedBack)[8]);
		fedBack = justAfterTheFix();
		assertEquals(1, JniWifiLocationHandler.location(CMS, scan, (byte) 1, 1, fedBack)[8]);
		assertEquals(1, JniWifiLocationHandler.location(CMS, scan, (byte) 1, 1, fedBack)[8]);
	}

	private static long justAfterTheFix() throws InterruptedException {
		Thread.sleep(2);
		// The sleeps on both sides make the returned millisecond time strictly later than the
		// previous fix and strictly earlier than the next call.
		long time = System.currentTimeMillis();
		Thread.sleep(2);
		return time;
	}
}
