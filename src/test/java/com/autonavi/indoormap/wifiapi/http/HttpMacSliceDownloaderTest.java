/*
 * Tests the HTTP downloader and the message builder against the local survey server: a version
 * check must return the layout updateCheckVersion parses, a slice download the layout
 * downloadComplete parses, a failing read must come out as IOException, and each built message
 * must carry a correct length field and closing XOR byte.
 */
package com.autonavi.indoormap.wifiapi.http;

import static org.junit.Assert.*;

import android.net.wifi.ScanResult;

import com.autonavi.indoormap.wifiapi.LocateSupport;
import com.autonavi.indoormap.wifiapi.VerifyLocationData;
import com.autonavi.indoormap.wifiapi.location.WifiMac;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpMacSliceDownloaderTest {

	@Test
	public void checkVersionRoundTripGivesTheServersVersionAndMacList() throws Exception {
		HttpServer server = LocateSupport.startServer();
		try {
			byte[] info = new HttpMacSliceDownloader().verifyWifiLocationData(LocateSupport.app(), LocateSupport.BUILDING, 0, (byte) 0, (byte) 0, (byte) 1);
			ByteBuffer b = ByteBuffer.wrap(info);
			assertEquals(1, b.get());
			// The default survey serves version 3 with five MACs; the total size after the count
			// is read past.
			assertEquals(3, b.getInt());
			b.get();
			assertEquals(1, b.get()); // hasVersion, as asked
			assertEquals(5, b.getInt());
			b.getInt();
			byte[] mac = new byte[6];
			b.get(mac);
			assertEquals("aa:bb:cc:dd:ee:01", WifiUtils.getMacString(mac));

			// An unknown building gets status 0, which updateCheckVersion ignores.
			assertEquals(0, new HttpMacSliceDownloader().verifyWifiLocationData(LocateSupport.app(), "UNKNOWN", 0, (byte) 0, (byte) 0, (byte) 0)[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sliceDownloadGivesTheUnzippedRecordsOfTheRequestedMacs() throws Exception {
		HttpServer server = LocateSupport.startServer();
		try {
			// two wanted MACs, one the survey lacks
			ByteBuffer joint = ByteBuffer.allocate(4 + 3 * 7).putInt(3);
			// The same layout getDownloadJointArray builds: the count, then a 6-byte MAC and an
			// RSSI byte per entry.
			for (String m : new String[] { "aa:bb:cc:dd:ee:02", "aa:bb:cc:dd:ee:04", "aa:bb:cc:dd:ee:99" }) {
				joint.put(WifiUtils.getMacBytes(m)).put((byte) -60);
			}
			byte[] data = new HttpMacSliceDownloader().downloadMacSliceData(LocateSupport.app(), LocateSupport.BUILDING, joint.array(), new ArrayList<ScanResult>());
			ByteBuffer b = ByteBuffer.wrap(data);
			assertEquals(3, b.getInt());
			// Two files, because the MAC missing from the survey gets no file.
			assertEquals(2, b.getInt());
			List<String> survey = Files.readAllLines(Paths.get("stubs/survey.csv"));
			for (String m : new String[] { "aa:bb:cc:dd:ee:02", "aa:bb:cc:dd:ee:04" }) {
				byte[] mac = new byte[6];
				b.get(mac);
				assertEquals(m, WifiUtils.getMacString(mac));
				int length = b.getInt();
				List<String> lines = survey.stream().filter(l -> l.contains(m)).collect(java.util.stream.Collectors.toList());
				// Ten bytes per survey line, matching the record size insertFingerprints reads.
				assertEquals(lines.size() * 10, length);
				String[] first = lines.get(0).split(",");
				assertEquals(Math.round(Double.parseDouble(first[1]) * 1e6), b.getInt());
				assertEquals(Math.round(Double.parseDouble(first[2]) * 1e6), b.getInt());
				assertEquals(Integer.parseInt(first[3]), b.get());
				assertEquals(Integer.parseInt(first[5]), b.get());
				// Skips the rest of this MAC's records to reach the next file.
				b.position(b.position() + length - 10);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aReadThatFailsEndsTheResponse() {
		// fails on each read, then ends: a read that failed must not be tried again
		InputStream reset = new InputStream() {
			// The first three reads throw; from the fourth on, read returns -1.
			int reads = 0;

			public int read() throws IOException {
				if (++reads > 3) {
					return -1;
				}
				throw new IOException("connection reset");
			}
		};
		assertThrows(IOException.class, () -> new VerifyLocationData().readBuffer(reset, 4));
	}

	/** Checks DataLen, the length that the layout gives, and the closing XOR. */
	private static void assertMessage(IoBuffer message, int layoutLength) {
		int length = message.limit();
		assertEquals(layoutLength, length);
		// DataLen counts everything after the first eight bytes. Example: the check-version
		// message is 25 + 6 + 5 = 36 bytes, six for "imei/1" and five for "B0001", so DataLen is
		// 28.
		assertEquals(length - 8, message.getShort(6));
		byte xor = 0;
		for (int i = 0; i < length - 1; i++) {
			xor ^= message.get(i);
		}
		assertEquals(xor, message.get(length - 1));
	}

	@Test
	public void messagesCarryTheirDataLengthAndChecksum() {
		assertMessage(SignalingBuilder.getOfflineWifiCheckVersion("imei/1", "B0001", 3, (byte) 1, (byte) 0), 25 + 6 + 5);
		List<SignalingBuilder.WifiMacInfo> scan = new ArrayList<SignalingBuilder.WifiMacInfo>();
		scan.add(new SignalingBuilder.WifiMacInfo(WifiUtils.getMacBytes("aa:bb:cc:dd:ee:01"), (byte) -50));
		scan.add(new SignalingBuilder.WifiMacInfo(WifiUtils.getMacBytes("aa:bb:cc:dd:ee:02"), (byte) -40));
		WifiMac own = new WifiMac(WifiUtils.getMacBytes("02:00:00:00:00:00"));
		// SOI, EOI, PCID, DataLen, IMEIIDLen, CMSIDLen, DownloadSizeThreshold, WifiMac,
		// WifiMacNumberInScan, Longitude, Latitude, CheckSum, then IMEI, CMS id and the scan
		int layout = 1 + 1 + 4 + 2 + 1 + 1 + 4 + 6 + 4 + 4 + 4 + 1 + 6 + 5 + 2 * 7;
		// The layout sums to 58 bytes, so DataLen must be 50.
		assertMessage(SignalingBuilder.getOfflineWifiMacDownload("imei/1", "B0001", own, scan, 65), layout);
		IoBuffer withLog = SignalingBuilder.getOfflineWifiMacDownloadWithLog("imei/1", "B0001", own, scan, 65);
		// In this message 35 bytes come before the first scan entry, so the byte checked next, at
		// index 40, is that entry's last MAC byte; 2 means the -40 entry for aa:bb:cc:dd:ee:02
		// comes before the -50 one.
		assertMessage(withLog, layout);
		// the scan goes strongest first
		assertEquals(2, withLog.get(1 + 1 + 4 + 2 + 1 + 6 + 1 + 5 + 4 + 6 + 4 + 5));
	}
}
