// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers).
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
