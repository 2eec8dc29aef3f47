// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): a fix from the host's LocationManager.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;

    /** errorCode 0 = success, 12 = no location permission, 13 = no provider / no fix. */
    AMapLocation(Location fix, int errorCode) {
        super(fix != null ? fix : new Location("lbs"));
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
