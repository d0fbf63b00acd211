// Stand-in for Google Maps (a renderer that can't be had here): marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_MAGENTA = 300f;

    public static BitmapDescriptor defaultMarker(float hue) {
        // The hue is ignored here, while real default markers take its tint.
        return new BitmapDescriptor();
    }
}
