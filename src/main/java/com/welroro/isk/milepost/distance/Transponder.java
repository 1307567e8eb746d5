/*
 * Sends transponder requests and folds each text answer into static state that the screens read.
 * transponder_req_send reads login, password and server from the preferences on the caller's
 * thread, queues the POST and posts the answer's lines to the main looper, where apply parses
 * them. apply collects everything into locals and publishes only after the whole answer has
 * parsed, so a malformed answer leaves the lists, ratings and views as they were. The user and
 * message lists, the listeners and lastMsgId are static, so every Transponder instance in a
 * process shares them.
 */
package com.welroro.isk.milepost.distance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.welroro.isk.milepost.distance.util.Spotter;
import com.welroro.isk.milepost.distance.util.SpotterMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the transponder server. Each request is a form POST to http://TR_SERVER/tr with the
 * fields login, pass (first 56 hex chars of SHA-256 of the password, see passHash), type and payload. The answer
 * is plain text, one "KEY value" line an item (see transponder.TransponderServer for the list).
 * Requests run one after another on a single background thread; answers are applied on the main
 * thread.
 */
public class Transponder {
    private static final String TAG = "LHS_Transponder";
    /**
     * A daemon thread does not keep the JVM alive by itself, so a request still queued or running
     * does not hold the process open.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "transponder");
        t.setDaemon(true);
        return t;
    });
    private static long lastMsgId = -1; // newest message id seen, -1 before the first list

    private final Context context;

    public interface ChangedListener {
        void OnMyValueChanged();
    }

    /** Other users, as last listed by the server. */
    public static class SpotterWrapper {
        /**
         * apply replaces the contents with clear then addAll on the main thread; getArray returns
         * this live list, not a copy, so readers see each update in place.
         */
        private static final List<Spotter> list = new ArrayList<>();
        private static final List<ChangedListener> listeners = new ArrayList<>();

        public static List<Spotter> getArray() {
            return list;
        }

        public static void addMyValueListener(ChangedListener l) {
            listeners.add(l);
        }

        public static void removeMyValueListener(ChangedListener l) {
            listeners.remove(l);
        }

        static void notifyListeners() {
            // Iterates over a copy so that a listener may add or remove listeners during its
            // callback without a ConcurrentModificationException.
            for (ChangedListener l : new ArrayList<>(listeners)) l.OnMyValueChanged();
        }
    }

    /** Messages of the last 3 hours, as last listed by the server. */
    public static class SpotterMessagesWrapper {
        private static final List<SpotterMessages> list = new ArrayList<>();

        public static List<SpotterMessages> getArray() {
            return list;
        }
    }

    public Transponder(Context context) {
        this.context = context;
    }

    /**
     * Lowercase hex, two digits per byte with the high nibble first, 64 characters in all; for
     * example, byte 0xa3 gives "a3".
     */
    public static String SHA256(String text) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /**
     * What the server takes for a password, and what the preferences keep in its place: the first 56 hex chars of
     * its SHA-256. A value already in that form (the stored one, shown again in the password field) stays as it is.
     */
    public static String passHash(String password) throws NoSuchAlgorithmException {
        // The pattern needs exactly 56 lowercase hex digits, so a full 64-digit hash or an
        // uppercase value is hashed again rather than kept.
        return password.matches("[0-9a-f]{56}") ? password : SHA256(password).substring(0, 56);
    }

    /**
     * Returns at once, and the effect shows only later, when apply runs; failures are only logged,
     * so the caller gets no signal.
     */
    public void transponder_req_send(final String type, final String payload) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final String login = sp.getString("TR_LOGIN", "");
        String pass = "";
        try {
            pass = passHash(sp.getString("TR_PASSWORD", ""));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        }
        String server = sp.getString("TR_SERVER", context.getString(R.string.tr_server));
        final String url = (server.contains("://") ? server : "http://" + server) + "/tr";
        final String body = "login=" + enc(login) + "&pass=" + enc(pass) + "&type=" + enc(type) + "&payload=" + enc(payload);

