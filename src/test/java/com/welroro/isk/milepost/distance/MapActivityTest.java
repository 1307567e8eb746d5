/*
 * Checks the map dashboard: its readings after the first fix, the camera following fixes, the map
 * type menu and its saved preference, the station and kilometre marker layers, the
 * nearest-milepost tap that pins the camera, the popup sound, the bearing arrow and the
 * speed-capped auto zoom. Most tests start through startMap, which injects the first fix between
 * start and resume, then give further fixes with fix() and read the camera and markers from the
 * GoogleMap that map() returns. Preferences set before startMap shape what the map shows once it
 * comes up.
 */
package com.welroro.isk.milepost.distance;

import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends DashboardBase {

    /** Starts the map dashboard with a first fix that arrives before the map client connects. */
    private MapActivity startMap(double lat, double lon, float speed) {
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).create().start();
        fix(lat, lon, speed, 0f);
        // postCreate, resume and visible run only after the fix, and idle() then drains the work
        // they queued.
        c.postCreate(null).resume().visible();
        idle();
        return c.get();
    }

    /**
     * Compares coordinates to within 1e-9 degrees, since the doubles may differ in their last
     * bits.
     */
    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void dashboardShowsNearestMilepostFromFix() {
        MapActivity a = startMap(LAT, LON, 20f);
        assertEquals("100.0", text(a, R.id.dNearestMP));
        assertEquals("32m", text(a, R.id.dDistanceMP));
        assertEquals("LHS", text(a, R.id.dType));
        // The fix speed of 20 m/s shows as 72 km/h, since 20 × 3.6 = 72.
        assertEquals("72km/h", text(a, R.id.mSpeed));
        assertEquals("80km/h", text(a, R.id.mVd));
        // With no milepost tapped the camera centres on the fix itself.
        assertAt(new LatLng(LAT, LON), map(a).getCameraPosition().target);
    }

    @Test
    public void fixBeforeTheMapFillsTheDashAndNoFixHoldsTheMainThread() {
        MapActivity a = Robolectric.buildActivity(MapActivity.class).create().start().get();
        // A fix that arrives before resume already fills the dashboard.
        a.onLocationChanged(location(LAT, LON, 0f, 0f)); // the map is still loading
        assertEquals("100.0", text(a, R.id.dNearestMP));
        idle();
        // Once the map is up a second fix must return within 300 ms (300_000_000 ns), so handling
        // a fix does not hold the main thread that long.
        long start = System.nanoTime();
        a.onLocationChanged(location(LAT, LON, 0f, 0f));
        assertTrue(System.nanoTime() - start < 300_000_000L);
    }

    @Test
    public void fixesCloseTheirCursors() throws Exception {
        startMap(LAT, LON, 0f);
        checkCursorsClosed("howFar");
    }

    @Test
    public void manualHectometreFromDialogAndPreset() {
        MapActivity a = startMap(LAT, LON, 0f);
        checkManualHectometre(a);
    }

    @Test
    public void mapTypeMenuChangesAndSavesType() {
        MapActivity a = startMap(LAT, LON, 0f);
        // Each menu item sets the map type and saves the name of its constant as a string under
        // MAP_TYPE.
        shadowOf(a).clickMenuItem(R.id.map_type_sat);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(a).getMapType());
        assertEquals("MAP_TYPE_SATELLITE", prefs().getString("MAP_TYPE", null));
        shadowOf(a).clickMenuItem(R.id.map_type_ter);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map(a).getMapType());
        assertEquals("MAP_TYPE_TERRAIN", prefs().getString("MAP_TYPE", null));
    }

    @Test
    public void stationAndKilometreLayersAreMarkers() {
        // Both layer preferences are set before start, so the markers exist once the map is up.
        prefs().edit().putBoolean("SHOW_STATIONS", true).putBoolean("SHOW_KM", true).commit();
        MapActivity a = startMap(LAT, LON, 0f);
        List<Marker> markers = map(a).getMarkers();
        Set<String> titles = new HashSet<>();
        for (Marker m : markers) titles.add(m.getTitle());
        // The expected count adds the two layer sizes, 32 and 40, and every marker must carry a
        // title.
        assertEquals(32 + 40, markers.size());
        assertTrue(titles.contains("Biłgoraj LHS"));
        assertTrue(titles.contains("Sławków LHS"));
        assertTrue(titles.contains("km 100"));
        assertFalse(titles.contains(null));
    }

    @Test
    public void nearestMilepostTapAndBearingButton() {
        MapActivity a = startMap(LAT, LON, 0f);
        GoogleMap m = map(a);
        // Tapping the nearest kilometre centres the camera on km 100.0 and paints its text
        // 0xffffcc00; while that holds, a new fix leaves the camera on the milepost.
        a.findViewById(R.id.dNearestMP).performClick();
        LatLng km100 = new LatLng(50.567909, 22.812182);
        assertAt(km100, m.getCameraPosition().target);
        assertEquals(0xffffcc00, color(a, R.id.dNearestMP));
        fix(LAT, LON);
        assertAt(km100, m.getCameraPosition().target);
        // A second tap turns the text white again and the next fix centres on the fix once more.
        a.findViewById(R.id.dNearestMP).performClick();
        assertEquals(WHITE, color(a, R.id.dNearestMP));
        fix(LAT, LON);
        assertAt(new LatLng(LAT, LON), m.getCameraPosition().target);

        // The bearing button toggles LINE_TO: the first click stores false and the second true,
        // and each getBoolean default is the opposite value, so each assert proves the key was
        // written.
        a.findViewById(R.id.mBearingTo).performClick();
        assertFalse(prefs().getBoolean("LINE_TO", true));
        a.findViewById(R.id.mBearingTo).performClick();
        assertTrue(prefs().getBoolean("LINE_TO", false));
    }

    @Test
    public void popupPlaysAckSound() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        startMap(LAT, LON, 0f);
        // Type 2 plays the acknowledgement clip, and only one player is created for it.
        MapActivity.popup("Komunikat przyjęty", 2);
        assertEquals("Komunikat przyjęty", ShadowToast.getTextOfLatestToast());
        assertEquals(1, players.size());
        assertEquals(R.raw.ects_ack, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void nearestRowAndManualHectometreRow() {
        MapActivity a = startMap(50.541, 22.722, 0f); // exactly on km 107.6
        // The same row checks as on the plain dashboard, with one more expected value after 394.7.
        checkRows(a, "107.65", "0", "394.6", "394.7", "394.8");
    }

    @Test
    public void distanceTextBands() {
        checkDistanceBands(startMap(LAT, LON, 0f));
    }

    @Test
    public void bearingArrowForHeading() {
        MapActivity a = startMap(LAT, LON, 0f);
        ImageButton arrow = a.findViewById(R.id.mBearingTo);
        // km 100.0 lies due south of (LAT, LON) and due west of the last fix; the declination here is about 7 degrees east
        double[][] fixes = {{LAT, LON, 99}, {LAT, LON, 189}, {LAT, LON, 9}, {50.567909, 22.8126, 30}, {50.567909, 22.8126, 300}};
        int[] arrows = {R.drawable.arrow_90, R.drawable.arrow_0, R.drawable.arrow_180, R.drawable.arrow_247, R.drawable.arrow_337};
        // The target's bearing minus the heading, with the declination added, lands near the
        // number in each arrow's name: due south 180 − 99 = 81, about 88, picks arrow_90, and due
        // west 270 − 30 = 240, about 247, picks arrow_247.
        for (int i = 0; i < fixes.length; i++) {
            fix(fixes[i][0], fixes[i][1], 0f, (float) fixes[i][2]);
            assertEquals("heading " + fixes[i][2], arrows[i], shadowOf(arrow.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void autoZoomCappedBySpeed() {
        MapActivity a = startMap(LAT, LON, 0f);
        GoogleMap m = map(a);
        float[] speeds = {36.2f, 25f, 16.7f, 8.4f, 2.8f}; // 130, 90, 60, 30, 10 km/h
        float[] caps = {13, 14, 15, 16, 17};
        // Faster fixes get lower zoom caps, for example 25 m/s (90 km/h) caps at 14 and 2.8 m/s
        // (10 km/h) at 17; the delta of 0 demands exactly the cap.
        for (int i = 0; i < speeds.length; i++) {
            fix(LAT, LON, speeds[i], 0f);
            assertEquals(caps[i], m.getCameraPosition().zoom, 0f);
        }
    }
}
