// Stand-in for the marker clustering's DefaultClusterRenderer: one marker per item, or one marker titled with the count per group.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public Map<Marker, Cluster<T>> onClustersChanged(Collection<Cluster<T>> clusters) {
        Map<Marker, Cluster<T>> drawn = new LinkedHashMap<Marker, Cluster<T>>();
        for (Cluster<T> cluster : clusters) {
            // Any group of two or more gets a marker titled with its count and no hook call; the
            // library draws small groups as separate items and shows counts as icons.
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                onClusterItemRendered(item, marker);
                drawn.put(marker, cluster);
            } else {
                drawn.put(map.addMarker(new MarkerOptions().position(cluster.getPosition())
                        .title(String.valueOf(cluster.getSize()))), cluster);
            }
        }
        return drawn;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }
}
