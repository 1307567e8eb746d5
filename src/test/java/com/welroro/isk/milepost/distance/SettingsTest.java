/*
 * Drives SettingsActivity2's two tabs: map-tab switches that write booleans to the preferences,
 * and the transponder tab whose switch, links, boxes and description go to the server through
 * AppTestBase's as, send and await helpers. A test usually picks an account with as(), opens the
 * screen with open(), acts on a view and then waits for the status line or the rating stars to
 * show the server's answer. Static fields such as MapActivity.TR_RATING and the spotter list carry
 * results between the screen, the dashboards and the server replies, so tests read them directly.
 */
package com.welroro.isk.milepost.distance;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity2: the map tab and the transponder tab against the server stand-in. */
public class SettingsTest extends AppTestBase {
    /**
     * Kept so a test can pause and stop the same screen and then open a fresh one.
     */
    private ActivityController<SettingsActivity2> shown;
    private SettingsActivity2 screen;
    private TextView status;

    private SettingsActivity2 open() {
        shown = start(SettingsActivity2.class);
        screen = shown.get();
        // The status line where the transponder tab writes server answers and local errors.
        status = v(R.id.tr_status);
        return screen;
    }

    /**
     * Casts a view to whatever type the caller assigns it to; a wrong type fails at that
     * assignment with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) screen.findViewById(id);
    }

    private void type(String login, String password) {
        ((TextView) v(R.id.tr_login)).setText(login);
        ((TextView) v(R.id.tr_pwd)).setText(password);
    }

    private int stars() {
        // Gives the resource id the rating image's drawable was created from, so tests compare it
        // with R.drawable.stars_0 to stars_5.
        return shadowOf(((ImageView) v(R.id.tr_rating)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mapTabClicksWriteTheirPreferences() {
        open();
        int[] ids = {R.id.pAutoZoom, R.id.pMapCenter, R.id.toogle_showKM, R.id.toggle_showST};
        String[] keys = {"AUTO_ZOOM", "AUTO_CENTER", "SHOW_KM", "SHOW_STATIONS"};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton b = v(ids[i]);
            boolean before = b.isChecked();
            b.performClick();
            // The default passed to getBoolean is the old state, so a key the click never wrote
            // reads back unchanged and fails.
            assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
        }
    }

    @Test
    public void transponderSwitchOnReportsAndOffForgetsThePosition() throws Exception {
        as("anna");
        // The switch starts off for a logged-in account that already has a fix, so the first click
        // has to log in and report the position.
        prefs.edit().putBoolean("TR_ENABLED", false).commit();
        fix(A_LAT, A_LON);
        open();
        View sw = v(R.id.tr_switch);
        // While the switch is off the login field is disabled.
        assertFalse(v(R.id.tr_login).isEnabled());
        sw.performClick();
        assertTrue(prefs.getBoolean("TR_ENABLED", false));
        assertTrue(v(R.id.tr_login).isEnabled() && v(R.id.tr_pwd).isEnabled() && v(R.id.tr_desc).isEnabled());
        awaitText(status, "Zalogowano jako anna.");
        as("bolek");
        // A check-in from another account has to list the first account, which proves the position
        // went out on switching on.
        send("CHKN", "3.999");
        await(() -> only("anna") != null);

        // Switching off disables the fields but keeps the stored login; the other account's next
        // check-in returns its own rating 3 and an empty spotter list, so the server no longer
        // lists the position.
        sw.performClick();
        assertFalse(prefs.getBoolean("TR_ENABLED", true));
        assertFalse(v(R.id.tr_login).isEnabled() || v(R.id.tr_pwd).isEnabled() || v(R.id.tr_desc).isEnabled());
        assertEquals("anna", prefs.getString("TR_LOGIN", ""));
        as("bolek");
        send("CHKN", "3.999");
        await(() -> MapActivity.TR_RATING == 3 && Transponder.SpotterWrapper.getArray().isEmpty());
    }

    @Test
    public void firstSwitchOnOfAFreshInstallShowsTheHint() throws Exception {
        open();
        v(R.id.tr_switch).performClick();
        // TR_RATING is set to 9 first, so the wait ends only when a server reply writes 0.
        MapActivity.TR_RATING = 9;
        send("LOC", "0;0;0;0;0;0;0;false"); // answered after anything the switch sent
        await(() -> MapActivity.TR_RATING == 0);
        assertEquals("Zarejestruj się lub podaj dane istniejącego konta.", status.getText().toString());
    }

    @Test
    public void registerCreatesTheAccountAndChecksTheEmail() throws Exception {
        open();
        type("nowy1", "tajnehaslo");
        dialog(v(R.id.linkTrRegister), "nowy1@example");
        // An address with nothing after a dot past the @ is refused on the device, so the status
        // is set without waiting for the server.
        assertEquals("Podany adres e-mail jest nieprawidłowy.", status.getText().toString());
        dialog(v(R.id.linkTrRegister), "nowy1@example.pl");
        awaitText(status, "Założono konto nowy1.");
        // Storing the new credentials and checking in shows that the new account starts at rating
        // 1.
        prefs.edit().putString("TR_LOGIN", "nowy1").putString("TR_PASSWORD", "tajnehaslo").commit();
        send("CHKN", "3.999");
        await(() -> MapActivity.TR_RATING == 1);
    }

    @Test
    public void loginShowsTheRatingStars() throws Exception {
        open();
        type("bolek", "bolek12345");
        // The login link switches the transponder on by itself.
        v(R.id.linkTrLogin).performClick();
        assertTrue(((CompoundButton) v(R.id.tr_switch)).isChecked());
        await(() -> stars() == R.drawable.stars_3);
        // The rating reaches the static TR_RATING of both dashboards.
        assertEquals(3, MapActivity.TR_RATING);
        assertEquals(3, LocationActivity.TR_RATING);
        assertEquals("Zalogowano jako bolek.", status.getText().toString());

        shown.pause().stop(); // saves: the preferences keep the hash that the server takes, not the password
        assertEquals(Transponder.SHA256("bolek12345").substring(0, 56), prefs.getString("TR_PASSWORD", ""));
        // The stored value is the first 56 characters of the password's SHA256 string; zeroing the
        // rating makes the reopened screen prove it logs in again from that saved login and hash.
        MapActivity.TR_RATING = 0;
        open();
        awaitText(status, "Zalogowano jako bolek.");
        assertEquals(3, MapActivity.TR_RATING);
    }

    @Test
    public void typedLoginAndPasswordPickTheLinks() {
        open();
        type("bolek", "bolek12345");
        // With both fields filled the login link shows and the reset link hides; clearing the
        // login swaps them.
        assertEquals(View.VISIBLE, v(R.id.linkTrLogin).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.linkTrReset).getVisibility());
        ((TextView) v(R.id.tr_login)).setText("");
        assertEquals(View.INVISIBLE, v(R.id.linkTrLogin).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.linkTrReset).getVisibility());
    }

    @Test
    public void resetAndRemoveNeedTheAccountsEmail() throws Exception {
        as("anna");
        open();
        // Waiting for one star makes sure the login finished before the dialogs run.
        await(() -> stars() == R.drawable.stars_1);
        dialog(v(R.id.linkTrReset), "anna@example.pl");
        awaitText(status, "Wysłano instrukcję zmiany hasła na anna@example.pl.");
        // A reset for an address that does not match the account is refused with the mismatch
        // message.
        dialog(v(R.id.linkTrReset), "ktos@example.pl");
        awaitText(status, "Adres e-mail nie pasuje do konta.");
        dialog(v(R.id.linkTrRemove), "ktos@example.pl");
        awaitText(status, "Adres e-mail nie pasuje do konta.");
        // The refused removal leaves the account with its one star; the matching address then
        // drops it to zero stars.
        assertEquals(R.drawable.stars_1, stars());
        dialog(v(R.id.linkTrRemove), "anna@example.pl");
        awaitText(status, "Konto anna zostało usunięte.");
        assertEquals(R.drawable.stars_0, stars());
    }

    @Test
    public void newsBoxIsStoredAndSent() throws Exception {
        as("anna");
        open();
        await(() -> stars() == R.drawable.stars_1);
        CompoundButton news = v(R.id.tr_news);
        // The news box is enabled at rating 1, and clicking it stores EVNT_NOTIFY true and sends
        // the setting to the server.
        assertTrue(news.isEnabled());
        news.performClick();
        assertTrue(prefs.getBoolean("EVNT_NOTIFY", false));
        awaitText(status, "Zapisano ustawienia.");
    }

    @Test
    public void privacyBoxStoresItsInverseAndLeavesNewsAlone() throws Exception {
        as("bolek");
        prefs.edit().putBoolean("EVNT_NOTIFY", false).commit();
        open();
        await(() -> stars() == R.drawable.stars_3);
        CompoundButton box = v(R.id.tr_permission);
        // The box shows the inverse of TR_PERMISSION: unchecked at start, one click stores false
        // and a second stores true, while EVNT_NOTIFY stays false throughout.
        assertFalse(box.isChecked());
        box.performClick();
        assertFalse(prefs.getBoolean("TR_PERMISSION", true));
        assertFalse(prefs.getBoolean("EVNT_NOTIFY", true));
        awaitText(status, "Zapisano ustawienia.");
        box.performClick();
        assertTrue(prefs.getBoolean("TR_PERMISSION", false));
        assertFalse(prefs.getBoolean("EVNT_NOTIFY", true));
    }

    @Test
    public void descriptionIsSentAndOthersSeeIt() throws Exception {
        as("anna");
        fix(A_LAT, A_LON);
        open();
        await(() -> stars() == R.drawable.stars_1);
        ((TextView) v(R.id.tr_desc)).setText("Jadę do Zamościa");
        // Typing alone sends the description, with no button; the other account then sees it as
        // the snippet of the first account's entry.
        awaitText(status, "Zapisano opis.");
        as("bolek");
        send("CHKN", "3.999");
        await(() -> only("anna") != null && "Jadę do Zamościa".equals(only("anna").getSnippet()));
    }

    @Test
    public void ratingPicksStarsAndEnablesBoxes() {
        open();
        int[] stars = {R.drawable.stars_0, R.drawable.stars_1, R.drawable.stars_2, R.drawable.stars_3,
                R.drawable.stars_4, R.drawable.stars_5, R.drawable.stars_0};
        // '7' lies outside '0' to '5' and falls back to no stars with both boxes disabled; news
        // needs a rating of 1 to 5 and permission 2 to 5, and index i equals the rating for the
        // first six entries.
        char[] ratings = {'0', '1', '2', '3', '4', '5', '7'};
        for (int i = 0; i < ratings.length; i++) {
            settings_tab2.setRating(ratings[i]);
            assertEquals(stars[i], stars());
            assertEquals("news " + i, i >= 1 && i <= 5, v(R.id.tr_news).isEnabled());
            assertEquals("permission " + i, i >= 2 && i <= 5, v(R.id.tr_permission).isEnabled());
        }
    }

    @Test
    public void emailCheck() {
        // Accepted addresses include dots, hyphens, underscores, subdomains and upper case;
        // refused ones include an empty string, a missing or doubled @, a space, no top-level
        // part, and top-level parts of 1 or 6 letters.
        for (String ok : new String[]{"jan.kowalski@poczta.pl", "a-b_c@sub.domena.info", "X@Y.COM"}) {
            assertTrue(ok, settings_tab2.isEmailValid(ok));
        }
        for (String bad : new String[]{"", "jan", "jan@", "jan@pl", "@poczta.pl", "jan kowalski@poczta.pl",
                "jan@poczta.museum", "jan@poczta.p", "jan@@poczta.pl"}) {
            assertFalse(bad, settings_tab2.isEmailValid(bad));
        }
    }

    @Test
    public void shortLoginOrPasswordIsStoppedWithAToast() {
        open();
        // The login is trimmed before its length check, so " abc " counts as three characters; a
        // login needs at least 4 and a password at least 8.
        String[][] cases = {{"abc", "12345678", "Podany login jest za krótki - podaj minimum 4 znaki."},
                {" abc ", "12345678", "Podany login jest za krótki - podaj minimum 4 znaki."},
                {"abcd", "1234567", "Podane hasło jest za krótkie - podaj minimum 8 znaków."}};
        for (String[] c : cases) {
            type(c[0], c[1]);
            for (int link : new int[]{R.id.linkTrRegister, R.id.linkTrLogin}) {
                // Resetting the toasts before each click makes the assert read only the toast from
                // that click.
                ShadowToast.reset();
                v(link).performClick();
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            }
        }
        // A short field stops both links before any dialog opens or the switch turns on, while
        // valid lengths let the register link open its dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(((CompoundButton) v(R.id.tr_switch)).isChecked());
        type("abcd", "12345678");
        v(R.id.linkTrRegister).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void serverRefusalsAreShown() throws Exception {
        as("anna");
        // A wrong stored password makes the automatic login fail, with zero stars and rating 0.
        prefs.edit().putString("TR_PASSWORD", "zlehaslo1").commit();
        open();
        awaitText(status, "Błędny login lub hasło.");
        assertEquals(R.drawable.stars_0, stars());
        assertEquals(0, MapActivity.TR_RATING);

        // Registering a login that already exists is refused by the server.
        type("bolek", "innehaslo1");
        dialog(v(R.id.linkTrRegister), "inny@example.pl");
        awaitText(status, "Login bolek jest już zajęty - wybierz inny.");

        as("anna");
        // An extra message sent at rating 1 is refused, and the reply still lands in the status
        // line of the open settings screen.
        start(TransponderExtraActivity.class).get().findViewById(R.id.xb_send).performClick();
        awaitText(status, "Brak uprawnień do komunikatów specjalnych.");
    }
}
