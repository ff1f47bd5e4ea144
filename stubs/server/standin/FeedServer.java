package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A stand-in for the web server of the app's news feed, for runs and tests: answers the feed path
 * /blog/feed/ on 127.0.0.1 with RSS built from its items (stubs/server/feed.json: objects of
 * title, link, description, guid, pubDate; tests may change them) whatever host the request
 * names. {@link #route()} points the JVM's proxy settings here, so the app's fixed feed host is
 * reached with no change to the app.
 */
public final class FeedServer {
    private final HttpServer http;
    private final JsonArray items;

    private FeedServer(JsonArray items) throws IOException {
        this.items = items;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/blog/feed/", this::handle);
        http.start();
    }

    /** Serves the items of a JSON file (stubs/server/feed.json). */
    public static FeedServer start(Path file) {
        try { return new FeedServer(JsonParser.parseString(Files.readString(file)).getAsJsonArray()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Plain HTTP of the JVM goes through this server as its proxy (http.nonProxyHosts still skips 127.*). */
    public FeedServer route() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return this;
    }

    public JsonArray items() { return items; }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>");
        synchronized (items) {
            for (JsonElement e : items) {
                rss.append("<item>");
                for (Map.Entry<String, JsonElement> f : ((JsonObject) e).entrySet())
                    rss.append('<').append(f.getKey()).append('>').append(Tables.esc(f.getValue().getAsString())).append("</").append(f.getKey()).append('>');
                rss.append("</item>");
            }
        }
        byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
