// Stand-in for the Maps SDK class BitmapDescriptor (no renderer; Play services are not available here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the icon bitmap (may be null). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in helper: the bitmap given to the factory, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
