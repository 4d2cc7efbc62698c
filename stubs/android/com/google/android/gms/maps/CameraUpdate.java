// Stand-in for the Maps SDK class CameraUpdate (no renderer; Play services are not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {
    final LatLng target;       // null with bounds
    final float zoom;          // NaN: keep the current zoom
    final LatLngBounds bounds; // non-null: fit these bounds
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
