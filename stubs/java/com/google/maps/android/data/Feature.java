// Stand-in for the Maps SDK utility library: it needs the map renderer, not on this host.
package com.google.maps.android.data;

import java.util.Map;

public class Feature {
    private final Map<String, String> properties;

    public Feature(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
