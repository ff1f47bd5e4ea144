package standin;

import static standin.Tables.esc;
import static standin.World.list;
import static standin.World.num;
import static standin.World.str;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/** What is not JSON: chart images, the HTML pages the app shows in web views, PDFs and icons. */
final class Pages {
    static final String[] COLORS = {"1f77b4", "ff7f0e", "2ca02c", "d62728", "9467bd", "8c564b"};
    private static final long[] WINDOW = {2 * 3600L, 2 * 86400L, 30 * 86400L, 365 * 86400L};

    /** One line of a chart: points as {epoch seconds, value}. */
    record Series(String name, String color, List<double[]> points) {}

    /** A series placed on the image: points as {x, y} pixels. */
    record Line(String color, double[][] px) {}

    /** A sensor's channels (less the hidden ids), or the first channel of each sensor below another object. */
    static List<Series> series(World w, JsonObject o, Set<Integer> hidden) {
        List<Series> out = new ArrayList<>();
        List<JsonObject> sensors = World.isSensor(o) ? List.of(o) : w.sensors(num(o, "id", 0));
        for (JsonObject s : sensors) {
            List<JsonObject> chs = list(s, "channels");
            for (int i = 0; i < chs.size() && (i == 0 || World.isSensor(o)); i++) {
                JsonObject ch = chs.get(i);
                if (hidden.contains(num(ch, "id", 0))) continue;
                String key = String.valueOf(num(ch, "id", 0));
                List<double[]> pts = new ArrayList<>();
                for (JsonObject v : list(s, "values"))
                    if (v.has(key)) pts.add(new double[]{World.parse(str(v, "datetime", "")).getEpochSecond(), v.get(key).getAsDouble()});
                String name = World.isSensor(o) ? str(ch, "name", key) : str(s, "name", "");
                out.add(new Series(name, COLORS[out.size() % COLORS.length], pts));
            }
        }
        return out;
    }

    /** The chart's lines in pixels, over the graph's time window (2 h, 2 d, 30 d, 365 d) ending at the newest value. */
    static List<Line> plot(World w, Req r, int width, int height) {
        JsonObject o = w.obj(r.num("id", -1));
        if (o == null) throw new Req.Fail(400, "No object with id " + r.get("id"));
        Set<Integer> hidden = new HashSet<>();
        for (String h : r.get("hide", "").split(",")) if (h.trim().matches("-?\\d+")) hidden.add(Integer.parseInt(h.trim()));
        List<Series> all = series(w, o, hidden);
        double end = 0, first = Double.MAX_VALUE, lo = 0, hi = 1;
        for (Series s : all) for (double[] p : s.points()) { end = Math.max(end, p[0]); first = Math.min(first, p[0]); }
        double start = Math.max(first, end - WINDOW[Math.max(0, Math.min(3, r.num("graphid", 0)))]);
        for (Series s : all) for (double[] p : s.points()) if (p[0] >= start) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        List<Line> out = new ArrayList<>();
        double m = 10;
        for (Series s : all) {
            List<double[]> px = new ArrayList<>();
            for (double[] p : s.points())
                if (p[0] >= start) px.add(new double[]{m + (p[0] - start) / Math.max(1, end - start) * (width - 2 * m),
                        height - m - (p[1] - lo) / (hi - lo) * (height - 2 * m)});
            out.add(new Line(s.color(), px.toArray(new double[0][])));
        }
        return out;
    }

    /**
     * The image holds only a grey frame and one line per series, with no axes, labels, legend or
     * title, whereas the monitoring server's own chart images carry axes and a legend.
     */
    static byte[] png(World w, Req r) {
        int width = size(r, "width", 400), height = size(r, "height", 200);
        boolean dark = r.num("theme", 0) == 1;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(dark ? Color.BLACK : Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.GRAY);
        g.drawRect(10, 10, width - 21, height - 21);
        g.setStroke(new BasicStroke(2));
        for (Line l : plot(w, r, width, height)) {
            Path2D line = new Path2D.Double();
            double[][] px = l.px();
            for (int i = 0; i < px.length; i++) if (i == 0) line.moveTo(px[i][0], px[i][1]); else line.lineTo(px[i][0], px[i][1]);
            g.setColor(new Color(Integer.parseInt(l.color(), 16)));
            g.draw(line);
        }
        g.dispose();
        return pngBytes(img);
    }

