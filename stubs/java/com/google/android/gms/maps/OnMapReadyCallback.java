// Stand-in for the Google Maps SDK: its renderer is not on this host.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
