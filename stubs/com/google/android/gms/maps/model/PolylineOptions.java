// Stand-in for Google Maps (a renderer that can't be had here): the settings a new Polyline starts from.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    float width;
    int color;
    boolean geodesic;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
