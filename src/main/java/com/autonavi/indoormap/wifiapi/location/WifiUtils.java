package com.autonavi.indoormap.wifiapi.location;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公用常量类
 *
 */
public class WifiUtils {

	/* ============== 二进制数据类型字段对应的字节数常量 ============== */
	/**
	 * char字段对应的字节数，1个字节
	 */
	public final static int FIELD_CHAR_LENGTH = 1;
	
	/**
	 * byte字段对应的字节数，1个字节
	 */
	public final static int FIELD_BYTE_LENGTH = 1;
	
	/**
	 * short字段对应的字节数，2个字节
	 */
	public final static int FIELD_SHORT_LENGTH = 2;
	
	/**
	 * integer字段对应的字节数，4个字节
	 */
	public final static int FIELD_INTEGER_LENGTH = 4;
	
	/**
	 * long字段对应的字节数，8个字节
	 */
	public final static int FIELD_LONG_LENGTH = 8;
	
	/**
	 * double字段对应的字节数，8个字节
	 */
	public final static int FIELD_DOUBLE_LENGTH = 8;
	
	/**
	 * float字段对应的字节数，4个字节
	 */
	public final static int FIELD_FLOAT_LENGTH = 4;
	
	/**
	 * String字符串对应的固定字节数，255个字节
	 */
	public final static int FIELD_STRING_LENGTH = 255;
	
	/**
	 * 相对机器的SDCARD路径上的根地址，/angeo目录
	 */
	private static String ROOT_PATH = "/angeo/";
	
	public static String SDCARD_INDOORMAP_PATH = "indoormap/";
	
	public static String SDCARD_LOCATION_PATH = "location/";
	
	public static String SDCARD_LOG_PATH = "log/";
	
	/**
	 * SDCARD路径上的根地址，angeo目录
	 */
	private static String rootPath = "angeo";
	
	/**
	 * SDCARD路径上室内地图数据地址，indoormap目录
	 */
	private static String sdcardIndoormapPath = "indoormap/";
	
	/**
	 * SDCARD路径上地图定位数据地址，location目录
	 */
	private static String sdcardLocationPath = "location/";
	
	/**
	 * SDCARD路径上的地图数据，data目录
	 */
	private static String sdcardDataPath = "data/";
	
	/**
	 * 绝对位置路径
	 */
	private static String absoluteLocationPath = null;
	
	/**
	 * 室内地图中位置坐标点对应文件名，map_coord.txt
	 */
	private static String mapCoordName = "map_coord.txt";

	/**
	 * 室内地图中位置坐标点对应文件名的包含路径，indoormap/map_coord.txt
	 */
	private static String mapCoordPath = sdcardIndoormapPath + mapCoordName;
	
	/**
	 * 定位SQLite数据库文件名
	 */
	private static String sqliteDbName = "wifilocation.db";
	
	/**
	 * 定位SQLite数据库文件路径
	 */
	private static String sqliteDbPath = sdcardLocationPath + sqliteDbName;
	
	/**
	 * 位图文件的最大允许宽度
	 */
	private static int bitmapMaxWidth = 4200;
	
	/**
	 * 位图文件的最大允许高度
	 */
	private static int bitmapMaxHeight = 4200;
	
	/**
	 * 设置一个绝对的SDCARD路径作为基础路径
	 * @param aPath 路径，不以/结尾时自动补上
	 */
	public static void setAbsoluteLocationPath(String aPath) {
		// Null or empty input keeps the previous value. A slash is appended only when missing, so
		// "/a/b" becomes "/a/b/".
		if(aPath != null && !aPath.equals("")) {
			if (aPath.length()-1 == aPath.lastIndexOf("/")) {
				absoluteLocationPath = aPath;
			} else {
				absoluteLocationPath = aPath + "/";
			}
		}
	}
	
	/**
	 * 获得绝对定位路径
	 * @return 绝对定位路径
	 */
	public static String getAbsoluteLocationPath() {
		// When unset, the result is the SD card root, rootPath and the location directory, for
		// example storage/angeo/location/.
		if(absoluteLocationPath == null) {
			return  getAndroidSdcardPath() + getSdcardLocationPath();
		}
		return absoluteLocationPath;
	}
	
