/*
 * Fetches indoor Wi-Fi location data from a server over HTTP POST and repacks the binary replies
 * into compact byte arrays for other code to consume. Each request method sends the caller's
 * prepared signaling bytes, then parses a length-prefixed binary reply through readBuffer, one
 * field at a time. checkVersionByPost returns a version and MAC status summary. The two
 * downloadMacData methods return each MAC's unzipped data file. The server URL is static state
 * shared by every instance, rebuilt whenever the host, root path or query parameters are changed
 * through the static setters.
 */
package com.autonavi.indoormap.wifiapi;

import android.content.Context;

import com.autonavi.indoormap.wifiapi.http.ZipUtils;
import org.apache.mina.core.buffer.IoBuffer;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;
import com.autonavi.indoormap.wifiapi.util.VerifyLocationDataListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class VerifyLocationData {
	/**
	 * Result codes are grouped by their thousands digit: 1xxx for connection outcomes, 2xxx for
	 * verification, 3xxx for update outcomes, and the private 4xxx values for file-download
	 * states.
	 */
	public static final int VERIFY_SUCCESS = 2001;
	public static final int VERIFY_NEED_UPDATA_DATA = 2002;
	public static final int VERIFY_UPDATA_CHECK_EXCEPTION = 2003;
	public static final int CONNECTION_SUCCESS = 1000;
	public static final int NETWORK_EXCEPTION = 1001;
	public static final int UNKNOW_FILE_SIZE = 1002;
	public static final int SERVER_NO_RESPONSE = 1003;
	public static final int UPDATA_SUCCESS = 3001;
	public static final int UPDATA_FAILURE = 3002;
	public static final int UPDATA_CANCEL = 3003;
	public static final String DATA_EXTENSION = ".bin";
	public static final String ZIP_EXTENSION = ".zip";
	private static final float progressMeasurement = 100;
	private static final String locationPath = "wifilocationdata/";
	private static final int MAC_ADDRESS_LENGTH = 6;
	private static final int FILE_DOWNLOAD_UNINIT = 4000;
	private static final int FILE_DOWNLOAD_FAILURE = 4001;
	private static final int FILE_DOWNLOAD_SUCCESS = 4002;
	private static final int READ_CHUNK_SIZE = 8192;
	/**
	 * Holds one downloaded file: its still-zipped bytes plus the colon-separated MAC address taken
	 * from its file name. It lives only for the duration of one download call.
	 */
	private class MacFileBean{
		private byte[] fileContent;
		private String macAddress;
		public MacFileBean(byte[] fileContent, String macAddress) {
			super();
			this.fileContent = fileContent;
			this.macAddress = macAddress;
		}
		public byte[] getFileContent() {
			return fileContent;
		}
		public void setFileContent(byte[] fileContent) {
			this.fileContent = fileContent;
		}
		public String getMacAddress() {
			return macAddress;
		}
		public void setMacAddress(String macAddress) {
			this.macAddress = macAddress;
		}
	}
	
	private VerifyLocationDataListener verifyLocationDataListener;
	private Context context;
	private String poiId = null;
	
	/**
	 * Stores the context, listener and POI id on this instance and returns true unconditionally;
	 * no network work happens here.
	 */
	public boolean verifyFloorLocationData(Context con,
			VerifyLocationDataListener verifyLocationDataListener, String poiId)
	{
		this.context = con;
		this.poiId  = poiId;
		this.verifyLocationDataListener = verifyLocationDataListener;
		return true;
	}

	public VerifyLocationData() {
	}

	private static String TAG = VerifyLocationData.class.getSimpleName();
	/**
	 * These pieces are static, so a change made through any setter affects every instance and
	 * every later request.
	 */
	private static String innerWebIpAddress = "203.0.113.20:80";
	private static String innerWebRootPath = "wifilocationV2";
	private static String innerWebParam = "";
	/**
	 * Composed once when the class loads; each setter below rebuilds it, because it is a cached
	 * string and not recomputed on read.
	 */
	private static String innerWebRequestAddress = "http://"
			+ innerWebIpAddress + "/" + innerWebRootPath + "/?" + innerWebParam;
	private static int downloadFailTime = 10000;
	
	/**
	 * Reads exactly length bytes and returns an array of exactly that size. It returns null for a
	 * negative length, or if the stream ends or reads zero bytes before the count is reached. A
	 * length of 0 yields an empty array.
	 */
	public byte[] readBuffer(InputStream is, int length) throws IOException {
		if (length < 0) {
			return null;
		}
		// The first allocation is capped at READ_CHUNK_SIZE so that a large declared length does
		// not allocate everything up front.
		byte [] buffer = new byte[Math.min(length, READ_CHUNK_SIZE)];
		int pos = 0, nleft = length;
		while (nleft > 0) {
		    try {
				// The buffer grows only when full, doubling but capped at length. For example,
				// length 20000 grows 8192 → 16384 → 20000.
				if (pos == buffer.length) {
					buffer = Arrays.copyOf(buffer,
							(int) Math.min((long) length, 2L * buffer.length));
				}
				int nread = is.read (buffer, pos, Math.min(nleft, buffer.length - pos));
				if (nread == -1) {
				    buffer = null;
				    break;
				} else if (nread == 0) {
				    buffer = null;
				    break;
				} else {
				    pos += nread;
				    nleft -= nread;
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
        return buffer;
	}
	
	public  byte[] checkVersionByPost(String cmsId, byte[] signalingBuffer, byte hasVersion) throws MalformedURLException,
			IOException, JSONException {
		// Uses short 1500 ms connect and read timeouts, and sends signalingBuffer as the raw POST
		// body.
		URL url = new URL(VerifyLocationData.getInnerWebRequestAddress());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(1500);
		conn.setConnectTimeout(1500);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Accept-Language", "zh-CN");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.connect();
		OutputStream output = conn.getOutputStream();
		output.write(signalingBuffer);
		output.flush();
		output.close();
		InputStream input = conn.getInputStream();
		// Holds the repacked reply; auto-expand lets it grow past its initial 100 bytes as MAC
		// entries are appended.
		IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		// The 4-byte status and total-length fields are consumed to advance the stream; only later
		// fields are copied into ioBuffer.
		byte[] statusCodeArray = readBuffer(input,4);
		int statusCode = WifiUtils.byteToIntBigEndian(statusCodeArray, 0);
		byte[] totalResponseLengthArray = readBuffer(input,4);
		int totalResponseLength = WifiUtils.byteToIntBigEndian(
				totalResponseLengthArray, 0);
		byte[] onlineStatusArray = readBuffer(input,1);
		int onlineStatus = onlineStatusArray[0];
		ioBuffer.put( onlineStatusArray[0] );
		// The remaining fields are present, and read, only when the online-status byte equals 1;
		// otherwise the output holds that single byte.
		if (1 == onlineStatus) {
			// read cms id
			byte[] cmsIdLengthArray = readBuffer(input,1);
			// Masked to treat the byte as unsigned, so 0xC8 gives a length of 200 rather than -56.
			int cmsIdLength = cmsIdLengthArray[0] & 0xFF;
			byte[] cmsIdArray = readBuffer(input,cmsIdLength);
			String cmsId0 = new String(cmsIdArray);
			byte[] versionArray = readBuffer(input,4);
			int version = WifiUtils.byteToIntBigEndian(versionArray, 0);
			byte[] algorithmTypeArray =readBuffer(input,1);
			int algorithmType = algorithmTypeArray[0];
			byte[] macCountArray = readBuffer(input,4);
			int macCount = WifiUtils.byteToIntBigEndian(macCountArray, 0);
			ioBuffer.putInt(version);
			ioBuffer.put((byte)algorithmType);
			// The caller's hasVersion byte is inserted into the output between the algorithm type
			// and the MAC count; it does not come from the reply.
			ioBuffer.put(hasVersion);
			ioBuffer.putInt(macCount);
			
			// The reply carries a 4-byte total file size only when at least one MAC follows, so it
			// must not be read when macCount is 0.
			if (0 != macCount) {
				byte[] totalFileSizeArray = readBuffer(input,4);
				int totalFileSize = WifiUtils.byteToIntBigEndian(
						totalFileSizeArray, 0);
				ioBuffer.putInt(totalFileSize);
			}

			for (int i = 0; i < macCount; i++) {
				byte[] macAddrArray = readBuffer(input,MAC_ADDRESS_LENGTH);
				String macAddrString = WifiUtils.getMacString(macAddrArray);
				byte[] macStatusArray = readBuffer(input,1);
				ioBuffer.put(macAddrArray);
				// A missing status byte is written as 0, keeping every output entry at 6 address
				// bytes plus 1 status byte.
				if( macStatusArray == null ){
					macStatusArray = new byte[1];
				}
				ioBuffer.put(macStatusArray[0]);
			}
		}
		conn.disconnect();
		ioBuffer.flip();
		// This is IoBuffer's backing array, which can be longer than the bytes written, so readers
		// must walk the encoded counts rather than use the array length.
		return ioBuffer.array();
	}

	/**
	 * Synchronized so concurrent downloads on one instance do not interleave. Uses 3000 ms
	 * timeouts and returns version, file count, then per file the MAC bytes, a 4-byte unzipped
	 * length and the unzipped data.
	 */
	public synchronized byte[] downloadMacDataByPost(String cmsId, byte[] signalingBuffer)
			throws MalformedURLException, IOException {
		URL url = new URL(VerifyLocationData.getInnerWebRequestAddress());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Accept-Language", "zh-CN");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.connect();
		OutputStream output = conn.getOutputStream();
		output.write(signalingBuffer);
		output.flush();
		output.close();
		InputStream input = conn.getInputStream();
		List<MacFileBean> macFileList = new ArrayList<MacFileBean>();
		// Creates only the final directory level with mkdir; parent directories must already
		// exist.
		File directoryFile = new File(WifiUtils.getAbsoluteLocationPath());
		if(!directoryFile.exists()){
			directoryFile.mkdir();
		}
		File macFile = new File(WifiUtils.getAbsoluteLocationPath()+"access_mac.txt");
		IoBuffer jniBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		byte[] statusCodeArray = readBuffer(input,4);
		int statusCode = WifiUtils.byteToIntBigEndian(statusCodeArray, 0);
		byte[] totalResponseLengthArray = readBuffer(input,4);
		int totalResponseLength = WifiUtils.byteToIntBigEndian(
				totalResponseLengthArray, 0);

		byte[] versionArray = readBuffer(input,4);
		int version = WifiUtils.byteToIntBigEndian(versionArray, 0);
		byte[] fileCountArray = readBuffer(input,4);
		int fileCount = WifiUtils.byteToIntBigEndian(fileCountArray, 0);
		int fileSizeCount = 0;

		// Each entry is a 4-byte name length, the name bytes, a 4-byte content length, then that
		// many zipped bytes.
		for (int i = 0; i < fileCount; i++) {
			byte[] fileNameLengthArray = readBuffer(input,4);
			if (fileNameLengthArray == null) {
				throw new IOException("Unexpected end of response");
			}
			int fileNameLength = WifiUtils.byteToIntBigEndian(
					fileNameLengthArray, 0);
			byte[] fileNameArray = readBuffer(input,fileNameLength);
			byte[] fileLengthArray = readBuffer(input,4);
			// A name shorter than ".zip" (4 characters) would make the suffix strip below fail, so
			// such entries abort the whole download.
			if (fileNameArray == null || fileLengthArray == null
					|| fileNameLength < ZIP_EXTENSION.length()) {
				throw new IOException("Invalid file entry in response");
			}
		
			String fileName = new String(fileNameArray, 0, fileNameLength);
			int fileLength = WifiUtils.byteToIntBigEndian(fileLengthArray, 0);

			// Entries with zero-length content are skipped, so they do not count toward the file
			// count written to the output.
			if (0 != fileLength) {
				byte[] fileContent = readBuffer(input,fileLength);
				if (fileContent == null) {
					throw new IOException("Invalid file content in response");
				}
				// The MAC is derived from the name by dropping the last four characters and
				// turning underscores into colons, e.g. "aa_bb_cc_dd_ee_ff.zip" becomes
				// "aa:bb:cc:dd:ee:ff".
				macFileList.add(new MacFileBean(fileContent,fileName.substring(0,fileName.length()- ZIP_EXTENSION.length()).replace("_", ":")));
				fileSizeCount += fileLength;
			}
		}
		// The header is written only after every entry has been read, because the count written is
		// the number of non-empty files actually kept.
		jniBuffer.putInt(version);
		jniBuffer.putInt(macFileList.size());
		
		for(MacFileBean macFileBean:macFileList){
			// un zip to file array
			byte[] data = ZipUtils.upZipFileStreamToStream( new ByteArrayInputStream(macFileBean.getFileContent()) ).toByteArray();
			int filedatalen = data.length;
			jniBuffer.put(WifiUtils.getMacBytes( macFileBean.macAddress ));
			jniBuffer.putInt(filedatalen);
		    jniBuffer.put(data);
		}
		jniBuffer.flip();
		macFileList.clear();
		conn.disconnect();
		return jniBuffer.array();
	}

	// upload log to server ,and download the mac data
	public synchronized byte[] downloadMacDataByPostWithLog(String cmsId,
			byte[] signalingBuffer) throws MalformedURLException, IOException,
			JSONException {
		// Same request, parsing and output layout as downloadMacDataByPost; only the local
		// directory differs.
		URL url = new URL(VerifyLocationData.getInnerWebRequestAddress());
						
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Accept-Language", "zh-CN");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.connect();
		OutputStream output = conn.getOutputStream();
		output.write(signalingBuffer);
		output.flush();
		output.close();
		InputStream input = conn.getInputStream();
		List<MacFileBean> macFileList = new ArrayList<MacFileBean>();
		// The directory path comes from WifiUtils.getSdcardAbsoluteLocationPath instead of
		// getAbsoluteLocationPath.
		File directoryFile = new File(WifiUtils.getSdcardAbsoluteLocationPath());
		if(!directoryFile.exists()){
			directoryFile.mkdir();
		}
		File macFile = new File(WifiUtils.getSdcardAbsoluteLocationPath()+"access_mac.txt");
		IoBuffer jniBuffer = IoBuffer.allocate(100).setAutoExpand(true);
		byte[] statusCodeArray = readBuffer(input,4);
		int statusCode = WifiUtils.byteToIntBigEndian(statusCodeArray, 0);
		byte[] totalResponseLengthArray = readBuffer(input,4);
		int totalResponseLength = WifiUtils.byteToIntBigEndian(
				totalResponseLengthArray, 0);

		byte[] versionArray = readBuffer(input,4);
		int version = WifiUtils.byteToIntBigEndian(versionArray, 0);
		byte[] fileCountArray = readBuffer(input,4);
		int fileCount = WifiUtils.byteToIntBigEndian(fileCountArray, 0);
		int fileSizeCount = 0;

		for (int i = 0; i < fileCount; i++) {
			byte[] fileNameLengthArray = readBuffer(input,4);
			if (fileNameLengthArray == null) {
				throw new IOException("Unexpected end of response");
			}
			int fileNameLength = WifiUtils.byteToIntBigEndian(
					fileNameLengthArray, 0);
			byte[] fileNameArray = readBuffer(input,fileNameLength);
			byte[] fileLengthArray = readBuffer(input,4);
			if (fileNameArray == null || fileLengthArray == null
					|| fileNameLength < ZIP_EXTENSION.length()) {
				throw new IOException("Invalid file entry in response");
			}
		
			String fileName = new String(fileNameArray, 0, fileNameLength);
			int fileLength = WifiUtils.byteToIntBigEndian(fileLengthArray, 0);

			if (0 != fileLength) {
				byte[] fileContent = readBuffer(input,fileLength);
				if (fileContent == null) {
					throw new IOException("Invalid file content in response");
				}
				macFileList.add(new MacFileBean(fileContent,fileName.substring(0,fileName.length()- ZIP_EXTENSION.length()).replace("_", ":")));
				fileSizeCount += fileLength;
			}
		}
		jniBuffer.putInt(version);
		jniBuffer.putInt(macFileList.size());
		
		for(MacFileBean macFileBean:macFileList){
			// un zip to file array
			byte[] data = ZipUtils.upZipFileStreamToStream( new ByteArrayInputStream(macFileBean.getFileContent()) ).toByteArray();
			int filedatalen = data.length;
			jniBuffer.put(WifiUtils.getMacBytes( macFileBean.macAddress ));
			jniBuffer.putInt(filedatalen);
		    jniBuffer.put(data);
		}
		jniBuffer.flip();
		macFileList.clear();
		conn.disconnect();
		return jniBuffer.array();
	}

	public static String getInnerWebIpAddress() {
		return innerWebIpAddress;
	}

	/**
	 * Each setter rebuilds the full request address from all three pieces so that the cached URL
	 * stays consistent with the current values.
	 */
	public static void setInnerWebIpAddress(String innerWebIpAddress) {
		VerifyLocationData.innerWebIpAddress = innerWebIpAddress;
		VerifyLocationData.innerWebRequestAddress = "http://"
				+ VerifyLocationData.innerWebIpAddress + "/"
				+ VerifyLocationData.innerWebRootPath + "/?"
				+ VerifyLocationData.innerWebParam;
	}

	public static String getInnerWebRootPath() {
		return innerWebRootPath;
	}

	public static void setInnerWebRootPath(String innerWebRootPath) {
		VerifyLocationData.innerWebRootPath = innerWebRootPath;
		VerifyLocationData.innerWebRequestAddress = "http://"
				+ VerifyLocationData.innerWebIpAddress + "/"
				+ VerifyLocationData.innerWebRootPath + "/?"
				+ VerifyLocationData.innerWebParam;
	}

	public static String getInnerWebParam() {
		return innerWebParam;
	}

	/**
	 * Builds the query string in the fixed order div, dip, dic, diu, substituting the arguments
	 * verbatim, including null as "null".
	 */
	public static void setInnerWebParam(String div, String dip, String dic,
			String diu) {
		VerifyLocationData.innerWebParam = "div=" + div + "&dip=" + dip
				+ "&dic=" + dic + "&diu=" + diu;
		VerifyLocationData.innerWebRequestAddress = "http://"
				+ VerifyLocationData.innerWebIpAddress + "/"
				+ VerifyLocationData.innerWebRootPath + "/?"
				+ VerifyLocationData.innerWebParam;
	}

	public static String getInnerWebRequestAddress() {
		return innerWebRequestAddress;
	}

	/**
	 * The argument is not stored; isAllowedOverRoaming returns false regardless.
	 */
	public static void setAllowedOverRoaming(boolean allowedOverRoaming) {
	}
	
	public static boolean isAllowedOverRoaming() {
		return false;
	}
	
	public static int getDownloadFailTime() {
		return downloadFailTime;
	}

	/**
	 * Static, so the value is shared across all instances; the default is 10000.
	 */
	public static void setDownloadFailTime(int downloadFailTime) {
		VerifyLocationData.downloadFailTime = downloadFailTime;
	}

	
}
