package standin;

import static standin.World.list;
import static standin.World.num;
import static standin.World.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Map;

/**
 * The calls that change the world: pausing, acknowledging, priorities, favourites, scans,
 * settings, tickets, push tokens, syslog/trap list requests and reports. Later reads show them.
 */
final class Actions {
    private final World w;

    Actions(World w) { this.w = w; }

    /** Ends pauses and acknowledgements whose time is up. */
    void tick() {
        Instant now = w.now();
        for (JsonObject o : w.list("objects"))
            if (o.has("until") && !World.parse(str(o, "until", "")).isAfter(now)) restore(o);
    }

    /** Answers one action path, or null when the path is not an action. */
    String run(Req r) {
        String p = r.path;
        if (p.startsWith("/api/")) p = p.substring(4);
        switch (p) {
            case "/pause.htm":
                if (r.num("action", 0) == 0) pause(object(r), null, r.get("pausemsg", ""), r.user);
                else resume(object(r), r.user);
                return "OK";
            case "/pauseobjectfor.htm":
                pause(object(r), w.now().plusSeconds(60L * Math.max(1, r.num("duration", 1))), r.get("pausemsg", ""), r.user);
                return "OK";
            case "/acknowledgealarm.htm": acknowledge(object(r), r.num("duration", 0), r.get("ackmsg", ""), r.user); return "OK";
            case "/setpriority.htm":
                object(r).addProperty("priority", Math.max(1, Math.min(5, r.num("prio", 3))));
                return "OK";
            case "/fave.htm": {
                JsonObject o = object(r);
                o.addProperty("favorite", !World.bool(o, "favorite"));
                return "OK";
            }
            case "/scannow.htm": {
                JsonObject o = object(r);
                for (JsonObject s : w.sensors(num(o, "id", 0))) s.addProperty("lastcheck", World.stamp(w.now()));
                record(r, "scannow");
                return "OK";
            }
            case "/discovernow.htm":
                note(object(r), r.user, 801, "Auto-discovery started");
                record(r, "discovernow");
                return "OK";
            case "/editsettings": editSettings(r); return "OK";
            case "/addticket.htm":
                if (r.has("id") && !r.post) ticket(r, 5, r.get("content", ""), t -> t.addProperty("status", 1));
                else return String.valueOf(newTicket(r));
                return "OK";
            case "/assignticket.htm": ticket(r, 1, r.get("content", ""), t -> t.addProperty("user", r.num("assigned", num(t, "user", -1)))); return "OK";
            case "/editticket.htm":
                ticket(r, 2, r.get("content", ""), t -> { if (r.has("subject")) t.addProperty("subject", r.get("subject")); });
                return "OK";
            case "/closeticket.htm": ticket(r, 4, r.get("content", ""), t -> t.addProperty("status", 3)); return "OK";
            case "/resolveticket.htm": ticket(r, 3, r.get("content", ""), t -> t.addProperty("status", 2)); return "OK";
            case "/setticketpriority.htm": {
                int prio = Math.max(1, Math.min(5, r.num("priority", 3)));
                ticket(r, 2, "Priority set to " + prio, t -> t.addProperty("priority", prio));
                return "OK";
            }
            case "/registerpush.htm": {
                unregister(r.get("token", ""));
                JsonObject t = new JsonObject();
                t.addProperty("user", num(r.user, "id", -1));
                t.addProperty("name", r.get("name", ""));
                t.addProperty("token", r.get("token", ""));
                t.addProperty("mobile", r.num("mobile", 0));
                w.arr("pushtokens").add(t);
                return "OK";
            }
            case "/unregisterpush.htm": unregister(r.get("token", "")); return "OK";
            case "/requestudpmessagelist.htm": {
                JsonObject q = new JsonObject();
                int id = World.nextId(w.list("udprequests"), 1);
                q.addProperty("id", id);
                q.addProperty("sensor", r.num("id", -1));
                q.addProperty("type", r.get("type", "syslog"));
                q.addProperty("start", r.num("start", 0));
                q.addProperty("count", r.num("count", Integer.MAX_VALUE));
                if (r.has("sdate")) q.addProperty("sdate", World.stamp(w.parseDashed(r.get("sdate"))));
                if (r.has("edate")) q.addProperty("edate", World.stamp(w.parseDashed(r.get("edate"))));
                q.addProperty("filter", r.get("filter", ""));
                w.arr("udprequests").add(q);
                return String.valueOf(id);
            }
            case "/generatereport.htm": generateReport(r); return "OK";
            default: return null;
        }
    }

