// Stand-in for the Google Maps SDK: its renderer is not on this host.
// Nothing is drawn: a descriptor only holds the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
