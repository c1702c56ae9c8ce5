/*
 * Stand-in for Baidu's Android location SDK, which no registry here serves: a fence around one
 * point. LocationClient tells it, for each location, how far that location lies from the point.
 * A real app links Baidu's SDK instead.
 */
package com.baidu.location;

public abstract class BDNotifyListener {
    double mLatitude;
    double mLongitude;
    public float mRadius;

    /** The fence's point and radius in metres. There is no conversion between coordinate types. */
    public void SetNotifyLocation(double latitude, double longitude, float radius, String coorType) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    /** distance: metres from the fence's point to the location. */
    public abstract void onNotify(BDLocation location, float distance);
}
