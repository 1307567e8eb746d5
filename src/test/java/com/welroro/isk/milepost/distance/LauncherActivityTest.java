/*
 * Drives the app's launch entry and both dashboards under Robolectric, checking which dashboard
 * the launch forwards to, the menu item that swaps one dashboard for the other, and the text
 * screens each dashboard's menu opens. Shared fixtures such as app, prefs(), fix() and text() come
 * from DashboardBase, and fixes given through fix() reach whichever dashboard is running.
 */
package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from the manifest, switching dashboards and the text screens of the menu. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends DashboardBase {

    /**
     * Resolves the manifest's launch intent to its activity class, runs that activity through
     * setup and returns the class name of the activity it started; the launcher must finish itself
     * at once, so one that stays open fails here.
     */
    private String launch() throws Exception {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(type, start).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startOpensTheDashboardUsedLast() throws Exception {
        // With nothing saved the launch goes to the map dashboard, a plain dashboard that has been
        // paused and stopped becomes the one opened next, and ACTIVITY_DEFAULT set to true sends
        // the launch back to the map.
        assertEquals(MapActivity.class.getName(), launch());
        Robolectric.buildActivity(LocationActivity.class).setup().pause().stop();
        assertEquals(LocationActivity.class.getName(), launch());
        prefs().edit().putBoolean("ACTIVITY_DEFAULT", true).commit();
        assertEquals(MapActivity.class.getName(), launch());
    }

    @Test
    public void oldSchoolMenuSwitchesDashboards() throws Exception {
        LocationActivity plain = Robolectric.buildActivity(LocationActivity.class).setup().get();
        fix(LAT, LON);
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the item's
        // title can be read without showing an options menu.
        Menu menu = new PopupMenu(plain, plain.findViewById(R.id.dNearestMP)).getMenu();
        plain.onCreateOptionsMenu(menu);
        assertEquals(app.getString(R.string.label_settings_MAP), menu.findItem(R.id.mOldSchool).getTitle().toString());
        shadowOf(plain).clickMenuItem(R.id.mOldSchool);
        Intent toMap = shadowOf(plain).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());
        // the open map is brought forward, not a second one started
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(toMap.getComponent(), 0).launchMode);
        // The plain dashboard finishes after starting the map, so only one dashboard stays on the
        // stack.
        assertTrue(plain.isFinishing());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get(); // the GPS has a fix by now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the dash fills 300 ms after it
        assertEquals("100.0", text(map, R.id.dNearestMP));
        // The same item on the map leads back to the plain dashboard.
        shadowOf(map).clickMenuItem(R.id.mOldSchool);
        assertEquals(LocationActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensTextScreens() throws Exception {
        int[] items = {R.id.mInfo, R.id.mFaq, R.id.mRules, R.id.mAbout};
        int[] texts = {R.string.text_info, R.string.text_faq, R.string.text_rules, R.string.text_about};
        // The map dashboard is only created, not set up, while the plain one runs through setup;
        // the menu clicks below work on either.
        Activity[] dashboards = {Robolectric.buildActivity(MapActivity.class).create().get(),
                Robolectric.buildActivity(LocationActivity.class).setup().get()};
        for (Activity dash : dashboards) {
            for (int i = 0; i < items.length; i++) {
                shadowOf(dash).clickMenuItem(items[i]);
                Intent open = shadowOf(dash).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type, open).setup().get();
                ViewGroup content = screen.findViewById(android.R.id.content);
                // The text sits in the first child of the first child of the content view; a
                // layout that nests it differently breaks this cast.
                TextView shown = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
                // items and texts are parallel arrays, so item i must open a screen that shows
                // texts[i].
                assertEquals(app.getString(texts[i]), shown.getText().toString());
            }
        }
    }
}
