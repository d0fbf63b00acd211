// Stand-in for Google Maps (a renderer that can't be had here): a marker icon, holding the hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
