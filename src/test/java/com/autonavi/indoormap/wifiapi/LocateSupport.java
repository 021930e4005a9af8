/*
 * Helpers shared by the Robolectric tests: start a LocationDataServer over a survey CSV on a free
 * port and point WifiLocationManager at it, turn the survey's lines at one point into a Wi-Fi scan
 * for the WifiManager shadow, add sensors and push readings to them, poll for conditions, and
 * measure metres to a point. Recorder keeps every listener callback in lists that the tests read
 * while callbacks keep arriving.
 */
package com.autonavi.indoormap.wifiapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.autonavi.indoormap.wifiapi.util.WifiLocationListener;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import server.LocationDataServer;

/** What the tests share: the stand-in server, the phone's scans and a listener that records. */
public class LocateSupport {

	public static final String BUILDING = "B0001";

	/** Starts the stand-in on a free port and points the library at it. */
	public static HttpServer startServer() throws Exception {
		// A relative path, so the tests must run from the directory that holds stubs.
		return startServer(Paths.get("stubs/survey.csv"));
	}

	public static HttpServer startServer(Path survey) throws Exception {
		// Port 0 lets the system choose; the chosen port is read back for the address.
		HttpServer server = LocationDataServer.start(survey, 0);
		WifiLocationManager.setInnerWebIpAddress("127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return app;
	}

	/** The survey's lines at a point ("lng,lat,floor") as a scan: "mac/rssi" each. */
	public static String[] surveyScan(String point) throws Exception {
		List<String> scan = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/survey.csv"))) {
			String[] f = line.split(",");
			// Only six-field lines are survey rows, with lng, lat, floor, mac and rssi in fields 1
			// to 5; the point must match the text exactly, such as "116.300000,39.980000,1".
			if (f.length == 6 && (f[1] + "," + f[2] + "," + f[3]).equals(point)) {
				scan.add(f[4] + "/" + f[5]);
			}
		}
		return scan.toArray(new String[0]);
	}

	/** Gives the WifiManager shadow a scan of "mac/rssi[/capabilities]" entries. */
	public static void setScan(String... entries) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String entry : entries) {
			String[] f = entry.split("/");
			ScanResult sr = new ScanResult();
			sr.BSSID = f[0];
			// SSIDs are numbered ap0, ap1 in entry order, and capabilities fall back to [ESS] when
			// an entry has no third field.
			sr.SSID = "ap" + results.size();
			sr.level = Integer.parseInt(f[1]);
			sr.capabilities = f.length > 2 ? f[2] : "[ESS]";
			results.add(sr);
		}
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(results);
	}

	/** Gives the phone a sensor of this type; the library registers for it at attach. */
	public static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	public static void sendSensor(Sensor sensor, float... values) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensorManager() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested at least once, even for millis 0, then every 50 ms until it
		// holds or the deadline passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	public static double metres(WifiLocation a, String point) {
		String[] f = point.split(",");
		// Arguments follow CalculateSphereDistance's order: both longitudes, then both latitudes.
		return com.autonavi.indoormap.wifiapi.data.GeoUtils.CalculateSphereDistance(
				a.getLng(), Double.parseDouble(f[0]), a.getLat(), Double.parseDouble(f[1]));
	}

	/** Records each callback, copying the location as it was when it came. */
	public static class Recorder implements WifiLocationListener {
		/**
		 * CopyOnWriteArrayList lets the test thread iterate and stream these lists while callbacks
		 * append to them.
		 */
		public final List<WifiLocation> fixes = new CopyOnWriteArrayList<WifiLocation>();
		public final List<WifiLocation> steps = new CopyOnWriteArrayList<WifiLocation>();
		public final List<Integer> fails = new CopyOnWriteArrayList<Integer>();
		public final List<Long> stops = new CopyOnWriteArrayList<Long>();

		private static WifiLocation copy(WifiLocation l) {
			return new WifiLocation(l.getLng(), l.getLat(), l.getFloor(), l.getAccuracy(), l.getReliability(), l.getAngle());
		}

		public void onLocationChanged(WifiLocation location) {
			fixes.add(copy(location));
		}

		public void onLocationChangedAnimation(WifiLocation location) {
			steps.add(copy(location));
		}

		public void onLocationFail(int code) {
			fails.add(code);
		}

		public void onLocationStop() {
			stops.add(System.currentTimeMillis());
		}

		/**
		 * Tests compare totals taken a while apart to show that no callback came in between.
		 */
		public int total() {
			return fixes.size() + steps.size() + fails.size() + stops.size();
		}
	}
}
