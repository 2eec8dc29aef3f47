// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): only interval and once-location act on the host's LocationManager; the other options are accepted as-is.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    long interval = 2000L;
    boolean onceLocation;

    public void setInterval(long ms) { interval = ms; }
    public void setOnceLocation(boolean once) { onceLocation = once; }
    public void setLocationMode(AMapLocationMode mode) {}
    public void setGpsFirst(boolean gpsFirst) {}
    public void setNeedAddress(boolean needAddress) {}
    public void setMockEnable(boolean mock) {}
    public void setLocationCacheEnable(boolean cache) {}
    public void setOnceLocationLatest(boolean latest) {}
    public void setGpsFirstTimeout(long ms) {}
    public void setHttpTimeOut(long ms) {}
}
