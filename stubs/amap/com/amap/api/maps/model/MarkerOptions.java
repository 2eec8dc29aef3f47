// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers).
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    /** The plain renderer shows no info windows, so the snippet is not kept. */
    public MarkerOptions snippet(String s) { return this; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
}
