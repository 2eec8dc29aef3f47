// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): hands on to Android's LocationManager (GPS and network providers) and delivers
// AMapLocation to the listener on the main thread, as the SDK does.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context ctx;
    private final LocationManager lm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationListener onFix = fix -> deliver(fix, 0);
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        ctx = context.getApplicationContext();
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption o) { option = o; }

    public void setLocationListener(AMapLocationListener l) { listener = l; }

    public void startLocation() {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(null, 12);
            return;
        }
        boolean any = false;
        Location last = null;
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!lm.isProviderEnabled(p)) continue;
            lm.requestLocationUpdates(p, option.interval, 0f, onFix, Looper.getMainLooper());
            any = true;
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
        }
        // The newest fix the host already has is handed on at once, as the SDK's first callback.
        if (last != null) deliver(last, 0);
        else if (!any) deliver(null, 13);
    }

    public void stopLocation() { lm.removeUpdates(onFix); }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix, int code) {
        AMapLocation loc = new AMapLocation(fix, code);
        main.post(() -> {
            AMapLocationListener l = listener;
            if (l == null) return;
            if (code == 0 && option.onceLocation) stopLocation();
            l.onLocationChanged(loc);
        });
    }
}
