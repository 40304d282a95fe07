/*
 * Clustering map item with a fixed LatLng built from latitude and longitude, plus a mutable
 * address string. getPosition returns the stored position to the clustering library.
 */
package com.tallerex.discounts.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class AbstractMarker implements ClusterItem {
    private final LatLng mPosition;
    public String address;

    public AbstractMarker(double lat, double lng, String address) {
        mPosition = new LatLng(lat, lng);
        this.address = address;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
