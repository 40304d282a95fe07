// Stand-in for the marker clustering's ClusterRenderer: draws a set of clusters as markers.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Map;

public interface ClusterRenderer<T extends ClusterItem> {
    /** Adds a marker for each cluster to the map and returns which cluster each marker stands for. */
    Map<Marker, Cluster<T>> onClustersChanged(Collection<Cluster<T>> clusters);
}