	/**
	 * 获得绝对定位路径
	 * @return 绝对定位路径
	 */
	public static String getSdcardAbsoluteLocationPath() {
		if(absoluteLocationPath == null) {
			return  getAndroidSdcardPath() + getSdcardLocationPath();
		}
		// Unlike getAbsoluteLocationPath, a set path is returned with the external storage
		// directory in front of it.
		return Environment.getExternalStorageDirectory().getPath() + absoluteLocationPath;
	}
	
	/**
	 * 获得android设备SDCARD根路径，将添加在子路径接口前面
	 * @return SDCARD根路径
	 */
	public static String getAndroidSdcardPath() {
		// A null or empty rootPath yields only the storage root with a trailing slash.
		if (rootPath == null || rootPath.equals("")) 
			return Environment.getExternalStorageDirectory().getPath() + "/";
		return Environment.getExternalStorageDirectory().getPath() + "/" + rootPath + "/";
	}
	
	/**
	 * 从全局ID中获取几何对象类型
	 * @param gid 对象全局ID
	 * @return 几何对象类型
	 */
	public static int getGeometryType(int gid) {
		// A gid holds the type in its top 8 bits and the index in its low 24 bits. Type 3 with
		// index 5 gives 0x03000005.
		return (gid >> 24) & 0xFF;
	}
	
	/**
	 * 从全局ID中获取几何对象在特定图层中的索引号
	 * @param gid 对象全局ID
	 * @return 几何对象在图层中的索引号
	 */
	public static int getGeometryIndex(int gid) {
		return gid & 0x00FFFFFF;
	}
	
	/**
	 * 通过对象在图层中的索引号和对象类型得到几何对象全局ID
	 * @param gty 几何对象类型
	 * @param gid 几何对象在特定图层中的索引号
	 * @return 几何对象全局ID
	 */
	public static int getGeometryID(int gty, int gid) {
		// Nothing is masked here: gid must fit in 24 bits and gty in 8 bits, or the two fields
		// overlap.
		return (gty << 24) | gid;
	}
	
	/**
	 * 将MAC地址字符串变为二进制字节码
	 * @param mac 格式：00:00:00:00:00:00
	 * @return 返回二进制字节码
	 */
	public static byte[] getMacBytes(String mac) {
		// Expects colon-separated hex groups. Fewer than six groups leave trailing zero bytes.
		// More than six throw ArrayIndexOutOfBoundsException, and non-hex text throws
		// NumberFormatException. "a4:5e:60:01:02:03" gives 0xa4, 0x5e, 0x60, 0x01, 0x02, 0x03.
		byte[] macBytes = new byte[6];
		
        String[] sub = mac.split(":");   

        for(int i = 0; i < sub.length; i++) {       
        	int value =  Integer.parseInt(sub[i],16);  
        	macBytes[i]=(byte) value;         
        }
        return macBytes;
	}
	
	/**
	 * 将二进制字节码通过MAC地址字符串变
	 * @param macBytes 格式：二进制字节码
	 * @return 返回MAC地址字符串
	 */
	public static String getMacString(byte[] macBytes) {
		String value = "";
        for(int i = 0; i < macBytes.length; i++) {  
        	// Prefixing "00" and keeping the last two characters pads single digits: 0x0a gives
        	// "000a", then "0a". An empty array makes the final substring throw.
        	String sTemp = "00" + Integer.toHexString((macBytes[i] & 0xFF));
        	sTemp = sTemp.substring(sTemp.length() - 2);
        	value += sTemp + ":";
        }
        return value.substring(0, value.lastIndexOf(":"));  
	}
	
	/**
	 * 将字节数组用空格填充
	 * @param bytes
	 */
	public static void fillBlank(byte[] bytes) {
		for(int i = 0; i < bytes.length; i ++) {
			bytes[i] = 32;	// 32:' '
		}
	}

	/**
	 * 获取sdcard数据目录，默认为data目录
	 * @return 数据目录名
	 */
	public static String getSdcardDataPath() {
		return sdcardDataPath;
	}

	/**
	 * 设置sdcard数据目录
	 * @param sdcardDataPath 目录名
	 */
	public static void setSdcardDataPath(String sdcardDataPath) {
		// A slash is always appended, so pass names without one: "data" becomes "data/".
		WifiUtils.sdcardDataPath = sdcardDataPath + "/";
	}

