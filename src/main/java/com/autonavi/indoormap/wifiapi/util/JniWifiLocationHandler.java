/*
 * Keeps the positioning engine's state in static fields and drives it through synchronized static
 * calls: initLocationParam opens the database, startLocation resets the session's download and
 * timing state, and stopLocation closes it. The version check goes from getCheckVersionInfo to
 * updateCheckVersion. Downloads run getDownloadJointArray, then downloadComplete or
 * downloadFailure, each of which records what arrived and returns the next request. location
 * matches a scan against the stored points with weighted nearest neighbours and encodes the result
 * as bytes.
 */
package com.autonavi.indoormap.wifiapi.util;

import com.autonavi.indoormap.wifiapi.data.GeoUtils;
import com.autonavi.indoormap.wifiapi.http.SignalingBuilder;
import com.autonavi.indoormap.wifiapi.location.SortByWeigth;
import com.autonavi.indoormap.wifiapi.location.WifiLocationIndex;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;
import com.autonavi.indoormap.wifiapi.sqlite.WifiLocationDBHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/******************************************************************************************
 * 定位引擎：保存建筑的数据版本、MAC列表和指纹数据，选择要下载的MAC，
 * 用加权K近邻在信号空间中计算定位点。整数均为大端。
 *****************************************************************************************/
public class JniWifiLocationHandler
{
	/**
	 * Number of candidate points averaged into one result.
	 */
	private static final int K = 3;
	/**
	 * RSSI assumed for a MAC seen on only one side of a comparison, so a MAC heard strongly but
	 * absent at a point adds a large term.
	 */
	private static final int MISSING_RSSI = -100;

	private static WifiLocationDBHelper dbHelper = null;
	/**
	 * MACs requested but not delivered; left out of requests until startLocation clears them.
	 */
	private static Set<String> givenUpMacs = new HashSet<String>();
	/**
	 * MACs of the latest request; whatever downloadComplete does not remove is given up.
	 */
	private static List<String> lastJointMacs = new ArrayList<String>();
	/**
	 * Request size reused for the follow-up requests built by downloadComplete and
	 * downloadFailure.
	 */
	private static int lastDownloadMacCount = 0;
	/**
	 * Floor of the last result; kept across startLocation and used as the base for the barometer's
	 * floor count.
	 */
	private static int lastFloor = 0;
	/**
	 * Time of the last result from System.currentTimeMillis; 0 means none since startLocation,
	 * which turns off both floor-change checks.
	 */
	private static long lastLocationTime = 0;
	private static boolean lastFixChangedFloor = false;

	public static synchronized void initLocationParam( String cmsId, String path, String dbName, boolean auxiliaryPoint )
	{
		if( null != dbHelper )
		{
			dbHelper.close( );
		}
		// Path and file name are joined with no separator, so path must end with one.
		dbHelper = new WifiLocationDBHelper( path + dbName );
	}

	public static synchronized void startLocation( String cmsId )
	{
		givenUpMacs.clear( );
		lastJointMacs.clear( );
		lastLocationTime = 0;
	}

	public static synchronized void stopLocation( String cmsId )
	{
		if( null != dbHelper )
		{
			dbHelper.close( );
			// With the helper null, the download and location calls return null until
			// initLocationParam runs again.
			dbHelper = null;
		}
	}

	/**
	 * @return 本地版本(4) wifiType(1) listType(1) 是否有指纹数据(1) 是否有本地版本(1)
	 */
	public static synchronized byte[] getCheckVersionInfo( String cmsId )
	{
		// All eight bytes stay zero when the building has no version. Example: version 3, wifi
		// type 1 and stored fingerprints give 00 00 00 03 01 00 01 01; byte 5 is never written.
		byte[] info = new byte[8];
		int[] version = dbHelper.getVersion( cmsId );
		if( null != version )
		{
			ByteBuffer.wrap( info ).putInt( version[0] ).put( (byte) version[1] );
			info[6] = (byte) (dbHelper.getFingerprintMacs( cmsId ).isEmpty( ) ? 0 : 1);
			info[7] = 1;
		}
		return info;
	}

	/**
	 * @param info 校验结果：状态(1)，为1时：版本(4) 算法类型(1) hasVersion(1) MAC数量(4) 文件总大小(4，数量不为0时) 每个MAC(6)和状态(1)
	 */
	public static synchronized void updateCheckVersion( String cmsId, byte[] info )
	{
		ByteBuffer buffer = ByteBuffer.wrap( info );
		// Any status other than 1 leaves the database unchanged.
		if( 1 != buffer.get( ) )
		{
			return;
		}
		int version = buffer.getInt( );
		byte algorithmType = buffer.get( );
		buffer.get( );
		int macCount = buffer.getInt( );
		// The four-byte total size is present only for a nonzero count. Example: two MACs make a
		// reply of 1+4+1+1+4+4+2×7 = 29 bytes.
		if( 0 != macCount )
		{
			buffer.getInt( );
		}
		List<String> macList = new ArrayList<String>();
		for( int i = 0; i < macCount; i++ )
		{
			byte[] mac = new byte[SignalingBuilder.WifiMacInfo.MAC_ADDRESS_LENGTH];
			buffer.get( mac );
			// Each MAC's status byte is read past; every listed MAC is stored.
			buffer.get( );
			macList.add( WifiUtils.getMacString( mac ) );
		}
		// Passing the server's version here is what drops the stored fingerprints when it differs
		// from the local one.
		dbHelper.updateVersion( cmsId, version, algorithmType, macList );
	}

