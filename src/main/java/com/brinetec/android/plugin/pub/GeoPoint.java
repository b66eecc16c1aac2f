package com.brinetec.android.plugin.pub;

/**
 * Latitude and longitude in degrees; ranges are not checked.
 */
public class GeoPoint
{
  public double latitude;
  public double longitude;
}
