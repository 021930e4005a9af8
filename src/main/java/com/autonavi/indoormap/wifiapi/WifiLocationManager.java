/*
 * Runs one shared Wi-Fi location session: attach builds a new instance, hands it and the listener
 * to a WifiLocationAlgorithm, starts the algorithm, then starts a step thread. handleLocationData
 * takes each result, forwards only changed fixes to the listeners, and raises a one-time fail or
 * stop callback when no changed fix arrives within a threshold. Between fixes,
 * handleLocationMotive moves an animated marker from the previous point toward the new one in
 * AnimationDevideValue steps, one per thread tick. The result thread and the step thread share the
 * segment fields, so that method is synchronized. The static getters and setters pass settings
 * through to WifiUtils, WifiLocationAlgorithm and VerifyLocationData.
 */
package com.autonavi.indoormap.wifiapi;

import android.content.Context;

import com.autonavi.indoormap.wifiapi.data.GeoUtils;
import com.autonavi.indoormap.wifiapi.location.WifiLocationAlgorithm;
import com.autonavi.indoormap.wifiapi.location.WifiUtils;
import com.autonavi.indoormap.wifiapi.util.DownloadLocationDataListener;
import com.autonavi.indoormap.wifiapi.util.IWifiLocationManager;
import com.autonavi.indoormap.wifiapi.util.WifiLocationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WifiLocationManager implements IWifiLocationManager{

	public static final int FAIL_NO_DATA = 1000;
	/**
	 * Passed to onLocationFail when results stay at 0,0 past the first-fail threshold.
	 */
	public static final int FAIL_NO_MATCH = 1001;
	
	private static final String TAG ="WifiLocationManager";
	private static WifiLocationManager instance = null;
	private static final Lock lock = new ReentrantLock();
	
	/**
	 * Steps per animated segment; it also divides the update interval into the step period, so
	 * 3000 / 30 gives a tick every 100 ms.
	 */
	private static int AnimationDevideValue = 30;
	/**
	 * A segment longer than this, as measured by GeoUtils.CalculateSphereDistance, skips to its
	 * last step instead of gliding.
	 */
	private static double AnimationHopDistance = 30;
	private static int firstLocationFailTime = 10 * 1000;
	private static int locationFailTime = 10 * 1000;
	/**
	 * Time of the last changed fix. It starts at -1, so before any fix the elapsed time already
	 * exceeds any threshold.
	 */
	private static long lastLocationFailTime = -1;
	/**
	 * Makes the fail or stop callback fire once; only a changed fix clears it.
	 */
	private static boolean locationFailFlag = false;
	
	private static boolean zombieMode = false;
	private static int zombieModeStartTime = 3000;

	private static boolean attachFlag = false;
	
	private static int locationUpdateInteval = 3000;
	
	private WifiLocationAlgorithm wifiLocationAlgorithm;
	/**
	 * Copy-on-write list, so handleLocation can iterate while listeners are added or removed.
	 */
	private List<WifiLocationListener> listenerList = new CopyOnWriteArrayList<WifiLocationListener>();
	/**
	 * The attach listener; only it gets the fail, stop and animation callbacks, while listenerList
	 * gets only onLocationChanged.
	 */
	private WifiLocationListener wifiLocationListener = null;
	private DownloadLocationDataListener downloadListener = null;
	/**
	 * Holds the latest result even when it did not count as a change.
	 */
	private WifiLocation location = null;
	private WifiLocation LastLocation = null;
	
	private int iLast = 0;
	private Thread managerThread = null;
	/**
	 * The step thread loops while this is true; detach and destroy clear it.
	 */
	private boolean alive = false;
	
	/**
	 * Next step to emit on the current segment, counting from 1 to AnimationDevideValue; once it
	 * exceeds that, the step thread emits nothing.
	 */
	private int devide_index = 1;
	/**
	 * Start and end of the segment being animated; both stay null until the first fix, and only
	 * the end is set after it.
	 */
	private WifiLocation startStepLocation = null;
	private WifiLocation stopStepLocation = null;
	
	long lLastLocationTime = 0;

	/**
	 * alive must be true before startManagerThread, or its loop would exit at once.
	 */
	private WifiLocationManager() {
		alive = true;
	}

	/**
	 * Double-checked creation under lock; an instance made here has no algorithm and no step
	 * thread until attach replaces it.
	 */
	public static WifiLocationManager getInstance() {
		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new WifiLocationManager();
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}
	
	public static boolean isAttachFlag() {
		return attachFlag;
	}

	public static void setAttachFlag(boolean attachFlag) {
		WifiLocationManager.attachFlag = attachFlag;
	}

	/**
	 * Ignored while attachFlag is set, so a second attach has no effect until detach clears it.
	 * attachFlag is set before setup and cleared again if setup throws.
	 */
	public static void attach(WifiLocationListener locationListener, Context context, String cmsId) {
		if (attachFlag == false) {
			attachFlag = true;

			// Stops an earlier instance's algorithm and its step loop before a fresh instance
			// replaces it.
			if (instance != null) {
				detach(instance.wifiLocationListener);
				instance.wifiLocationListener = null;
				instance = null;
			}

			instance = new WifiLocationManager();

			try{
				instance.wifiLocationListener = locationListener;
				// The algorithm receives this instance and the same listener; it is started before
				// the step thread.
				instance.wifiLocationAlgorithm = new WifiLocationAlgorithm(context, cmsId, instance, locationListener);
				instance.wifiLocationAlgorithm.startLocation();
				instance.startManagerThread();
			} catch (Exception e) {
				e.printStackTrace();
				// Resetting the flag lets a later attach try again.
				attachFlag = false;
			}
		}
	}

	public static void detach(WifiLocationListener locationListener) {
		// Leaves instance in place, so getLastKnownLocation still works; the step thread exits at
		// its next alive check rather than at once.
		if (instance != null) {
			
			if (instance.wifiLocationAlgorithm != null) {
				instance.wifiLocationAlgorithm.stopLocation();
			}
			
			instance.wifiLocationAlgorithm = null;
			
			instance.alive = false;
			
			attachFlag = false;
		}
	}
	
	/**
	 * 销毁WifiLocationManager，定位服务停止
	 */
	@Deprecated
	public static void destroy(WifiLocationListener locationListener) {
		// Unlike detach, this also interrupts managerThread and drops the instance. Like detach,
		// it clears attachFlag so that a later attach starts again.
		if(instance != null) {
			
			if(instance.wifiLocationAlgorithm != null)
				instance.wifiLocationAlgorithm.stopLocation();
			
			instance.wifiLocationAlgorithm = null;
			
			instance.alive = false;
			
			// The interrupt wakes the thread from sleep, and its catch breaks the loop
			// immediately.
			if(instance.managerThread != null)
				instance.managerThread.interrupt();
			
			instance = null;
			attachFlag = false;
		}
	}

	/**
	 * 处理定位算法返回的定位结果，并对其进行判断，最终调用WifiLocationListener 处理
	 * 
	 * 1. 原Location 为空，且 mLocation不为空
	 * 2. 原Location 不为空，且 mLocation与原Location 不相等
	 * 
	 * 3. 通过后，获得Location后进行数据处理
	 * 
	 */
	public void handleLocationData(WifiLocation tmpLocation) {

		// One timestamp serves every threshold comparison below.
		long lLocationTime = System.currentTimeMillis();
		
		// The change check compares with the previous result; location is replaced before the
		// animation step, which starts from the previous segment's end toward tmpLocation.
		boolean bLocationChanged = isLocationChanged(tmpLocation);
		// tmpLocation must be non-null from here on, since the checks below read its coordinates.
		location = tmpLocation;
		
		if(bLocationChanged) {
			// A changed fix restarts the fail timer and re-arms the one-time callbacks.
			lastLocationFailTime = lLocationTime;
			locationFailFlag = false;
			handleLocation(tmpLocation);
			handleLocationMotive(true);
		}	
		
		lLastLocationTime = lLocationTime;
		
		// Example: with a 10000 ms threshold and the last changed fix at t=0, a 0,0 result at
		// t=12000 fires onLocationFail once; later 0,0 results are skipped because the flag is
		// set.
		if (!locationFailFlag && lLocationTime - lastLocationFailTime > getFirstLocationFailTime() && 0.0 == tmpLocation.getLng() && 0.0 == tmpLocation.getLat()) {
			if (null != wifiLocationListener)
				wifiLocationListener.onLocationFail(WifiLocationManager.FAIL_NO_MATCH);
			locationFailFlag = true;
		}

		// Uses getLocationFailTime, the stop threshold. It requires both coordinates to be
		// nonzero, so a result with exactly one zero coordinate matches neither check.
		if (!locationFailFlag && lLocationTime - lastLocationFailTime > getLocationFailTime() && 0.0 != tmpLocation.getLng() && 0.0!= tmpLocation.getLat()) {
			if (null != wifiLocationListener)
				wifiLocationListener.onLocationStop();
			locationFailFlag = true;
		}
	}

	/**
	 * 调用WifiLocationListener
	 * @param wifiLocation
	 */
	private void handleLocation(WifiLocation wifiLocation) {
		// The attach listener is notified first, then each listener in listenerList.
		if(wifiLocationListener != null) {
			wifiLocationListener.onLocationChanged(wifiLocation);
		}	
		for (WifiLocationListener listener : listenerList) {
			listener.onLocationChanged(wifiLocation);
		}
	}
	
	/**
	 * 调用WifiLocationListener，回调动画过渡位置
	 * @param bNewLocation 有新的定位点时为true，否则沿当前线段步进一步
	 */
	private synchronized void handleLocationMotive(boolean bNewLocation) {

		// A new fix picks one of three cases by segment state: no fix yet, one fix only, or a
		// segment already animating.
		if(wifiLocationListener != null && bNewLocation) {
			// First fix: there is no segment yet, so the fix is shown directly, with floor 0 like
			// every animation point.
			if(startStepLocation == null && stopStepLocation == null){
				stopStepLocation = location;
				WifiLocation newLocation = new WifiLocation(stopStepLocation.getLng(), stopStepLocation.getLat(), 0);
				wifiLocationListener.onLocationChangedAnimation(newLocation);
			} else if (startStepLocation == null && stopStepLocation != null){
				startStepLocation = stopStepLocation;
				stopStepLocation = location;
				
				//CheckLocationHop
				double distance = GeoUtils.CalculateSphereDistance(startStepLocation.getLng(), stopStepLocation.getLng(), startStepLocation.getLat(), stopStepLocation.getLat());
				// A hop starts devide_index at the last step, so the marker lands on the new fix
				// in one callback.
				if(distance > AnimationHopDistance)
					devide_index = AnimationDevideValue;
				else
					devide_index = 1;
				
				// Example: with 30 steps and devide_index 1 the point lies 1/30 of the way; with
				// devide_index 30 it is the endpoint.
				double tmpLng = startStepLocation.getLng() + (stopStepLocation.getLng() - startStepLocation.getLng()) * (devide_index * 1.0 / AnimationDevideValue);
				double tmpLat = startStepLocation.getLat() + (stopStepLocation.getLat() - startStepLocation.getLat()) * (devide_index * 1.0 / AnimationDevideValue);
				
				WifiLocation newLocation = new WifiLocation(tmpLng,tmpLat,0);
				
				wifiLocationListener.onLocationChangedAnimation(newLocation);
				// The step thread continues from the next step.
				devide_index++;
			}else {
				
				// Computes the point reached so far on the old segment, the last step shown
				// (devide_index is the next one). That point becomes the start of the new
				// segment, so the marker does not snap back when a fix arrives mid-animation.
				double tmpLng = startStepLocation.getLng() + (stopStepLocation.getLng() - startStepLocation.getLng()) * ((devide_index - 1) * 1.0 / AnimationDevideValue);
				double tmpLat = startStepLocation.getLat() + (stopStepLocation.getLat() - startStepLocation.getLat()) * ((devide_index - 1) * 1.0 / AnimationDevideValue);
				
				// The new segment keeps the old end's floor.
				startStepLocation = new WifiLocation(tmpLng, tmpLat, stopStepLocation.getFloor());
				
				stopStepLocation = location;
				
				//CheckLocationHop
				double distance = GeoUtils.CalculateSphereDistance(startStepLocation.getLng(), stopStepLocation.getLng(), startStepLocation.getLat(), stopStepLocation.getLat());
				if(distance > AnimationHopDistance)
					devide_index = AnimationDevideValue;
				else
					devide_index = 1;
				
				// Emits the new segment's start, where the marker already is. devide_index is not
				// advanced, so the next tick shows step 1, or the endpoint after a hop.
				WifiLocation newLocation = new WifiLocation(tmpLng,tmpLat,0);
				
				wifiLocationListener.onLocationChangedAnimation(newLocation);
			}
		} else if(wifiLocationListener != null) {
			if(startStepLocation != null && stopStepLocation != null){
				// Stops once every step is emitted; 30 steps at 100 ms each span one 3000 ms
				// update interval.
				if(AnimationDevideValue >= devide_index){
					
					double tmpLng = startStepLocation.getLng() + (stopStepLocation.getLng() - startStepLocation.getLng()) * (devide_index * 1.0 / AnimationDevideValue);
					double tmpLat = startStepLocation.getLat() + (stopStepLocation.getLat() - startStepLocation.getLat()) * (devide_index * 1.0 / AnimationDevideValue);
					
					WifiLocation newLocation = new WifiLocation(tmpLng,tmpLat,0);
					
					wifiLocationListener.onLocationChangedAnimation(newLocation);
					devide_index++;
				}
			}
		}
	}
	
	/**
	 * 定位结果判断，如果不符合要求则不回调
	 * 
	 * @param wifiLocation
	 * @return
	 */
	private boolean isLocationChanged(WifiLocation wifiLocation) {
		boolean bLocationChanged = false;

		// A null result never counts as a change.
		if(wifiLocation == null) {
			bLocationChanged = false;
		}
		else {
			// The first result always counts as a change. Later ones count only when
			// WifiLocation.equals says they differ from the stored one.
			if (location == null && wifiLocation != null) {
				bLocationChanged = true;
			}
			if (location != null && !wifiLocation.equals(location)) {
				bLocationChanged = true;
			}
		}

		return bLocationChanged;
	}
	
	/**
	 * 启动动画步进线程，每getLocationUpdateInteval() / AnimationDevideValue毫秒步进一次
	 */
	private void startManagerThread() {
		managerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (alive) {
					handleLocationMotive(false);
					try {
						// Both values are re-read each tick, so setter changes apply on the next
						// sleep. Integer division means AnimationDevideValue must be nonzero, and
						// an interval shorter than it gives a zero sleep.
						Thread.sleep(getLocationUpdateInteval() / AnimationDevideValue);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		managerThread.start();
	}
	
	@Deprecated
	public void requestLocationUpdates(WifiLocationListener listener) {
		// Listeners added here get only onLocationChanged.
		listenerList.add(listener);
	}
	
	@Deprecated
	public void removeUpdates(WifiLocationListener listener) {
		listenerList.remove(listener);
	}

	@Override
	public WifiLocation getLastKnownLocation() {
		// Null until the first result; afterwards it is the latest result, changed or not.
		return location;
	}
	
	/**
	 * 设置用于与网络数据进行比较的定位文件的绝对路径
	 * @param path
	 */
	public static void setLocationDataPath(String path) {
		WifiUtils.setAbsoluteLocationPath(path);
	}
	
	public static void setSqliteDbName(String sqliteDbName) {
		WifiUtils.setSqliteDbName(sqliteDbName);
	}
	
	public static String getSqliteDbName() {
		return WifiUtils.getSqliteDbName();
	}
	
	/**
	 * 获取用于与网络数据进行比较的定位文件的绝对路径
	 * @return path
	 */
	public static String getLocationDataPath() {
		return WifiUtils.getAbsoluteLocationPath();
	}
	
	/**
	 * 获取用于下载定位文件的绝对路径
	 * @return path
	 */
	public static String getSdcardAbsoluteLocationDataPath() {
		return WifiUtils.getSdcardAbsoluteLocationPath();
	}
	
	/**
	 * 获取算法运行周期
	 * @return locationUpdateInteval
	 */
	public static int getLocationUpdateInteval() {
		// Also sets the step thread's period, divided by AnimationDevideValue.
		return locationUpdateInteval;
	}
	
	/**
	 * 设置算法运行周期
	 * @param locationUpdateInteval
	 */
	public static void setLocationUpdateInteval(int locationUpdateInteval) {
		WifiLocationManager.locationUpdateInteval = locationUpdateInteval;
	}
	
	/**
	 * 获取步进参数
	 * @return AnimationDevideValue
	 */
	public static int getAnimationDevideValue() {
		return AnimationDevideValue;
	}
	
	/**
	 * 设置步进参数
	 * @param animationDevideValue
	 */
	public static void setAnimationDevideValue(int animationDevideValue) {
		// Changing this mid-segment rescales the step fraction of the segment in progress.
		WifiLocationManager.AnimationDevideValue = animationDevideValue;
	}
	
	/**
	 * 获取判定跳点阀值
	 * @return AnimationHopDistance
	 */
	public static double getAnimationHopDistance() {
		return AnimationHopDistance;
	}
	
	/**
	 * 设置判定跳点阀值
	 * @param animationHopDistance
	 */
	public static void setAnimationHopDistance(double animationHopDistance) {
		WifiLocationManager.AnimationHopDistance = animationHopDistance;
	}
	
	/**
	 * 是否默认开启僵尸帧处理模式
	 * @return 
	 */
	public static boolean isZombieMode() {
		return WifiLocationAlgorithm.isZombieMode();
	}
	
	/**
	 * 设置默认开启僵尸帧处理模式
	 * @param zombieMode 是否默认开启僵尸帧处理模式
	 */
	public static void setZombieMode(boolean zombieMode) {
		WifiLocationAlgorithm.setZombieMode(zombieMode);
	}
	
	/**
	 * 僵尸帧处理触发次数
	 * @return 
	 */
	public static int getZombieModeStartTime() {
		return WifiLocationAlgorithm.getZombieModeStartTime();
	}
	
	/**
	 * 僵尸帧处理触发次数
	 * @param zombieModeStartTime 僵尸帧处理触发次数
	 */
	public static void setZombieModeStartTime(int zombieModeStartTime) {
		WifiLocationAlgorithm.setZombieModeStartTime(zombieModeStartTime);
	}
	
	/**
	 * 获取内网服务器ip地址
	 * @return InnerWebIpAddress 内网服务器ip地址
	 */
	public static String getInnerWebIpAddress() {
		return VerifyLocationData.getInnerWebIpAddress();
	}
	
	/**
	 * 设置内网服务器ip地址
	 * @param innerWebIpAddress 内网服务器ip地址
	 */
	public static void setInnerWebIpAddress(String innerWebIpAddress) {
		VerifyLocationData.setInnerWebIpAddress(innerWebIpAddress);
	}
	
	/**
	 * 获取内网服务器工程根目录
	 * @return InnerWebRootPath 内网服务器工程根目录
	 */
	public static String getInnerWebRootPath() {
		return VerifyLocationData.getInnerWebRootPath();
	}
	
	/**
	 * 设置内网服务器工程根目录
	 * @param innerWebRootPath 内网服务器工程根目录
	 */
	public static void setInnerWebRootPath(String innerWebRootPath) {
		VerifyLocationData.setInnerWebRootPath(innerWebRootPath);
	}
	
	/**
	 * 获取内网服务器webservice调用参数配置
	 * @return InnerWebParam 内网服务器webservice调用参数
	 */
	public static String getInnerWebParam() {
		return VerifyLocationData.getInnerWebParam();
	}
	
	/**
	 * 设置内网服务器webservice调用参数配置
	 */
	public static void setInnerWebParam(String div, String dip, String dic, String diu) {
		VerifyLocationData.setInnerWebParam(div, dip, dic, diu);
	}
	
	/**
	 * 获取内网服务器webservice调用方法
	 * @return InnerWebRequestAddress 内网服务器webservice调用方法
	 */
	public static String getInnerWebRequestAddress() {
		return VerifyLocationData.getInnerWebRequestAddress();
	}

	public static int getDownloadDataSize() {
		return WifiLocationAlgorithm.getDownloadDataSize();
	}

	public static void setDownloadDataSize(int downloadDataSize) {
		WifiLocationAlgorithm.setDownloadDataSize(downloadDataSize);
	}

	public static int getDownloadMacCount() {
		return WifiLocationAlgorithm.getDownloadMacCount();
	}

	public static void setDownloadMacCount(int downloadMacCount) {
		WifiLocationAlgorithm.setDownloadMacCount(downloadMacCount);
	}

	public static int getLocationFailTime() {
		// Threshold for the onLocationStop check in handleLocationData.
		return WifiLocationAlgorithm.getLocationStopTimeThreshold();
	}

	public static void setLocationFailTime(int locationFailTimeThreshold) {
		WifiLocationAlgorithm.setLocationStopTimeThreshold(locationFailTimeThreshold);
	}

	public static int getFirstLocationFailTime() {
		// Threshold for the onLocationFail (FAIL_NO_MATCH) check in handleLocationData.
		return WifiLocationAlgorithm.getLocationFailTimeThreshold();
	}

	public static void setFirstLocationFailTime(int firstLocationFailTime) {
		WifiLocationAlgorithm.setLocationFailTimeThreshold(firstLocationFailTime);
	}
}