    private JsonObject object(Req r) {
        JsonObject o = w.obj(r.num("id", -1));
        if (o == null) throw new Req.Fail(400, "No object with id " + r.get("id"));
        return o;
    }

    // ---- pause, resume, acknowledge: the earlier status and message are kept under "hold" ----
    void pause(JsonObject o, Instant until, String msg, JsonObject user) {
        for (JsonObject x : w.subtree(num(o, "id", 0))) {
            hold(x);
            x.addProperty("status", until == null ? 7 : 12);
            x.addProperty("message", (x == o ? "Paused by user" : "Paused by parent") + (msg.isEmpty() ? "" : ": " + msg));
            if (until != null) x.addProperty("until", World.stamp(until)); else x.remove("until");
        }
        note(o, user, 602, until == null ? "Paused" : "Paused until " + w.shown(until));
    }

    void resume(JsonObject o, JsonObject user) {
        for (JsonObject x : w.subtree(num(o, "id", 0))) if (x.has("hold")) restore(x);
        note(o, user, 603, "Resumed");
    }

    void acknowledge(JsonObject o, int minutes, String msg, JsonObject user) {
        int st = w.status(o);
        if (st != 5 && st != 14 && st != 13) throw new Req.Fail(400, "Only an alarm can be acknowledged");
        hold(o);
        o.addProperty("status", 13);
        o.addProperty("ackmessage", msg);
        if (minutes > 0) o.addProperty("until", World.stamp(w.now().plusSeconds(60L * minutes)));
        note(o, user, 619, "Acknowledged" + (msg.isEmpty() ? "" : ": " + msg));
    }

    private static void hold(JsonObject x) {
        if (x.has("hold")) return;
        JsonObject h = new JsonObject();
        for (String k : new String[]{"status", "message"}) if (x.has(k)) h.add(k, x.get(k));
        x.add("hold", h);
    }

    private static void restore(JsonObject x) {
        JsonObject h = x.has("hold") ? x.remove("hold").getAsJsonObject() : new JsonObject();
        for (String k : new String[]{"status", "message", "until", "ackmessage"}) x.remove(k);
        for (Map.Entry<String, JsonElement> e : h.entrySet()) x.add(e.getKey(), e.getValue());
    }

    /** Adds a line to the object's history and to the log. */
    void note(JsonObject o, JsonObject user, int code, String text) {
        JsonObject h = new JsonObject();
        h.addProperty("datetime", World.stamp(w.now()));
        h.addProperty("user", str(user, "name", ""));
        h.addProperty("message", text);
        if (!o.has("history")) o.add("history", new JsonArray());
        o.getAsJsonArray("history").add(h);
        JsonObject m = new JsonObject();
        m.addProperty("objid", num(o, "id", 0));
        m.addProperty("datetime", World.stamp(w.now()));
        m.addProperty("status", code);
        m.addProperty("message", text);
        w.arr("messages").add(m);
    }

    private JsonObject record(Req r, String action) {
        JsonObject a = new JsonObject();
        a.addProperty("action", action);
        a.addProperty("id", r.num("id", -1));
        a.addProperty("user", str(r.user, "name", ""));
        a.addProperty("datetime", World.stamp(w.now()));
        w.arr("actions").add(a);
        return a;
    }

