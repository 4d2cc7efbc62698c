// Stand-in for the map-utils class DefaultClusterRenderer (no renderer; Play services are not available here).
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws each cluster the manager hands over as one cluster marker (a circle with the count) when
 * shouldRenderAsCluster says so, else as one marker per item. Markers are only rebuilt when the
 * items or that decision change, or when one of them has left the map.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int CLUSTER_ICON_PX = 48;

    private final GoogleMap map;
    private final ClusterManager<T> manager;
    private final Map<T, Marker> itemToMarker = new IdentityHashMap<>();
    private final Map<Marker, T> markerToItem = new IdentityHashMap<>();
    private final Map<Marker, Cluster<T>> markerToCluster = new IdentityHashMap<>();
    private List<Object> drawn; // per cluster: its decision, then its items

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.manager = clusterManager;
    }

    /** Called before an item's marker is added; the position is already set. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /** The marker drawn for this item, or null (also for a null item). */
    public Marker getMarker(T item) {
        return itemToMarker.get(item);
    }

    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        List<Object> wanted = new ArrayList<>();
        for (Cluster<T> c : clusters) {
            wanted.add(shouldRenderAsCluster(c));
            wanted.addAll(c.getItems());
        }
        if (sameAsDrawn(wanted)) {
            return;
        }
        manager.getMarkerCollection().clear();
        manager.getClusterMarkerCollection().clear();
        itemToMarker.clear();
        markerToItem.clear();
        markerToCluster.clear();
        for (Cluster<T> c : clusters) {
            if (shouldRenderAsCluster(c)) {
                Marker m = manager.getClusterMarkerCollection().addMarker(new MarkerOptions()
                        .position(c.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(c.getSize()))));
                markerToCluster.put(m, c);
            } else {
                for (T item : c.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker m = manager.getMarkerCollection().addMarker(options);
                    itemToMarker.put(item, m);
                    markerToItem.put(m, item);
                }
            }
        }
        drawn = wanted;
    }

    private boolean sameAsDrawn(List<Object> wanted) {
        if (drawn == null || drawn.size() != wanted.size()) return false;
        for (int i = 0; i < wanted.size(); i++) {
            Object a = drawn.get(i), b = wanted.get(i);
            if (a instanceof Boolean ? !a.equals(b) : a != b) return false;
        }
        List<Marker> onMap = map.getMarkers();
        for (Marker m : markerToItem.keySet()) if (!onMap.contains(m)) return false;
        for (Marker m : markerToCluster.keySet()) if (!onMap.contains(m)) return false;
        return true;
    }

    private static Bitmap clusterIcon(int size) {
        Bitmap bitmap = Bitmap.createBitmap(CLUSTER_ICON_PX, CLUSTER_ICON_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x33, 0x66, 0xcc));
        canvas.drawCircle(CLUSTER_ICON_PX / 2f, CLUSTER_ICON_PX / 2f, CLUSTER_ICON_PX / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(18f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(size), CLUSTER_ICON_PX / 2f, CLUSTER_ICON_PX / 2f + 6f, paint);
        return bitmap;
    }
}
