// Stand-in for the marker clustering's ClusterManager: groups items on a lat/lng grid that grows finer with the zoom and draws the groups through its renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** The markers drawn for single items. */
    public static class MarkerCollection {
        private final List<Marker> markers = new ArrayList<Marker>();

        public Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private final MarkerCollection markerCollection = new MarkerCollection();
    private final Map<Marker, Cluster<T>> drawn = new LinkedHashMap<Marker, Cluster<T>>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    /** Groups the items into grid cells of 40 / 2^zoom degrees and redraws the groups. */
    public void cluster() {
        // Groups at once on the calling thread, where the library clusters in a background task
        // and by on-screen distance rather than by a degree grid.
        clusteredZoom = map.getCameraPosition().zoom;
        // At zoom 2 a cell is 40 / 4 = 10 degrees, so latitudes 3 and 9 fall in row 0 while 11
        // falls in row 1.
        double cell = 40 / Math.pow(2, clusteredZoom);
        Map<List<Long>, List<T>> cells = new LinkedHashMap<List<Long>, List<T>>();
        for (T item : items) {
            LatLng p = item.getPosition();
            List<Long> key = Arrays.asList((long) Math.floor(p.latitude / cell), (long) Math.floor(p.longitude / cell));
            cells.computeIfAbsent(key, k -> new ArrayList<T>()).add(item);
        }
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        for (List<T> group : cells.values()) clusters.add(new GridCluster<T>(group));

        for (Marker marker : drawn.keySet()) marker.remove();
        drawn.clear();
        markerCollection.markers.clear();
        drawn.putAll(renderer.onClustersChanged(clusters));
        for (Map.Entry<Marker, Cluster<T>> entry : drawn.entrySet()) {
            if (entry.getValue().getSize() == 1) markerCollection.markers.add(entry.getKey());
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = drawn.get(marker);
        if (cluster == null) return false;
        if (cluster.getSize() == 1) {
            return onClusterItemClickListener != null
                    && onClusterItemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
        }
        return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        GridCluster(List<T> items) {
            this.items = items;
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            position = new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
