/*
 * Mutable row model for a marker: an address, coordinates, a compass azimuth in degrees and a
 * distance in meters. AdapterMarkers.setMyLocation overwrites the azimuth and distance.
 */
package com.tallerex.discounts.map;

public class DataMarkers {

    public String Adress;
    public double lat;
    public double lng;
    public float azimuth;
    public float distance;

    public DataMarkers(String adress, double lat, double lng, float azimuth, float distance) {
        Adress = adress;
        this.lat = lat;
        this.lng = lng;
        this.azimuth = azimuth;
        this.distance = distance;
    }
}
