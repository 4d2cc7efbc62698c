// Stand-in for the Maps SDK class MapsInitializer (no renderer; Play services are not available here).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up here; always reports success (0). */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
