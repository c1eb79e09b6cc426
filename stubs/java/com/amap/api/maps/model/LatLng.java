package com.amap.api.maps.model;

// Stand-in for the AMap SDK's LatLng, a latitude/longitude pair in degrees: the type that the
// location hook hands on. No caller reads the coordinates, so it keeps none.

public final class LatLng {

    public LatLng(double latitude, double longitude) {
    }
}
