/*
 * Parses a query string and an optional form body into decoded parameter lists, keeping repeats in
 * order. Reads take the last repeat, and badly escaped text stays as written.
 */
package standin;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: its path, its query and form parameters (repeats kept in order) and its user. */
final class Req {
    final String path;
    final boolean post;
    final Map<String, List<String>> p = new LinkedHashMap<>();
    JsonObject user;

    Req(String path, String query) { this(path, query, null); }

    Req(String path, String query, String form) {
        this.path = path;
        this.post = form != null;
        for (String q : new String[]{query, form}) {
            if (q == null) continue;
            for (String part : q.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
                p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** The last value of a parameter: where a parameter repeats, the last one counts. */
    String get(String k, String def) {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? def : v.get(v.size() - 1);
    }
    String get(String k) { return get(k, null); }
    boolean has(String k) { return p.containsKey(k); }
    int num(String k, int def) {
        try { return Integer.parseInt(get(k, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    /** An answer to send back. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }
}
