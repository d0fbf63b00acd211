// Stand-in for Google Maps (a renderer that can't be had here): a line's style, which nothing draws.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions width(float width) {
        // Width, color and geodesic are ignored here, unlike the real options.
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