        executor.execute(() -> {
            try {
                final List<String> lines = post(url, body);
                // apply gets the login read at send time, so it can tell the user's own messages
                // apart even if the preference has changed since.
                new Handler(Looper.getMainLooper()).post(() -> apply(lines, login));
            } catch (Exception e) {
                // No answer: keep the state as it is, the next request tries again.
                Log.w(TAG, type + " failed: " + e);
            }
        });
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            List<String> lines = new ArrayList<>();
            // getInputStream throws for an HTTP error status, so only a successful answer is read;
            // each line becomes one list entry, without its line terminator.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            }
            return lines;
        } finally {
            c.disconnect();
        }
    }

    /** Runs on the main thread: puts the answer where the screens read it. */
    private static void apply(List<String> lines, String me) {
        // Set for every answer that arrives, even one that is later rejected as malformed.
        MapActivity.seconds = 0;
        String status = null, special = null, ack = null, news = null;
        char rating = 0, xtra = '0';
        int online = -1;
        long newest = 0;
        List<Spotter> users = new ArrayList<>();
        List<SpotterMessages> msgs = new ArrayList<>();
        try {
            for (String line : lines) {
                // Splits at the first space only, so "USER a;b c" gives key USER and value "a;b
                // c". A line with no space is a key with an empty value, unknown keys are skipped,
                // and for a repeated scalar key the last line wins.
                int sp = line.indexOf(' ');
                String key = sp < 0 ? line : line.substring(0, sp);
                String v = sp < 0 ? "" : line.substring(sp + 1);
                switch (key) {
                    case "STATUS": status = v; break;
                    case "ACK": ack = v; break;
                    // An empty RATING or XTRA value throws here, and the catch below then drops
                    // the whole answer.
                    case "RATING": rating = v.charAt(0); break;
                    case "XTRA": xtra = v.charAt(0); break;
                    case "SPECIAL": special = v; break;
                    case "ONLINE": online = Integer.parseInt(v); break;
                    case "USER": {
                        // lat;lon;login;type;km;distKm;distTo;speed;heading;time;delta;public;version;rating;description
                        String[] f = v.split(";", 15);
                        // The limit of 15 keeps any ';' inside the description in f[14]; fewer
                        // than 15 fields or a non-number makes parsing throw and discards the
                        // answer.
                        users.add(new Spotter(Float.parseFloat(f[0]), Float.parseFloat(f[1]), f[2], f[14], f[3], f[4],
                                Long.parseLong(f[5]), Long.parseLong(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]),
                                f[9], Long.parseLong(f[10]), Boolean.parseBoolean(f[11]), f[12], Integer.parseInt(f[13])));
                        break;
                    }
                    case "MSG": {
                        // id;from;to;type;km;distance;time;rating;text
                        String[] f = v.split(";", 9);
                        msgs.add(new SpotterMessages(f[1], f[2], f[8], f[3], f[4], Long.parseLong(f[5]), f[6], Integer.parseInt(f[7])));
                        long id = Long.parseLong(f[0]);
                        if (id > newest) newest = id;
                        // A popup needs a newer id, a baseline from an earlier list (lastMsgId is
                        // -1 before the first) and another sender, and the last qualifying line
                        // wins. Example: with lastMsgId 7, lines with ids 9 then 8 from others
                        // give news for 8, with newest 9.
                        if (id > lastMsgId && lastMsgId >= 0 && !f[1].equals(me)) {
                            news = "Nowy komunikat od " + f[1] + ": " + f[8] + " (" + f[3] + " " + f[4] + ")";
                        }
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Returning before anything is published keeps the lists, views and lastMsgId as the
            // previous good answer left them.
            Log.w(TAG, "bad answer: " + e);
            return;
        }

        // ttr_status is checked as well, because the tab's view may not exist yet while the screen
        // is in front.
        boolean settingsOpen = SettingsActivity2.appIsActive && settings_tab2.ttr_status != null;
        if (status != null && settingsOpen) settings_tab2.ttr_status.setText(status);

        if (rating != 0) {
            // The account is known (or the login failed: rating 0): the lists are the server's.
            byte r = (byte) (rating - '0');
            MapActivity.TR_RATING = r;
            LocationActivity.TR_RATING = r;
            MapActivity.TR_XTRA = xtra;
            LocationActivity.TR_XTRA = xtra;
            if (settingsOpen) settings_tab2.setRating(rating);
            // The Extra button, by the dashboards' rule, now that the rating is known.
            boolean extra = xtra == '5' && r > 4;
            // Example: RATING 5 with XTRA 5 shows the button where TR_ENABLED is set, while RATING
            // 4 or XTRA 0 hides it.
            if (MapActivity.dTransponderExtra != null)
                MapActivity.dTransponderExtra.setVisibility(MapActivity.TR_ENABLED && extra ? View.VISIBLE : View.INVISIBLE);
            if (LocationActivity.mTransponderExtra != null)
                LocationActivity.mTransponderExtra.setVisibility(LocationActivity.TR_ENABLED && extra ? View.VISIBLE : View.INVISIBLE);

            SpotterWrapper.list.clear();
            SpotterWrapper.list.addAll(users);
            if (MapActivity.mClusterManager != null) {
                MapActivity.mClusterManager.clearItems();
                for (Spotter s : users) {
                    // A withheld position comes as 0/0 and stays off the map.
                    if (s.getPosition().latitude != 0 || s.getPosition().longitude != 0) {
                        MapActivity.mClusterManager.addItem(s);
                    }
                }
                MapActivity.mClusterManager.cluster();
            }
            SpotterMessagesWrapper.list.clear();
            SpotterMessagesWrapper.list.addAll(msgs);
            // Only a positive rating moves the baseline, and never backwards; after the first such
            // list, later ids can trigger popups.
            if (rating > '0') lastMsgId = Math.max(lastMsgId, newest);
            // Listeners run after both lists are updated, so they see users and messages from the
            // same answer.
            SpotterWrapper.notifyListeners();
        }

        if (special != null) {
            MapActivity.mSpecialMessage = special;
            LocationActivity.mSpecialMessage = special;
        }
        if (online >= 0) {
            if (MapActivity.dTransponderMenu != null) MapActivity.dTransponderMenu.setTag(online);
            if (LocationActivity.mTransponderMenu != null) LocationActivity.mTransponderMenu.setTag(online);
        }
        if (ack != null) popup(ack, 2);
        if (news != null) popup(news, 1);
    }

    private static void popup(String text, int kind) {
        // Only one dashboard shows the text: the map one when it is in front, otherwise the
        // location one; with neither active, the text is dropped.
        if (MapActivity.appIsActive) {
            MapActivity.popup(text, kind);
        } else if (LocationActivity.appIsActive) {
            LocationActivity.popup(text, kind);
        }
    }
}
