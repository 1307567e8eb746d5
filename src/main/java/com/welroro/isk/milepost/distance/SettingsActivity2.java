/*
 * Builds a two-tab settings screen and publishes two statics for other classes: location, a last
 * GPS fix taken once in onCreate, and appIsActive, true only between onResume and onPause. A
 * ViewPager adapter creates the tab fragments on demand, and TabLayout takes its tab labels from
 * the adapter's page titles.
 */
package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Settings in two tabs: settings_tab1 (map) and settings_tab2 (transponder).
 */
public class SettingsActivity2 extends AppCompatActivity {
    /**
     * The last known fix, taken when the screen opens. settings_tab2 sends it with LOC.
     */
    public static Location location;
    /**
     * True while this screen is in front; Transponder shows its answers on settings_tab2 then.
     */
    public static boolean appIsActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);

        // Cleared first so that a fix from an earlier opening never survives; it stays null when
        // fine location is not granted or the GPS provider has no last fix.
        location = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // One title per tab, and its length is the page count, so a new tab needs an entry here
        // and a branch in getItem.
        final int[] titles = {R.string.tab_map, R.string.tab_transponder};
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0 gets the map tab and every other position the transponder tab.
                return position == 0 ? new settings_tab1() : new settings_tab2();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // Copies the adapter's page titles onto the tabs and keeps tab selection and swiping in
        // step.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        appIsActive = false;
    }
}
