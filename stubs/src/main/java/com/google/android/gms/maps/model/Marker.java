// Stand-in for Google Maps' Marker: a marker kept in its map's list, with at most one info window shown per map; drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private boolean draggable;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes its own list of markers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        position = options.getPosition();
        title = options.getTitle();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void showInfoWindow() {
        for (Marker other : mapMarkers) other.infoWindowShown = false;
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }
}
