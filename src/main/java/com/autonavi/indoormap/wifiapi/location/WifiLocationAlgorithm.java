/*
 * Runs Wi-Fi indoor positioning on three background threads that share volatile flags and start
 * one another: a data version check, a map-data download and a periodic location loop.
 * startLocation registers the scan and sensor listeners, initialises the native handler and starts
 * the check thread. Depending on the check result, that thread starts the download and/or location
 * threads. While the check or download is still incomplete, the location loop restarts them on
 * later cycles. The native calls in the location loop, the download loop and stopLocation hold one
 * lock. Static settings tune thresholds and zombie mode for every instance.
 */
package com.autonavi.indoormap.wifiapi.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.telephony.TelephonyManager;

import com.autonavi.indoormap.wifiapi.VerifyLocationData;
import com.autonavi.indoormap.wifiapi.WifiLocation;
import com.autonavi.indoormap.wifiapi.WifiLocationManager;
import com.autonavi.indoormap.wifiapi.http.HttpMacSliceDownloader;
import com.autonavi.indoormap.wifiapi.sqlite.WifiLocationDBHelper;
import com.autonavi.indoormap.wifiapi.util.JniWifiLocationHandler;
import com.autonavi.indoormap.wifiapi.util.WifiLocationListener;

import java.io.BufferedWriter;
import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/******************************************************************************************
 * 定位算法类，封装了周期执行定位算法以及确定何时退出的逻辑
 *****************************************************************************************/
public class WifiLocationAlgorithm
{
	private BufferedWriter filebuffer;
	private String TAG = "WifiLocationAlgorithmBridge";
	/**
	 * Serialises the native location, download and stop calls made from the worker threads and
	 * from stopLocation.
	 */
	Lock lock  = new ReentrantLock();//锁
	private Context context = null;
	private WifiLocationDBHelper dbHelper = null;//数据库
	private WifiLocationManager manager = null;
	private WifiLocationListener wifiLocationListener = null;
	private WifiScanResultListener wsr = null;
	private AccOrgEventListener aoe = null;
	private String strCmsId = null;
	private String strImei = null;
	
	private WifiLocation lastWifiLocation = null;
	/**
	 * Starts at 0, so a first fix on floor 0 records no floor-change time, while a fix on any
	 * other floor does.
	 */
	private byte lastFloor = 0;
	
	/**
	 * Both flags are reset by startLocation; locationFailure makes the fail callback fire at most
	 * once per start.
	 */
	private boolean locationSuccess = false;
	private boolean locationFailure = false;
	private long locationStartTime = 0;
	/**
	 * Refreshed only when a fix differs from the previous one, so it marks the last movement
	 * rather than the last fix.
	 */
	private long lastLocationSuccessTime = 0;
	
	private VerifyLocationData verify = null;
	private HttpMacSliceDownloader downloader = null;

	/**
	 * Volatile because these are written by one thread and read by the others.
	 */
	private volatile boolean locationFlag = false;
	private volatile boolean downloadCompleteFlag = false;
	private volatile boolean checkCompleteFlag = false;
	
	/**
	 * A null field means that task is not running; each runnable clears its own field on exit so
	 * another thread may start it again.
	 */
	private volatile Thread checkVersionThread = null;
	private volatile Thread downloadThread = null;
	private volatile Thread locationThread = null;

	//pub start
	private static int downloadDataSize = 65;//下载长度
	private static int downloadMacCount = 100;
	/**
	 * Both thresholds are milliseconds compared against differences of System.currentTimeMillis().
	 */
	private static int locationFailTimeThreshold = 10000;
	private static int locationStopTimeThreshold = 10000;//定位停止时间
	private static boolean auxiliaryPoint = false;
	public static int getDownloadDataSize()
	{
		return downloadDataSize;
	}

	public static void setDownloadDataSize(int downloadDataSize)
	{
		WifiLocationAlgorithm.downloadDataSize = downloadDataSize;
	}

