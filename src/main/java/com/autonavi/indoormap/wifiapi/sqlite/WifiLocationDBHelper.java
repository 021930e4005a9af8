/*
 * Keeps each building's data version, its MAC list and per-MAC fingerprint records in one SQLite
 * database, keyed by the cms id string. The constructor opens the file and creates the three
 * tables if they are missing. updateVersion records a check result and drops the stored
 * fingerprints when the version changes, insertFingerprints replaces one MAC's records from a
 * binary file, and getSurveyPoints regroups all rows into points for positioning. Every method
 * uses the one open connection, so close must come last.
 */
package com.autonavi.indoormap.wifiapi.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.autonavi.indoormap.wifiapi.location.WifiUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 定位数据库：每个建筑的数据版本、MAC列表和指纹数据
 */
public class WifiLocationDBHelper {

	/**
	 * 指纹文件中每条记录的字节数：经度(4) 纬度(4) 楼层(1) RSSI(1)
	 */
	private static final int RECORD_LENGTH = 10;

	private SQLiteDatabase db;

	public WifiLocationDBHelper(String dbPath) {
		db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS location_version (cms_id TEXT PRIMARY KEY, version INTEGER, wifi_type INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS location_mac (cms_id TEXT, mac TEXT, PRIMARY KEY (cms_id, mac))");
		// This table has no key, so a MAC's rows stay unique only because insertFingerprints
		// deletes them before inserting.
		db.execSQL("CREATE TABLE IF NOT EXISTS location_fingerprint (cms_id TEXT, mac TEXT, lng INTEGER, lat INTEGER, floor INTEGER, rssi INTEGER)");
	}

	public void close() {
		db.close();
	}

	/**
	 * 获取本地数据版本
	 * @return {版本, wifiType}，没有版本时返回null
	 */
	public int[] getVersion(String cmsId) {
		Cursor c = db.rawQuery("SELECT version, wifi_type FROM location_version WHERE cms_id = ?", new String[] { cmsId });
		try {
			// A missing row gives null rather than zeros, so callers can tell a building never
			// checked from version 0.
			return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1) } : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 保存版本和MAC列表，版本变化时删除该建筑的指纹数据
	 */
	public void updateVersion(String cmsId, int version, int wifiType, List<String> macList) {
		String[] args = { cmsId };
		// The old version is read before the transaction opens, to decide whether the building's
		// fingerprints are stale.
		int[] local = getVersion(cmsId);
		db.beginTransaction();
		try {
			// Example: stored version 3 and new version 4 delete every fingerprint row of the
			// building; an equal version keeps them.
			if (local == null || local[0] != version) {
				db.delete("location_fingerprint", "cms_id = ?", args);
			}
			ContentValues values = new ContentValues();
			values.put("cms_id", cmsId);
			values.put("version", version);
			values.put("wifi_type", wifiType);
			db.replace("location_version", null, values);
			// The MAC list is always rewritten in full, and replace on the (cms_id, mac) key
			// collapses duplicates in macList.
			db.delete("location_mac", "cms_id = ?", args);
			for (String mac : macList) {
				ContentValues macValues = new ContentValues();
				macValues.put("cms_id", cmsId);
				macValues.put("mac", mac);
				db.replace("location_mac", null, macValues);
			}
			// Without this call endTransaction rolls back every change above, so an exception
			// leaves the old version and lists in place.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取建筑的MAC列表
	 */
	public Set<String> getMacList(String cmsId) {
		return queryMacs("SELECT mac FROM location_mac WHERE cms_id = ?", cmsId);
	}

	/**
	 * 获取已保存指纹数据的MAC
	 */
	public Set<String> getFingerprintMacs(String cmsId) {
		return queryMacs("SELECT DISTINCT mac FROM location_fingerprint WHERE cms_id = ?", cmsId);
	}

	private Set<String> queryMacs(String sql, String cmsId) {
		// Gives an empty set, not null, when the building has no rows.
		Set<String> macs = new HashSet<String>();
		Cursor c = db.rawQuery(sql, new String[] { cmsId });
		try {
			while (c.moveToNext()) {
				macs.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return macs;
	}

	/**
	 * 保存一个MAC的指纹文件，length字节，每条记录RECORD_LENGTH字节
	 */
	public void insertFingerprints(String cmsId, String mac, byte[] data, int offset, int length) {
		db.beginTransaction();
		try {
			// Old rows for this MAC go first, so downloading it again replaces its records instead
			// of doubling them.
			db.delete("location_fingerprint", "cms_id = ? AND mac = ?", new String[] { cmsId, mac });
			SQLiteStatement insert = db.compileStatement(
					"INSERT INTO location_fingerprint (cms_id, mac, lng, lat, floor, rssi) VALUES (?, ?, ?, ?, ?, ?)");
			// Only whole records are stored: with length 25, records start at offset and
			// offset+10, and the last 5 bytes are ignored.
			for (int i = offset; i + RECORD_LENGTH <= offset + length; i += RECORD_LENGTH) {
				insert.bindString(1, cmsId);
				insert.bindString(2, mac);
				insert.bindLong(3, WifiUtils.byteToIntBigEndian(data, i));
				insert.bindLong(4, WifiUtils.byteToIntBigEndian(data, i + 4));
				// Floor and RSSI are single signed bytes, so a byte 0xC4 is stored as -60.
				insert.bindLong(5, data[i + 8]);
				insert.bindLong(6, data[i + 9]);
				insert.executeInsert();
			}
			insert.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取建筑的采集点，key为{经度×1e6, 纬度×1e6, 楼层}，value为该点各MAC的RSSI
	 */
	public Map<List<Integer>, Map<String, Integer>> getSurveyPoints(String cmsId) {
		// LinkedHashMap keeps the points in the order their first row comes back from the query.
		Map<List<Integer>, Map<String, Integer>> points = new LinkedHashMap<List<Integer>, Map<String, Integer>>();
		Cursor c = db.rawQuery("SELECT lng, lat, floor, mac, rssi FROM location_fingerprint WHERE cms_id = ?", new String[] { cmsId });
		try {
			while (c.moveToNext()) {
				// Lists from Arrays.asList compare by content, so rows with equal lng, lat and
				// floor share one point; a MAC repeated at the same point keeps its last row's
				// RSSI.
				List<Integer> key = Arrays.asList(c.getInt(0), c.getInt(1), c.getInt(2));
				Map<String, Integer> point = points.get(key);
				if (point == null) {
					point = new HashMap<String, Integer>();
					points.put(key, point);
				}
				point.put(c.getString(3), c.getInt(4));
			}
		} finally {
			c.close();
		}
		return points;
	}
}
