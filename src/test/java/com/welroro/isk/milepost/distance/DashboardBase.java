/*
 * Gives dashboard tests a fresh start and reusable checks. Each test gets location and storage
 * permissions and cleared MapActivity statics, GPS fixes go through Robolectric's shadow
 * LocationManager, and the main looper is run by hand, so posted work happens at known points. The
 * check methods drive the km dialog with setKm, feed fixes and then read the dashboard's
 * TextViews. Each expects an activity already started by the subclass, and checkRows also expects
 * it to stand on km 107.6.
 */
package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dalvik.system.CloseGuard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the dashboard tests: permissions, GPS fixes, menu and the hectometre dialog. */
abstract class DashboardBase {
    static final double LAT = 50.5682, LON = 22.8122; // 32 m north of km 100.0
    /**
     * ARGB text colours as getCurrentTextColor returns them: green for a typed or preset
     * hectometre and white for the scanned one, as checkManualHectometre asserts.
     */
    static final int GREEN = 0xff99cc00, WHITE = 0xffffffff;
    Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        MapActivity.cuLocation = null; // statics start empty, as in a new process
        // map is private, so it is cleared by reflection; otherwise a value left by an earlier
        // test in the same process would carry over.
        ReflectionHelpers.setStaticField(MapActivity.class, "map", null);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
    }

    /**
     * Every fix gets accuracy 5 m and the current wall-clock time; only position, speed and
     * bearing vary between calls.
     */
    static Location location(double lat, double lon, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The GPS fix, and the 300 ms after it in which the map dashboard fills its dash. */
    void fix(double lat, double lon, float speed, float bearing) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(lat, lon, speed, bearing));
        // idleFor also advances the looper's clock, so tasks delayed by up to 300 ms run before
        // the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void fix(double lat, double lon) {
        fix(lat, lon, 0f, 0f);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so delayed tasks
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GoogleMap map(MapActivity activity) {
        // A one-element array lets the lambda store the map; it is null if the callback has not
        // run by the time idle returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    /** Menu "Ustaw hektometr": types the value and presses the button (BUTTON_POSITIVE "OK" or BUTTON_NEGATIVE "Zeruj"). */
    static void setKm(Activity a, String value, int button) {
        shadowOf(a).clickMenuItem(R.id.mSetKM);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value goes into the first EditText found depth-first from the dialog's decor view.
        editText(d.getWindow().getDecorView()).setText(value);
        d.getButton(button).performClick();
        idle();
    }

    /** Menu "Ustaw hektometr": a value, an empty entry, a comma, no number, "Zeruj", then a preset (KM_St, 229.6). */
    void checkManualHectometre(Activity a) {
        setKm(a, "107.6", DialogInterface.BUTTON_POSITIVE);
        fix(LAT, LON);
        assertEquals("107.6", text(a, R.id.dNearestMP));
        assertEquals("7.1km", text(a, R.id.dDistanceMP));
        assertEquals(GREEN, color(a, R.id.dNearestMP));

        setKm(a, "", DialogInterface.BUTTON_POSITIVE);
        fix(LAT, LON);
        assertEquals("107.6", text(a, R.id.dNearestMP));

        setKm(a, "107,7", DialogInterface.BUTTON_POSITIVE); // a decimal comma
        fix(LAT, LON);
        assertEquals("107.7", text(a, R.id.dNearestMP));
        setKm(a, "km 5", DialogInterface.BUTTON_POSITIVE); // no number: the hectometre stays
        fix(LAT, LON);
        assertEquals("107.7", text(a, R.id.dNearestMP));

        // Zeruj with an empty field returns to the scanned milepost: km 100.0 at 32 m, shown in
        // white instead of green.
        setKm(a, "", DialogInterface.BUTTON_NEGATIVE);
        fix(LAT, LON);
        assertEquals("100.0", text(a, R.id.dNearestMP));
        assertEquals("32m", text(a, R.id.dDistanceMP));
        assertEquals(WHITE, color(a, R.id.dNearestMP));

        shadowOf(a).clickMenuItem(R.id.KM_St);
        fix(LAT, LON);
        assertEquals("229.6", text(a, R.id.dNearestMP));
        assertEquals(GREEN, color(a, R.id.dNearestMP));
    }

    /**
     * Standing on km 107.6, then nearer 107.7; then typed hectometres and their rows. The table ends at 394.6:
     * past it the scan's row (100.0) stays.
     */
    void checkRows(Activity a, String... typed) {
        assertEquals("107.6", text(a, R.id.dNearestMP));
        assertEquals("0m", text(a, R.id.dDistanceMP));
        fix(50.5409, 22.7209);
        assertEquals("107.7", text(a, R.id.dNearestMP));
        // One expected value per typed entry, in order, so at most five entries may be given; the
        // typed text labels any failed assertion.
        String[] shown = {"107.7", "0.0", "394.6", "100.0", "100.0"};
        for (int i = 0; i < typed.length; i++) {
            setKm(a, typed[i], DialogInterface.BUTTON_POSITIVE);
            fix(LAT, LON);
            assertEquals(typed[i], shown[i], text(a, R.id.dNearestMP));
        }
        assertEquals("32m", text(a, R.id.dDistanceMP));
    }

    /** Distance text bands, measured to the manual km 100.0 from fixes due north of it. */
    void checkDistanceBands(Activity a) {
        setKm(a, "100.0", DialogInterface.BUTTON_POSITIVE);
        // Offsets north of the base point; at about 111.2 km per degree of latitude they are
        // roughly 998 m, 1002 m, 9985 m and 10019 m. So the distance shows whole metres below 1
        // km, one decimal up to 10 km (9985 m rounds to 10.0km) and whole km beyond that.
        double[] north = {0.00898, 0.00901, 0.0898, 0.0901};
        String[] shown = {"999m", "1.0km", "10.0km", "10km"};
        for (int i = 0; i < north.length; i++) {
            fix(50.567909 + north[i], 22.812182);
            assertEquals(shown[i], text(a, R.id.dDistanceMP));
        }
    }

    /** Fixes close every cursor that the dashboard's scan (method) opens: the host reports each one collected open. */
    void checkCursorsClosed(String method) throws InterruptedException {
        List<String> open = Collections.synchronizedList(new ArrayList<>());
        CloseGuard.Reporter host = CloseGuard.getReporter();
        // Swaps in a reporter that records only leaks whose allocation stack trace names the
        // method, so cursors opened elsewhere are ignored.
        CloseGuard.setReporter(new CloseGuard.Reporter() {
            @Override
            public void report(String message, Throwable allocationSite) {
                StringWriter trace = new StringWriter();
                allocationSite.printStackTrace(new PrintWriter(trace));
                if (trace.toString().contains(method)) open.add(message);
            }
        });
        try {
            for (int i = 0; i < 3; i++) fix(LAT, LON);
            for (int i = 0; i < 5; i++) {
                // Repeated collection and finalization give leaked cursors time to be finalized,
                // which is when CloseGuard reports them.
                System.gc();
                System.runFinalization();
                Thread.sleep(20);
            }
            assertEquals(Collections.emptyList(), open);
        } finally {
            // The host's reporter is restored even when the assertion fails, so later tests report
            // as before.
            CloseGuard.setReporter(host);
        }
    }

    /**
     * Depth-first search of the view tree that returns the first EditText, or null when there is
     * none; setKm would then fail with a NullPointerException.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
