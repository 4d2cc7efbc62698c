// Stand-in for the Maps SDK class Projection (no renderer; Play services are not available here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of one camera state onto the map view: the world is 256 px wide at zoom
 * 0 and doubles with each zoom level; the camera target sits at the centre of the view.
 */
public final class Projection {
    static final double TILE = 256.0;
    private static final double MAX_LAT = 85.05112878;

    private final LatLng target;
    private final double scale;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.scale = Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    /** World x at zoom 0, in [0, 256]. */
    static double worldX(double lng) {
        return (lng + 180.0) / 360.0 * TILE;
    }

    /** World y at zoom 0, in [0, 256] (north at 0). */
    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE;
    }

    static double lngOf(double worldX) {
        return worldX / TILE * 360.0 - 180.0;
    }

    static double latOf(double worldY) {
        double y = Math.max(0, Math.min(TILE, worldY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(target.longitude);
        if (dx > TILE / 2) dx -= TILE;
        if (dx < -TILE / 2) dx += TILE;
        double dy = worldY(location.latitude) - worldY(target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(target.latitude) + (point.y - height / 2.0) / scale;
        return new LatLng(latOf(y), lngOf(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds;
        if (width / scale >= TILE) { // the whole world is across the view
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, 180));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