    /** The settings page's form: name_, tags_, priority_, comments_; with "channel", a channel's name_ and limits. */
    private void editSettings(Req r) {
        JsonObject o = object(r), target = o;
        if (r.has("channel")) {
            target = World.find(list(o, "channels"), r.num("channel", -1));
            if (target == null) throw new Req.Fail(400, "No channel " + r.get("channel"));
            for (String k : new String[]{"limitminwarning", "limitmaxwarning", "limitminerror", "limitmaxerror"}) {
                String v = r.get(k + "_", null);
                if (v != null && v.isBlank()) target.remove(k);
                else if (v != null) target.addProperty(k, Double.parseDouble(v.trim()));
            }
            if (r.has("limitmode_")) target.addProperty("limitmode", "1".equals(r.get("limitmode_")));
        } else {
            if (r.has("comments_")) o.addProperty("comments", r.get("comments_"));
            if (r.has("priority_")) o.addProperty("priority", r.num("priority_", 3));
            if (r.has("tags_")) {
                JsonArray tags = new JsonArray();
                for (String t : r.get("tags_").split("[ ,]+")) if (!t.isEmpty()) tags.add(t);
                o.add("tags", tags);
            }
        }
        if (r.has("name_") && !r.get("name_").isBlank()) target.addProperty("name", r.get("name_"));
        JsonObject h = new JsonObject();
        h.addProperty("datetime", World.stamp(w.now()));
        h.addProperty("user", str(r.user, "name", ""));
        h.addProperty("message", "Settings edited");
        if (!o.has("history")) o.add("history", new JsonArray());
        o.getAsJsonArray("history").add(h);
    }

    // ---- tickets: each change adds a history row (action 0 open .. 5 reopen) ----
    private void ticket(Req r, int action, String content, java.util.function.Consumer<JsonObject> change) {
        JsonObject t = World.find(w.list("tickets"), r.num("id", -1));
        if (t == null) throw new Req.Fail(400, "No ticket with id " + r.get("id"));
        change.accept(t);
        if (!t.has("history")) t.add("history", new JsonArray());
        t.getAsJsonArray("history").add(history(action, num(t, "user", -1), content, r));
    }

    private JsonObject history(int action, int assigned, String content, Req r) {
        JsonObject h = new JsonObject();
        h.addProperty("datetime", World.stamp(w.now()));
        h.addProperty("action", action);
        h.addProperty("user", assigned);
        h.addProperty("by", num(r.user, "id", -1));
        h.addProperty("content", content);
        return h;
    }

    private int newTicket(Req r) {
        JsonObject t = new JsonObject();
        int id = World.nextId(w.list("tickets"), 1);
        t.addProperty("id", id);
        t.addProperty("subject", r.get("subject", ""));
        t.addProperty("tickettype", 3);
        t.addProperty("status", 1);
        t.addProperty("priority", r.num("priority", 3));
        t.addProperty("user", r.num("assigned", num(r.user, "id", -1)));
        t.addProperty("objid", r.num("objectid", 0));
        JsonArray h = new JsonArray();
        h.add(history(0, num(t, "user", -1), r.get("content", ""), r));
        t.add("history", h);
        w.arr("tickets").add(t);
        return id;
    }

    private void unregister(String token) {
        JsonArray tokens = w.arr("pushtokens");
        for (int i = tokens.size() - 1; i >= 0; i--)
            if (str(tokens.get(i).getAsJsonObject(), "token", "").equals(token)) tokens.remove(i);
    }

    /** Records the run and stores its PDF with the report (generated on download). */
    private void generateReport(Req r) {
        JsonObject report = World.find(w.list("reports"), r.num("id", -1));
        if (report == null) throw new Req.Fail(400, "No report with id " + r.get("id"));
        JsonObject a = record(r, "generatereport");
        for (String k : new String[]{"manual_period_start", "manual_period_end", "report_processing", "report_emailaddress", "report_compressing"})
            a.addProperty(k, r.get(k, ""));
        int id = 1;
        for (JsonObject rep : w.list("reports")) id = Math.max(id, World.nextId(list(rep, "stored"), id));
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("name", str(report, "name", "Report"));
        s.addProperty("file", str(report, "name", "Report") + " " + r.get("manual_period_start", "").replaceAll("-00-00-00$", "")
                + " - " + r.get("manual_period_end", "").replaceAll("-00-00-00$", "") + ".pdf");
        s.addProperty("datetime", World.stamp(w.now()));
        if (!report.has("stored")) report.add("stored", new JsonArray());
        report.getAsJsonArray("stored").add(s);
    }
}
