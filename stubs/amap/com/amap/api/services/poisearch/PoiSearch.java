// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): keyword search asks the stand-in server.
// Endpoints of the stand-in server (stubs/server) that the AMap stand-in uses:
//   GET /poi/search?keyword=&lat=&lng=&page=&size=
//       -> {"pois":[{"id","name","address","lat","lng","distance"}]}  nearest first; lat/lng absent = unbounded;
//          page counts from 1
//   GET /poi/regeo?lat=&lng=  -> {"name","address"}  the nearest entry (GeocodeSearch)
package com.amap.api.services.poisearch;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInServer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** Category and city are accepted as-is: the POI table has neither. */
    public static class Query {
        final String keyword;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String category, String city) { this.keyword = keyword; }

        public int getPageSize() { return pageSize; }
        public void setPageSize(int n) { pageSize = n; }
        public int getPageNum() { return pageNum; }
        public void setPageNum(int n) { pageNum = n; }
    }

    /** The server always sorts by distance and takes no radius. */
    public static class SearchBound {
        final LatLonPoint center;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) { this.center = center; }
    }

    private final Context ctx;
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context ctx, Query query) {
        this.ctx = ctx;
        this.query = query;
    }

    public void setBound(SearchBound b) { bound = b; }

    public void setOnPoiSearchListener(OnPoiSearchListener l) { listener = l; }

    /** Answers on the main thread: code 1000 on success, 1804 (network error) otherwise. */
    public void searchPOIAsyn() {
        String q = "/poi/search?keyword=" + URLEncoder.encode(query.keyword, StandardCharsets.UTF_8)
                + "&page=" + query.getPageNum() + "&size=" + query.getPageSize();
        if (bound != null) q += "&lat=" + bound.center.getLatitude() + "&lng=" + bound.center.getLongitude();
        StandInServer.get(ctx, q, j -> {
            if (listener == null) return;
            JSONArray a = j == null ? null : j.optJSONArray("pois");
            if (a == null) { listener.onPoiSearched(null, 1804); return; }
            ArrayList<PoiItem> pois = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                pois.add(new PoiItem(new LatLonPoint(o.optDouble("lat"), o.optDouble("lng")),
                        o.optString("name"), o.optString("address")));
            }
            listener.onPoiSearched(new PoiResult(pois), 1000);
        });
    }
}
