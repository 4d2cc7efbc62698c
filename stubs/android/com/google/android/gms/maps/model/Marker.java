// Stand-in for the Maps SDK class Marker (no renderer; Play services are not available here).
package com.google.android.gms.maps.model;

/** A marker on the map. Its view and info window are handled by the map through {@link Host}. */
public final class Marker {
    /** What a marker needs from the map that owns it (implemented by GoogleMap). */
    public interface Host {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
        void remove(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final float rotation;

    /** Made by GoogleMap.addMarker. */
    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.rotation = options.getRotation();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public float getRotation() { return rotation; }

    public void showInfoWindow() { host.showInfoWindow(this); }
    public void hideInfoWindow() { host.hideInfoWindow(this); }
    public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
    public void remove() { host.remove(this); }

    @Override
    public String toString() {
        return "Marker{" + position + (title != null ? ", " + title : "") + "}";
    }
}