    /**
     * As with png, no axes or legend are drawn, so a test can check which series are plotted and
     * their shape, but not any axis text.
     */
    static String svg(World w, Req r) {
        int width = size(r, "width", 400), height = size(r, "height", 200);
        StringBuilder sb = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
                + "\" viewBox=\"0 0 " + width + " " + height + "\">");
        sb.append("<rect width=\"100%\" height=\"100%\" fill=\"").append(r.num("theme", 0) == 1 ? "#000000" : "#ffffff").append("\"/>");
        sb.append("<rect x=\"10\" y=\"10\" width=\"").append(width - 20).append("\" height=\"").append(height - 20).append("\" fill=\"none\" stroke=\"#808080\"/>");
        for (Line l : plot(w, r, width, height)) {
            sb.append("<polyline fill=\"none\" stroke-width=\"2\" stroke=\"#").append(l.color()).append("\" points=\"");
            for (double[] p : l.px()) sb.append(String.format(Locale.US, "%.1f,%.1f ", p[0], p[1]));
            sb.append("\"/>");
        }
        String title = r.get("graphtitle", "");
        if (!title.isEmpty() && !title.equals("@@notitle@@"))
            sb.append("<text x=\"14\" y=\"26\" font-size=\"12\" fill=\"#808080\">").append(esc(title)).append("</text>");
        return sb.append("</svg>").toString();
    }

    private static int size(Req r, String k, int def) { return Math.max(20, Math.min(4000, r.num(k, def))); }

    static byte[] pngBytes(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** The sensor's stored values between sdate and edate, averaged over avg seconds (0: as stored). */
    static String historicData(World w, Req r) {
        JsonObject s = w.obj(r.num("id", -1));
        if (s == null) throw new Req.Fail(400, "No object with id " + r.get("id"));
        Instant from = w.parseDashed(r.get("sdate", "1900-01-01-00-00-00")), to = w.parseDashed(r.get("edate", "9999-01-01-00-00-00"));
        long avg = Math.max(0, r.num("avg", 0));
        List<JsonObject> chs = list(s, "channels");
        StringBuilder sb = new StringBuilder(page("Historic data: " + str(s, "name", ""))).append("<table border=\"1\"><tr><th>Date Time</th>");
        for (JsonObject ch : chs) sb.append("<th>").append(esc(str(ch, "name", ""))).append("</th>");
        sb.append("</tr>");
        Map<Long, double[]> buckets = new LinkedHashMap<>();
        for (JsonObject v : list(s, "values")) {
            long t = World.parse(str(v, "datetime", "")).getEpochSecond();
            if (t < from.getEpochSecond() || t > to.getEpochSecond()) continue;
            long key = avg == 0 ? t : from.getEpochSecond() + (t - from.getEpochSecond()) / avg * avg;
            double[] b = buckets.computeIfAbsent(key, k -> new double[2 * chs.size()]);
            for (int i = 0; i < chs.size(); i++) {
                String id = String.valueOf(num(chs.get(i), "id", 0));
                if (v.has(id)) { b[2 * i] += v.get(id).getAsDouble(); b[2 * i + 1]++; }
            }
        }
        for (Map.Entry<Long, double[]> b : buckets.entrySet()) {
            sb.append("<tr><td>").append(w.shown(Instant.ofEpochSecond(b.getKey()))).append("</td>");
            for (int i = 0; i < chs.size(); i++)
                sb.append("<td>").append(b.getValue()[2 * i + 1] == 0 ? "" : esc(Tables.valueText(chs.get(i), b.getValue()[2 * i] / b.getValue()[2 * i + 1]))).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    /** A map: its objects placed at their x/y, each a link the app's map screen opens natively. */
    static String map(World w, int id) {
        JsonObject m = World.find(w.list("maps"), id);
        if (m == null) throw new Req.Fail(400, "No map with id " + id);
        StringBuilder sb = new StringBuilder(page(str(m, "name", ""))).append("<div class=\"map\" style=\"position:relative\">");
        for (JsonObject item : list(m, "items")) {
            JsonObject o = w.obj(num(item, "objid", -1));
            if (o == null) continue;
            String kind = World.kind(o), link = kind.equals("probe") ? "probenode" : kind;
            sb.append(String.format(Locale.US, "<a class=\"mapobject status%d\" href=\"%s.htm?id=%d\" style=\"position:absolute;left:%dpx;top:%dpx\">%s: %s</a>",
                    w.status(o), link, num(o, "id", 0), num(item, "x", 0), num(item, "y", 0), esc(str(o, "name", "")), World.statusName(w.status(o))));
        }
        return sb.append("</div></body></html>").toString();
    }

    /** The "screenshot" of another page: a map's static view, or the named object. */
    static String screenshot(World w, Req r) {
        String what = r.get("what", "");
        int q = what.indexOf('?');
        Req target = new Req(q < 0 ? what : what.substring(0, q), q < 0 ? "" : Req.decode(what.substring(q + 1)));
        if (target.path.endsWith("/mapshow_static.htm")) return map(w, target.num("id", -1));
        JsonObject o = w.obj(target.num("id", -1));
        if (o == null) throw new Req.Fail(400, "Nothing to show for " + what);
        return page(str(o, "name", "")) + "<p>" + esc(str(o, "name", "")) + " " + esc(str(o, "location", "")) + "</p></body></html>";
    }

    /** The settings page of an object or channel: a form posting to /editsettings, with a .submit button and a tiny $. */
    static String settings(World w, Req r) {
        String action = r.get("action", "");
        int q = action.indexOf('?');
        Req a = new Req(q < 0 ? action : action.substring(0, q), q < 0 ? "" : action.substring(q + 1));
        JsonObject o = w.obj(a.num("id", -1));
        if (o == null) throw new Req.Fail(400, "No object for " + action);
        String post = "/editsettings?username=" + URLEncoder.encode(str(r.user, "name", ""), StandardCharsets.UTF_8) + "&passhash=" + World.passhash(r.user);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Settings</title><script>"
                + "function $(s){var n=s===document?[document]:Array.prototype.slice.call(document.querySelectorAll(s));"
                + "return{ajaxComplete:function(f){$.done.push(f);return this;},click:function(){n.forEach(function(e){e.click();});return this;}};}"
                + "$.done=[];</script></head><body><form method=\"post\" action=\"" + esc(post) + "\">");
        sb.append(input("hidden", "id", String.valueOf(num(o, "id", 0))));
        JsonObject ch = a.has("channel") ? World.find(list(o, "channels"), a.num("channel", -1)) : null;
        if (a.has("channel") && ch == null) throw new Req.Fail(400, "No channel for " + action);
        if (ch != null) {
            sb.append(input("hidden", "channel", String.valueOf(num(ch, "id", 0)))).append(field("Name", "name_", str(ch, "name", "")));
            sb.append(field("Limits on (1/0)", "limitmode_", World.bool(ch, "limitmode") ? "1" : "0"));
            for (String k : new String[]{"limitminwarning", "limitmaxwarning", "limitminerror", "limitmaxerror"}) sb.append(field(k, k + "_", str(ch, k, "")));
        } else {
            List<String> tags = new ArrayList<>();
            if (o.has("tags")) o.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString()));
            sb.append(field("Name", "name_", str(o, "name", ""))).append(field("Tags", "tags_", String.join(" ", tags)))
                    .append(field("Priority", "priority_", String.valueOf(num(o, "priority", 3))))
                    .append("<label>Comments <textarea name=\"comments_\">").append(esc(str(o, "comments", ""))).append("</textarea></label>");
        }
        return sb.append("<input type=\"submit\" class=\"submit\" value=\"Save\"></form></body></html>").toString();
    }

    private static String input(String type, String name, String value) {
        return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String field(String label, String name, String value) { return "<label>" + esc(label) + " " + input("text", name, value) + "</label><br>"; }

    private static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>";
    }

    /** A stored report's PDF: its own bytes ("pdf", base64) or a one-page PDF made from its fields. */
    static byte[] storedReport(World w, int id) {
        for (JsonObject rep : w.list("reports")) {
            JsonObject s = World.find(list(rep, "stored"), id);
            if (s == null) continue;
            if (s.has("pdf")) return Base64.getDecoder().decode(str(s, "pdf", ""));
            return pdf(str(rep, "name", ""), str(s, "file", ""), "Created " + (s.has("datetime") ? w.shown(World.parse(str(s, "datetime", ""))) : ""));
        }
        throw new Req.Fail(404, "No stored report " + id);
    }

    /**
     * The PDF made here is one A4 page of Helvetica text lines, with every character outside
     * printable ASCII turned into "?", whereas a report the monitoring server renders holds the
     * report's tables and charts.
     */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int at = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A device icon: a small square coloured from its file name (SVG for .svg names, else PNG). */
    static byte[] icon(String file) {
        String color = COLORS[Math.floorMod(file.hashCode(), COLORS.length)];
        if (file.endsWith(".svg"))
            return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\"><rect x=\"2\" y=\"2\" width=\"12\" height=\"12\" fill=\"#"
                    + color + "\"/></svg>").getBytes(StandardCharsets.UTF_8);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(color, 16)));
        g.fillRect(2, 2, 12, 12);
        g.dispose();
        return pngBytes(img);
    }
}
