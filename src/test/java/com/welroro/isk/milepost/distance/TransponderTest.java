/*
 * Robolectric tests that run the map and location dashboards under the names "bolek" and "anna",
 * using AppTestBase helpers to set fixes, restart activities and wait for conditions. Most checks
 * read static fields the activities expose (TR_RATING, TR_XTRA, seconds, the transponder menu
 * tags) instead of views. Because that state is static, each value is awaited before it is
 * asserted, and the order of the steps matters. The first test has each install see the other at
 * 0.9 km and checks that a late CHKN answer still arrives. The second turns the transponder on
 * from the settings screen, and the third checks the milepost the location dashboard reports.
 */
package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dashboards' reports (CHKN, LOC) and where the server's answers land. */
public class TransponderTest extends AppTestBase {

    @Test
    public void mapDashboardsOfTwoInstallsSeeEachOther() throws Exception {
        as("bolek");
        ActivityController<MapActivity> map = start(MapActivity.class);
        await(() -> MapActivity.TR_RATING == 3);
        fix(B_LAT, B_LON);
        restart(map);
        as("anna");
        fix(A_LAT, A_LON);
        // Setting seconds to 99 before the restart means the later check that it reads 0 shows a
        // reset rather than a value left from before.
        MapActivity.seconds = 99;
        restart(map);
        // The distance is matched as the exact string "0.9 km", so any change in rounding or units
        // keeps this wait from ever passing.
        await(() -> only("bolek") != null && only("bolek").getDistance_To().equals("0.9 km"));
        assertEquals(1, MapActivity.TR_RATING);
        assertEquals(1, LocationActivity.TR_RATING);
        assertEquals('0', MapActivity.TR_XTRA);
        assertEquals(0, MapActivity.seconds);
        // With bolek already known, the map's menu tag is 2. In the location test the tag is 1
        // before bolek's CHKN and 2 after it.
        assertEquals(2, MapActivity.dTransponderMenu.getTag());
        assertEquals("101.0", only("bolek").getNearest_KM());
        Marker bolek = null;
        // The loop keeps the last marker titled "bolek". If there is none, bolek stays null and
        // the next line throws NullPointerException.
        for (Marker m : map(map.get()).getMarkers()) if ("bolek".equals(m.getTitle())) bolek = m;
        // A tolerance of 1e-4 degrees of latitude is about 11 m.
        assertEquals(B_LAT, bolek.getPosition().latitude, 1e-4);

        // The second half switches back to bolek's install, so the same map dashboard now has to
        // see anna.
        as("bolek");
        fix(B_LAT, B_LON);
        restart(map);
        await(() -> only("anna") != null && only("anna").getDistance_To().equals("0.9 km"));
        assertEquals(3, MapActivity.TR_RATING);
        // Clearing the rating to 0 means the await below can only pass on an answer that arrives
        // after this point.
        MapActivity.TR_RATING = 0;
        send("CHKN", "3.999"); // answered after all the others
        await(() -> MapActivity.TR_RATING == 3);
        allAnswered(); // an earlier answer may have set the rating: no answer comes in the 10 s below
        MapActivity.seconds = 0;
        // Idling the main looper advances Robolectric's clock by 10 s and runs every task due in
        // that span, with no real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(10, MapActivity.seconds, 1); // one timer after three returns: a second a second
        assertEquals(MapActivity.getLastMessageTime(), text(map.get(), R.id.mStatus));
    }

    @Test
    public void transponderSwitchedOnInTheSettingsStartsTheReportsOfEitherDashboard() throws Exception {
        // Both dashboard types go through the same steps, each starting with TR_ENABLED written as
        // false. Each dashboard is paused and stopped before the next type starts.
        for (Class<? extends Activity> type : Arrays.asList(MapActivity.class, LocationActivity.class)) {
            as("anna");
            // commit() writes synchronously, so the dashboard started next already reads false.
            prefs.edit().putBoolean("TR_ENABLED", false).commit();
            ActivityController<? extends Activity> dashboard = start(type);
            fix(A_LAT, A_LON);
            fastReports(dashboard.get());
            ActivityController<SettingsActivity2> settings = over(dashboard, SettingsActivity2.class);
            settings.get().findViewById(R.id.tr_switch).performClick();
            back(dashboard, settings);
            View messages = dashboard.get().findViewById(R.id.TransponderMessages);
            await(() -> messages.getVisibility() == View.VISIBLE);
            // MapActivity.seconds is watched for both types. The wait therefore relies on the
            // location dashboard resetting that same static field to 0 on each report.
            for (int i = 0; i < 3; i++) { // and the reports go on
                MapActivity.seconds = 99;
                await(() -> MapActivity.seconds == 0);
            }
            dashboard.pause().stop();
        }
    }

    @Test
    public void locationDashboardReportsItsMilepost() throws Exception {
        as("anna");
        ActivityController<LocationActivity> loc = start(LocationActivity.class);
        fix(A_LAT, A_LON);
        restart(loc);
        // Rating 1 and menu tag 1 are awaited together, before bolek has sent anything.
        await(() -> LocationActivity.TR_RATING == 1 && LocationActivity.mTransponderMenu.getTag().equals(1));
        as("bolek");
        send("CHKN", "3.999");
        await(() -> only("anna") != null);
        // From bolek's side, anna appears as type LHS at 100.0, whereas the first test saw bolek
        // at 101.0.
        assertEquals("LHS", only("anna").getType());
        assertEquals("100.0", only("anna").getNearest_KM());
        assertEquals(3, LocationActivity.TR_RATING);
        assertEquals(2, LocationActivity.mTransponderMenu.getTag());
    }
}
