/*
 * Each content kind maps to a row builder over the world, and most cells come from pair as a
 * display value plus a "_raw" twin, which filtering and sorting read first. Keys starting with an
 * underscore, such as _order and _values, are internal: select drops them when no columns are
 * asked, and the value column expands _values. Library filter nodes run each sensor's single-row
 * list through the same Req parsing and filter. Search matches names case-insensitively and groups
 * objects by kind, along with reports, maps and tickets.
 */
package standin;

import static standin.World.dbl;
import static standin.World.list;
import static standin.World.num;
import static standin.World.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * /api/table.json and /api/searchall.json: rows built from the world, each with its display
 * values and their "_raw" twins, then filtered, sorted, paged and cut to the asked columns.
 */
final class Tables {
    private static final String[] TICKET_STATUS = {"", "Open", "Resolved", "Closed"};
    private static final String[] TICKET_TYPE = {"", "ToDo", "Notification", "User Ticket"};
    private static final String[] TICKET_ACTION = {"Open", "Assign", "Edit", "Resolve", "Close", "Reopen"};
    private static final String[] UDP_CONDITION = {"OK", "Warning", "Error"};

    static JsonObject table(World w, Req r) {
        String content = r.get("content", "");
        List<JsonObject> rows = rows(w, r, content, r.num("id", -1));
        for (Map.Entry<String, List<String>> f : r.p.entrySet())
            if (f.getKey().startsWith("filter_")) rows = filter(rows, content, f.getKey().substring(7), f.getValue());
        String sortby = r.get("sortby", "");
        if (!sortby.isEmpty()) sort(rows, sortby);
        JsonObject out = new JsonObject();
        out.addProperty("prtg-version", str(w.server(), "version", ""));
        out.addProperty("treesize", rows.size());
        int start = Math.max(0, r.num("start", 0));
        String c = r.get("count", "*");
        long count = c.equals("*") ? Long.MAX_VALUE : Long.parseLong(c.trim());
        JsonArray arr = new JsonArray();
        for (int i = start; i < rows.size() && i - start < count; i++) arr.add(select(rows.get(i), r.get("columns", null), "1".equals(r.get("noraw", ""))));
        out.add(content, arr);
        return out;
    }

