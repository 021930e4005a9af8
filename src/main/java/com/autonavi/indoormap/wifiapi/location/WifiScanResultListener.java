/*
 * Polls Wi-Fi scans on a background thread, keeps a cache of scan snapshots that differ from the
 * one before, and packs access points into a byte array holding a 4-byte count and then 6 MAC
 * bytes plus one RSSI byte per entry. registerListener must run first, because wifiConnect is the
 * only place wifiManager is set, and getCurrentWifiArray returns null without it. The scan thread
 * and getWifiResultMeanListArray share arrWifiList under the instance lock. The mean method
 * averages each BSSID's level across the cached snapshots, sorts the result and clears the cache.
 * isWifiChanged keeps its own last scan in arrWifi, separate from that cache.
 */
package com.autonavi.indoormap.wifiapi.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import org.apache.mina.core.buffer.IoBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiScanResultListener
{
    private final static String TAG = "WifiScanResultListener";
    /**
     * A hotspot at or below this level in dBm is cut only once the five strongest have been kept.
     */
    private final static int RSSI_FILTER_VALUE = -90;
    private final static int FREQ = 10;
    private final static int WIFI_LIST_MIN_LENGTH = 5;
    private final static int WIFI_LIST_MAX_LENGTH = 100;
    private Handler handlerWifiChange;
    private Context mContext;
    private WifiManager wifiManager;
    /**
     * Last scan stored by isWifiChanged; it is also the payload that sendMessage posts.
     */
    private List<ScanResult> arrWifi;
    /**
     * Snapshots appended by the scan thread and drained by the mean methods; every access holds
     * the lock on this instance.
     */
    private List<List<ScanResult>> arrWifiList;

    private Thread wifiScanThread = null;
    /**
     * Milliseconds slept before each poll, so one poll takes this long plus the time of the scan
     * itself.
     */
    private int wifiScanIntervalTime = 300;
    public  boolean isRunnable = false;
    
    Runnable runnable_refresh = new Runnable() {
        @Override
        public void run() 
        {
            // The flag is checked once per pass; the interrupt sent by unregisterListener wakes
            // the sleep so the loop can see the flag cleared.
            while(isRunnable) 
            {
                try {
                    Thread.sleep(wifiScanIntervalTime);
                    
                    // The scan runs outside the lock, so a reader of the mean is not blocked while
                    // the device scans.
                    List<ScanResult> arrWifiTemp = getCurrentWifiArray();
                    
                    // 与外部类的synchronized方法共用同一把锁
                    synchronized (WifiScanResultListener.this) {
                        
                        // Null and empty scans are never stored, so every cached snapshot has at
                        // least one entry; continue also releases the lock.
                        if(arrWifiList == null || arrWifiTemp == null || arrWifiTemp.size() == 0) {
                            continue;
                        }
                        else if (arrWifiList.size() == 0) {
                            arrWifiList.add(arrWifiTemp);
                        } else {
                            List<ScanResult> lastArrWifi = arrWifiList.get(arrWifiList.size()-1);
                            if(lastArrWifi != null && 
                               lastArrWifi.size() != 0 && 
                               lastArrWifi.size() != arrWifiTemp.size()) {
                                arrWifiList.add(arrWifiTemp);
                            } else {
                                // Same length: entries are compared position by position. With
                                // last [A:-50, B:-60] and new [A:-50, B:-61], the level at index 1
                                // differs and the new snapshot is appended. An identical repeat of
                                // cached results is not counted again in the mean.
                                for(int i = 0; i < arrWifiTemp.size(); i ++) {
                                    if(!lastArrWifi.get(i).BSSID.equals(arrWifiTemp.get(i).BSSID) ||
                                       lastArrWifi.get(i).level != arrWifiTemp.get(i).level) {
                                        arrWifiList.add(arrWifiTemp);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * The cache starts empty, so the mean method falls back to a single fresh scan until the
     * thread adds snapshots.
     */
    public WifiScanResultListener(Handler handlerWifiChange, Context context) {
        mContext = context;
        this.handlerWifiChange = handlerWifiChange;
        arrWifiList = new ArrayList<List<ScanResult>>();
    }
    /**
     * The thread starts only if Wi-Fi is on or the enable request succeeds. Each call starts a new
     * thread, and all of them write to the same cache.
     */
    public void registerListener()
    {
        if (wifiConnect()) {
            isRunnable = true;
            // 启动波段扫描线程
            wifiScanThread = new Thread(runnable_refresh);
            wifiScanThread.start();
        }
    }
    
    /**
     * The cache is left as it is, so a later mean call still uses the snapshots gathered so far.
     */
    public void unregisterListener()
    {
        isRunnable = false;
        if(wifiScanThread != null)
            wifiScanThread.interrupt();
    }
    
    /**
     * A scan with fewer than two hotspots returns false and leaves arrWifi unchanged. Otherwise
     * the method returns true on the first call, or when the size or any BSSID or level at the
     * same index differs, and the new scan replaces arrWifi.
     */
    public boolean isWifiChanged()
    {
        boolean bRes = false;
        List<ScanResult> arrWifiTemp = getCurrentWifiArray();
        if(arrWifiTemp != null && arrWifiTemp.size() > 1) {
            if(arrWifi == null) {
                arrWifi = arrWifiTemp;
                bRes = true;
                return bRes;
            }
            if(arrWifi.size() < 1) {
                arrWifi = arrWifiTemp;
                bRes = true;
                return bRes;
            }
            if(arrWifi.size() != arrWifiTemp.size()) {
                arrWifi = arrWifiTemp;
                bRes = true;
                return bRes;
            } else {
                for(int i = 0; i < arrWifiTemp.size(); i ++) {
                    if(!arrWifi.get(i).BSSID.equals(arrWifiTemp.get(i).BSSID) ||
                       arrWifi.get(i).level != arrWifiTemp.get(i).level) {
                        arrWifi = arrWifiTemp;
                        bRes = true;
                        break;
                    }
                }
            }
        }
        
        return bRes;
    }
    
    /**
     * Posts arrWifi, the list last stored by isWifiChanged, to the handler given to the
     * constructor.
     */
    private void sendMessage(int iWhat) {
        Message message = new Message();
        message.what = iWhat;
        message.obj = arrWifi;
        handlerWifiChange.sendMessage(message);
    }
    
    /**
     * A null context returns false and leaves wifiManager unset. If Wi-Fi is not already enabled,
     * the result is what setWifiEnabled(true) reports for the request.
     */
    public boolean wifiConnect() {
        
        boolean bRes = false;
        if(mContext == null)
            return bRes;
        
        // 取得WifiManager对象 
        wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); 
        // 如果wifi未打开，打开WIFI 
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) { 
            bRes = true;
        } else {
            bRes = wifiManager.setWifiEnabled(true); 
        }
        return bRes;
    }
    

    /**
     * 获取当前扫描到的wifi波段
     * @return WIFI波段列表
     */
    public List<ScanResult> getCurrentWifiArray() {
        // Returns null when there is no manager or startScan returns false. Otherwise it reads the
        // results the system currently holds.
        List<ScanResult> listRes = new ArrayList<ScanResult>();
        List<ScanResult> list = null;
        
        // scan wifi hotspots if wifi is enabled
        if (wifiManager != null && wifiManager.startScan()) 
        {
            list = wifiManager.getScanResults();
        }
        
        if (list != null) {   
            for (int i = 0; i < list.size(); i++) 
            {
                ScanResult sr = list.get(i);
                if (sr.SSID == null || sr.SSID.length() == 0) {
                    // 空SSID用占位名称代替
                    sr.SSID = "@anonymous{null";
                }
                // 跳过点对点(ad-hoc)网络
                if(!sr.capabilities.contains("[IBSS]")) {
                    listRes.add(sr);
                }
            }
            
            // The cut below keeps a prefix of this sorted order, so which hotspots survive depends
            // on SortByRSSI.
            Collections.sort(listRes, new SortByRSSI());
            
            // keep at least WIFI_LIST_MIN_LENGTH hotspots, then drop those not above RSSI_FILTER_VALUE
            for(int i = 0; i < listRes.size(); i ++) {
                // Example levels [-40,-55,-70,-85,-88,-92,-95]: index 5 is the first index of at
                // least 5 with a level of -90 or lower, so the list is cut to 5. A weak hotspot at
                // index 3 stays, and everything after the cut point goes whatever its level.
                if (listRes.get(i).level <= RSSI_FILTER_VALUE && i >= WIFI_LIST_MIN_LENGTH) {
                    while(listRes.size() > i) {
                        listRes.remove(i);
                    }
                    break;
                }
            }
            
            // max length of wifi select equals WIFI_LIST_MAX_LENGTH
            while (listRes.size() > WIFI_LIST_MAX_LENGTH) {
                // Removing index 100 repeatedly trims the tail until exactly 100 entries remain.
                listRes.remove(WIFI_LIST_MAX_LENGTH);
            }
            
            return listRes;
            
        }
        else {
            // Null means no scan was read; an empty list means a scan was read but no entries were
            // kept.
            return null;
        }
    }
     
    /**
     * 从获取的wifi波段列表中取得数据，包装返回为特定格式的byte数组
     * @param srList wifi波段列表
     * @param flag 为1时额外拼接可读文本，不影响返回结果
     * @return 返回打包后的byte数组
     */
    public byte[] getWifiResultListArray(List<ScanResult> srList, int flag) {
        // Returns null for a null list or on any exception. The text built when flag is 1 is never
        // returned. For 3 hotspots the result is 4 + 3*7 = 25 bytes, with the count written in the
        // buffer's default big-endian order.
        byte[] bs = null;
        IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
        
        if(srList != null) {
            try 
            {
                ioBuffer.putInt(srList.size());  
                
                String sRes = "";
                for (ScanResult sr : srList) {
                    ioBuffer.put(WifiUtils.getMacBytes(sr.BSSID));
                    //filter to byte
                    ioBuffer.put((byte)sr.level);
                    if(flag == 1) {
                        sRes += "MAC：" + sr.BSSID + ", rssi：" + sr.level + "\n";
                    }
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                return bs;
            }
            
            // flip sets the limit to the bytes written; copyOf drops the unused tail of the
            // auto-expanded backing array.
            ioBuffer.flip();
            bs = Arrays.copyOf(ioBuffer.array(), ioBuffer.limit());
        }
        
        return bs;
    }
    
    /**
     * 从缓存中取出一串列表，对应n次wifi波段扫描结果，按BSSID为key
     * 对rssi字段求平均，得到最终结果
     * @return 按平均rssi降序打包后的byte数组
     */
    public synchronized byte[] getWifiResultMeanListArray() { 
        IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
        byte[] bs;
        // With nothing cached, the result is one fresh scan packed without averaging, and it may
        // be null.
        if(arrWifiList == null || arrWifiList.size() == 0) {
            bs = getWifiResultListArray(getCurrentWifiArray(), 0);
            return bs;
        } else {
            try {
                // Sums per BSSID across snapshots. With A at -61 and -64 the sum is -125 and the
                // count 2; integer division truncates toward zero, so the mean is -62.
                Map<String, RssiCount> wifiResultMeanMap = new HashMap<String, RssiCount>();
                RssiCount rc;  
                
                for(List<ScanResult> srList : arrWifiList) {
                    for (ScanResult sr : srList) {
                        rc = wifiResultMeanMap.get(sr.BSSID);
                        if(rc == null) {
                            RssiCount rc1 = new RssiCount(sr.level, 1);
                            wifiResultMeanMap.put(sr.BSSID, rc1);
                        } else {
                            rc.rssiSum += sr.level;
                            rc.count ++; 
                        }
                    }
                }
                List<RssiCount> rssiCountList = new ArrayList<RssiCount>();
                // The count is the number of distinct BSSIDs, not the number of snapshots.
                ioBuffer.putInt(wifiResultMeanMap.size());  
                for (Map.Entry<String, RssiCount> entry : wifiResultMeanMap.entrySet()) {
                    entry.getValue().rssi = (byte) (entry.getValue().rssiSum / 
                                                    entry.getValue().count);
                    entry.getValue().macAddr = entry.getKey();
                    rssiCountList.add(entry.getValue());
                }
                // This empty instance serves only as the comparator, ordering by the averaged rssi
                // byte, strongest first.
                Collections.sort(rssiCountList, new RssiCount());
                for (RssiCount tmpRc : rssiCountList) {
                    ioBuffer.put(WifiUtils.getMacBytes(tmpRc.macAddr));
                    ioBuffer.put(tmpRc.rssi);
                }
                ioBuffer.flip();
                // 清空之前缓存的数据结果
                arrWifiList.clear();
            } catch (Exception e) {
                e.printStackTrace();
                // error recovery
                arrWifiList.clear();
                bs = getWifiResultListArray(getCurrentWifiArray(), 0);
                return bs;
            }
            
            bs = Arrays.copyOf(ioBuffer.array(), ioBuffer.limit());
        }
        return bs;
    }
    
    /**
     * 从缓存中取出一串列表，对应n次wifi波段扫描结果，按BSSID为key
     * 对rssi字段求平均，得到最终结果
     * @return 打包后的byte数组
     */
    public synchronized byte[] getWifiResultMeanListArrayBakeup() { 
        IoBuffer ioBuffer = IoBuffer.allocate(100).setAutoExpand(true);
        if(arrWifiList == null || arrWifiList.size() == 0) {
            return getWifiResultListArray(getCurrentWifiArray(), 0);
        } else {
            Map<String, RssiCount> wifiResultMeanMap = new HashMap<String, RssiCount>();
            RssiCount rc;  
            
            for(List<ScanResult> srList : arrWifiList) {
                for (ScanResult sr : srList) {
                    rc = wifiResultMeanMap.get(sr.BSSID);
                    if(rc == null) {
                        RssiCount rc1 = new RssiCount(sr.level, 1);
                        wifiResultMeanMap.put(sr.BSSID, rc1);
                    } else {
                        rc.rssiSum += sr.level;
                        rc.count ++; 
                    }
                }
            }
            ioBuffer.putInt(wifiResultMeanMap.size());  
            for (Map.Entry<String, RssiCount> entry : wifiResultMeanMap.entrySet()) {
                ioBuffer.put(WifiUtils.getMacBytes(entry.getKey()));
                ioBuffer.put((byte) (entry.getValue().rssiSum / entry.getValue().count));
            }
            ioBuffer.flip();
            // 清空之前缓存的数据结果
            arrWifiList.clear();
            return Arrays.copyOf(ioBuffer.array(), ioBuffer.limit());
        }
    }
    
    /**
     * Holds a running sum and count per BSSID. rssi and macAddr are filled in only after
     * averaging, and the comparator reads rssi.
     */
    private static class RssiCount implements Comparator {
        
        public String macAddr;
        public byte rssi;
        public int rssiSum;
        public int count;
        public RssiCount() {
        }
        public RssiCount(int rssi, int count) {
            this.rssiSum = rssi;
            this.count = count;
        }
        public RssiCount(String macAddr, int rssiSum, int count) {
            this.rssiSum = rssiSum;
            this.count = count;
        }
        /**
         * Sorts descending, so -50 comes before -70; equal rssi values compare as 0.
         */
        @Override
        public int compare(Object object1, Object object2) {
            int iRes = 0;
            RssiCount rc1 = (RssiCount) object1;
            RssiCount rc2 = (RssiCount) object2;  
            if (rc1.rssi > rc2.rssi) {  
                iRes = -1;  
            } else if(rc1.rssi == rc2.rssi){
                iRes =  0;  
            } else {
                iRes =  1;  
            }
            return iRes;  
        }
    }
    
    public static class ScanRS {
        
        public String macAddr;
        public String ssid;
        public String tmp;
        public int rssi;
        public ScanRS(String mac, String ssid, String tmp, int rssi) {
            this.macAddr = mac;
            this.ssid = ssid;
            this.tmp = tmp;
            this.rssi = rssi;
        }
    }
}
