// Stand-in for the Maps SDK class MarkerOptions (no renderer; Play services are not available here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotation;

    /**
     * A null position is accepted here; the Maps SDK throws IllegalArgumentException instead.
     */
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public String getTitle() { return title; }
    public float getRotation() { return rotation; }
}
