/*
 * Drives the sensor listener through accelerometer, pressure and orientation sensors added in
 * Robolectric, and checks the walking flag, the barometric floor change and the heading it derives
 * from the readings it is fed.
 */
package com.autonavi.indoormap.wifiapi.location;

import static com.autonavi.indoormap.wifiapi.LocateSupport.*;
import static org.junit.Assert.*;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccOrgEventListenerTest {

	@Test
	public void stepsPressureAndAngleFromTheSensors() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
		AccOrgEventListener listener = new AccOrgEventListener(null, app());
		listener.registerListener();

		assertFalse(listener.isWalking());
		for (int i = 0; i < 10; i++) {
			// Ten readings alternating vertical acceleration between 5 and 15 are expected to
			// switch isWalking from false to true.
			sendSensor(accelerometer, 0, 0, i % 2 == 0 ? 5 : 15);
		}
		assertTrue(listener.isWalking());

		// a drop of the filtered pressure by more than 0.4 hPa is one floor up
		for (int i = 0; i < 56; i++) {
			sendSensor(pressure, i < 50 ? 1013 : 1012);
		}
		assertEquals(1, listener.getFloorNo());
		assertEquals(1, listener.getLastChangedFloorCount());
		assertTrue(listener.getLastChangedFloorTime() > 0);

		// A heading of -30 is expected back as 330, so negative angles wrap into the 0 to 360
		// range.
		sendSensor(orientation, -30, 0, 0);
		assertEquals(330, listener.getSensorAngle());
		sendSensor(orientation, 45, 0, 0);
		assertEquals(45, listener.getSensorAngle());
		listener.unregisterListener();
	}
}
