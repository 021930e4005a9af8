package com.autonavi.indoormap.wifiapi;

import static com.autonavi.indoormap.wifiapi.LocateSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocateTest {

	static final String A = "116.300000,39.980000,1";
	static final String B = "116.300234,39.980090,2";

	private HttpServer server;
	private Recorder recorder = new Recorder();

	@Before
	public void setUp() throws Exception {
		server = startServer();
		WifiLocationManager.setLocationUpdateInteval(200);
		WifiLocationManager.setFirstLocationFailTime(3000);
	}

	@After
	public void tearDown() {
		WifiLocationManager.detach(recorder);
		server.stop(0);
	}

	@Test
	public void attachLocatesAtEachSurveyedPointAndStopsAfterDetach() throws Exception {
		setScan(surveyScan(A));
		WifiLocationManager.attach(recorder, app(), BUILDING);
		assertTrue(await(() -> !recorder.fixes.isEmpty(), 10000));
		WifiLocation first = recorder.fixes.get(0);
		assertEquals(1, first.getFloor(), 0);
		assertTrue(metres(first, A) < 5);

		setScan(surveyScan(B));
		assertTrue(await(() -> metres(recorder.fixes.get(recorder.fixes.size() - 1), B) < 5, 5000));
		assertEquals(2, recorder.fixes.get(recorder.fixes.size() - 1).getFloor(), 0);
		System.out.println(recorder.fixes);

		WifiLocationManager.detach(recorder);
		Thread.sleep(500);
		int count = recorder.total();
		Thread.sleep(1000);
		assertEquals(count, recorder.total());
		assertTrue(recorder.fails.isEmpty());
	}
}
