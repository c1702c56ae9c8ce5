/*
 * Stand-in for Baidu's Android location SDK, which no registry here serves: one location, made by
 * the stand-in's LocationClient from a fix of Android's GPS provider and, where an address is
 * wanted, Android's Geocoder. No Baidu service is behind it, so it has no POI list, no city code
 * and no indoor state. A real app links Baidu's SDK instead.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    private final int locType;
    private final String locTypeDescription;
    private final String coorType;
    private String time;
    private double latitude;
    private double longitude;
    private float radius;
    private float direction;
    private String countryCode;
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String addrStr;
    private String locationDescribe;

    /** A location without a fix. */
    BDLocation(int locType, String locTypeDescription, String coorType) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
        this.coorType = coorType;
    }

    /** A GPS fix (61), with its address when there is one. */
    BDLocation(Location fix, String coorType, Address address) {
        // Unlike Baidu's SDK, which returns coordinates in the requested coorType, such as bd09ll,
        // this stub copies the GPS fix's latitude and longitude unchanged and only records
        // coorType.
        this(61, "GPS定位成功", coorType);
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        radius = fix.getAccuracy();
        direction = fix.getBearing();
        if (address != null) {
            countryCode = address.getCountryCode();
            country = address.getCountryName();
            province = address.getAdminArea();
            city = address.getLocality();
            district = address.getSubLocality();
            street = address.getThoroughfare();
            addrStr = address.getAddressLine(0);
            locationDescribe = address.getFeatureName();
        }
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public String getCoorType() {
        return coorType;
    }

    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public String getCityCode() {
        return null;
    }

    public List<Poi> getPoiList() {
        return null;
    }

    /** -1: unknown, since nothing here tells indoors from outdoors. */
    public int getUserIndoorState() {
        return -1;
    }
}
