// Stand-in for the Maps SDK class GoogleMap (no renderer; Play services are not available here).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map of one MapView: camera state, markers (each a child ImageView of the MapView, tag = the
 * Marker), one info window at a time (a child frame of the MapView), circles and polylines (state
 * only). Meant for the main thread.
 */
public final class GoogleMap {
    /**
     * Only three map types are defined here, while the Maps SDK also has MAP_TYPE_NONE (0) and
     * MAP_TYPE_TERRAIN (3), and setMapType below only stores the value and draws nothing.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final int FALLBACK_WIDTH = 320;
    static final int FALLBACK_HEIGHT = 480;
    private static final int DEFAULT_MARKER_PX = 30;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, ImageView> markerViews = new IdentityHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Marker.Host host = new MarkerHost();

    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    private FrameLayout infoWindowFrame;
    private Marker infoWindowMarker;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- map state ----

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isIndoorEnabled() { return indoorEnabled; }
    public boolean setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; return true; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }

    /** The map counts as loaded: the callback is posted once to the main thread. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            // The Maps SDK calls this once the map has finished rendering, but here it only waits
            // for the next main-looper turn, and a callback replaced in the meantime is dropped.
            mainHandler.post(() -> {
                if (mapLoadedCallback == callback) callback.onMapLoaded();
            });
        }
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    public Projection getProjection() {
        int[] size = viewSize();
        return new Projection(target, zoom, size[0], size[1]);
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike the Maps SDK, which animates over time, the move is applied at once, so the
        // camera-idle listener runs before this returns.
        moveCamera(update);
    }

    /** Applies the update at once, repositions the marker views, then calls the camera-idle listener. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            // Before layout the 320 x 480 fallback size is used, whereas the Maps SDK throws
            // IllegalStateException for a bounds update on a map that has not been laid out.
            int[] size = viewSize();
            double availW = Math.max(1, size[0] - 2 * update.padding);
            double availH = Math.max(1, size[1] - 2 * update.padding);
            LatLng c = b.getCenter();
            double west = Projection.worldX(b.southwest.longitude);
            double east = Projection.worldX(b.northeast.longitude);
            if (east < west) east += Projection.TILE;
            double cy = Projection.worldY(c.latitude);
            double spanX = east - west;
            double spanY = 2 * Math.max(Math.abs(Projection.worldY(b.southwest.latitude) - cy),
                    Math.abs(Projection.worldY(b.northeast.latitude) - cy));
            double zx = spanX > 0 ? Math.log(availW / spanX) / Math.log(2) : Double.POSITIVE_INFINITY;
            double zy = spanY > 0 ? Math.log(availH / spanY) / Math.log(2) : Double.POSITIVE_INFINITY;
            target = c;
            zoom = clampZoom((float) Math.min(Math.min(zx, zy), MAX_ZOOM));
        } else {
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = clampZoom(update.zoom);
        }
        relayout();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    /** The view's size; its measured size when not laid out yet; else 320 x 480 px. */
    int[] viewSize() {
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) {
            w = view.getMeasuredWidth();
            h = view.getMeasuredHeight();
        }
        if (w <= 0 || h <= 0) {
            w = FALLBACK_WIDTH;
            h = FALLBACK_HEIGHT;
        }
        return new int[] {w, h};
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in MarkerOptions");
        final Marker marker = new Marker(host, options);
        ImageView iv = new ImageView(view.getContext());
        Bitmap bitmap = options.getIcon() != null ? options.getIcon().getBitmap() : null;
        int w, h;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            iv.setImageBitmap(bitmap);
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else {
            // The default marker is a 30 px red dot, not the Maps SDK's red pin icon.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            iv.setImageDrawable(dot);
            w = h = DEFAULT_MARKER_PX;
        }
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START));
        iv.setRotation(options.getRotation());
        iv.setTag(marker);
        if (options.getTitle() != null) iv.setContentDescription(options.getTitle());
        iv.setOnClickListener(v -> onMarkerViewClicked(marker));
        markers.add(marker);
        markerViews.put(marker, iv);
        view.addView(iv, infoWindowFrame != null && infoWindowFrame.getParent() == view
                ? view.indexOfChild(infoWindowFrame) : -1);
        placeMarkerView(marker, iv);
        return marker;
    }

    /**
     * Circles and polylines are only kept in lists, and unlike in the Maps SDK nothing is drawn
     * for them.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes all markers (with their views and the info window), circles and polylines. */
    public void clear() {
        hideWindow();
        for (ImageView iv : markerViews.values()) view.removeView(iv);
        markerViews.clear();
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    /** Stand-in helper: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

    /** Stand-in helper: the circles now on the map. */
    public List<Circle> getCircles() { return Collections.unmodifiableList(new ArrayList<>(circles)); }

    /** Stand-in helper: the polylines now on the map. */
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }

    // ---- views, taps, info window ----

    /** Re-places the marker views and the info window for the current camera and view size. */
    void relayout() {
        for (Marker m : markers) placeMarkerView(m, markerViews.get(m));
        if (infoWindowMarker != null) placeInfoWindow();
    }

    private void placeMarkerView(Marker marker, ImageView iv) {
        Point p = getProjection().toScreenLocation(marker.getPosition());
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        iv.setTranslationX(p.x - lp.width / 2f); // anchored at the middle of its bottom edge
        iv.setTranslationY(p.y - lp.height);
    }

    private void onMarkerViewClicked(Marker marker) {
        if (!markers.contains(marker)) return;
        // Returning false here only opens the info window, while the Maps SDK's default also moves
        // the camera to the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** A tap on the map's empty surface at view pixel (x, y). */
    void onSurfaceTapped(float x, float y) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    View getInfoWindowView() {
        return infoWindowMarker != null ? infoWindowFrame : null;
    }

    private void showWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) content = infoWindowAdapter.getInfoContents(marker);
        }
        // Without an adapter only the title is shown, while the Maps SDK's default window also
        // shows the snippet.
        if (content == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            content = title;
        }
        if (infoWindowFrame == null) {
            infoWindowFrame = new FrameLayout(view.getContext());
            infoWindowFrame.setBackgroundColor(Color.WHITE);
            infoWindowFrame.setOnClickListener(v -> {
                Marker shown = infoWindowMarker;
                if (shown != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shown);
            });
        }
        infoWindowFrame.removeAllViews();
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        // The adapter's view is added live to the hierarchy, whereas the Maps SDK draws the info
        // window as a static image, so here its child views can react to taps.
        infoWindowFrame.addView(content);
        if (infoWindowFrame.getParent() != view) {
            view.addView(infoWindowFrame, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        infoWindowMarker = marker;
        placeInfoWindow();
    }

    /** Above the marker's icon, kept inside the view. */
    private void placeInfoWindow() {
        int[] size = viewSize();
        infoWindowFrame.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.AT_MOST));
        int w = infoWindowFrame.getMeasuredWidth(), h = infoWindowFrame.getMeasuredHeight();
        Point p = getProjection().toScreenLocation(infoWindowMarker.getPosition());
        ImageView iv = markerViews.get(infoWindowMarker);
        int iconH = iv != null ? iv.getLayoutParams().height : 0;
        infoWindowFrame.setTranslationX(Math.max(0, Math.min(size[0] - w, p.x - w / 2f)));
        infoWindowFrame.setTranslationY(Math.max(0, Math.min(size[1] - h, p.y - iconH - h)));
    }

    private void hideWindow() {
        if (infoWindowFrame != null) {
            infoWindowFrame.removeAllViews();
            view.removeView(infoWindowFrame);
        }
        infoWindowMarker = null;
    }

    private final class MarkerHost implements Marker.Host {
        @Override public void showInfoWindow(Marker marker) { showWindow(marker); }

        @Override public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) hideWindow();
        }

        @Override public boolean isInfoWindowShown(Marker marker) { return infoWindowMarker == marker; }

        @Override public void remove(Marker marker) {
            if (infoWindowMarker == marker) hideWindow();
            if (markers.remove(marker)) view.removeView(markerViews.remove(marker));
        }
    }
}
