// Stand-in for the AMap SDK (the served jars hold only Android native libraries; its search needs AMap's servers).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }
}
