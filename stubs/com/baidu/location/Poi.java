/*
 * Stand-in for Baidu's Android location SDK, which no registry here serves: a point of interest.
 * No Baidu service is behind the stand-in, so BDLocation has no POI list. A real app links
 * Baidu's SDK instead.
 */
package com.baidu.location;

public class Poi {
    private final String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