	/**
	 * 获取SDCARD路径上的根地址，默认为angeo目录
	 * @return SDCARD根路径
	 */
	public static String getRootPath() {
		return rootPath;
	}

	/**
	 * 设置SDCARD路径上的根地址，默认为angeo目录
	 * @param rootPath SDCARD路径
	 */
	public static void setRootPath(String rootPath) {
		WifiUtils.rootPath = rootPath;
	}

	/**
	 * 获取SDCARD路径上室内地图根，默认为indoormap目录
	 * @return 室内地图数据目录
	 */
	public static String getSdcardIndoormapPath() {
		return sdcardIndoormapPath;
	}
	
	/**
	 * 设置SDCARD路径上室内地图根，默认为indoormap目录
	 * @param sdcardIndoormapPath 室内地图数据目录名
	 */
	
	public static void setSdcardIndoormapPath(String sdcardIndoormapPath) {
		WifiUtils.sdcardIndoormapPath = sdcardIndoormapPath + "/";
	}

	/**
	 * 获取SDCARD路径上地图定位数据地址，默认为location目录
	 * @return 地图定位数据地址
	 */
	public static String getSdcardLocationPath() {
		return sdcardLocationPath;
	}

	/**
	 * 设置SDCARD路径上地图定位数据地址，默认为location目录
	 * @param locationPath 地图定位数据地址
	 */
	public static void setSdcardLocationPath(String locationPath) {
		sdcardLocationPath = locationPath + "/";
	}

	/**
	 * 获取位置对应文件名，默认map_coord.txt
	 * @return 位置对应文件名
	 */
	public static String getMapCoordName() {
		return mapCoordName;
	}

	/**
	 * 设置位置对应文件名，默认map_coord.txt
	 * @param mapCoordName 地图位置对应文件名
	 */
	public static void setMapCoordName(String mapCoordName) {
		// A path that is only the file name is replaced whole. Otherwise the directory is kept
		// before the new name: "indoormap/map_coord.txt" with "a.txt" becomes
		// "indoormap/a.txt".
		if(mapCoordPath.equals(WifiUtils.mapCoordName)) {
			mapCoordPath = mapCoordName;
			WifiUtils.mapCoordName = mapCoordName;
		} else {
			mapCoordPath = mapCoordPath.substring(0, mapCoordPath.lastIndexOf("/") + 1) + mapCoordName;
			WifiUtils.mapCoordName = mapCoordName;
		}
	}

	/**
	 * 获取位置坐标点对应文件，默认indoormap/map_coord.txt
	 * @return 地图位置对应文件
	 */
	public static String getMapCoordPath() {
		return mapCoordPath;
	}

	/**
	 * 设置位置坐标点对应文件，默认indoormap/map_coord.txt
	 * @param coordNamesPath 地图位置对应文件所在目录
	 */
	public static void setMapCoordPath(String coordNamesPath) {
		// A null or empty directory leaves the bare file name as the path.
		if(coordNamesPath == null || coordNamesPath.equals("")) {
			mapCoordPath = mapCoordName; 
			return;
		}
		mapCoordPath = coordNamesPath + "/" + mapCoordName;
	}

	/**
	 * 获取位图最大宽度，默认4200
	 * @return 位图最大宽度
	 */
	public static int getBitmapMaxWidth() {
		return bitmapMaxWidth;
	}

	/**
	 * 设置位图最大宽度，默认4200
	 * @param bitmapMaxWidth 位图最大宽度
	 */
	public static void setBitmapMaxWidth(int bitmapMaxWidth) {
		WifiUtils.bitmapMaxWidth = bitmapMaxWidth;
	}

	/**
	 * 获取位图最大高度，默认4200
	 * @return 位图最大高度
	 */
	public static int getBitmapMaxHeight() {
		return bitmapMaxHeight;
	}

	/**
	 * 设置位图最大高度，默认4200
	 * @param bitmapMaxHeight 位图最大高度
	 */
	public static void setBitmapMaxHeight(int bitmapMaxHeight) {
		WifiUtils.bitmapMaxHeight = bitmapMaxHeight;
	}
	
	/**
	 * 获取当前系统时间，格式为yyyy-MM-dd HH:mm:ss
	 * @return 系统时间
	 */
	public static String getCurrTime() {
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
		Date curDate = new Date(System.currentTimeMillis());  
		String str = formatter.format(curDate); 
		return str;
	}	