	/**
	 * @return 数量(4)，每项MAC(6)和RSSI(1)：扫描到的、在MAC列表中、尚无指纹且本次未放弃的MAC，信号强的在前
	 */
	public static synchronized byte[] getDownloadJointArray( String cmsId, byte[] scan, int downloadDataSize, int downloadMacCount )
	{
		if( null == dbHelper || null == scan )
		{
			return null;
		}
		lastDownloadMacCount = downloadMacCount;
		Set<String> macList = dbHelper.getMacList( cmsId );
		Set<String> stored = dbHelper.getFingerprintMacs( cmsId );
		List<SignalingBuilder.WifiMacInfo> joint = new ArrayList<SignalingBuilder.WifiMacInfo>();
		// Cleared on every call, so it only ever holds the MACs of the latest request.
		lastJointMacs.clear( );
		for( SignalingBuilder.WifiMacInfo info : readScan( scan ) )
		{
			String mac = WifiUtils.getMacString( info.getMacAddress( ) );
			// A MAC qualifies only if the building lists it, it has no stored records and it was
			// not given up; scan order decides which win. Example: cap 2 with four qualifying MACs
			// keeps the first two and gives an 18-byte array; no qualifying MAC gives the 4-byte
			// count 0.
			if( joint.size( ) < downloadMacCount && macList.contains( mac ) && !stored.contains( mac ) && !givenUpMacs.contains( mac ) )
			{
				joint.add( info );
				lastJointMacs.add( mac );
			}
		}
		ByteBuffer buffer = ByteBuffer.allocate( 4 + 7 * joint.size( ) );
		buffer.putInt( joint.size( ) );
		for( SignalingBuilder.WifiMacInfo info : joint )
		{
			buffer.put( info.getMacAddress( ) ).put( info.getRssi( ) );
		}
		return buffer.array( );
	}

