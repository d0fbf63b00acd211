// Stand-in for Google Maps (a renderer that can't be had here): a camera move, to a new target or
// (a zoom, which nothing draws) none.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target; // null: keep the target

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