	public static int getDownloadMacCount()
	{
		return downloadMacCount;
	}

	public static void setDownloadMacCount(int downloadMacCount)
	{
		WifiLocationAlgorithm.downloadMacCount = downloadMacCount;
	}

	public static int getLocationFailTimeThreshold()
	{
		return locationFailTimeThreshold;
	}

	public static void setLocationFailTimeThreshold(int locationFailTimeThreshold)
	{
		WifiLocationAlgorithm.locationFailTimeThreshold = locationFailTimeThreshold;
	}

	public static int getLocationStopTimeThreshold()
	{
		return locationStopTimeThreshold;
	}

	public static void setLocationStopTimeThreshold(int locationStopTimeThreshold)
	{
		WifiLocationAlgorithm.locationStopTimeThreshold = locationStopTimeThreshold;
	}

	//zombie模式，即用户未移动时，不回调新的定位点
	private static boolean zombieMode = false;
	private static int zombieModeStartTime = 15000;
	public static boolean isZombieMode()
	{
		return zombieMode;
	}

	public static void setZombieMode(boolean zombieMode)
	{
		WifiLocationAlgorithm.zombieMode = zombieMode;
	}

	public static int getZombieModeStartTime()
	{
		return zombieModeStartTime;
	}

	public static void setZombieModeStartTime(int zombieModeStartTime)
	{
		// Negative values clamp to zero, e.g. -500 is stored as 0.
		if(zombieModeStartTime < 0){
			WifiLocationAlgorithm.zombieModeStartTime = 0;
		}else{
			WifiLocationAlgorithm.zombieModeStartTime = zombieModeStartTime;
		}
	}

	/**
	 * Writes the static zombieMode, so it affects every instance; aoe must already exist, which
	 * the constructor ensures.
	 */
	public void setZombieMode(boolean bSupport, int iTime )
	{
		aoe.setDetectActionTime(iTime);
		zombieMode = bSupport;
	}

	//是否使用补点
	public static boolean isAuxiliaryPoint()
	{
		return auxiliaryPoint;
	}
	public static void setAuxiliaryPoint(boolean auxiliaryPoint)
	{
		WifiLocationAlgorithm.auxiliaryPoint = auxiliaryPoint;
	}
	//pub end
	
	//wifi定位循环线程
	private final Runnable locationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			locationStartTime = System.currentTimeMillis();
			
