/*
 * Runs the transponder screens (the users list, the messages screen and the extra-message screen)
 * on top of a running dashboard, with accounts switched by as() and other users' actions replayed
 * through send(). Results are read back from static state: the spotter and message lists in
 * Transponder's wrappers, the dashboards' TR_RATING, TR_XTRA and mSpecialMessage fields, and the
 * latest toast and played sounds. Because that state is static, a screen opened with over() or
 * start() sees what an earlier screen or reply left, and tests wait with await() for the server's
 * answer before asserting.
 */
package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welroro.isk.milepost.distance.util.Spotter;
import com.welroro.isk.milepost.distance.util.SpotterMessages;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The users, messages and extra messages screens over the dashboards and the server stand-in. */
public class TransponderScreensTest extends AppTestBase {

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Presses the positive button of the latest dialog, so it must follow the click that opened
     * one.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The static message list that every screen reads.
     */
    private static List<SpotterMessages> messages() {
        return Transponder.SpotterMessagesWrapper.getArray();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Class name of the next activity the given one started; fails with a NullPointerException if
     * it started none.
     */
    private static String nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** A selection reaches the listener after the next layout pass. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling the main looper 100 ms lets the selection listener run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** anna (rating 1) on the map dashboard, logged in. */
    private ActivityController<MapActivity> annaOnTheMap() throws Exception {
        as("anna");
        ActivityController<MapActivity> map = start(MapActivity.class);
        // Waiting for rating 1 makes sure the login finished before the caller acts.
        await(() -> MapActivity.TR_RATING == 1);
        return map;
    }

    @Test
    public void usersScreenListsOthersAndShowsThemOnTheMap() throws Exception {
        as("bolek");
        // Two other users report positions first; the first report ends in true and the second in
        // false, which decides the tap outcomes further down.
        send("LOC", "LHS;101.0;50;" + B_LAT + ";" + B_LON + ";0;0;true");
        as("cezary");
        send("LOC", "LHS;103.0;20;50.5573;22.7766;0;0;false");
        ActivityController<MapActivity> dashboard = annaOnTheMap();
        MapActivity map = dashboard.get();
        // The dashboard's check-in has to bring both users into the shared list before the list
        // screen opens.
        await(() -> Transponder.SpotterWrapper.getArray().size() == 2);

        ActivityController<TransponderMenuActivity> screen = over(dashboard, TransponderMenuActivity.class);
        TransponderMenuActivity menu = screen.get();
        // The title counts the two others with the Polish plural for two, plus the remote count
        // from the server.
        assertEquals("Aktualnie na LHS: Ty + 2 osoby (zdalnie: 3)", text(menu, R.id.m_titleBar));
        ListView list = menu.findViewById(R.id.LV2);
        assertEquals(2, list.getCount());
        assertEquals("bolek", ((TextView) list.getChildAt(0).findViewById(R.id.label_Name)).getText().toString());
        // The second user, whose report ended in false, gives only a toast, and the screen
        // finishes.
        shadowOf(list).performItemClick(1);
        assertEquals("Użytkownik nie podaje dokładnej lokalizacji.", toast());
        assertTrue(menu.isFinishing());
        back(dashboard, screen);

        menu = over(dashboard, TransponderMenuActivity.class).get();
        // The first user centres the map on the reported position, within 1e-4 degrees.
        shadowOf((ListView) menu.findViewById(R.id.LV2)).performItemClick(0);
        LatLng target = map(map).getCameraPosition().target;
        assertEquals(B_LAT, target.latitude, 1e-4);
        assertEquals(B_LON, target.longitude, 1e-4);

        // The send button opens the messages screen, and the close button only finishes the menu.
        menu = start(TransponderMenuActivity.class).get();
        click(menu, R.id.xb_send);
        assertEquals(TransponderMessagesActivity.class.getName(), nextStarted(menu));
        menu = start(TransponderMenuActivity.class).get();
        click(menu, R.id.xb_close);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void closedListScreensStopListening() {
        // SpotterWrapper's static listener list grows by one for each open list screen; destroying
        // the screen must take its listener out, or every closed screen would stay registered.
        List<?> listeners = ReflectionHelpers.getStaticField(Transponder.SpotterWrapper.class, "listeners");
        int before = listeners.size();
        for (Class<? extends Activity> type : Arrays.asList(TransponderMenuActivity.class, TransponderMessagesActivity.class)) {
            ActivityController<? extends Activity> screen = start(type);
            assertEquals(before + 1, listeners.size());
            screen.pause().stop().destroy();
            assertEquals(type.getSimpleName(), before, listeners.size());
        }
    }

    @Test
    public void usersTitleUsesPolishPluralForms() {
        String[] titles = {"Brak innych osób", "Ty + 1 osoba", "Ty + 2 osoby", "Ty + 3 osoby", "Ty + 4 osoby",
                "Ty + 5 osób", "Ty + 6 osób"};
        // users is the shared static list, so each round adds one entry and a freshly started menu
        // counts n users: 1 takes osoba, 2 to 4 osoby, 5 and up osób, and 0 the text for no one,
        // with the remote count shown as -.
        List<Spotter> users = Transponder.SpotterWrapper.getArray();
        for (int n = 0; n < titles.length; n++) {
            if (n > 0) {
                users.add(new Spotter(0, 0, "u" + n, "", "LHS", "1.0", 0, 0, 0, 0, "2024-01-01 12:00:00", 0, true, "3.999", 1));
            }
            TransponderMenuActivity menu = start(TransponderMenuActivity.class).get();
            assertEquals("Aktualnie na LHS: " + titles[n] + " (zdalnie: -)", text(menu, R.id.m_titleBar));
        }
    }

    @Test
    public void presetMessageReachesTheOtherInstallAndCanBeCancelled() throws Exception {
        ActivityController<MapActivity> map = annaOnTheMap();
        // The account is switched after the dashboard logged in, so the message goes out under the
        // second account's credentials from the first account's dashboard.
        as("bolek");
        fix(A_LAT, A_LON);
        ActivityController<TransponderMessagesActivity> over = over(map, TransponderMessagesActivity.class);
        TransponderMessagesActivity screen = over.get();
        // The messages screen is a floating window over the map, and the preset button sends and
        // closes it at once.
        assertTrue(screen.getWindow().isFloating());
        click(screen, R.id.xb_lhs_wsh);
        assertTrue(screen.isFinishing());
        await(() -> "Komunikat wysłany.".equals(toast()));
        // The sender hears only the acknowledgement clip, not the notify clip.
        assertTrue(played(R.raw.ects_ack));
        assertFalse(played(R.raw.etcs_cocoo_short));
        back(map, over);

        as("anna");
        // Resetting lastSeen and the recorded sounds makes the notify clip and toast below come
        // from the receiver's own check-in.
        lastSeen(0);
        sounds.clear();
        send("CHKN", "3.999");
        await(() -> played(R.raw.etcs_cocoo_short));
        // The toast names the sender, the preset code and the line and kilometre it was sent from.
        assertEquals("Nowy komunikat od bolek: LHS_WSH (LHS 100.0)", toast());
        assertFalse(played(R.raw.ects_ack));
        over = over(map, TransponderMessagesActivity.class);
        screen = over.get();
        assertEquals("Ostatnie komunikaty (<3h): (1)", text(screen, R.id.m_titleBar));
        shadowOf((ListView) screen.findViewById(R.id.LV2)).performItemClick(0); // lands on km 100.0
        LatLng target = map(map.get()).getCameraPosition().target;
        assertEquals(50.567909, target.latitude, 1e-5);
        assertEquals(22.812182, target.longitude, 1e-5);
        back(map, over);
        screen = over(map, TransponderMessagesActivity.class).get();

        as("bolek");
        // The sender cancels through a confirm dialog, after which the shared list empties.
        click(screen, R.id.xb_cancel);
        confirm();
        await(() -> messages().isEmpty());
        assertEquals("Komunikat usunięty.", toast());
    }

    @Test
    public void customMessageNeedsMoreThanFiveCharacters() throws Exception {
        ActivityController<MapActivity> map = annaOnTheMap();
        fix(A_LAT, A_LON);
        TransponderMessagesActivity screen = over(map, TransponderMessagesActivity.class).get();
        click(screen, R.id.ib_test);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = (TextView) shadowOf(d).getView();
        // "Stoi!" is five characters, so it is refused with a toast and the screen stays open; the
        // longer text is accepted and closes it.
        input.setText("Stoi!");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Wincyj znaków kurła!", toast());
        assertFalse(screen.isFinishing());
        input.setText("Stoi w lesie");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.isFinishing());
        await(() -> messages().size() == 1);
        assertEquals("Stoi w lesie", messages().get(0).getSnippet());
        // The stored message keeps the typed text and the nearest kilometre for the sender's fix.
        assertEquals("100.0", messages().get(0).getNearest_KM());
    }

    @Test
    public void messageDistanceLimitGrowsWithRating() {
        TransponderMessagesActivity screen = over(start(MapActivity.class), TransponderMessagesActivity.class).get();
        // Each case is rating, distance and whether sending is allowed: up to 500 at ratings 0 and
        // 1, 1000 at 2 and 10000 at 3 and 5, with one more refused.
        int[][] cases = {{0, 500, 1}, {1, 500, 1}, {1, 501, 0}, {2, 1000, 1}, {2, 1001, 0}, {3, 10000, 1},
                {5, 10000, 1}, {5, 10001, 0}};
        for (int[] c : cases) {
            MapActivity.TR_RATING = (byte) c[0];
            // The distance is handed in through the tag of the static dDistanceMP view rather than
            // through a fix.
            MapActivity.dDistanceMP.setTag(c[1]);
            ShadowToast.reset();
            assertEquals(c[0] + "/" + c[1], c[2] == 1, screen.kmDistanceCheck());
            // A refused check shows the toast and an allowed one shows none, so after the reset
            // the latest toast is null.
            assertEquals(c[2] == 1 ? null : "Twoja pozycja GPS jest nieustalona lub ranga konta nie pozwala na "
                    + "wysłanie komunikatu z tego miejsca.", toast());
        }
    }

    @Test
    public void extraMessageBecomesTheBannerForRatingFiveOnly() throws Exception {
        ActivityController<MapActivity> map = annaOnTheMap();
        // At rating 1 the banner stays hidden; after restarting as the rating 5 account, TR_RATING
        // is 5, TR_XTRA is '5' and the banner shows and opens the extra screen.
        assertEquals(View.INVISIBLE, MapActivity.dTransponderExtra.getVisibility());
        as("szef");
        restart(map);
        await(() -> MapActivity.TR_RATING == 5 && MapActivity.TR_XTRA == '5');
        assertEquals(View.VISIBLE, MapActivity.dTransponderExtra.getVisibility());
        MapActivity.dTransponderExtra.performClick();
        assertEquals(TransponderExtraActivity.class.getName(), nextStarted(map.get()));

        TransponderExtraActivity extra = over(map, TransponderExtraActivity.class).get();
        click(extra, R.id.xb_lhs_x);
        click(extra, R.id.xDefinedList);
        // Position 3 of the place list is km 36.8, the kilometre the banner quotes below.
        select(extra.findViewById(R.id.xPlaces), 3);
        click(extra, R.id.xb_send);
        await(() -> "Komunikat specjalny wysłany.".equals(toast()));
        assertTrue(played(R.raw.ects_ack));
        // Both static messages are cleared, so the wait below passes only once a new check-in
        // fills them.
        MapActivity.mSpecialMessage = LocationActivity.mSpecialMessage = "";
        String banner = "Obserwator: Krzyżowanie pociągów LHS (LHS, km 36.8)";
        as("bolek");
        send("CHKN", "3.999");
        // A check-in from another account sets the same banner on both dashboards, and the
        // messages screen then shows it.
        await(() -> banner.equals(MapActivity.mSpecialMessage) && banner.equals(LocationActivity.mSpecialMessage));
        TransponderMessagesActivity screen = start(TransponderMessagesActivity.class).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.specialMessage).getVisibility());
        assertEquals(banner, text(screen, R.id.specialMessage));

