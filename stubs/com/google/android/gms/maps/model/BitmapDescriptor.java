// Stand-in for Google Maps (a renderer that can't be had here): a marker icon, which nothing draws.
package com.google.android.gms.maps.model;

/**
 * Holds no image, unlike the real descriptor.
 */
public final class BitmapDescriptor {
}