    // ---- rows per content ----
    static List<JsonObject> rows(World w, Req r, String content, int id) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject o = w.obj(id);
        switch (content) {
            case "sensorxref": for (JsonObject x : w.subtree(id)) out.add(objRow(w, x)); break;
            case "sensors": for (JsonObject x : w.sensors(id)) out.add(objRow(w, x)); break;
            case "libobjects": for (JsonObject x : libObjects(w, id)) out.add(objRow(w, x)); break;
            case "channels": for (JsonObject ch : list(o, "channels")) out.add(channelRow(o, ch)); break;
            case "values": for (JsonObject v : list(o, "values")) out.add(valueRow(w, o, v)); break;
            case "messages": {
                Set<Integer> ids = new HashSet<>();
                for (JsonObject x : w.subtree(id)) ids.add(num(x, "id", 0));
                for (JsonObject m : w.list("messages")) if (id < 0 || ids.contains(num(m, "objid", -1000))) out.add(messageRow(w, m, r.user));
                break;
            }
            case "history":
                for (JsonObject h : list(o, "history")) {
                    JsonObject row = new JsonObject();
                    time(w, row, "datetime", str(h, "datetime", null));
                    row.addProperty("user", str(h, "user", ""));
                    pair(row, "message", esc(str(h, "message", "")), str(h, "message", ""));
                    out.add(row);
                }
                break;
            case "maps": case "reports": for (JsonObject m : w.list(content)) out.add(named(m)); break;
            case "storedreports":
                for (JsonObject rep : w.list("reports"))
                    if (id < 0 || num(rep, "id", 0) == id) for (JsonObject s : list(rep, "stored")) out.add(storedRow(w, s));
                break;
            case "library": out.addAll(id < 0 ? libraries(w) : libraryTree(w, id)); break;
            case "tickets": for (JsonObject t : w.list("tickets")) out.add(ticketRow(w, t, r.user)); break;
            case "ticketdata": {
                JsonObject t = World.find(w.list("tickets"), id);
                for (JsonObject h : list(t, "history")) out.add(ticketDataRow(w, t, h, r.user));
                break;
            }
            case "users": case "usergroups": for (JsonObject u : w.list(content)) out.add(named(u)); break;
            case "udpmessage": out.addAll(udpRows(w, World.find(w.list("udprequests"), r.num("udpmsgid", -1)))); break;
            default: break;
        }
        return out;
    }

    static JsonObject objRow(World w, JsonObject o) {
        JsonObject row = new JsonObject();
        int id = num(o, "id", 0);
        String kind = World.kind(o);
        List<JsonObject> path = w.path(o);
        JsonArray pgd = new JsonArray();
        String probe = "";
        JsonObject device = null;
        for (JsonObject p : path) {
            pgd.add(num(p, "id", 0));
            if (probe.isEmpty() && "probe".equals(World.kind(p))) probe = str(p, "name", "");
            if ("device".equals(World.kind(p))) device = p;
        }
        JsonObject groupOf = device != null ? w.obj(num(device, "parent", -1)) : isContainer(kind) ? o : null;
        row.addProperty("objid", id);
        row.addProperty("name", str(o, "name", ""));
        row.addProperty("basetype", kind);
        row.addProperty("parentid", num(o, "parent", -1));
        row.add("probegroupdevice", pgd);
        row.addProperty("probe", probe);
        row.addProperty("group", str(groupOf, "name", ""));
        row.addProperty("device", str(device, "name", ""));
        row.addProperty("sensor", World.isSensor(o) ? str(o, "name", "") : "");
        int st = w.status(o);
        pair(row, "status", World.statusName(st), st);
        String msg = str(o, "message", st == 3 ? "OK" : World.statusName(st));
        pair(row, "message", esc(msg), msg);
        row.addProperty("priority", num(o, "priority", 3));
        row.addProperty("favorite", World.bool(o, "favorite"));
        List<String> tags = new ArrayList<>();
        for (JsonObject p : path) if (p.has("tags")) for (JsonElement t : p.getAsJsonArray("tags")) tags.add(t.getAsString());
        row.addProperty("tags", String.join(" ", tags));
        String typeId = World.isSensor(o) ? str(o, "type", "") : kind.equals("probe") ? "probenode" : kind;
        pair(row, "type", str(o, "typename", World.isSensor(o) ? typeId : Character.toUpperCase(kind.charAt(0)) + kind.substring(1)), typeId);
        row.addProperty("icon", str(o, "icon", ""));
        row.addProperty("condition", str(o, "condition", ""));
        for (Map.Entry<String, Integer> c : World.counts(w.sensors(id)).entrySet()) pair(row, c.getKey(), c.getValue(), c.getValue());
        List<JsonObject> chs = list(o, "channels");
        if (chs.isEmpty()) pair(row, "lastvalue", "", "");
        else pair(row, "lastvalue", valueText(chs.get(0), last(o, chs.get(0))), last(o, chs.get(0)));
        pair(row, "interval", num(o, "interval", 60) + " s", num(o, "interval", 60));
        for (String k : new String[]{"lastcheck", "lastup", "lastdown"}) time(w, row, k, str(o, k, null));
        for (String k : new String[]{"uptime", "downtime", "coverage"}) pair(row, k, fmt(dbl(o, k, k.equals("downtime") ? 0 : 100)) + " %", dbl(o, k, k.equals("downtime") ? 0 : 100));
        for (String k : new String[]{"uptimetime", "downtimetime"}) pair(row, k, duration(num(o, k, 0)), num(o, k, 0));
        row.addProperty("_order", w.order(o));
        return row;
    }

    private static boolean isContainer(String kind) { return kind.equals("group") || kind.equals("probe"); }

    static JsonObject channelRow(JsonObject sensor, JsonObject ch) {
        double v = last(sensor, ch);
        JsonObject g = new JsonObject();
        g.addProperty("id", num(ch, "id", 0));
        g.addProperty("name", str(ch, "name", ""));
        g.addProperty("lastvalue", valueText(ch, v));
        g.addProperty("lastvalueraw", v);
        g.addProperty("status", channelStatus(ch, v));
        double min = dbl(ch, "min", Math.min(0, v)), max = dbl(ch, "max", Math.max(100, v));
        g.addProperty("graphminraw", min);
        g.addProperty("graphmaxraw", max);
        g.addProperty("graphmin", valueText(ch, min));
        g.addProperty("graphmax", valueText(ch, max));
        g.addProperty("limitmode", World.bool(ch, "limitmode") ? 1 : 0);
        for (String k : new String[]{"limitminwarning", "limitmaxwarning", "limitminerror", "limitmaxerror"})
            if (ch.has(k)) g.addProperty(k, dbl(ch, k, 0));
        if (ch.has("lookups")) {
            g.addProperty("islookup", true);
            g.add("lookups", ch.get("lookups"));
        }
        JsonObject row = new JsonObject();
        row.addProperty("objid", num(ch, "id", 0));
        row.addProperty("name", str(ch, "name", ""));
        pair(row, "lastvalue", valueText(ch, v), v);
        JsonObject info = new JsonObject();
        JsonArray data = new JsonArray();
        data.add(g);
        info.add("data", data);
        row.add("info", info);
        return row;
    }

    /** A channel's latest value: its own "lastvalue", else the newest stored value. */
    static double last(JsonObject sensor, JsonObject ch) {
        if (ch.has("lastvalue")) return dbl(ch, "lastvalue", 0);
        List<JsonObject> vs = list(sensor, "values");
        String key = String.valueOf(num(ch, "id", 0));
        for (int i = vs.size() - 1; i >= 0; i--) if (vs.get(i).has(key)) return dbl(vs.get(i), key, 0);
        return 0;
    }

    static int channelStatus(JsonObject ch, double v) {
        if (ch.has("lookups"))
            for (JsonElement e : ch.getAsJsonArray("lookups")) {
                JsonArray l = e.getAsJsonArray();
                if (l.get(0).getAsDouble() == v) return l.get(2).getAsString().equals("2") ? 5 : l.get(2).getAsString().equals("3") ? 4 : 3;
            }
        if (!World.bool(ch, "limitmode")) return 3;
        if (v > dbl(ch, "limitmaxerror", Double.MAX_VALUE) || v < dbl(ch, "limitminerror", -Double.MAX_VALUE)) return 5;
        if (v > dbl(ch, "limitmaxwarning", Double.MAX_VALUE) || v < dbl(ch, "limitminwarning", -Double.MAX_VALUE)) return 4;
        return 3;
    }

    static String valueText(JsonObject ch, double v) {
        if (ch.has("lookups"))
            for (JsonElement e : ch.getAsJsonArray("lookups"))
                if (e.getAsJsonArray().get(0).getAsDouble() == v) return e.getAsJsonArray().get(1).getAsString();
        String unit = str(ch, "unit", "");
        return unit.isEmpty() ? fmt(v) : fmt(v) + " " + unit;
    }

    static JsonObject valueRow(World w, JsonObject sensor, JsonObject v) {
        JsonObject row = new JsonObject(), vals = new JsonObject();
        time(w, row, "datetime", str(v, "datetime", null));
        for (JsonObject ch : list(sensor, "channels")) {
            String key = String.valueOf(num(ch, "id", 0)), name = str(ch, "name", key);
            if (!v.has(key)) continue;
            vals.addProperty(name, valueText(ch, dbl(v, key, 0)));
            vals.addProperty(name + "_raw", dbl(v, key, 0));
        }
        row.add("_values", vals);
        return row;
    }

    static JsonObject messageRow(World w, JsonObject m, JsonObject user) {
        JsonObject row = new JsonObject(), o = w.obj(num(m, "objid", -1000));
        row.addProperty("objid", num(m, "objid", -1000));
        time(w, row, "datetime", str(m, "datetime", null));
        row.addProperty("usertime", w.userDays(when(w, str(m, "datetime", null)), user));
        row.addProperty("parent", o == null ? "" : str(w.obj(num(o, "parent", -1)), "name", ""));
        row.addProperty("name", str(o, "name", str(m, "name", "")));
        JsonObject ref = o == null ? null : objRow(w, o);
        pair(row, "type", str(ref, "type", ""), str(ref, "type_raw", ""));
        if (ref != null) row.add("probegroupdevice", ref.get("probegroupdevice"));
        int code = num(m, "status", 0);
        pair(row, "status", str(m, "statustext", logText(code)), code);
        pair(row, "message", esc(str(m, "message", "")), str(m, "message", ""));
        return row;
    }

    static String logText(int code) {
        switch (code) {
            case 602: return "Paused";
            case 603: return "Resumed";
            case 607: return "Up";
            case 608: return "Down";
            case 609: return "Warning";
            case 610: return "Unusual";
            case 619: return "Acknowledged";
            case 620: return "Down (Partial)";
            case 801: return "Auto-Discovery";
            default: return code < 15 ? World.statusName(code) : "Event " + code;
        }
    }

    static JsonObject named(JsonObject m) {
        JsonObject row = new JsonObject();
        row.addProperty("objid", num(m, "id", 0));
        row.addProperty("name", str(m, "name", ""));
        return row;
    }

    static JsonObject storedRow(World w, JsonObject s) {
        JsonObject row = named(s);
        String file = str(s, "file", str(s, "name", "report") + ".pdf");
        String href = "/downloads/" + num(s, "id", 0) + "/" + java.net.URLEncoder.encode(file, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
        pair(row, "name", "<a href='" + href + "'>" + esc(file) + "</a>", file);
        time(w, row, "datetime", str(s, "datetime", null));
        return row;
    }

    // ---- libraries: nodes, filters and links to objects ----
    static List<JsonObject> libraries(World w) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : w.list("libraries")) {
            JsonObject row = named(l);
            row.addProperty("parentid", -6);
            row.addProperty("basetype", "library");
            out.add(row);
        }
        return out;
    }

    static JsonObject library(World w, int id) {
        for (JsonObject l : w.list("libraries"))
            if (num(l, "id", 0) == id || World.find(list(l, "nodes"), id) != null) return l;
        return null;
    }

    static List<JsonObject> libraryTree(World w, int id) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject lib = library(w, id);
        if (lib == null) return out;
        JsonArray path = new JsonArray();
        path.add(-6);
        libNode(w, lib, lib, path, out);
        return out;
    }

    private static void libNode(World w, JsonObject lib, JsonObject node, JsonArray parentPath, List<JsonObject> out) {
        int id = num(node, "id", 0);
        String kind = node == lib ? "node" : str(node, "kind", "node");
        JsonObject target = kind.equals("linked") ? w.obj(num(node, "link", -1)) : null;
        JsonArray path = parentPath.deepCopy();
        path.add(id);
        JsonObject row = new JsonObject();
        row.addProperty("objid", id);
        row.addProperty("name", str(node, "name", str(target, "name", "")));
        row.addProperty("basetype", "library");
        row.addProperty("libkind", kind);
        row.addProperty("liblinkedid", target == null ? -1 : num(target, "id", -1));
        row.add("probegroupdevice", path);
        pair(row, "message", "", "");
        List<JsonObject> counted = kind.equals("filter") ? libObjects(w, id)
                : target != null && World.isSensor(target) ? List.of(target) : List.of();
        for (Map.Entry<String, Integer> c : World.counts(counted).entrySet()) pair(row, c.getKey(), c.getValue(), c.getValue());
        out.add(row);
        if (target != null) {
            JsonObject t = objRow(w, target);
            JsonArray tp = path.deepCopy();
            tp.add(num(target, "id", 0));
            t.add("probegroupdevice", tp);
            out.add(t);
        }
        for (JsonObject c : list(lib, "nodes")) if (num(c, "parent", num(lib, "id", 0)) == id && c != node) libNode(w, lib, c, path, out);
    }

    /** The sensors a library filter node (its "filter" is a table filter query) or link stands for. */
    static List<JsonObject> libObjects(World w, int id) {
        JsonObject lib = library(w, id), node = lib == null ? null : World.find(list(lib, "nodes"), id);
        if (node == null) return w.sensors(id);
        if (node.has("link")) return w.sensors(num(node, "link", -1));
        Req f = new Req("", str(node, "filter", ""));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : w.sensors(-1)) {
            List<JsonObject> one = new ArrayList<>(List.of(objRow(w, s)));
            for (Map.Entry<String, List<String>> e : f.p.entrySet())
                if (e.getKey().startsWith("filter_")) one = filter(one, "sensors", e.getKey().substring(7), e.getValue());
            if (!one.isEmpty()) out.add(s);
        }
        return out;
    }

    // ---- tickets ----
    static JsonObject ticketRow(World w, JsonObject t, JsonObject user) {
        JsonObject row = new JsonObject(), o = w.obj(num(t, "objid", 0));
        Instant changed = null;
        for (JsonObject h : list(t, "history"))
            if (h.has("datetime") && (changed == null || World.parse(str(h, "datetime", "")).isAfter(changed))) changed = World.parse(str(h, "datetime", ""));
        if (changed == null) changed = when(w, str(t, "datetime", null));
        row.addProperty("parentid", num(t, "id", 0));
        row.addProperty("objid", num(t, "objid", 0));
        row.addProperty("name", str(o, "name", ""));
        row.addProperty("basetype", o == null ? "" : World.kind(o));
        pair(row, "message", esc(str(t, "subject", "")), str(t, "subject", ""));
        pair(row, "priority", num(t, "priority", 3), num(t, "priority", 3));
        pair(row, "user", w.principal(num(t, "user", -1)), num(t, "user", -1));
        int st = num(t, "status", 1), type = num(t, "tickettype", 3);
        pair(row, "status", TICKET_STATUS[Math.floorMod(st, 4)], st);
        pair(row, "tickettype", TICKET_TYPE[Math.floorMod(type, 4)], type);
        pair(row, "type", str(t, "type", ""), num(t, "type_raw", 0));
        pair(row, "datetime", w.shown(changed), World.days(changed));
        row.addProperty("usertime", w.userDays(changed, user));
        return row;
    }

    static JsonObject ticketDataRow(World w, JsonObject t, JsonObject h, JsonObject user) {
        JsonObject row = new JsonObject();
        int action = num(h, "action", 0);
        pair(row, "user", w.principal(num(h, "user", num(t, "user", -1))), num(h, "user", num(t, "user", -1)));
        pair(row, "actions", TICKET_ACTION[Math.floorMod(action, 6)], action);
        time(w, row, "datetime", str(h, "datetime", null));
        row.addProperty("usertime", w.userDays(when(w, str(h, "datetime", null)), user));
        pair(row, "content", esc(str(h, "content", "")), str(h, "content", ""));
        pair(row, "modifiedby", w.principal(num(h, "by", -1)), num(h, "by", -1));
        return row;
    }

    // ---- syslog and trap messages of a recorded list request ----
    static List<JsonObject> udpRows(World w, JsonObject req) {
        List<JsonObject> out = new ArrayList<>();
        if (req == null) return out;
        for (JsonObject m : w.list("udpmessages")) {
            Instant t = when(w, str(m, "datetime", null));
            if (num(m, "sensor", -1) != num(req, "sensor", -2) || !str(m, "type", "").equals(str(req, "type", ""))
                    || t.isBefore(World.parse(str(req, "sdate", "1900-01-01 00:00:00"))) || t.isAfter(World.parse(str(req, "edate", "9999-01-01 00:00:00")))
                    || !str(m, "message", "").toLowerCase(Locale.ROOT).contains(str(req, "filter", "").toLowerCase(Locale.ROOT))) continue;
            JsonObject row = new JsonObject();
            time(w, row, "datetime", str(m, "datetime", null));
            for (String k : new String[]{"source", "host", "message", "value", "msgid", "name", "knowntime", "location", "procid", "tags"})
                pair(row, k, str(m, k, ""), str(m, k, ""));
            int c = num(m, "condition", 0);
            pair(row, "condition", UDP_CONDITION[Math.floorMod(c, 3)], c);
            out.add(row);
        }
        sort(out, "-datetime");
        int start = num(req, "start", 0), count = num(req, "count", Integer.MAX_VALUE);
        return new ArrayList<>(out.subList(Math.min(start, out.size()), (int) Math.min(out.size(), (long) start + count)));
    }

    // ---- filters, sorting, columns ----
    static List<JsonObject> filter(List<JsonObject> rows, String content, String key, List<String> values) {
        if (content.equals("tickets") && key.equals("type")) key = "tickettype";
        if (content.equals("tickets") && key.equals("ticketid")) key = "parentid";
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean keep = false;
            for (String f : values) keep |= key.equals("dstartutc") ? dayOf(row) >= World.days(utcDashed(f)) : test(row.has(key + "_raw") ? row.get(key + "_raw") : row.get(key), f);
            if (keep) out.add(row);
        }
        return out;
    }

    private static double dayOf(JsonObject row) { return row.has("datetime_raw") ? row.get("datetime_raw").getAsDouble() : 0; }

    private static Instant utcDashed(String s) {
        String[] p = s.split("-");
        return LocalDateTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), 0, Integer.parseInt(p[4]),
                Integer.parseInt(p[5])).plusHours(Integer.parseInt(p[3])).toInstant(ZoneOffset.UTC);
    }

    /** One filter value against a row value: @tag(a,b), @ntxt(x), @above(n), @below(n), @sub(x) or equality. */
    static boolean test(JsonElement v, String f) {
        if (v == null || v.isJsonNull()) return true; // not a column of this table: no restriction
        String s = v.isJsonPrimitive() ? v.getAsString() : v.toString();
        int open = f.indexOf('(');
        String op = f.startsWith("@") && open > 0 && f.endsWith(")") ? f.substring(1, open) : "";
        String arg = op.isEmpty() ? f : f.substring(open + 1, f.length() - 1);
        switch (op) {
            case "tag":
                for (String a : arg.split(",")) for (String t : s.split(" ")) if (!t.isEmpty() && t.equalsIgnoreCase(a.trim())) return true;
                return false;
            case "ntxt": return !s.equalsIgnoreCase(arg);
            case "sub": return s.toLowerCase(Locale.ROOT).contains(arg.toLowerCase(Locale.ROOT));
            case "above": case "below": {
                double x;
                try { x = Double.parseDouble(s); } catch (NumberFormatException e) { return false; }
                return op.equals("above") ? x > Double.parseDouble(arg) : x < Double.parseDouble(arg);
            }
            default:
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) return v.getAsBoolean() == (arg.equals("1") || arg.equalsIgnoreCase("true"));
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    try { return v.getAsDouble() == Double.parseDouble(arg); } catch (NumberFormatException e) { return false; }
                }
                return s.equalsIgnoreCase(arg);
        }
    }

    static void sort(List<JsonObject> rows, String sortby) {
        boolean desc = sortby.startsWith("-");
        String key = desc ? sortby.substring(1) : sortby;
        String k = key.equals("probegroupdevice") ? "_order" : key;
        Comparator<JsonObject> c = (a, b) -> compare(sortValue(a, k), sortValue(b, k));
        rows.sort(desc ? c.reversed() : c);
    }

    private static JsonElement sortValue(JsonObject row, String k) { return row.has(k + "_raw") ? row.get(k + "_raw") : row.get(k); }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || !a.isJsonPrimitive() || b == null || !b.isJsonPrimitive()) return 0;
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) return Double.compare(a.getAsDouble(), b.getAsDouble());
        return a.getAsString().compareToIgnoreCase(b.getAsString());
    }

    /** The asked columns: suffixes (=textraw, =treejson, =htmllong) and trailing "_" are stripped. */
    static JsonObject select(JsonObject row, String columns, boolean noraw) {
        JsonObject out = new JsonObject();
        if (columns == null) {
            for (Map.Entry<String, JsonElement> e : row.entrySet()) if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue());
            return out;
        }
        for (String col : columns.split(",")) {
            String[] kv = col.trim().split("=", 2);
            String k = kv[0].replaceAll("_+$", ""), suffix = kv.length > 1 ? kv[1] : "";
            if (k.isEmpty()) continue;
            if (k.equals("value") && row.has("_values")) {
                for (Map.Entry<String, JsonElement> e : row.getAsJsonObject("_values").entrySet())
                    if (!noraw || !e.getKey().endsWith("_raw")) out.add(e.getKey(), e.getValue());
                continue;
            }
            JsonElement v = row.get(k), raw = row.get(k + "_raw");
            if (v == null) { out.addProperty(k, ""); continue; }
            if (suffix.equals("textraw") && raw != null) v = raw;
            if (suffix.equals("htmllong") && v.isJsonPrimitive()) v = new JsonPrimitive("<span>" + v.getAsString() + "</span>");
            out.add(k, v);
            if (!noraw && raw != null) out.add(k + "_raw", raw);
        }
        return out;
    }

    // ---- search ----
    static JsonObject search(World w, String text, JsonObject user) {
        String q = text.toLowerCase(Locale.ROOT);
        JsonObject out = new JsonObject();
        String[][] groups = {{"probenodes", "probe"}, {"groups", "group"}, {"devices", "device"}, {"sensors", "sensor"}};
        for (String[] g : groups) {
            JsonArray a = new JsonArray();
            for (JsonObject o : w.subtree(-1))
                if (World.kind(o).equals(g[1]) && str(o, "name", "").toLowerCase(Locale.ROOT).contains(q)) a.add(objRow(w, o));
            out.add(g[0], wrap("multiobj", a));
        }
        for (String k : new String[]{"reports", "maps"}) {
            JsonArray a = new JsonArray();
            for (JsonObject m : w.list(k)) if (str(m, "name", "").toLowerCase(Locale.ROOT).contains(q)) a.add(named(m));
            out.add(k, wrap("multiobj", a));
        }
        JsonArray tickets = new JsonArray();
        for (JsonObject t : w.list("tickets")) {
            JsonObject row = ticketRow(w, t, user);
            if ((str(t, "subject", "") + " " + row.get("name").getAsString()).toLowerCase(Locale.ROOT).contains(q)) tickets.add(row);
        }
        out.add("tickets", wrap("tickets", tickets));
        return out;
    }

    // ---- small helpers ----
    private static JsonObject wrap(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    static void pair(JsonObject row, String k, Object shown, Object raw) {
        row.add(k, json(shown));
        row.add(k + "_raw", json(raw));
    }

    private static JsonElement json(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString());
    }

    private static Instant when(World w, String stored) { return stored == null ? w.now() : World.parse(stored); }

    private static void time(World w, JsonObject row, String k, String stored) {
        if (stored == null) pair(row, k, "", "");
        else pair(row, k, w.shown(World.parse(stored)), World.days(World.parse(stored)));
    }

    static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    static String duration(long s) {
        return (s >= 86400 ? s / 86400 + "d " : "") + (s % 86400) / 3600 + "h " + (s % 3600) / 60 + "m " + s % 60 + "s";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
