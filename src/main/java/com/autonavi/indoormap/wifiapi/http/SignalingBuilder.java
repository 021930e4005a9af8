package com.autonavi.indoormap.wifiapi.http;

import org.apache.mina.core.buffer.IoBuffer;
import com.autonavi.indoormap.wifiapi.location.WifiMac;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 信令构造类
 * 
 */
public class SignalingBuilder {
	private static String TAG = "SignalingBuilder";

	/**
	 * Fixed bytes of the check-version message: SOI 1, EOI 1, PCID 4, DataLen 2, IMEIIDLen 1,
	 * CMSIDLen 1, WifiVersion 4, WifiType 1, ListType 1, Longitude 4, Latitude 4, CheckSum 1 = 25.
	 */
	private static final int offlineWifiCheckVersionLength = 25;
	/**
	 * Fixed bytes of the download message: SOI 1, EOI 1, PCID 4, DataLen 2, IMEIIDLen 1, CMSIDLen 1,
	 * DownloadSizeThreshold 4, WifiMac 6, WifiMacNumberInScan 4, Longitude 4, Latitude 4,
	 * CheckSum 1 = 33. The IMEI, CMS id and 7 bytes per scan entry are added to it.
	 */
	private static final int offlineWifiMacDownloadLength = 33;

	
	public static IoBuffer getOfflineWifiCheckVersion(String imei, String cmsId,
			int version, byte wifiType, byte list) {
		byte[] imeiByte = imei.getBytes();
		byte[] cmsIdByte = cmsId.getBytes();
		// Total message length including the checksum. For example, a 20-byte IMEI and a 5-byte
		// CMS id give 50.
		int signalingLength = imeiByte.length + offlineWifiCheckVersionLength
				+ cmsIdByte.length;
		IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		ioBuffer.put((byte) 0); // SOI
		ioBuffer.put((byte) 1); // EOI
		ioBuffer.putInt(1); // PCID
		// DataLen excludes the 8-byte header (SOI, EOI, PCID, DataLen). With a total of 50 it is
		// 42.
		ioBuffer.putShort((short) (signalingLength - 8)); // DataLen

		ioBuffer.put((byte) imeiByte.length); // IMEIIDLen
		ioBuffer.put(imeiByte); // IMEIID
		ioBuffer.put((byte) cmsIdByte.length); // CMSIDLen
		ioBuffer.put(cmsIdByte); // CMSID

		ioBuffer.putInt(version); // WifiVersion
		ioBuffer.put(wifiType); // WifiType
		ioBuffer.put(list); // ListType

		ioBuffer.putInt(0); // Longitude
		ioBuffer.putInt(0); // Latitude

		// The checksum covers every byte except itself. checkData leaves the position at len, so
		// the checksum lands right after the data only if signalingLength equals the bytes
		// actually written. Otherwise it overwrites data or leaves a gap.
		ioBuffer.put(checkData(ioBuffer, signalingLength - 1));// CheckSum

		// Flip so the returned buffer reads from 0 up to the checksum.
		ioBuffer.flip();

		return ioBuffer;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// 客户端Wifi Mac下载请求的信令
	// SOI(1 byte):0
	// EOI(1 byte):0
	// PCID(4 bytes):1
	// DataLen(2 bytes):
	// IMEIIDLen(1 byte):
	// IMEIID(string)
	// CMSIDLen(1 byte):
	// CMSID(string)
	// DownloadSizeThreshold(4 bytes):
	// WifiMac
	// WifiMacNumberInScan(4 bytes):
	// WifiMacList(7*n bytes): 每项为MAC地址(6 bytes)和RSSI(1 byte)
	// Longitude(4 byte):0
	// Latitude(4 byte):0
	// CheckSum(1 byte):
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 获取离线下载WiFi指纹的信令
	 * 
	 * @param imei
	 *            手机串号
	 * @param cmsId
	 *            用户ID
	 * @param currentWifi
	 *            自己Wifi的地址
	 * @param wifiArrayBuffer
	 *            当前扫描上来的Wifi指纹
	 * @param downloadSizeThreshold
	 *            下载指纹的数量
	 */
	public static IoBuffer getOfflineWifiMacDownload(String imei, String cmsId,
			WifiMac currentWifi, List<WifiMacInfo> wifiArrayBuffer,
			int downloadSizeThreshold) {
		byte[] imeiByte = imei.getBytes();
		byte[] cmsIdByte = cmsId.getBytes();

		// 7 bytes per scan entry: the 6-byte MAC plus 1 RSSI byte.
		int signalingLength = imeiByte.length + offlineWifiMacDownloadLength
				+ cmsIdByte.length + wifiArrayBuffer.size()
				* WifiMacInfo.MAC_ADDRESS_LENGTH + wifiArrayBuffer.size();

		// 根据scan的强度排序
		Collections.sort(wifiArrayBuffer, new SortWifiMacInfoByRssi());

		// 存放最终要发送的数据
		IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		ioBuffer.put((byte) 0); // SOI
		ioBuffer.put((byte) 0); // EOI
		ioBuffer.putInt(1); // PCID
		ioBuffer.putShort((short) (signalingLength - 8)); // DataLen

		ioBuffer.put((byte) imeiByte.length); // IMEIIDLen
		ioBuffer.put(imeiByte); // IMEIID
		ioBuffer.put((byte) cmsIdByte.length); // CMSIDLen
		ioBuffer.put(cmsIdByte); // CMSID

		ioBuffer.putInt(downloadSizeThreshold); // DownloadSizeThreshold
		ioBuffer.put(currentWifi.getMacAddress()); //用户设备的mac地址

		ioBuffer.putInt(wifiArrayBuffer.size()); // WifiMacNumberInScan
		for (WifiMacInfo info : wifiArrayBuffer) { // WifiMacList
			ioBuffer.put(info.getMacAddress());
			ioBuffer.put(info.getRssi());
		}

		ioBuffer.putInt(0); // Longitude
		ioBuffer.putInt(0); // Latitude

		ioBuffer.put(checkData(ioBuffer, signalingLength - 1));// CheckSum

		ioBuffer.flip();
		return ioBuffer;
	}

	/**
	 * 获取离线下载WiFi指纹的信令
	 *
	 * @param imei
	 *            手机串号
	 * @param cmsId
	 *            用户ID
	 * @param currentWifi
	 *            自己Wifi的地址
	 * @param wifiArrayBuffer
	 *            当前扫描上来的Wifi指纹
	 * @param downloadSizeThreshold
	 *            下载指纹的数量
	 */
	public static IoBuffer getOfflineWifiMacDownloadWithLog(String imei, String cmsId,
													 WifiMac currentWifi, List<WifiMacInfo> wifiArrayBuffer,
													 int downloadSizeThreshold) {
		byte[] imeiByte = imei.getBytes();
		byte[] cmsIdByte = cmsId.getBytes();

		int signalingLength = imeiByte.length + offlineWifiMacDownloadLength
				+ cmsIdByte.length + wifiArrayBuffer.size()
				* WifiMacInfo.MAC_ADDRESS_LENGTH + wifiArrayBuffer.size();

		File directoryFile = new File(WifiUtils.getAbsoluteLocationPath());
		if(directoryFile.exists() == false){
			// mkdir creates only the last directory level and is skipped when the directory
			// exists.
			directoryFile.mkdir();
		}

		// 根据scan的强度排序
		Collections.sort(wifiArrayBuffer, new SortWifiMacInfoByRssi());

		// 存放最终要发送的数据
		IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		ioBuffer.put((byte) 0); // SOI
		ioBuffer.put((byte) 0); // EOI
		ioBuffer.putInt(1); // PCID
		ioBuffer.putShort((short) (signalingLength - 8)); // DataLen

		ioBuffer.put((byte) imeiByte.length); // IMEIIDLen
		ioBuffer.put(imeiByte); // IMEIID
		ioBuffer.put((byte) cmsIdByte.length); // CMSIDLen
		ioBuffer.put(cmsIdByte); // CMSID

		ioBuffer.putInt(downloadSizeThreshold); // DownloadSizeThreshold
		ioBuffer.put(currentWifi.getMacAddress()); //用户设备的mac地址

		ioBuffer.putInt(wifiArrayBuffer.size()); // WifiMacNumberInScan

		for (WifiMacInfo info : wifiArrayBuffer) { // WifiMacList
			ioBuffer.put(info.getMacAddress());
			ioBuffer.put(info.getRssi());
		}


		ioBuffer.putInt(0); // Longitude
		ioBuffer.putInt(0); // Latitude

		ioBuffer.put(checkData(ioBuffer, signalingLength - 1));// CheckSum

		ioBuffer.flip();
		return ioBuffer;
	}

	/**
	 * XOR of the first len bytes, read from position 0. For example, bytes 0x00, 0x01, 0x05 give
	 * 0x04. It moves the buffer position to len.
	 */
	private static byte checkData(IoBuffer signaling, int len) {
		byte lrc = 0;
		signaling.position(0);
		for (int i = 0; i < len; i++) {
			lrc ^= signaling.get();
		}
		return lrc;
	}

	/**
	 * 对WifiMacInfo列表按照RSSI从强到弱排序
	 * 
	 *
	 */
	public static class SortWifiMacInfoByRssi implements Comparator {
		public int compare(final Object o1, final Object o2) {

			WifiMacInfo info1 = (WifiMacInfo) o1;
			WifiMacInfo info2 = (WifiMacInfo) o2;

			// Compares signed byte RSSI so the stronger signal comes first: -40 sorts before -70.
			// Equal values return 0, so Collections.sort keeps their original relative order.
			return info1.getRssi() < info2.getRssi() ? 1
					: (info1.getRssi() == info2.getRssi() ? 0 : -1);
		}
	}


	// ##########################wifimacinfo class #########################
	public static class WifiMacInfo {
		private byte[] macAddress;
		private byte rssi;
		public static final int MAC_ADDRESS_LENGTH = 6;

		public WifiMacInfo(byte[] macAddress, byte rssi) {
			// Keeps the caller's array reference. Later changes to that array show up here.
			this.macAddress = macAddress;
			this.rssi = rssi;
		}

		public byte[] getMacAddress() {
			return this.macAddress;
		}

		public void setMacAddress(byte[] macAddres) {
			this.macAddress = macAddres;
		}

		public byte getRssi() {
			return this.rssi;
		}

		public void setRssi(byte rssi) {
			this.rssi = rssi;
		}

	}

}
