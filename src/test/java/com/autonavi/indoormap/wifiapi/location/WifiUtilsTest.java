/*
 * Checks the static helpers for converting MACs between text and bytes, reading big-endian
 * integers, and building the configured data and database paths.
 */
package com.autonavi.indoormap.wifiapi.location;

import static org.junit.Assert.*;

import android.os.Environment;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {

	@Test
	public void macTextAndBytesConvertBothWays() {
		byte[] mac = { (byte) 0xa4, 0x5e, 0x60, 0x01, 0x02, 0x0a };
		assertArrayEquals(mac, WifiUtils.getMacBytes("a4:5e:60:01:02:0a"));
		assertEquals("a4:5e:60:01:02:0a", WifiUtils.getMacString(mac));
		byte[] record = { 9, 9, (byte) 0xa4, 0x5e, 0x60, 0x01, 0x02, 0x0a, 9 };
		// The offset form reads the six MAC bytes starting at index 2 and ignores the bytes on
		// either side.
		assertEquals("a4:5e:60:01:02:0a", WifiUtils.getMacString(record, 2));
	}

	@Test
	public void bigEndianIntsAndShorts() {
		byte[] b = { 9, 1, 2, 3, 4, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe };
		assertEquals(0x01020304, WifiUtils.byteToIntBigEndian(b, 1));
		// 0xfffffffe read as a signed int is -2; the last two bytes, 0xfffe, read as a short are
		// -2 as well.
		assertEquals(-2, WifiUtils.byteToIntBigEndian(b, 5));
		assertEquals(0x0102, WifiUtils.byteToShortBigEndian(b, 1));
		assertEquals(-2, WifiUtils.byteToShortBigEndian(b, 7));
	}

	@Test
	public void pathRules() throws Exception {
		String data = Files.createTempDirectory("wifidata").toString();
		WifiUtils.setAbsoluteLocationPath(data);
		// An empty path does not replace the one set before, and the getter appends a trailing
		// slash.
		WifiUtils.setAbsoluteLocationPath("");
		assertEquals(data + "/", WifiUtils.getAbsoluteLocationPath());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + data + "/", WifiUtils.getSdcardAbsoluteLocationPath());
		WifiUtils.setSqliteDbName("other.db");
		assertEquals("location/other.db", WifiUtils.getSqliteDbPath());
		// The database name is static state, so the default is put back for the tests that follow.
		WifiUtils.setSqliteDbName("wifilocation.db");
	}
}
