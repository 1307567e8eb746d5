package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start. Opens the dashboard used last: MapActivity writes ACTIVITY_DEFAULT=true when it
 * stops and LocationActivity writes false, so the map dashboard is the default.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored choice the map dashboard opens, as the default is true.
        boolean mapDefault = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
                .getBoolean("ACTIVITY_DEFAULT", true);
        startActivity(new Intent(this, mapDefault ? MapActivity.class : LocationActivity.class));
        // Removes the launcher from the back stack, so Back from the dashboard leaves the app.
        finish();
    }
}
