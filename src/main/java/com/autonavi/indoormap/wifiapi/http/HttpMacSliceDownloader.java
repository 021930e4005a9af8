/*
 * Builds binary Wi-Fi fingerprint requests from the current scan and device identity, posts them
 * through VerifyLocationData, and returns the raw server reply bytes. downloadMacSliceData has
 * initOfflineSignaling decode the packed scan array into WifiMacInfo entries. These go, with the
 * device identity string, CMS id and the device's own Wi-Fi MAC, to SignalingBuilder for encoding.
 * verifyWifiLocationData does the same for a version-check request. Both methods print and swallow
 * URL, IO and JSON exceptions, so a null return is the caller's only sign of failure.
 */
package com.autonavi.indoormap.wifiapi.http;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.autonavi.indoormap.wifiapi.VerifyLocationData;
import org.apache.mina.core.buffer.IoBuffer;
import com.autonavi.indoormap.wifiapi.location.WifiLocationAlgorithm;
import com.autonavi.indoormap.wifiapi.location.WifiMac;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class HttpMacSliceDownloader {
	
	private String TAG = "HttpMacSliceDownloader";
	
	private static HttpMacSliceDownloader instance = null;
	
	private static Thread httpDownloadThread = null;
	
	private static boolean downloadPerform = false;
	
	private static int downloadTime = 10 * 1000;
	
	private static final Lock lock = new ReentrantLock();
	private static HttpMacSliceDownloader getInstance() {
		if (instance == null) {
			lock.lock();						//加锁，线程安全
			try {
				if (instance == null) {
					instance = new HttpMacSliceDownloader();
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}
	
	/**
	 * 是否下载完成
	 */
	public boolean isDownloadComplete() {
		return downloadPerform == false && httpDownloadThread == null;
	}

	public boolean interruptDownload() {

		return true;
	}

	/**
	 * 通过HTTP方式获取当前位置周围的指纹数据
	 *
	 * @param jointedArray
	 * @param srList
	 */
	public byte[] downloadMacSliceData(final Context context, final String cmsId,
									   final byte[] jointedArray,
									   final List<ScanResult> srList) {
		// bs stays null when srList is null or when the post throws one of the three caught
		// exceptions.
		byte[] bs = null;
		if (srList != null) {

			/**
			 * 组合当前的指纹数据，上传到服务器，服务器返回相关的指纹数据
			 */
			byte[] signaling = initOfflineSignaling(context, cmsId, jointedArray, srList);

			VerifyLocationData verify = new VerifyLocationData();
			// verifyFloorLocationData runs on the same VerifyLocationData instance before the
			// download is posted through it.
			verify.verifyFloorLocationData(context, null, cmsId);
			try {
				bs = verify.downloadMacDataByPostWithLog(cmsId, signaling);
			} catch (MalformedURLException e) {
				e.printStackTrace();	//打印堆栈调用
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return bs;
	}
	
	
	public byte[] verifyWifiLocationData(final Context context, final String cmsId, 
			final int version, final byte wifiType, final byte list, final byte listTime) {
			
		
		byte[] result = null;
		
		String imei = null;
		// The identity string is deviceId + "/" + softwareVersion; string concatenation turns a
		// null part into the text "null". If the TelephonyManager is absent, imei stays null.
		TelephonyManager manager = (TelephonyManager)context.
				getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null){
				String deviceId = manager.getDeviceId();
				String softwareVersion = manager.getDeviceSoftwareVersion();
				imei = deviceId + "/" + softwareVersion;
		}
		
		IoBuffer  checkVersionBuffer = SignalingBuilder.getOfflineWifiCheckVersion(
				imei, cmsId, version, wifiType, list);
		
		byte[] oldSigData  = checkVersionBuffer.array();
		
		VerifyLocationData verify = new VerifyLocationData();
		try {
			// listTime goes only to the post call and is not written into the signaling bytes.
			result = verify.checkVersionByPost(cmsId, oldSigData, listTime);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	


	/**
	 * 组合向服务器发送的指纹数据
	 * @param context
	 * @param cmsId
	 * @param positionPoint  拼接好的指纹数据：数量 + 每个指纹的MAC(6字节)和RSSI(1字节)
	 * @param srList		当前扫描的列表
	 */
	private byte[] initOfflineSignaling(Context context,String cmsId,byte[] positionPoint,List<ScanResult> srList)
	{
		//设备号
		String imei = null;
		//MAC
		String localAddress = null;
		// The identity is built the same way as in verifyWifiLocationData, so both requests carry
		// the same device string.
		TelephonyManager manager = (TelephonyManager)context.
				getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null){
				String deviceId = manager.getDeviceId();
				String version = manager.getDeviceSoftwareVersion();
				imei = deviceId + "/" + version;
		}
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifi != null){
				WifiInfo info = wifi.getConnectionInfo();
				// The device's own MAC comes from the current connection info and is sent as the
				// WifiMac field of the request.
				localAddress = info.getMacAddress();		
		}
		
		// Copying into an auto-expanding buffer and flipping it makes reads start at offset 0 and
		// stop at the end of positionPoint.
		IoBuffer positions = IoBuffer.allocate(100).setAutoExpand(true);
		positions.put(positionPoint);
		positions.flip();
		
		List<SignalingBuilder.WifiMacInfo> wifiMacInfoList = new ArrayList<SignalingBuilder.WifiMacInfo>();
		// Layout is a 4-byte count, then count entries of 6 MAC bytes plus 1 RSSI byte. For
		// example, a count of 2 needs 4 + 2*7 = 18 bytes. A shorter array makes the reads fail
		// with an underflow.
		int count = positions.getInt();
		for(int i = 0; i < count; i++)
		{
			byte[] macAddress = new byte[SignalingBuilder.WifiMacInfo.MAC_ADDRESS_LENGTH];
			positions.get(macAddress);
			byte rssi = positions.get();
			wifiMacInfoList.add(new SignalingBuilder.WifiMacInfo(macAddress, rssi));
		}

		// The WithLog builder also creates the WifiUtils location directory if it is missing. It
		// sorts wifiMacInfoList in place, strongest RSSI first, before encoding it.
		IoBuffer  buff = SignalingBuilder.getOfflineWifiMacDownloadWithLog(imei, cmsId, 
				new WifiMac(WifiUtils.getMacBytes(localAddress)), wifiMacInfoList, WifiLocationAlgorithm.getDownloadDataSize());
		return buff.array();
	}
}
