// Stand-in for the Google Maps SDK: its renderer is not on this host.
// Nothing is drawn, so this is a plain object with no-op lifecycle calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;

public class MapView {
    public MapView(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
