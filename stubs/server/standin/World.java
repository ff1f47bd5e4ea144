/*
 * Keeps a JSON world document and answers lookups over it. The constructor adds a "server" object
 * and each array named in LISTS when they are missing, and the static helpers read fields with
 * defaults. index() builds the id, parent-to-children and tree-order maps from "objects"; obj,
 * order, subtree, sensors and path read those maps, so index() must run first and again after
 * "objects" changes. Times are kept as UTC "yyyy-MM-dd HH:mm:ss" text, and a non-empty server
 * "clock" fixes now(). A non-sensor without its own status takes the first of 5, 14, 13, 4, 10, 3
 * found among its sensors, and counts() buckets sensors by category.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in server's state: the world JSON (see MonitoringServer for its shape) and the
 * lookups every answer is computed from: users, the object tree, statuses, counts and times.
 */
final class World {
    static final String[] LISTS = {"users", "usergroups", "objects", "messages", "tickets", "maps",
            "reports", "libraries", "udpmessages", "pushtokens", "actions", "udprequests"};
    static final String[] STATUS = {"None", "Unknown", "Collecting", "Up", "Warning", "Down", "No Probe",
            "Paused by User", "Paused by Dependency", "Paused by Schedule", "Unusual", "Paused by License",
            "Paused until", "Down (Acknowledged)", "Down (Partial)"};
    static final String[] COUNTS = {"upsens", "downsens", "partialdownsens", "downacksens", "warnsens",
            "pausedsens", "unusualsens", "undefinedsens"};
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JsonObject root;
    private final Map<Integer, JsonObject> byId = new HashMap<>();
    private final Map<Integer, List<JsonObject>> children = new HashMap<>();
    private final Map<Integer, Integer> order = new HashMap<>();

    World(JsonObject root) {
        this.root = root;
        if (!root.has("server")) root.add("server", new JsonObject());
        for (String k : LISTS) if (!root.has(k)) root.add(k, new JsonArray());
    }

