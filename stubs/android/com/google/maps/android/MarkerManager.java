// Stand-in for the map-utils class MarkerManager (no renderer; Play services are not available here).
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups markers into collections. As the map's InfoWindowAdapter it hands each marker's window to
 * the adapter of the collection that holds the marker.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {
    private final GoogleMap map;
    private final List<Collection> collections = new ArrayList<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        Collection c = new Collection();
        collections.add(c);
        return c;
    }

    private Collection owner(Marker marker) {
        for (Collection c : collections) {
            if (c.markers.contains(marker)) return c;
        }
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Collection c = owner(marker);
        return c != null && c.adapter != null ? c.adapter.getInfoWindow(marker) : null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Collection c = owner(marker);
        return c != null && c.adapter != null ? c.adapter.getInfoContents(marker) : null;
    }

    public class Collection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.InfoWindowAdapter adapter;

        public Marker addMarker(MarkerOptions options) {
            Marker m = map.addMarker(options);
            markers.add(m);
            return m;
        }

        public boolean remove(Marker marker) {
            if (!markers.remove(marker)) return false;
            marker.remove();
            return true;
        }

        /** Removes this collection's markers from the map. */
        public void clear() {
            for (Marker m : markers) m.remove();
            markers.clear();
        }

        /**
         * Returns a copy taken at the call, so markers added or removed later do not show in it;
         * the map-utils library returns an unmodifiable view of the live set instead.
         */
        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(new ArrayList<>(markers));
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
