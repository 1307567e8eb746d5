// Stand-in for the Maps SDK utility library: it needs the map renderer, not on this host.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.data.Feature;

import java.util.Map;

public class GeoJsonFeature extends Feature {
    final LatLng point; // null unless the geometry is a Point
    GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
    Marker marker; // set once the layer is on the map

    GeoJsonFeature(Map<String, String> properties, LatLng point) {
        super(properties);
        this.point = point;
    }

    // A feature already on the map gets its marker restyled.
    public void setPointStyle(GeoJsonPointStyle style) {
        pointStyle = style;
        if (marker != null) {
            marker.setTitle(style.title);
            marker.setSnippet(style.snippet);
            marker.setIcon(style.icon);
        }
    }
}
