/*
 * Stand-in for Baidu's Android location SDK, which no registry here serves: a listener that
 * LocationClient hands each location to. A real app links Baidu's SDK instead.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
