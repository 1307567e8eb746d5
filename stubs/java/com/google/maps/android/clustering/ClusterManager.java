// Stand-in for the Maps SDK utility library: it needs the map renderer, not on this host.
// Items are not grouped: cluster() puts one marker for each item on the map (main thread only).
package com.google.maps.android.clustering;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Runs synchronously here; the library clusters on a background thread and draws later.
     */
    public void cluster() {
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();
        for (T item : items) {
            markers.add(map.addMarker(new MarkerOptions().position(item.getPosition())
                    .title(item.getTitle()).snippet(item.getSnippet())));
        }
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    // Not handled, so the map's default (show the info window) applies.
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    // No custom windows: null means the default one with title and snippet.
    public GoogleMap.InfoWindowAdapter getMarkerManager() {
        return new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }
}
