/*
 * Immutable-looking value object for one indoor position result: longitude, latitude, a floor
 * stored as a double, a heading angle, an accuracy and a reliability. It is exposed through
 * IWifiLocation. Equality and hashing cover all six fields using their raw bit patterns.
 */
package com.autonavi.indoormap.wifiapi;

import com.autonavi.indoormap.wifiapi.util.IWifiLocation;

public class WifiLocation implements IWifiLocation{
	// lng  user longitude
	private double lng;
	// lat  user latitude
	private double lat;
	// floor  user floor index
	private double floor;
	// angle degrees of user moving  
	private float angle;
	// accuracy of the positon result 
	private float accuracy;
	// reliability of the positon result 
	private float reliability;
	/**
	 * Fields not passed to a constructor keep their default of 0, so this form leaves angle,
	 * accuracy and reliability at 0.
	 */
	public WifiLocation(double lng, double lat, double floor) {
		this.lng = lng;
		this.lat = lat;		
		this.floor = floor;
	}
	public WifiLocation(double lng, double lat, double floor, float accuracy,float reliability) {
		this.lng = lng;
		this.lat = lat;		
		this.floor = floor;
		this.accuracy = accuracy;
		this.reliability = reliability;
	}
	public WifiLocation(double lng, double lat, double floor, float accuracy,float reliability, float angle) {
		this.lng = lng;
		this.lat = lat;		
		this.floor = floor;
		this.accuracy = accuracy;
		this.reliability = reliability;
		this.angle = angle;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	/**
	 * Only the floor, accuracy and reliability accessors are synchronized; lng, lat and angle are
	 * read and written without locking.
	 */
	public synchronized double getFloor() {
		return floor;
	}
	public synchronized void setFloor(double floor) {
		this.floor = floor;
	}
	public synchronized float getAccuracy() {
		return accuracy;
	}
	public synchronized void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public synchronized float getReliability() {
		return reliability;
	}
	public synchronized void setReliability(float reliability) {
		this.reliability = reliability;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	@Override
	public String toString() {
		return "WifiLocation [lng=" + lng + ", lat=" + lat + ", floor=" + floor
				+ ", angle=" + angle + ", accuracy=" + accuracy
				+ ", reliability=" + reliability + "]";
	}
	/**
	 * Mixes all six fields by bit pattern, folding each double's two 32-bit halves with XOR so it
	 * agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(accuracy);
		result = prime * result + Float.floatToIntBits(angle);
		long temp;
		temp = Double.doubleToLongBits(floor);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lng);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Float.floatToIntBits(reliability);
		return result;
	}
	/**
	 * Compares bit patterns rather than values, so NaN equals NaN while 0.0 and -0.0 are treated
	 * as different; a subclass instance never equals a WifiLocation.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WifiLocation other = (WifiLocation) obj;
		if (Float.floatToIntBits(accuracy) != Float
				.floatToIntBits(other.accuracy))
			return false;
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
			return false;
		if (Double.doubleToLongBits(floor) != Double.doubleToLongBits(other.floor))
			return false;
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
			return false;
		if (Float.floatToIntBits(reliability) != Float
				.floatToIntBits(other.reliability))
			return false;
		return true;
	}
	
	
	
	

}