        // The rating 5 account cancels through the confirm dialog, which empties the map's static
        // message.
        as("szef");
        extra = start(TransponderExtraActivity.class).get();
        click(extra, R.id.xb_cancel);
        confirm();
        await(() -> MapActivity.mSpecialMessage.isEmpty());
        assertEquals("Komunikat specjalny odwołany.", toast());
    }

    @Test
    public void placeListFillsTheKilometreOnlyWhileChosen() {
        // The 32 kilometres in the order of the place list.
        String[] km = ("0.0 3.1 18.9 36.8 44.0 53.7 59.5 64.7 77.1 107.2 140.4 146.3 158.8 179.2 195.7 205.1 210.9 "
                + "230.2 238.6 255.1 270.7 283.0 295.9 314.6 317.6 335.8 362.4 368.6 378.0 386.4 392.0 394.6").split(" ");
        TransponderExtraActivity extra = start(TransponderExtraActivity.class).get();
        Spinner places = extra.findViewById(R.id.xPlaces);
        assertEquals(km.length, places.getCount());
        click(extra, R.id.xDefinedList);
        // Going from the last place down to the first makes every step a change of position; a
        // Spinner does not report reselecting the position it already holds, which is 0 at start.
        for (int i = km.length - 1; i >= 0; i--) {
            select(places, i);
            assertEquals(places.getSelectedItem().toString(), km[i], text(extra, R.id.xKilometer));
        }
        // Switching to the typed kilometre unchecks the list option, and later selections no
        // longer write, so the field keeps 0.0 from index 0, the last place chosen.
        click(extra, R.id.xDefinedKilometer);
        assertFalse(((RadioButton) extra.findViewById(R.id.xDefinedList)).isChecked());
        select(places, 5);
        assertEquals("0.0", text(extra, R.id.xKilometer));
    }
}
