// Stand-in for the Maps SDK class Circle (no renderer; Play services are not available here).
package com.google.android.gms.maps.model;

/** A circle on the map: state only, nothing is drawn. */
public final class Circle {
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public float getStrokeWidth() { return options.getStrokeWidth(); }
    public int getFillColor() { return options.getFillColor(); }
}