    // ---- plain JSON helpers ----
    static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    static int num(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsInt();
    }
    static double dbl(JsonObject o, String k, double def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsDouble();
    }
    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()));
    }
    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsJsonObject());
        return out;
    }
    List<JsonObject> list(String k) { return list(root, k); }
    JsonArray arr(String k) { return root.getAsJsonArray(k); }
    JsonObject server() { return root.getAsJsonObject("server"); }
    static JsonObject find(List<JsonObject> items, int id) {
        for (JsonObject o : items) if (num(o, "id", Integer.MIN_VALUE) == id) return o;
        return null;
    }
    static int nextId(List<JsonObject> items, int floor) {
        int max = floor;
        for (JsonObject o : items) max = Math.max(max, num(o, "id", 0) + 1);
        return max;
    }

    // ---- time: stored as "yyyy-MM-dd HH:mm:ss" UTC; shown in the server's zone ----
    Instant now() {
        String clock = str(server(), "clock", "");
        return clock.isEmpty() ? Instant.now().with(java.time.temporal.ChronoField.NANO_OF_SECOND, 0) : parse(clock);
    }
    static Instant parse(String s) {
        return LocalDateTime.parse(s.trim().replace('T', ' ').replace("Z", ""), STORED).toInstant(ZoneOffset.UTC);
    }
    /** The app's "yyyy-MM-dd-HH-mm-ss" (hour may be 24), read in the server's zone. */
    Instant parseDashed(String s) {
        String[] p = s.split("-");
        LocalDateTime t = LocalDateTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), 0,
                Integer.parseInt(p[4]), Integer.parseInt(p[5])).plusHours(Integer.parseInt(p[3]));
        return t.atZone(zone(null)).toInstant();
    }
    static String stamp(Instant t) { return STORED.format(t.atOffset(ZoneOffset.UTC)); }
    ZoneId zone(JsonObject user) {
        String tz = str(user, "timezone", str(server(), "timezone", "UTC"));
        try { return ZoneId.of(tz); } catch (Exception e) { return ZoneOffset.UTC; }
    }
    String shown(Instant t) { return SHOWN.format(t.atZone(zone(null))); }
    /** Day number since 1899-12-30 (the app's "Delphi" time). */
    static double days(Instant t) { return t.getEpochSecond() / 86400.0 + 25569; }
    double userDays(Instant t, JsonObject user) { return days(t) + zone(user).getRules().getOffset(t).getTotalSeconds() / 86400.0; }

    // ---- users ----
    static String passhash(JsonObject u) {
        if (u.has("passhash")) return str(u, "passhash", "");
        long h = Math.floorMod((long) (str(u, "name", "") + ":" + str(u, "password", "")).hashCode(), 9_000_000_000L);
        return String.valueOf(1_000_000_000L + h);
    }
    JsonObject user(String name) {
        for (JsonObject u : list("users")) if (str(u, "name", "").equals(name)) return u;
        return null;
    }
    String principal(int id) {
        JsonObject u = find(list("users"), id);
        if (u == null) u = find(list("usergroups"), id);
        return u == null ? "" : str(u, "name", "");
    }

    // ---- the object tree (root group id 0; kinds probe, group, device, sensor) ----
    void index() {
        byId.clear(); children.clear(); order.clear();
        for (JsonObject o : list("objects")) {
            byId.put(num(o, "id", 0), o);
            children.computeIfAbsent(num(o, "parent", -1), k -> new ArrayList<>()).add(o);
        }
        for (JsonObject o : subtree(-1)) order.put(num(o, "id", 0), order.size());
    }
    JsonObject obj(int id) { return byId.get(id); }
    int order(JsonObject o) { return order.getOrDefault(num(o, "id", 0), Integer.MAX_VALUE); }
    /** The object and everything below it, in tree order; -1 gives the whole tree. */
    List<JsonObject> subtree(int id) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject o = byId.get(id);
        if (o != null) out.add(o);
        for (JsonObject c : children.getOrDefault(id, List.of())) out.addAll(subtree(num(c, "id", 0)));
        return out;
    }
    List<JsonObject> sensors(int id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : subtree(id)) if (isSensor(o)) out.add(o);
        return out;
    }
    List<JsonObject> path(JsonObject o) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p = o; p != null && out.size() < 64; p = byId.get(num(p, "parent", -1))) out.add(0, p);
        return out;
    }
    static String kind(JsonObject o) { return str(o, "kind", "sensor"); }
    static boolean isSensor(JsonObject o) { return "sensor".equals(kind(o)); }

    /** A sensor's own status; other objects show their own (paused) status or their worst sensor's. */
    int status(JsonObject o) {
        if (isSensor(o) || o.has("status")) return num(o, "status", 3);
        List<JsonObject> ss = sensors(num(o, "id", 0));
        for (int s : new int[]{5, 14, 13, 4, 10, 3}) for (JsonObject x : ss) if (num(x, "status", 3) == s) return s;
        return ss.isEmpty() ? 3 : num(ss.get(0), "status", 3);
    }
    static String statusName(int s) { return s >= 0 && s < STATUS.length ? STATUS[s] : "Unknown"; }
    static String category(int s) {
        switch (s) {
            case 3: return "upsens";
            case 5: return "downsens";
            case 14: return "partialdownsens";
            case 13: return "downacksens";
            case 4: return "warnsens";
            case 7: case 8: case 9: case 11: case 12: return "pausedsens";
            case 10: return "unusualsens";
            default: return "undefinedsens";
        }
    }
    static Map<String, Integer> counts(List<JsonObject> sensors) {
        Map<String, Integer> c = new HashMap<>();
        for (String k : COUNTS) c.put(k, 0);
        for (JsonObject s : sensors) c.merge(category(num(s, "status", 3)), 1, Integer::sum);
        return c;
    }
}
