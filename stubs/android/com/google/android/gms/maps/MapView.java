// Stand-in for the Maps SDK class MapView (no renderer; Play services are not available here).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout holding one GoogleMap. Marker views and the info window are its children;
 * a tap on its empty surface is a map click.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float tapX = Float.NaN;
    private float tapY = Float.NaN;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    /** Posts onMapReady to the main thread; always the same GoogleMap for this view. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    /** Stand-in helper: the shown info window (a frame holding the adapter's view), or null. */
    public View getInfoWindowView() {
        return map.getInfoWindowView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.relayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tapX = event.getX();
            tapY = event.getY();
            performClick();
        }
        return true;
    }

    /** A map click at the last touch-up point, or at the centre of the view. */
    @Override
    public boolean performClick() {
        super.performClick();
        float x = tapX, y = tapY;
        tapX = tapY = Float.NaN;
        if (Float.isNaN(x) || Float.isNaN(y)) {
            int[] size = map.viewSize();
            x = size[0] / 2f;
            y = size[1] / 2f;
        }
        map.onSurfaceTapped(x, y);
        return true;
    }
}
