package standin;

import static standin.World.num;
import static standin.World.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the monitoring server the app talks to, for runs and tests: a small HTTP (or
 * HTTPS) server on 127.0.0.1 serving the API the app calls, every answer computed from a world
 * held as JSON, and every action changing that world.
 *
 * <p>The world (see stubs/server/world.json): {@code server} {version, clock ("yyyy-MM-dd HH:mm:ss"
 * UTC; fixed "now" when set), timezone, hostid, overload}; {@code users} [{id, name, password,
 * passhash (else derived from name and password), admin, readonly, ackallowed, timezone}];
 * {@code usergroups} [{id, name, members}]; {@code objects} [{id, parent, kind (group, probe,
 * device, sensor; the root group is id 0), name, status, message, priority, favorite, tags, type,
 * typename, icon, interval, lastcheck/lastup/lastdown, uptime/downtime/coverage (%),
 * uptimetime/downtimetime (s), comments, history [{datetime, user, message}], channels [{id, name,
 * unit, lastvalue, min, max, limitmode, limitminwarning.., lookups}], values [{datetime, "<channel
 * id>": value}]}]; {@code messages} [{objid, datetime, status (log code), message}];
 * {@code tickets} [{id, subject, tickettype (1 todo, 2 notification, 3 user), status (1 open, 2
 * resolved, 3 closed), priority, user, objid, history [{datetime, action, user, by, content}]}];
 * {@code maps} [{id, name, items [{objid, x, y}]}]; {@code reports} [{id, name, stored [{id, file,
 * datetime, pdf (base64, else one is made)}]}]; {@code libraries} [{id, name, nodes [{id, parent,
 * name, kind (node, filter, linked), filter (table filter query), link (object id)}]}];
 * {@code udpmessages} [{sensor, type (syslog, trap), datetime, source, host, message, condition,
 * ...}]. The server adds {@code pushtokens}, {@code actions} (scans, discoveries, reports) and
 * {@code udprequests}; pauses and acknowledgements keep the earlier state under "hold".
 *
 * <p>Requests are served one at a time, synchronized on {@link #world()}; tests that change the
 * world while the app runs can synchronize on it too.
 */
public final class MonitoringServer {
    private final HttpServer http;
    private final ExecutorService threads = Executors.newFixedThreadPool(4);
    private final World w;
    private final Actions actions;
    private final X509Certificate certificate;

    private MonitoringServer(HttpServer http, JsonObject world, X509Certificate certificate) {
        this.http = http;
        this.w = new World(world);
        this.actions = new Actions(w);
        this.certificate = certificate;
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    public static MonitoringServer start(int port, JsonObject world) {
        try {
            return new MonitoringServer(HttpServer.create(address(port), 0), world, null);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static MonitoringServer start(int port, Path worldFile) { return start(port, read(worldFile)); }

    /** The same over TLS, with a self-signed certificate for 127.0.0.1 and localhost made by the JDK's keytool. */
    public static MonitoringServer startHttps(int port, JsonObject world) {
        try {
            Path dir = Files.createTempDirectory("standin-tls"), store = dir.resolve("server.p12");
            String pass = "standin";
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) { ks.load(in, pass.toCharArray()); }
            Files.delete(store);
            Files.delete(dir);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            return new MonitoringServer(https, world, (X509Certificate) ks.getCertificate("server"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return (certificate == null ? "http" : "https") + "://127.0.0.1:" + port(); }

    /** The live state: actions change it, and tests may read and change it. */
    public JsonObject world() { return w.root; }

    /** The passhash a user of the world logs in with. */
    public String passhash(String user) { return World.passhash(w.user(user)); }

    /** The HTTPS server's self-signed certificate (null for plain HTTP). */
    public X509Certificate certificate() { return certificate; }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** Arguments: the world file and the port (default 8080). */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: MonitoringServer <world.json> [port]");
            System.exit(2);
        }
        MonitoringServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, Path.of(args[0]));
        System.out.println("Monitoring server stand-in at " + s.baseUrl());
    }

    private static InetSocketAddress address(int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
    }

    private static JsonObject read(Path file) {
        try { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---- HTTP ----
    record Reply(int code, String type, byte[] body) {
        static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(JsonElement e) { return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8)); }
        static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        /** The XML answer, in the element names the app's XmlParser reads. */
        static Reply xml(String version, String result) {
            return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prtg><version>" + Tables.esc(version)
                    + "</version><result>" + Tables.esc(result) + "</result></prtg>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply out;
        try {
            String form = "POST".equals(ex.getRequestMethod()) ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
            Req r = new Req(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), form);
            synchronized (w.root) { out = route(r); }
        } catch (Req.Fail f) {
            out = new Reply(f.code, "text/plain; charset=utf-8", String.valueOf(f.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            out = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", out.type());
        ex.sendResponseHeaders(out.code(), out.body().length == 0 ? -1 : out.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.body()); }
    }

    private Reply route(Req r) {
        String path = r.path;
        if (path.startsWith("/icons/devices/"))
            return new Reply(200, path.endsWith(".svg") ? "image/svg+xml" : "image/png", Pages.icon(path.substring(15)));
        w.index();
        JsonObject user = w.user(r.get("username", ""));
        if (path.equals("/api/getpasshash.htm")) {
            boolean ok = user != null && (r.has("bearer") ? r.get("bearer").equals(str(user, "bearer", null))
                    : r.get("password", "").equals(str(user, "password", null)));
            if (!ok) throw new Req.Fail(401, "Unauthorized");
            return Reply.text(World.passhash(user));
        }
        if (user == null || !World.passhash(user).equals(r.get("passhash", ""))) throw new Req.Fail(401, "Unauthorized");
        r.user = user;
        actions.tick();
        String version = str(w.server(), "version", "");
        switch (path) {
            case "/api/getstatus.htm": return Reply.json(status(user));
            case "/api/table.json": return Reply.json(Tables.table(w, r));
            case "/api/searchall.json": return Reply.json(Tables.search(w, Req.decode(r.get("searchtext", "")), user));
            case "/api/userlist.json": return Reply.json(userList());
            case "/api/sensortypesinuse.json": {
                Map<String, String> types = new LinkedHashMap<>();
                for (JsonObject s : w.sensors(-1)) types.putIfAbsent(str(s, "type", ""), str(s, "typename", str(s, "type", "")));
                JsonArray a = new JsonArray();
                types.forEach((k, v) -> { JsonObject t = new JsonObject(); t.addProperty(k, v); a.add(t); });
                return Reply.json(wrap("types", a));
            }
            case "/api/usertags.json": {
                TreeSet<String> tags = new TreeSet<>();
                for (JsonObject o : w.list("objects")) if (o.has("tags")) o.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString()));
                JsonArray a = new JsonArray();
                tags.forEach(a::add);
                return Reply.json(wrap("tags", a));
            }
            case "/api/chartlegend.json": {
                JsonArray items = new JsonArray();
                int i = 0;
                for (JsonObject ch : World.list(object(r), "channels")) {
                    JsonObject it = new JsonObject();
                    it.addProperty("channelid", num(ch, "id", 0));
                    it.addProperty("color", Pages.COLORS[i++ % Pages.COLORS.length]);
                    it.addProperty("name", str(ch, "name", ""));
                    it.addProperty("unit", str(ch, "unit", ""));
                    items.add(it);
                }
                return Reply.json(wrap("items", items));
            }
            case "/api/getobjectproperty.htm": return Reply.xml(version, str(object(r), r.get("name", "comments"), ""));
            case "/api/getobjectstatus.htm": {
                JsonObject row = Tables.objRow(w, object(r));
                String name = r.get("name", "status");
                String result = name.equals("status") ? row.get("status_raw").getAsString()
                        : name.equals("grpdev") ? row.get("group").getAsString() + (row.get("device").getAsString().isEmpty() ? "" : " \u00bb " + row.get("device").getAsString())
                        : row.has(name) && row.get(name).isJsonPrimitive() ? row.get(name).getAsString() : "";
                return Reply.xml(version, result);
            }
            case "/api/udpmessageliststatus.json": {
                if (World.find(w.list("udprequests"), r.num("requestid", -1)) == null) throw new Req.Fail(400, "Unknown request id");
                JsonObject o = new JsonObject();
                o.addProperty("progress", 100);
                return Reply.json(o);
            }
            case "/chart.png": return new Reply(200, "image/png", Pages.png(w, r));
            case "/chart.svg": return new Reply(200, "image/svg+xml", Pages.svg(w, r).getBytes(StandardCharsets.UTF_8));
            case "/historicdata_html.htm": return Reply.html(Pages.historicData(w, r));
            case "/mapshow.htm": return Reply.html(Pages.map(w, r.num("id", -1)));
            case "/controls/screenshot.htm": return Reply.html(Pages.screenshot(w, r));
            case "/wingui.htm": return Reply.html(Pages.settings(w, r));
            default:
                if (path.startsWith("/downloads/"))
                    return new Reply(200, "application/pdf", Pages.storedReport(w, Integer.parseInt(path.split("/")[2])));
                String done = actions.run(r);
                if (done == null) throw new Req.Fail(404, "Not found: " + path);
                return Reply.text(done);
        }
    }

    private JsonObject object(Req r) {
        JsonObject o = w.obj(r.num("id", -1));
        if (o == null) throw new Req.Fail(400, "No object with id " + r.get("id"));
        return o;
    }

    private static JsonObject wrap(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    /** getstatus: the sensors counted by status, and the user's and server's details. */
    private JsonObject status(JsonObject user) {
        Map<String, Integer> c = World.counts(w.sensors(-1));
        String[][] keys = {{"Alarms", "downsens"}, {"PartialAlarms", "partialdownsens"}, {"AckAlarms", "downacksens"},
                {"UnusualSens", "unusualsens"}, {"UpSens", "upsens"}, {"WarnSens", "warnsens"}, {"PausedSens", "pausedsens"},
                {"UnknownSens", "undefinedsens"}};
        JsonObject s = new JsonObject();
        s.addProperty("Version", str(w.server(), "version", ""));
        for (String[] k : keys) s.addProperty(k[0], String.valueOf(c.get(k[1])));
        int todos = 0, mine = 0;
        for (JsonObject t : w.list("tickets"))
            if (num(t, "tickettype", 3) == 1 && num(t, "status", 1) == 1) { todos++; if (num(t, "user", -1) == num(user, "id", -2)) mine++; }
        s.addProperty("NewToDos", String.valueOf(mine));
        s.addProperty("ToDos", String.valueOf(todos));
        s.addProperty("Clock", w.shown(w.now()));
        s.addProperty("UserId", String.valueOf(num(user, "id", -1)));
        s.addProperty("UserTimeZone", str(user, "timezone", str(w.server(), "timezone", "UTC")));
        s.addProperty("PRTGHost", str(w.server(), "hostid", ""));
        s.addProperty("IsAdminUser", World.bool(user, "admin"));
        s.addProperty("ReadOnlyUser", String.valueOf(World.bool(user, "readonly")));
        s.addProperty("ReadOnlyAllowAcknowledge", String.valueOf(World.bool(user, "ackallowed")));
        s.addProperty("Overloadprotection", World.bool(w.server(), "overload"));
        return s;
    }

    /** The users and groups a ticket can be assigned to. */
    private JsonObject userList() {
        JsonArray a = new JsonArray();
        for (String k : new String[]{"users", "usergroups"})
            for (JsonObject u : w.list(k)) {
                JsonObject e = new JsonObject();
                e.addProperty("objid", String.valueOf(num(u, "id", 0)));
                e.addProperty("name", str(u, "name", ""));
                e.addProperty("access", k.equals("usergroups") ? 2 : World.bool(u, "readonly") ? 1 : World.bool(u, "admin") ? 4 : 2);
                e.addProperty("isgroup", k.equals("usergroups") ? 1 : 0);
                a.add(e);
            }
        return wrap("userlist", a);
    }
}
