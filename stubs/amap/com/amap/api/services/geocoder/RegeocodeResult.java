// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers).
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private final RegeocodeAddress regeocodeAddress;

    RegeocodeResult(RegeocodeAddress a) { regeocodeAddress = a; }

    public RegeocodeAddress getRegeocodeAddress() { return regeocodeAddress; }
}
