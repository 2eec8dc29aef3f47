// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): reverse geocoding asks the stand-in server,
// GET /poi/regeo?lat=&lng= -> {"name","address"} (the nearest place of its POI table); see PoiSearch.
package com.amap.api.services.geocoder;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInServer;
import java.util.List;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context ctx;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context ctx) { this.ctx = ctx; }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener l) { listener = l; }

    /** Answers on the main thread: code 1000 on success, 1804 (network error) otherwise. */
    public void getFromLocationAsyn(RegeocodeQuery q) {
        LatLonPoint p = q.point;
        StandInServer.get(ctx, "/poi/regeo?lat=" + p.getLatitude() + "&lng=" + p.getLongitude(), j -> {
            if (listener == null) return;
            if (j == null) { listener.onRegeocodeSearched(null, 1804); return; }
            String name = j.optString("name"), address = j.optString("address");
            List<PoiItem> pois = name.isEmpty() ? List.of() : List.of(new PoiItem(p, name, address));
            listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address, pois)), 1000);
        });
    }
}
