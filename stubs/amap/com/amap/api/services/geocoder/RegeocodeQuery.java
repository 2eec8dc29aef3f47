// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): the radius and coordinate type are accepted as-is;
// the stand-in server answers with the nearest entry of its POI table.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) { this.point = point; }
}
