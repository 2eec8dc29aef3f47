// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
