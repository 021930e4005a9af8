/*
 * End-to-end tests of WifiLocationManager under Robolectric against the local survey server: each
 * sets the phone's scan, attaches a Recorder for building B0001 and waits until the latest
 * location lies within 5 m of a surveyed point. They cover locating, failure notices, the stop
 * notice, animation steps, extra listeners, zombie mode, barometer and heading input, reuse of
 * stored data across versions, and the path settings. setUp shortens the manager's timings, and
 * tearDown detaches and turns zombie mode off so static manager state does not carry into the next
 * test.
 */
package com.autonavi.indoormap.wifiapi;

import static com.autonavi.indoormap.wifiapi.LocateSupport.*;
import static org.junit.Assert.*;

import android.hardware.Sensor;
import android.os.Environment;

import com.autonavi.indoormap.wifiapi.location.WifiLocationAlgorithm;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocateTest {

	/** Two surveyed points about 22 m apart, on floors 1 and 2. */
	static final String A = "116.300000,39.980000,1";
	/**
	 * Both points use the "lng,lat,floor" text that surveyScan matches.
	 */
	static final String B = "116.300234,39.980090,2";

	private HttpServer server;
	private Recorder recorder = new Recorder();

	@Before
	public void setUp() throws Exception {
		server = startServer();
		// Short intervals keep each test within seconds.
		WifiLocationManager.setLocationUpdateInteval(200);
		WifiLocationManager.setFirstLocationFailTime(2000);
		WifiLocationManager.setLocationFailTime(10000);
		WifiLocationManager.setAnimationHopDistance(30);
	}

	@After
	public void tearDown() {
		WifiLocationManager.detach(recorder);
		WifiLocationManager.setZombieMode(false);
		server.stop(0);
	}

	private WifiLocation lastFix() {
		return recorder.fixes.get(recorder.fixes.size() - 1);
	}

	private void locateAt(String point) throws Exception {
		setScan(surveyScan(point));
		// Only the latest result counts, so earlier results near another point do not end the
		// wait.
		assertTrue(await(() -> !recorder.fixes.isEmpty() && metres(lastFix(), point) < 5, 10000));
	}

	@Test
	public void attachLocatesAtEachSurveyedPointAndStopsAfterDetach() throws Exception {
		// outside the building first: nothing to download yet
		setScan("00:11:22:33:44:55/-50");
		WifiLocationManager.attach(recorder, app(), BUILDING);
		// Gives the library time to work on the outside scan before the scan moves to A.
		Thread.sleep(1500);
		locateAt(A);
		assertEquals(1, lastFix().getFloor(), 0);
		locateAt(B);
		assertEquals(2, lastFix().getFloor(), 0);

		WifiLocationManager.detach(recorder);
		// The pause lets callbacks already under way finish; after it the total must not grow for
		// a second.
		Thread.sleep(500);
		int count = recorder.total();
		Thread.sleep(1000);
		assertEquals(count, recorder.total());
		assertTrue(recorder.fails.isEmpty());
	}

	@Test
	public void noFixReportsFailOnceForAnUnknownBuildingOrUnknownAccessPoints() throws Exception {
		setScan(surveyScan(A));
		WifiLocationManager.attach(recorder, app(), "UNKNOWN");
		assertTrue(await(() -> !recorder.fails.isEmpty(), 6000));
		WifiLocationManager.detach(recorder);

		setScan("00:11:22:33:44:55/-50", "00:11:22:33:44:56/-60");
		WifiLocationManager.attach(recorder, app(), BUILDING);
		// This attach has a known building but none of its MACs, so it must add a second failure.
		assertTrue(await(() -> recorder.fails.size() > 1, 6000));
		// The extra second checks that each attach reports its failure once and not again and
		// again.
		Thread.sleep(1000);
		assertEquals(List.of(1001, 1001), recorder.fails);
		assertTrue(recorder.fixes.isEmpty());
	}

	@Test
	public void anAlgorithmStartedAgainAfterStopChecksAndReportsAfresh() throws Exception {
		setScan(surveyScan(A));
		WifiLocationAlgorithm algorithm = new WifiLocationAlgorithm(app(), "UNKNOWN", WifiLocationManager.getInstance(), recorder);
		algorithm.startLocation();
		assertTrue(await(() -> recorder.fails.size() == 1, 6000));
		algorithm.stopLocation();
		Thread.sleep(500);
		// After stop and a new start the same algorithm must report the failure again rather than
		// remember it.
		algorithm.startLocation();
		assertTrue(await(() -> recorder.fails.size() == 2, 6000));
		algorithm.stopLocation();
	}

	@Test
	public void stopNoticeComesWhenThePositionStaysPastTheThreshold() throws Exception {
		// A lower threshold brings the stop notice within the 5 s wait.
		WifiLocationManager.setLocationFailTime(1500);
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		long firstFix = System.currentTimeMillis();
		assertTrue(await(() -> !recorder.stops.isEmpty(), 5000));
		// Measured from when locateAt returns, so the notice must come at least a second after the
		// first nearby result.
		assertTrue(recorder.stops.get(0) - firstFix >= 1000);
	}

	@Test
	public void animationStepsRunFromTheFirstFixToTheSecondAndEndOnIt() throws Exception {
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		WifiLocation first = lastFix();
		locateAt(B);
		// Lets the animation toward B finish before its last step is read.
		Thread.sleep(400);
		WifiLocation last = lastFix();
		WifiLocation end = recorder.steps.get(recorder.steps.size() - 1);
		assertEquals(last.getLng(), end.getLng(), 1e-9);
		assertEquals(last.getLat(), end.getLat(), 1e-9);
		// steps in between, each on the way from the first fix to the last
		double span = metres(first, last.getLng() + "," + last.getLat());
		// Steps more than 1 m from both ends show that the motion was interpolated.
		List<WifiLocation> between = recorder.steps.stream().filter(s -> metres(s, A) > 1 && metres(s, B) > 1).collect(Collectors.toList());
		assertFalse(between.isEmpty());
		for (WifiLocation s : recorder.steps) {
			// The 5 m slack allows for results lying up to 5 m from the surveyed points.
			assertTrue(metres(s, A) <= span + 5 && metres(s, B) <= span + 5);
		}
		assertEquals(last, WifiLocationManager.getInstance().getLastKnownLocation());
		WifiLocationManager.detach(recorder);
		// The last known location must outlive detach.
		assertEquals(last, WifiLocationManager.getInstance().getLastKnownLocation());
	}

	@Test
	public void animationGoesStraightToAFixPastTheHopDistance() throws Exception {
		// A hop distance of 1 m is less than the 22 m between A and B, so every step must equal
		// some result.
		WifiLocationManager.setAnimationHopDistance(1);
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		locateAt(B);
		Thread.sleep(400);
		locateAt(A);
		Thread.sleep(400);
		WifiLocationManager.detach(recorder);
		for (WifiLocation s : recorder.steps) {
			assertTrue(s.toString(), recorder.fixes.stream().anyMatch(f -> Math.abs(f.getLng() - s.getLng()) < 1e-9 && Math.abs(f.getLat() - s.getLat()) < 1e-9));
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aListenerAddedWithRequestLocationUpdatesGetsTheFixesUntilRemoved() throws Exception {
		Recorder second = new Recorder();
		WifiLocationManager.attach(recorder, app(), BUILDING);
		WifiLocationManager.getInstance().requestLocationUpdates(second);
		locateAt(A);
		assertTrue(await(() -> second.fixes.stream().anyMatch(f -> metres(f, A) < 5), 1000));
		WifiLocationManager.getInstance().removeUpdates(second);
		int count = second.fixes.size();
		locateAt(B);
		assertEquals(count, second.fixes.size());
	}

	@Test
	public void zombieModeReportsOnlyTheFirstFixUntilStepsAreMade() throws Exception {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		WifiLocationManager.setZombieMode(true);
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		setScan(surveyScan(B));
		// Without steps, the scan moving to B must not produce a new result.
		Thread.sleep(1500);
		assertEquals(1, recorder.fixes.size());
		for (int i = 0; i < 10; i++) {
			// Ten readings alternating z between 5 and 15 give the accelerometer steps, after
			// which the location must reach B.
			sendSensor(accelerometer, 0, 0, i % 2 == 0 ? 5 : 15);
		}
		assertTrue(await(() -> metres(lastFix(), B) < 5, 5000));
	}

	@Test
	public void barometerFloorChangeAndHeadingReachTheFix() throws Exception {
		Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		assertEquals(1, lastFix().getFloor(), 0);
		// A heading of -30 must come out as 330, within 0 to 360.
		sendSensor(orientation, -30, 0, 0);
		for (int i = 0; i < 56; i++) {
			// Fifty readings at 1013 then six at 1012; the test expects this drop to bring a floor
			// 2 result although the scan stays at A.
			sendSensor(pressure, i < 50 ? 1013 : 1012);
		}
		assertTrue(await(() -> recorder.fixes.stream().anyMatch(f -> f.getFloor() == 2), 5000));
		assertEquals(330, lastFix().getAngle(), 0);
	}

	@Test
	public void reattachReusesStoredDataUntilTheServerVersionChanges() throws Exception {
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		WifiLocationManager.detach(recorder);
		server.stop(0);

		// The same version with every point moved about 85 m east: the stored data is kept.
		List<String> moved = Files.readAllLines(Paths.get("stubs/survey.csv")).stream()
				.map(l -> l.replace("116.300", "116.301")).collect(Collectors.toList());
		Path survey = Files.createTempFile("survey", ".csv");
		Files.write(survey, moved);
		server = startServer(survey);
		// Cleared so locateAt waits for a result from this attach.
		recorder.fixes.clear();
		WifiLocationManager.attach(recorder, app(), BUILDING);
		locateAt(A);
		WifiLocationManager.detach(recorder);
		server.stop(0);

		// A new version: the stored fingerprints are dropped and the moved ones downloaded.
		moved.set(0, "4");
		// The survey's first line now reads 4, unlike the version 3 the default survey serves, so
		// the stored fingerprints are dropped and the moved ones downloaded.
		Files.write(survey, moved);
		server = startServer(survey);
		WifiLocationManager.attach(recorder, app(), BUILDING);
		assertTrue(await(() -> metres(lastFix(), A.replace("116.300", "116.301")) < 5, 10000));
	}

	@Test
	public void settingsPlaceTheDataAndTheRequests() throws Exception {
		WifiLocationManager.setInnerWebRootPath("indoor");
		String data = Files.createTempDirectory("wifidata").toString();
		WifiLocationManager.setLocationDataPath(data);
		WifiLocationManager.setSqliteDbName("settings.db");
		try {
			WifiLocationManager.attach(recorder, app(), BUILDING);
			locateAt(A);
			assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/indoor/?",
					WifiLocationManager.getInnerWebRequestAddress());
			// File(parent, child) puts the absolute temp path under external storage, so the
			// database lies below it.
			assertTrue(new File(Environment.getExternalStorageDirectory(), data + "/settings.db").exists());
		} finally {
			// Static settings persist across tests, so the defaults are put back.
			WifiLocationManager.setInnerWebRootPath("wifilocationV2");
			WifiLocationManager.setSqliteDbName("wifilocation.db");
		}
	}
}
