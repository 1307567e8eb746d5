package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import transponder.TransponderServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host (README: "Start"); not a test, the test command does not run it.
 * It boots the app from the manifest's launcher entry as the phone does, with the transponder server stand-in on
 * 127.0.0.1, feeds the GPS one fix given as -Dfix=latitude,longitude[,speed m/s] and prints what the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dfix this default fix is used; without a third value the speed is 0.
        String[] fix = System.getProperty("fix", "50.5410,22.7220").split(",");
        dalvik.system.CloseGuard.setEnabled(false); // keeps the host's notes on unclosed cursors off the output
        // Port 0 lets the server pick a free port, and start() returns the port it took.
        TransponderServer server = new TransponderServer(0, null);
        int port = server.start();

        Application app = RuntimeEnvironment.getApplication();
        // Committed before launch, so the dashboard's first request already goes to this port.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).edit()
                .putString("TR_SERVER", "127.0.0.1:" + port).commit();
        // Granted before launch, so the dashboard can register for GPS fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(launch);
        // The launcher only forwards; the activity it started is the dashboard that
        // ACTIVITY_DEFAULT chose.
        Activity dashboard = start(shadowOf(launcher).getNextStartedActivity());
        // Runs the work the dashboard posted at start before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(fix[0]));
        location.setLongitude(Double.parseDouble(fix[1]));
        location.setSpeed(fix.length > 2 ? Float.parseFloat(fix[2]) : 0f);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the map fills its dash 300 ms after a fix

        // Only the speed view's id differs between the two dashboards.
        TextView speed = dashboard.findViewById(dashboard instanceof MapActivity ? R.id.mSpeed : R.id.spd);
        System.out.println("Dashboard: " + dashboard.getClass().getSimpleName()
                + "\nNearest milepost: " + text(dashboard, R.id.dNearestMP)
                + "\nDistance: " + text(dashboard, R.id.dDistanceMP)
                + "\nType: " + text(dashboard, R.id.dType)
                + "\nSpeed: " + speed.getText());
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
