// Stand-in for the Maps SDK interface OnMapReadyCallback (no renderer; Play services are not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
