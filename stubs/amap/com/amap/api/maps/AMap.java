// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers): keeps the camera and the markers that MapView draws,
// and fires the camera listener when the camera moves (no animation).
package com.amap.api.maps;

import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }

    final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
    /** The SDK's default camera: Tian'anmen, zoom 10. */
    volatile CameraPosition camera = new CameraPosition(new LatLng(39.908823, 116.39747), 10f, 0f, 0f);
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private volatile OnCameraChangeListener listener;

    AMap(View view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { listener = l; }

    public void moveCamera(CameraUpdate u) {
        move(u.position);
        finish();
    }

    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void addMarker(MarkerOptions m) {
        markers.add(m);
        view.postInvalidate();
    }

    public void clear() {
        markers.clear();
        view.postInvalidate();
    }

    void move(CameraPosition p) {
        camera = p;
        view.postInvalidate();
        OnCameraChangeListener l = listener;
        if (l != null) l.onCameraChange(p);
    }

    void finish() {
        OnCameraChangeListener l = listener;
        if (l != null) l.onCameraChangeFinish(camera);
    }
}
