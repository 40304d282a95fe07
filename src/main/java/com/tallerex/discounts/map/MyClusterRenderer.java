/*
 * Draws each unclustered AbstractMarker in the clustering library's default style and adds its
 * address as the marker title.
 */
package com.tallerex.discounts.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

class MyClusterRenderer extends DefaultClusterRenderer<AbstractMarker> {

	public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<AbstractMarker> clusterManager) {
		super(context, map, clusterManager);
	}


	@Override
	protected void onBeforeClusterItemRendered(AbstractMarker item, MarkerOptions markerOptions) {
		super.onBeforeClusterItemRendered(item, markerOptions);
		// The title is set before the marker is created, so the info window that MapActivity's
		// list click opens shows the address.
		markerOptions.title(item.address);
	}

	@Override
	protected void onClusterItemRendered(AbstractMarker clusterItem, Marker marker) {
		super.onClusterItemRendered(clusterItem, marker);
	}

}