			while( locationFlag )
			{
				// Fires on every cycle while the result has not changed for longer than the stop
				// threshold, e.g. after 10000 ms with the same position.
				if( true == locationSuccess && System.currentTimeMillis( ) - lastLocationSuccessTime > locationStopTimeThreshold )
				{
					wifiLocationListener.onLocationStop( );
				}
				// Fires once when no fix has been produced within the fail threshold, measured
				// from the start of the loop.
				if( false == locationFailure && false == locationSuccess && System.currentTimeMillis( ) - locationStartTime > locationFailTimeThreshold )
				{
					locationFailure = true;
					wifiLocationListener.onLocationFail(WifiLocationManager.FAIL_NO_MATCH);
				}
				//需优化
				wsr.getCurrentWifiArray( );
				
				byte[] location = null;
				
				byte hasPressure = 0;
				
				if( true == aoe.hasPressure( ) )
				{
					hasPressure = 1;
				}
				
				// A null mean list skips the native call, so location stays null and this cycle
				// yields no fix.
				byte[] wifilist = wsr.getWifiResultMeanListArray(  );
				if(wifilist != null)
				{
					lock.lock( );
					location = JniWifiLocationHandler.location( strCmsId, wifilist, hasPressure, aoe.getLastChangedFloorCount( ), aoe.getLastChangedFloorTime( ) );
					lock.unlock( );
				}
				//判断是否定位成功
				if( location != null && 13 <= location.length )
				{
					// The native result holds big-endian fields: longitude in bytes 0-3, latitude
					// in 4-7, floor in byte 8 and accuracy in 9-12. Coordinates are scaled by a
					// million, e.g. 116397000 becomes 116.397.
					int longitude = WifiUtils.byteToIntBigEndian( location, 0 );
					int latitude = WifiUtils.byteToIntBigEndian( location, 4 );
					byte floor =  location[8];
					int accuracy = WifiUtils.byteToIntBigEndian( location, 9 );
					
					// A zero longitude or latitude is treated as no fix, so no state changes.
					if( 0 != longitude  && 0 != latitude)
					{
						if( lastFloor != floor )
						{
							lastFloor = floor;
							aoe.setLastChangedFloorTime( System.currentTimeMillis( ) );
						}
						
						//回调定位点
						WifiLocation wifiLocation = new WifiLocation(longitude / 1000000.0, latitude / 1000000.0, floor, accuracy, 0.0F, aoe.getSensorAngle( ));
						// In zombie mode, a fix reaches the manager only while walking or for the
						// first fix. lastWifiLocation is still updated below.
						if( false == zombieMode || true == aoe.isWalking( ) || null == lastWifiLocation )
						{
							manager.handleLocationData( wifiLocation );
						}
						
						//判断是否与前一次定位结果不同
						if( null == lastWifiLocation || false == lastWifiLocation.equals(wifiLocation) )
						{
							// Uses WifiLocation.equals, so an identical position does not push
							// back the stop timeout.
							lastLocationSuccessTime = System.currentTimeMillis( );
						}
						locationSuccess = true;
						lastWifiLocation = wifiLocation;
					}
				}

				// Re-checked after the native call so that a stop during this cycle exits without
				// starting threads or sleeping.
				if( true == locationFlag )
				{
					// The check must finish before a download is tried; each is started only if
					// its thread field is null.
					if( false == checkCompleteFlag )
					{
						if( null == checkVersionThread )
						{
							checkVersionThread = new Thread(checkVersionRunnable);
							checkVersionThread.start();
						}
					}
					else if( false == downloadCompleteFlag )
					{
						if( null == downloadThread )
						{
							downloadThread = new Thread(downloadRunnable);
							downloadThread.start();
						}
					}
					try
					{
						// An interrupt from stopLocation is only printed; the loop then exits on
						// the cleared flag.
						Thread.sleep(WifiLocationManager.getLocationUpdateInteval());
					}
					catch (Exception e)
					{
						e.printStackTrace( );
					}
				}
				else
				{
					break;
				}
			}
			
