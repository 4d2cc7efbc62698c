// Stand-in for the map-utils interface ClusterItem (no renderer; Play services are not available here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
