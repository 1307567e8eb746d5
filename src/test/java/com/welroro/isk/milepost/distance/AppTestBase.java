package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.welroro.isk.milepost.distance.util.Spotter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import transponder.TransponderServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the transponder server stand-in with four accounts (password login+"12345"), fixes, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase extends DashboardBase {
    static final double A_LAT = 50.5680, A_LON = 22.8122, B_LAT = 50.5644, B_LON = 22.8003; // 931 m apart
    SharedPreferences prefs;
    TransponderServer server;
    final List<DataSource> sounds = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StringBuilder accounts = new StringBuilder();
        for (String a : "anna;1;0 bolek;3;0 cezary;1;0 szef;5;5".split(" ")) {
            String login = a.substring(0, a.indexOf(';'));
            accounts.append(String.format("%1$s;%1$s12345;Opis %1$s;%1$s@example.pl%2$s\n", login, a.substring(login.length())));
        }
        File file = File.createTempFile("accounts", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), accounts.toString().getBytes("UTF-8"));
        server = new TransponderServer(0, file);
        int port = server.start();
        prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
        prefs.edit().putString("TR_SERVER", "127.0.0.1:" + port).commit();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        // Statics live on across tests in one process, so each test resets them.
        Transponder.SpotterWrapper.getArray().clear();
        Transponder.SpotterMessagesWrapper.getArray().clear();
        // -1 means the first list a test gets raises no message popup.
        lastSeen(-1);
        MapActivity.appIsActive = LocationActivity.appIsActive = SettingsActivity2.appIsActive = false;
        MapActivity.TR_RATING = LocationActivity.TR_RATING = 0;
        MapActivity.TR_XTRA = LocationActivity.TR_XTRA = '0';
        MapActivity.mClusterManager = null;
        LocationActivity.mCurrentLocation = null;
        MapActivity.dTransponderMenu = LocationActivity.mTransponderMenu = null;
    }

    @After
    public void stopAll() {
        for (ActivityController<?> c : controllers) {
            try {
                // back() may already have destroyed it.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
    }

    /** The newest message id this "install" has seen (Transponder keeps it per process). */
    static void lastSeen(long id) throws Exception {
        // Set by reflection because the field is private.
        Field f = Transponder.class.getDeclaredField("lastMsgId");
        f.setAccessible(true);
        f.setLong(null, id);
    }

    /** Another install: the account in the preferences, transponder on, position public. */
    void as(String login) {
        prefs.edit().putString("TR_LOGIN", login).putString("TR_PASSWORD", login + "12345")
                .putBoolean("TR_ENABLED", true).putBoolean("TR_PERMISSION", true).commit();
    }

    void send(String type, String payload) {
        new Transponder(app).transponder_req_send(type, payload);
    }

    <T extends Activity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        controllers.add(c);
        idle();
        return c;
    }

    static void restart(ActivityController<?> c) {
        c.pause().stop().restart().resume(); // restart() starts it
    }

    /**
     * Starts the screen over the one below as Android does (Robolectric does neither): a floating screen only pauses
     * it, an opaque one stops it too.
     */
    <T extends Activity> ActivityController<T> over(ActivityController<?> below, Class<T> type) {
        below.pause();
        ActivityController<T> c = start(type);
        // A floating window leaves the screen below it started, as Android does.
        if (!c.get().getWindow().isFloating()) below.stop();
        return c;
    }

    /** Closes the screen: the one below is resumed, or restarted if the screen had stopped it. */
    static void back(ActivityController<?> below, ActivityController<?> screen) {
        screen.pause();
        if (!screen.get().getWindow().isFloating()) below.restart();
        below.resume();
        screen.stop().destroy();
        idle();
    }

    /** The dashboard's periodic report runs a hundred times sooner and faster, on an executor thread as before. */
    static void fastReports(Activity dashboard) {
        // The field name must match the dashboard's. Example: a 10 s period becomes 100 ms. Call
        // this before the dashboard schedules.
        ReflectionHelpers.setField(dashboard, "scheduledExecutorService", new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
                return super.scheduleAtFixedRate(task, unit.toMillis(delay) / 100, unit.toMillis(period) / 100, TimeUnit.MILLISECONDS);
            }
        });
    }

    /** Waits until every request sent so far is answered and its answer applied (one request thread, in order). */
    static void allAnswered() throws Exception {
        ExecutorService requests = ReflectionHelpers.getStaticField(Transponder.class, "executor");
        // The empty task queues behind every earlier request, so get() returns after they have
        // run. idle() then applies their posted answers.
        requests.submit(() -> { }).get();
        idle();
    }

    /** Waits for the transponder's answers (applied on the main looper) to reach the state. */
    static void await(BooleanSupplier state) throws InterruptedException {
        // Waits at most about 5 s, 250 rounds of 20 ms, then fails the assert.
        for (int i = 0; i < 250 && !state.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(state.getAsBoolean());
    }

    static void awaitText(TextView view, String text) throws InterruptedException {
        await(() -> text.equals(view.getText().toString()));
    }

    /** Clicks the view, types into the dialog it opens and presses the dialog's positive button. */
    static void dialog(View link, String text) {
        link.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The only other user in the last answer, if it is this login. */
    static Spotter only(String login) {
        List<Spotter> users = Transponder.SpotterWrapper.getArray();
        // Null when the list is empty, holds more than one user, or holds someone else.
        return users.size() == 1 && users.get(0).getTitle().equals(login) ? users.get(0) : null;
    }

    boolean played(int raw) {
        // Matches the resource URI that the dashboard handed to MediaPlayer.
        return sounds.contains(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw));
    }
}