			// Clearing the field lets the check thread start a fresh location loop later.
			locationThread = null;
		}
	};
	
	//wifi数据下载循环线程
	private final Runnable downloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			int iResult = -1;
			
			// The raw scan list is reused below to build the list array for the native call.
			List<ScanResult> scaned = wsr.getCurrentWifiArray( );
			
			lock.lock( );
			byte[] downloadJointArrayResult = JniWifiLocationHandler.getDownloadJointArray( strCmsId, wsr.getWifiResultListArray(scaned, 0), downloadDataSize, downloadMacCount);
			lock.unlock( );
			
			int onlineVersion = 0;
			
			if(downloadJointArrayResult != null)
			{
				// The first four bytes hold the online version. Zero means no scanned access point
				// is in the map library, so this exits without setting downloadCompleteFlag, and
				// clears its field so that the location loop starts a new download later.
				onlineVersion = WifiUtils.byteToIntBigEndian( downloadJointArrayResult, 0);
				if( 0 == onlineVersion )
				{
					//如果未扫描到地图库中的wifi，则直接退出
					downloadThread = null;
					return;
				}
			}
			
			while( locationFlag )//如果在用，那就会一直重复执行。
			{
				scaned = wsr.getCurrentWifiArray( );
				
				// Also reached when the first joint array was null: onlineVersion stays 0, the
				// loop breaks and the download is still marked complete.
				if( 0 == onlineVersion )
				{
					break;
				}
				
				byte[] dataArray = null;
				
				// If a later native call returns null, no download is made and dataArray stays
				// null, which leads to downloadFailure.
				if( null != downloadJointArrayResult )
				{
					onlineVersion = WifiUtils.byteToIntBigEndian( downloadJointArrayResult, 0);

					if( 0 == onlineVersion )
					{
						break;
					}
					
					dataArray = downloader.downloadMacSliceData( context, strCmsId, downloadJointArrayResult, scaned );
				}
				
				// Bytes 4-7 of the downloaded data hold the result code. iResult keeps its
				// previous value when the array is null or shorter than 8 bytes.
				if( dataArray != null && dataArray.length >= 8)
				{
					iResult = WifiUtils.byteToIntBigEndian( dataArray, 4 );
				}

				scaned = wsr.getCurrentWifiArray( );
				
				if( true == locationFlag )
				{
					// A null array or a zero code reports failure; otherwise the slice is handed
					// to the native side. Either call returns the next joint array, whose leading
					// version ends the loop when it reads 0.
					if( null == dataArray || 0 == iResult )
					{
						lock.lock( );
						downloadJointArrayResult = JniWifiLocationHandler.downloadFailure( strCmsId,  wsr.getWifiResultListArray(scaned, 0) );
						lock.unlock( );
					}
					else
					{
						lock.lock( );
						downloadJointArrayResult = JniWifiLocationHandler.downloadComplete( strCmsId,  dataArray, wsr.getWifiResultListArray(scaned, 0) );
						lock.unlock( );
					}
					
					try
					{
						// Waits 500 ms between slice requests.
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					break;
				}
				
			}
			
			// Reached when the version reads 0 or the flag is cleared; it stops the location loop
			// from starting another download.
			downloadCompleteFlag = true;
			downloadThread = null;
		}
	};
	//wifi数据version校验循环线程，数据校验通过后退出并启动定位和数据下载线程
	private final Runnable checkVersionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{				
				//获取校验检查信息
				byte[] checkvInfo =  JniWifiLocationHandler.getCheckVersionInfo( strCmsId );

				// Bytes 0-3 of the check info hold the local version; bytes 4, 5 and 7 go to the
				// verify request, and byte 6 is tested below.
				int localVersion = WifiUtils.byteToIntBigEndian( checkvInfo, 0);
				
				//调用数据校验接口获取校验信息
				byte[] checkvResultInfo = downloader.verifyWifiLocationData( context, strCmsId, localVersion, checkvInfo[4], checkvInfo[5], checkvInfo[7]);

				// The verify reply holds a result byte, then the online version in bytes 1-4.
				byte result = checkvResultInfo[0];
				
				int onlineVersion = WifiUtils.byteToIntBigEndian( checkvResultInfo, 1);
				
				//校验失败
				if( 0 == result )
				{
					// checkCompleteFlag stays false here, so the location loop, started here if it
					// is not running, starts a new check on a later cycle.
					JniWifiLocationHandler.updateCheckVersion( strCmsId, checkvResultInfo );
					if( null == locationThread )
					{
						locationThread = new Thread(locationRunnable);
						locationThread.start();
					}
					checkVersionThread = null;
				}
				//校验成功，开始轮循定位
				else
				{
					checkCompleteFlag = true;
					
					// A stop during the request exits here without starting any thread.
					if( false == locationFlag )
					{
						checkVersionThread = null;
						return;
					}
					
					//启动定位线程
						if(checkvInfo[6] != 0 && localVersion == onlineVersion )
						{
							// Only when byte 6 is non-zero and the versions match does location
							// start without a download.
							if( null == locationThread )
							{
								locationThread = new Thread(locationRunnable);
								locationThread.start();
							}
						}
						else
						{
							//更新
							if( localVersion != onlineVersion )
							{
								// The native check info is updated only when the online version
								// differs.
								JniWifiLocationHandler.updateCheckVersion( strCmsId, checkvResultInfo );
							}
							
							//启动标志位为false进行下载
							if( null == downloadThread )
							{
								downloadThread = new Thread(downloadRunnable);
								downloadThread.start();
							}
							
							//sleep
							try
							{
								// Delays the location loop by 1000 ms after the download thread
								// starts.
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							if( null == locationThread )
							{
								locationThread = new Thread(locationRunnable);
								locationThread.start();
							}
						}
				}
			}
			catch(Exception e)
			{
				// Covers failures such as short or null reply arrays. The location loop still
				// starts, and checkCompleteFlag stays false, so the loop retries the check.
				e.printStackTrace( );
				if( null == locationThread )
				{
					locationThread = new Thread(locationRunnable);
					locationThread.start();
				}
			}
			// Cleared on every path, so the location loop can start a new check.
			checkVersionThread = null;
		}
	};
	
	//构造
	public WifiLocationAlgorithm( Context context, String cmsId, WifiLocationManager manager, WifiLocationListener wifiLocationListener )
	{
		// The listeners are created here but only registered in startLocation.
		this.context = context;
		//wifi数据校验与下载类
		downloader = new HttpMacSliceDownloader();
		this.strCmsId = cmsId;
		this.manager = manager;
		this.wifiLocationListener = wifiLocationListener;
		
		//wifi扫描接收监听类
		wsr = new WifiScanResultListener( null, context);
		
		//方向传感器监听，计算角速度与电梯电梯判断，气压传感器监听
		aoe = new AccOrgEventListener( null, context);
		
		//获取IMEI号
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The device id is read only when the telephony service is available.
		if (tm != null)
		{
			strImei = tm.getDeviceId();
		}
	}
	
	//开始定位
	public boolean startLocation()
	{
		// When wifiConnect fails, the flag stays set and the listeners stay registered, but no
		// thread starts and false is returned.
		boolean result = true;
		
		//定位标志位置为true
		this.locationFlag = true;
		//清除上次定位的结果与校验、下载状态
		locationSuccess = false;
		locationFailure = false;
		checkCompleteFlag = false;
		downloadCompleteFlag = false;
		
		//启动wifi扫描接收监听与方向传感器监听
		wsr.registerListener( );
		aoe.registerListener( );
		
		//启动wifi
		result = wsr.wifiConnect();
		if(result == true)
		{		
			//建立wifi数据存储目录
			File fSqlitePath = new File( WifiUtils.getSdcardAbsoluteLocationPath( ) );
			
			if( false == fSqlitePath.exists() )
			{
				fSqlitePath.mkdirs( );
			}

			// Reapplies the static zombie settings to the sensor listener on each start.
			setZombieMode(zombieMode, zombieModeStartTime);//重置
			//初始化定位相关参数
			JniWifiLocationHandler.initLocationParam( strCmsId ,WifiUtils.getSdcardAbsoluteLocationPath( ), WifiUtils.getSqliteDbName( ), auxiliaryPoint);
			//开始定位
			JniWifiLocationHandler.startLocation( strCmsId);
			
			//启动wifi数据校验线程
			checkVersionThread = new Thread(checkVersionRunnable);
			// The check thread drives everything else: it starts the download and location
			// threads.
			checkVersionThread.start();

		}
		
		return result;
	}
	
	//停止定位
	public void stopLocation()
	{
		// The flag is cleared first, so each loop exits at its next check even if the interrupt
		// arrives outside a sleep.
		this.locationFlag = false;
		
		if( null != checkVersionThread )
		{
			checkVersionThread.interrupt();
			checkVersionThread = null;
		}
		
		if( null != downloadThread )
		{
			downloadThread.interrupt();
			downloadThread = null;
		}
		
		if( null != locationThread )
		{
			locationThread.interrupt();
			locationThread = null;
		}
		
		// Taking the lock makes the stop wait for a native location or download call already in
		// progress.
		lock.lock( );
		JniWifiLocationHandler.stopLocation( strCmsId );
		lock.unlock( );
		
		wsr.unregisterListener( );
		aoe.unregisterListener( );
		
	}
	
}
