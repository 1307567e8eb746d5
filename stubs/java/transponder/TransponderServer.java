// Stand-in for the transponder server (railmarker.example), which cannot be reached here: a small
// working HTTP server (JDK only) that keeps accounts, positions and messages in memory.
package transponder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Protocol (the app's Transponder is the other end): a form POST (any path) with the fields login,
 * pass (first 56 hex chars of SHA-256 of the password), type and payload. The answer is UTF-8 text,
 * one "KEY value" line an item:
 * <pre>
 *   ONLINE n          accounts seen in the last 5 minutes (every answer)
 *   STATUS text       for the settings screen: account requests and refused logins
 *   ACK text          MSG, CANCEL, XMSG or XCANCEL accepted (the app beeps)
 *   RATING d, XTRA c  the asker's rating 0..5 and extra flag; RATING 0 when the login failed
 * and to a logged-in asker also:
 *   SPECIAL text      the latest special message not cancelled ("" if none)
 *   USER lat;lon;login;type;km;distKm;distTo;speed;heading;time;delta;public;version;rating;description
 *   MSG id;from;to;type;km;distance;time;rating;text
 * </pre>
 * Only the last field of USER and MSG may hold ';'; newlines in values become spaces.
 * Positions and messages are kept 3 hours, special messages until cancelled.
 * Privacy: a user whose last LOC (or UPD_PRIV) said public=false is listed with position 0/0 and
 * distance 0, unless the asker's rating is above 3. Type and km of the milepost are always listed.
 */
public class TransponderServer {
    private static final long KEEP = 3 * 3600_000L, ONLINE = 5 * 60_000L;

    private static class Account {
        String login, hash, desc, email, version = "";
        int rating;
        char extra;
        boolean news, pub;
        long seen, locTime; // locTime 0: no position
        String type = "0", km = "0";
        long dist;
        double lat, lon;
        int speed, heading;
    }

    private static class Msg {
        long id, dist, time;
        int rating;
        String from, to, text, type, km;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<String[]> specials = new ArrayList<>(); // {agent, banner text}
    private long nextId = 1;
    private final int port;
    private HttpServer server;

    /** accountsOrNull: one account a line, login;password;description;email;rating;extra */
    public TransponderServer(int port, File accountsOrNull) {
        this.port = port;
        if (accountsOrNull == null) return;
        try {
            for (String l : Files.readAllLines(accountsOrNull.toPath(), StandardCharsets.UTF_8)) {
                String[] f = l.split(";", -1);
                if (f.length < 6 || l.startsWith("#")) continue;
                add(f[0], sha(f[1]), f[2], f[3], Integer.parseInt(f[4].trim()), f[5].isEmpty() ? '0' : f[5].charAt(0));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds 127.0.0.1 and returns the port. */
    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** args: port [accounts-file]; prints the port it listens on. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(new TransponderServer(port, args.length > 1 ? new File(args[1]) : null).start());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String out;
        synchronized (this) {
            out = answer(f.getOrDefault("login", ""), f.getOrDefault("pass", ""),
                    f.getOrDefault("type", ""), f.getOrDefault("payload", ""));
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private String answer(String login, String pass, String type, String payload) {
        long now = System.currentTimeMillis();
        msgs.removeIf(m -> now - m.time > KEEP);
        StringBuilder out = new StringBuilder();
        Account me = accounts.get(login);
        if (me != null && !me.hash.equalsIgnoreCase(pass)) me = null;
        if (me != null) me.seen = now;
        String[] p = payload.split(";", -1);
        int n = p.length;

        if (type.equals("REG")) { // login;description;hash;email
            if (n < 4 || p[0].trim().isEmpty()) {
                line(out, "STATUS", "Niepełne dane rejestracji.");
            } else if (accounts.containsKey(p[0])) {
                line(out, "STATUS", "Login " + p[0] + " jest już zajęty - wybierz inny.");
            } else {
                add(p[0], p[n - 2], mid(p, 1, n - 2), p[n - 1], 1, '0');
                line(out, "STATUS", "Założono konto " + p[0] + ".");
            }
        } else if (type.equals("PWD")) { // no password needed: it was forgotten
            Account a = accounts.get(login);
            line(out, "STATUS", a != null && a.email.equalsIgnoreCase(payload.trim())
                    ? "Wysłano instrukcję zmiany hasła na " + a.email + "." : "Adres e-mail nie pasuje do konta.");
        } else if (me == null) {
            if (!type.equals("LOC") && !type.equals("REMLOC")) line(out, "STATUS", "Błędny login lub hasło.");
            line(out, "RATING", "0");
            line(out, "XTRA", "0");
        } else {
            request(me, type, payload, p, now, out);
            if (accounts.containsKey(me.login)) {
                lists(me, now, out);
            } else {
                line(out, "RATING", "0");
                line(out, "XTRA", "0");
            }
        }
        int online = 0;
        for (Account a : accounts.values()) if (now - a.seen < ONLINE) online++;
        line(out, "ONLINE", String.valueOf(online));
        return out.toString();
    }

    /** A request of a logged-in user. */
    private void request(Account me, String type, String payload, String[] p, long now, StringBuilder out) {
        int n = p.length;
        switch (type) {
            case "CHKN": // app version
                me.version = payload.replace(';', ',');
                line(out, "STATUS", "Zalogowano jako " + me.login + ".");
                break;
            case "LOC": // type;km;distance m;lat;lon;speed;bearing;public
                if (n < 8) break;
                me.type = p[0];
                me.km = p[1];
                me.dist = num(p[2]);
                me.lat = dbl(p[3]);
                me.lon = dbl(p[4]);
                me.speed = (int) num(p[5]);
                me.heading = (int) num(p[6]);
                me.pub = Boolean.parseBoolean(p[7].trim());
                me.locTime = now;
                break;
            case "REMLOC":
                me.locTime = 0;
                break;
            case "MSG": // to;code or text;type;km;distance
                if (n < 5) break;
                Msg m = new Msg();
                m.id = nextId++;
                m.from = me.login;
                m.rating = me.rating;
                m.time = now;
                m.to = p[0];
                m.text = mid(p, 1, n - 3);
                m.type = p[n - 3];
                m.km = p[n - 2];
                m.dist = metres(p[n - 1]);
                msgs.add(m);
                line(out, "ACK", "Komunikat wysłany.");
                break;
            case "CANCEL":
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    if (msgs.get(i).from.equals(me.login)) {
                        msgs.remove(i);
                        line(out, "ACK", "Komunikat usunięty.");
                        return;
                    }
                }
                line(out, "STATUS", "Brak komunikatu do usunięcia.");
                break;
            case "XMSG": // agent;message;trail type;km;0
            case "XCANCEL": // agent
                if (me.rating != 5 || me.extra != '5') {
                    line(out, "STATUS", "Brak uprawnień do komunikatów specjalnych.");
                } else if (type.equals("XMSG") && n >= 5) {
                    specials.add(new String[]{p[0], p[0] + ": " + mid(p, 1, n - 3) + " (" + p[n - 3] + ", km " + p[n - 2] + ")"});
                    line(out, "ACK", "Komunikat specjalny wysłany.");
                } else if (type.equals("XCANCEL")) {
                    for (int i = specials.size() - 1; i >= 0; i--) {
                        if (specials.get(i)[0].equals(payload)) {
                            specials.remove(i);
                            line(out, "ACK", "Komunikat specjalny odwołany.");
                            return;
                        }
                    }
                    line(out, "STATUS", "Brak komunikatu specjalnego do odwołania.");
                }
                break;
            case "UNREG": // email
                if (me.email.equalsIgnoreCase(payload.trim())) {
                    accounts.remove(me.login);
                    line(out, "STATUS", "Konto " + me.login + " zostało usunięte.");
                } else {
                    line(out, "STATUS", "Adres e-mail nie pasuje do konta.");
                }
                break;
            case "UPD_NEWS":
                me.news = Boolean.parseBoolean(payload.trim());
                line(out, "STATUS", "Zapisano ustawienia.");
                break;
            case "UPD_PRIV":
                me.pub = Boolean.parseBoolean(payload.trim());
                line(out, "STATUS", "Zapisano ustawienia.");
                break;
            case "UPD_DESC":
                me.desc = payload;
                line(out, "STATUS", "Zapisano opis.");
                break;
            default:
                line(out, "STATUS", "Nieznane żądanie: " + type);
        }
    }

    /** Rating, special message, other users and messages for a logged-in user. */
    private void lists(Account me, long now, StringBuilder out) {
        line(out, "RATING", String.valueOf(me.rating));
        line(out, "XTRA", String.valueOf(me.extra));
        line(out, "SPECIAL", specials.isEmpty() ? "" : specials.get(specials.size() - 1)[1]);
        for (Account a : accounts.values()) {
            if (a == me || a.locTime == 0 || now - a.locTime > KEEP) continue;
            boolean shown = a.pub || me.rating > 3;
            long to = shown && me.locTime > 0 ? Math.round(haversine(me.lat, me.lon, a.lat, a.lon)) : 0;
            line(out, "USER", join(shown ? a.lat : 0, shown ? a.lon : 0, a.login, a.type, a.km, a.dist, to,
                    a.speed, a.heading, time(a.locTime), (now - a.locTime) / 1000, a.pub, a.version, a.rating, a.desc));
        }
        for (Msg m : msgs) {
            line(out, "MSG", join(m.id, m.from, m.to, m.type, m.km, m.dist, time(m.time), m.rating, m.text));
        }
    }

    private void add(String login, String hash, String desc, String email, int rating, char extra) {
        Account a = new Account();
        a.login = login;
        a.hash = hash;
        a.desc = desc;
        a.email = email;
        a.rating = rating;
        a.extra = extra;
        accounts.put(login, a);
    }

    private static void line(StringBuilder out, String key, String value) {
        out.append(key).append(' ').append(value.replace('\r', ' ').replace('\n', ' ')).append('\n');
    }

    private static String join(Object... v) {
        StringBuilder sb = new StringBuilder();
        for (Object o : v) sb.append(sb.length() > 0 ? ";" : "").append(o);
        return sb.toString();
    }

    private static String mid(String[] p, int from, int to) {
        return String.join(";", Arrays.copyOfRange(p, from, Math.max(from, to)));
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long num(String s) {
        return Math.round(dbl(s));
    }

    /** "350m", "12000" (12km) or "1.2000" (1.2km): the app turns "km" into "000". */
    private static long metres(String s) {
        s = s.replace("m", "").replace(',', '.').trim();
        if (s.contains(".") && s.endsWith("000")) return Math.round(dbl(s.substring(0, s.length() - 3)) * 1000);
        return num(s);
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String sha(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.substring(0, 56);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
