// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): a place from the stand-in server's POI table.
package com.amap.api.services.core;

public class PoiItem {
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;

    public PoiItem(LatLonPoint latLonPoint, String title, String snippet) {
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() { return latLonPoint; }
    public String getTitle() { return title; }
    /** The address. */
    public String getSnippet() { return snippet; }
    /** The stand-in server's POI table has no city or district column. */
    public String getCityName() { return ""; }
    public String getAdName() { return ""; }
}
