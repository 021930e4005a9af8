/*
 * Holds one candidate position: longitude, latitude, floor, deviation radius, weight, pile weight
 * and a sensor angle. Each of the three constructors fills a different subset of these and leaves
 * the others at zero.
 */
package com.autonavi.indoormap.wifiapi.location;

public class WifiLocationIndex
{
	private double lng;
	private double lat;
	private double floor;
	private double deviationRadius;
	private float weight;
	private float pileWeight;
	private int iAngle;

	public WifiLocationIndex(int iAngle, double x, double y, double num, double radius, float weight)
	{
		// The angle is set only by this constructor.
		this.iAngle = iAngle;//方向传感器的角度
		this.lng = x;
		this.lat = y;
		this.floor = num;
		this.deviationRadius = radius;
		this.weight = weight;
	}

	/**
	 * Leaves weight, pileWeight and iAngle at zero.
	 */
	public WifiLocationIndex(double x, double y, double num, double radius)
	{
		lng = x;
		lat = y;
		floor = num;
		deviationRadius = radius;
	}

	/**
	 * Leaves deviationRadius and iAngle at zero.
	 */
	public WifiLocationIndex(double x, double y, double num, float weight, float pileWeight)
	{
		this.lng = x;
		this.lat = y;
		this.floor = num;
		this.weight = weight;
		this.pileWeight = pileWeight;
	}

	public int getiAngle()
	{
		return iAngle;
	}

	public void setiAngle(int iAngle)
	{
		this.iAngle = iAngle;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getFloor()
	{
		return floor;
	}

	public void setFloor(double floor)
	{
		this.floor = floor;
	}

	public double getDeviationRadius()
	{
		return deviationRadius;
	}

	public void setDeviationRadius(double deviationRadius)
	{
		this.deviationRadius = deviationRadius;
	}

	public float getWeight()
	{
		return weight;
	}

	public void setWeight(float weight)
	{
		this.weight = weight;
	}

	public float getPileWeight()
	{
		return pileWeight;
	}

	public void setPileWeight(float pileWeight)
	{
		this.pileWeight = pileWeight;
	}
}
