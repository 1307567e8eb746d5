/*
 * Checks the plain, non-map dashboard: the milepost, neighbour, speed and place readings it shows
 * after a fix, the link opened from the nearest kilometre, the lookup of seen users by name, the
 * popup sound and toast, and the shared DashboardBase checks run against it. Each test starts the
 * activity through startPlain and then feeds positions with fix(), which the activity's readings
 * follow.
 */
package com.welroro.isk.milepost.distance;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.welroro.isk.milepost.distance.util.SpotterSeen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest extends DashboardBase {

    /**
     * Runs the activity through setup and then lets the main looper finish what setup queued, so
     * each test starts from a settled screen.
     */
    private LocationActivity startPlain() {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
        idle();
        return a;
    }

    @Test
    public void dashboardShowsMilepostNeighboursPlaceAndLink() {
        LocationActivity a = startPlain();
        // With the transponder off the extra-message banner stays invisible.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.TransponderExtra).getVisibility()); // transponder off
        fix(50.567803, 22.811826, 10f, 0f); // between km 100.0 and 100.1, nearer 100.0
        assertEquals("100.0", text(a, R.id.dNearestMP));
        assertEquals("28m", text(a, R.id.dDistanceMP));
        assertEquals("LHS", text(a, R.id.dType));
        assertEquals("99.9 (93)", text(a, R.id.label_PrevMP));
        assertEquals("(37) 100.1", text(a, R.id.label_NextMP));
        assertEquals(127, ((ProgressBar) a.findViewById(R.id.DistanceBar)).getProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.DistLayout).getVisibility());
        assertEquals("Zwierzyniec Tow. – Biłgoraj LHS", text(a, R.id.address));
        assertEquals("80km/h", text(a, R.id.dVd));
        assertEquals("36km/h", text(a, R.id.spd));
        assertEquals(View.GONE, a.findViewById(R.id.dInfo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.label_info).getVisibility());

        // Clicking the nearest kilometre opens a view intent whose data ends with the line type
        // and the kilometre, the same LHS and 100.0 shown above.
        a.findViewById(R.id.dNearestMP).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://km.railmarker.example/LHS/100.0", link.getDataString());

        fix(50.5411, 22.7221); // by the Biłgoraj LHS post, km 107.6
        assertEquals("107.6", text(a, R.id.dNearestMP));
        // Near a named post the info row and its label turn visible with the post's name; at the
        // first fix both were GONE.
        assertEquals("Posterunek Biłgoraj LHS", text(a, R.id.dInfo));
        assertEquals(View.VISIBLE, a.findViewById(R.id.dInfo).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.label_info).getVisibility());
    }

    @Test
    public void fixesCloseTheirCursors() throws Exception {
        startPlain();
        checkCursorsClosed("updateUILocation");
    }

    @Test
    public void spotterIsFoundByName() {
        LocationActivity a = startPlain();
        // mSpotterSeen is static, so the array set here is what every LocationActivity sees;
        // getSpotterPos gives the index of the matching name, 1 for the second entry, and -1 when
        // no entry matches.
        LocationActivity.mSpotterSeen = new SpotterSeen[]{new SpotterSeen("anna"), new SpotterSeen("bolek")};
        assertEquals(1, a.getSpotterPos("bolek"));
        assertEquals(-1, a.getSpotterPos("cezary"));
    }

    @Test
    public void manualHectometreFromDialogAndPreset() {
        LocationActivity a = startPlain();
        checkManualHectometre(a);
    }

    @Test
    public void popupPlaysNotifySoundAndToastsOnlyText() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 300 ms clip, and the create listener records each player's shadow
        // in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        startPlain();
        LocationActivity.popup("Nowy komunikat", 1);
        assertEquals("Nowy komunikat", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // An empty text shows no toast, so the toast count stays where it was, yet a sound is
        // still played.
        LocationActivity.popup("", 1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // One player is created per popup; the second, from the empty-text call of type 1, used
        // the short notify clip and was started.
        assertEquals(2, players.size());
        assertEquals(R.raw.etcs_cocoo_short, players.get(1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void nearestRowAndManualHectometreRow() {
        LocationActivity a = startPlain();
        fix(50.541, 22.722); // exactly on km 107.6
        // The expected strings are what checkRows compares for the nearest row and the manual
        // hectometre row at a fix exactly on km 107.6.
        checkRows(a, "107.65", "0", "394.6", "394.7");
    }

    @Test
    public void distanceTextBands() {
        checkDistanceBands(startPlain());
    }
}