	/**
	 * @param data 版本(4) 文件数(4)，每个文件MAC(6) 长度(4) 解压后的指纹记录
	 */
	public static synchronized byte[] downloadComplete( String cmsId, byte[] data, byte[] scan )
	{
		if( null == dbHelper )
		{
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap( data );
		// The version field is read past and not used.
		buffer.getInt( );
		int fileCount = buffer.getInt( );
		for( int i = 0; i < fileCount; i++ )
		{
			byte[] mac = new byte[SignalingBuilder.WifiMacInfo.MAC_ADDRESS_LENGTH];
			buffer.get( mac );
			int length = buffer.getInt( );
			String macString = WifiUtils.getMacString( mac );
			// Records are read straight from data at the current position, so the position is then
			// moved past them by hand.
			dbHelper.insertFingerprints( cmsId, macString, data, buffer.position( ), length );
			buffer.position( buffer.position( ) + length );
			lastJointMacs.remove( macString );
		}
		// 请求了但没有返回的MAC本次不再请求
		givenUpMacs.addAll( lastJointMacs );
		// givenUpMacs must be filled before this call, because getDownloadJointArray clears
		// lastJointMacs. Example: a request for 02, 04 and 99 with only 02 and 04 delivered gives
		// up 99, and the next request skips all three.
		return getDownloadJointArray( cmsId, scan, 0, lastDownloadMacCount );
	}

	public static synchronized byte[] downloadFailure( String cmsId, byte[] scan )
	{
		// Every MAC of the last request is given up, so the next request moves on to other
		// qualifying MACs or has count 0.
		givenUpMacs.addAll( lastJointMacs );
		return getDownloadJointArray( cmsId, scan, 0, lastDownloadMacCount );
	}

	/**
	 * @return 经度×1e6(4) 纬度×1e6(4) 楼层(1) 精度米(4)；没有与扫描共有MAC的指纹时返回null
	 */
	public static synchronized byte[] location( String cmsId, byte[] meanScan, byte hasPressure, int lastChangedFloorCount, long lastChangedFloorTime )
	{
		if( null == dbHelper || null == meanScan )
		{
			return null;
		}
		Map<String, Integer> scan = new HashMap<String, Integer>();
		for( SignalingBuilder.WifiMacInfo info : readScan( meanScan ) )
		{
			scan.put( WifiUtils.getMacString( info.getMacAddress( ) ), (int) info.getRssi( ) );
		}
		Map<List<Integer>, Map<String, Integer>> points = dbHelper.getSurveyPoints( cmsId );
		boolean shared = false;
		boolean floorKnown = false;
		// Floor expected from the barometer: the last result's floor plus the floor changes since;
		// last floor 1 and one change give 2.
		int floor = lastFloor + lastChangedFloorCount;
		for( Map.Entry<List<Integer>, Map<String, Integer>> point : points.entrySet( ) )
		{
			// One pass records whether any point shares a MAC with the scan and whether any point
			// is on the expected floor; with no points at all the method returns null.
			shared |= !Collections.disjoint( point.getValue( ).keySet( ), scan.keySet( ) );
			floorKnown |= point.getKey( ).get( 2 ) == floor;
		}
		if( !shared )
		{
			return null;
		}
		// 气压计检测到上次定位后换了楼层：只在新楼层的采集点中选。
		// 上次定位（不是启动后的第一次）换了楼层时，调用方会把这次变化写回lastChangedFloorTime，不再当作气压计的变化
		boolean floorChanged = 1 == hasPressure && 0 != lastLocationTime && lastChangedFloorTime > lastLocationTime && !lastFixChangedFloor && floorKnown;

		List<WifiLocationIndex> candidates = new ArrayList<WifiLocationIndex>();
		for( Map.Entry<List<Integer>, Map<String, Integer>> point : points.entrySet( ) )
		{
			List<Integer> key = point.getKey( );
			// The filter applies only with floorChanged, whose floorKnown condition makes sure at
			// least one point stays a candidate.
			if( floorChanged && key.get( 2 ) != floor )
			{
				continue;
			}
			// Distance is Euclidean over the union of both MAC sets. Example: scan {m1:-50} and
			// point {m1:-60, m2:-70} give 10² + (-100+70)² = 1000, so about 31.6.
			Set<String> macs = new HashSet<String>( scan.keySet( ) );
			macs.addAll( point.getValue( ).keySet( ) );
			double sum = 0;
			for( String mac : macs )
			{
				Integer scanRssi = scan.get( mac );
				Integer pointRssi = point.getValue( ).get( mac );
				double diff = (null == scanRssi ? MISSING_RSSI : scanRssi) - (null == pointRssi ? MISSING_RSSI : pointRssi);
				sum += diff * diff;
			}
			// Stored coordinates are millionths of a degree, so 116300234 becomes 116.300234.
			candidates.add( new WifiLocationIndex( key.get( 0 ) / 1000000.0, key.get( 1 ) / 1000000.0, key.get( 2 ), (float) Math.sqrt( sum ), 0 ) );
		}
		Collections.sort( candidates, new SortByWeigth( ) );
		// Up to K candidates at the front of the SortByWeigth order are used; the list is never
		// empty, since every point counts without the floor filter and floorKnown guarantees one
		// with it.
		List<WifiLocationIndex> nearest = candidates.subList( 0, Math.min( K, candidates.size( ) ) );

		double weightSum = 0, lng = 0, lat = 0;
		for( WifiLocationIndex index : nearest )
		{
			// Weight 1/(d+1) stays finite at d = 0: distances 0 and 31.6 weigh 1 and about 0.031.
			double weight = 1 / (index.getWeight( ) + 1.0);
			weightSum += weight;
			lng += index.getLng( ) * weight;
			lat += index.getLat( ) * weight;
		}
		lng /= weightSum;
		lat /= weightSum;
		double accuracy = 0;
		for( WifiLocationIndex index : nearest )
		{
			// Accuracy is the same weighted mean of each neighbour's distance from the averaged
			// point; a single candidate gives 0.
			accuracy += GeoUtils.CalculateSphereDistance( lng, index.getLng( ), lat, index.getLat( ) ) / (index.getWeight( ) + 1.0);
		}
		accuracy /= weightSum;

		// The floor comes from the first neighbour and is not averaged.
		int fixFloor = (int) nearest.get( 0 ).getFloor( );
		// Compared before lastFloor is overwritten; the first result of a session never counts as
		// a floor change.
		lastFixChangedFloor = 0 != lastLocationTime && lastFloor != fixFloor;
		lastFloor = fixFloor;
		lastLocationTime = System.currentTimeMillis( );
		// Thirteen bytes: 116.300234 is written as 116300234, and the floor is cut to one byte.
		return ByteBuffer.allocate( 13 ).putInt( (int) Math.round( lng * 1000000 ) ).putInt( (int) Math.round( lat * 1000000 ) )
				.put( (byte) lastFloor ).putInt( (int) Math.round( accuracy ) ).array( );
	}

	/**
	 * 读取数量(4)加每项MAC(6)和RSSI(1)的扫描数组，按信号强弱排序
	 */
	private static List<SignalingBuilder.WifiMacInfo> readScan( byte[] scan )
	{
		ByteBuffer buffer = ByteBuffer.wrap( scan );
		// A count larger than the entries present makes the buffer throw BufferUnderflowException.
		int count = buffer.getInt( );
		List<SignalingBuilder.WifiMacInfo> list = new ArrayList<SignalingBuilder.WifiMacInfo>();
		for( int i = 0; i < count; i++ )
		{
			byte[] mac = new byte[SignalingBuilder.WifiMacInfo.MAC_ADDRESS_LENGTH];
			buffer.get( mac );
			list.add( new SignalingBuilder.WifiMacInfo( mac, buffer.get( ) ) );
		}
		Collections.sort( list, new SignalingBuilder.SortWifiMacInfoByRssi( ) );
		return list;
	}
}