	/**
	 * 根据输入的字符串格式取得系统当前时间
	 * @param strFormat 字符串格式，例如：
	 * 		<ul>
	 * 			<li>yyyy-MM-dd HH:mm:ss</li>
	 * 			<li>yyyy-MM-dd</li>
	 * 			<li>HH:mm:ss</li>
	 * 			<li>yyyy/MM/dd HH:mm:ss</li>
	 * 		</ul> 
	 * @return 系统当前时间
	 */
	public static String getCurrTime(String strFormat) {
		// An invalid pattern throws IllegalArgumentException.
		SimpleDateFormat formatter = new SimpleDateFormat (strFormat);  
		Date curDate = new Date(System.currentTimeMillis());  
		String str = formatter.format(curDate); 
		return str;
	}
	
	/**
	 * 获取SQLite定位数据库名字，默认wifilocation.db
	 * @return SQLite定位数据库名字
	 */
	public static String getSqliteDbName() {
		return sqliteDbName;
	}

	/**
	 * 设置SQLite定位数据库名字，默认wifilocation.db
	 * @param sqliteDbName 数据库名字
	 */
	public static void setSqliteDbName(String sqliteDbName) {
		// Same rule as setMapCoordName: the directory of the path is kept.
		if(sqliteDbPath.equals(WifiUtils.sqliteDbName)) {
			sqliteDbPath = sqliteDbName;
			WifiUtils.sqliteDbName = sqliteDbName;
		} else {
			sqliteDbPath = sqliteDbPath.substring(0, sqliteDbPath.lastIndexOf("/") + 1) + sqliteDbName;
			WifiUtils.sqliteDbName = sqliteDbName;
		}
	}
	
	/**
	 * 获取SQLite数据库文件路径，默认为location目录下
	 * @return SQLite数据库文件路径
	 */
	public static String getSqliteDbPath() {
		return sqliteDbPath;
	}

	/**
	 * 设置SQLite数据库文件路径，默认为location目录下
	 * @param dbPath 文件所在目录
	 */
	public static void setSqliteDbPath(String dbPath) {
		// A null or empty directory leaves the bare database name as the path.
		if(dbPath == null || dbPath.equals("")) {
			sqliteDbPath = sqliteDbName; 
			return;
		}
		sqliteDbPath = dbPath + "/" + sqliteDbName;
	}


	/**
	 * 将byte四字节数组按大端转换为int
	 * 
	 * @param buffer 字节数组
	 * @param start
	 *            开始位置
	 * @return int值
	 */

	public static int byteToIntBigEndian(byte[] buffer,int start) {
		int intValue = 0;
		for (int i = start; i < start + 4; i++) {
			// Big-endian: bytes 01 02 03 04 give 0x01020304. A high first byte lands in the sign
			// bit, so FF FF FF FE gives -2. Needs start + 4 <= buffer.length.
			intValue = intValue + ((buffer[i] & 0xff) << (8 * (3 + start - i)));
		}
		return intValue;
	}

	/**
	 * 将byte二字节数组按大端转换为short
	 * 
	 * @param buffer 字节数组
	 * @param start
	 *            开始位置
	 * @return short值
	 */
	public static short byteToShortBigEndian(byte[] buffer,int start) {
		short intValue = 0;
		for (int i = start; i < start + 2; i++) {
			// Bytes 12 34 give 0x1234; FF FE give -2. Needs start + 2 <= buffer.length.
			intValue = (short) (((buffer[i] & 0xff) << (8 * (1 + start - i))) + intValue);
		}
		return intValue;
	}
	
	/**
	 * 将二进制字节码通过MAC地址字符串变
	 * @param macBytes 格式：二进制字节码
	 * @return 返回MAC地址字符串
	 */
	public static String getMacString(byte[] macBytes,int start) {
		String value = "";
        for(int i = start; i < start + 6; i++) {  
        	String sTemp = "00" + Integer.toHexString((macBytes[i] & 0xFF));
        	sTemp = sTemp.substring(sTemp.length() - 2);
        	value += sTemp + ":";
        }
        return value.substring(0, value.lastIndexOf(":"));  
	}
	
}
