/*
 * Stand-in for Baidu's Android location SDK, which no registry here serves. It stands for the
 * phone's location hardware and Baidu's location service: its locations come from the fixes of
 * Android's GPS provider, its addresses from Android's Geocoder. A real app links Baidu's SDK
 * instead.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final List<BDNotifyListener> notifyListeners = new ArrayList<>();
    private final LocationListener gpsListener = this::onFix;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A listener registered again is still held once. */
    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void registerNotify(BDNotifyListener listener) {
        notifyListeners.add(listener);
    }

    public void removeNotifyEvent(BDNotifyListener listener) {
        notifyListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Listens to the GPS provider, a fix at most every scan span. With the provider off, the
     * listeners get one location of type 62: no fix.
     */
    public void start() {
        started = true;
        // With GPS off, Baidu's SDK can still locate by network. This stub gives up instead, with
        // type 62 delivered synchronously inside start().
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            deliver(new BDLocation(62, "GPS未开启，无法定位", option.getCoorType()), null);
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                option.getScanSpan(), 0, gpsListener);
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(gpsListener);
    }

    private void onFix(Location fix) {
        deliver(new BDLocation(fix, option.getCoorType(), option.isNeedAddress() ? addressOf(fix) : null), fix);
    }

    private Address addressOf(Location fix) {
        try {
            List<Address> addresses = new Geocoder(context)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    private void deliver(BDLocation location, Location fix) {
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
        if (fix == null) {
            return;
        }
        // Baidu's SDK calls onNotify when a location comes within the fence's radius. This stub
        // calls it for every fix with the distance and leaves the radius to the listener.
        for (BDNotifyListener listener : notifyListeners) {
            float[] distance = new float[1];
            Location.distanceBetween(listener.mLatitude, listener.mLongitude,
                    fix.getLatitude(), fix.getLongitude(), distance);
            listener.onNotify(location, distance[0]);
        }
    }
}
