// Stand-in for the Maps SDK utility library: it needs the map renderer, not on this host.
// Reads a GeoJSON FeatureCollection from a raw resource; each Point feature becomes one marker.
package com.google.maps.android.data.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeoJsonLayer {
    public interface GeoJsonOnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }

    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();
    private GeoJsonOnFeatureClickListener clickListener; // nothing taps the map here

    public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
        this.map = map;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        // A top-level features array is required, or getJSONArray throws JSONException; the
        // utility library also accepts a single Feature or a bare geometry.
        JSONArray list = new JSONObject(text.toString("UTF-8")).getJSONArray("features");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            Map<String, String> properties = new HashMap<>();
            JSONObject props = f.optJSONObject("properties");
            if (props != null) {
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!props.isNull(key)) {
                        properties.put(key, props.getString(key));
                    }
                }
            }
            LatLng point = null;
            JSONObject geometry = f.optJSONObject("geometry");
            // Only Point geometry gets a position here, while the utility library also draws lines
            // and polygons for the other geometry types.
            if (geometry != null && "Point".equals(geometry.getString("type"))) {
                JSONArray c = geometry.getJSONArray("coordinates"); // [lon, lat]
                point = new LatLng(c.getDouble(1), c.getDouble(0));
            }
            features.add(new GeoJsonFeature(properties, point));
        }
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    public void addLayerToMap() {
        for (GeoJsonFeature f : features) {
            if (f.point != null && f.marker == null) {
                GeoJsonPointStyle s = f.pointStyle;
                f.marker = map.addMarker(new MarkerOptions().position(f.point).title(s.title).snippet(s.snippet).icon(s.icon));
            }
        }
    }

    public void setOnFeatureClickListener(GeoJsonOnFeatureClickListener listener) {
        clickListener = listener;
    }
}
