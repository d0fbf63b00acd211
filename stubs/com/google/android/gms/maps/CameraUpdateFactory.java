// Stand-in for Google Maps (a renderer that can't be had here): makes the camera moves GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }

    public static CameraUpdate zoomTo(float zoom) {
        // Drops the zoom, which Google Maps would apply.
        return new CameraUpdate(null);
    }
}
