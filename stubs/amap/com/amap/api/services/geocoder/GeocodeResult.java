// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): forward geocoding is not used by the app.
package com.amap.api.services.geocoder;

public class GeocodeResult {}
