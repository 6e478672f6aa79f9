/*
 * A stand-in for the outside servers the app talks to, none of which can be had here: the radar
 * server (feed, radar frames, widget thumbs), the map tile server, the ad server, the UDP log
 * receiver and the analytics collect URL. JDK only, loopback only (127.0.0.1); every answer is
 * computed from the request, the clock and the ads folder.
 *
 * Standalone (runs until killed; port 80 needs root):
 *     java stubs/servers/org/velrolia/stubs/StubServers.java [adsDir]
 * In tests: StubServers.ensureStarted() once per JVM; udpMessages(), collectBodies() and
 * await(...) read what arrived.
 *
 *   HTTP 127.0.0.1:80   GET  /feed                                  radar feed headers
 *                       GET  /images/radar/image-<yyyyMMdd.HHmm>    past frame, 597 x 377 PNG
 *                       GET  /images/radar/future-<base>-<time>     forecast frame
 *                       GET  /images/thumb?lat=&lon=                widget thumb + levels
 *                       GET  /<subtype>/<scale>/<z>/<x>/<y>.png     map tile
 *                       POST /collect                               analytics hit (kept)
 *   HTTP 127.0.0.1:9999 GET  /ads, /zip/<id>                        ads from the ads folder
 *   UDP  127.0.0.1:2010 4-byte big-endian length + deflated UTF-8 text (kept, inflated)
 */
package org.velrolia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServers {

    public static final int HTTP_PORT = 80;
    public static final int ADS_PORT = 9999;
    public static final int UDP_PORT = 2010;

    static final int RADAR_W = 597;
    static final int RADAR_H = 377;
    static final int THUMB_W = 60;
    static final int THUMB_H = 38;
    static final int STEP_MIN = 5;
    static final long STEP_MS = STEP_MIN * 60_000L;
    /** A frame is published this long after its nominal time. */
    static final long DELAY_MS = 60_000L;
    static final int KEEP = 2000;

    // MeteorConstants.RADAR_TOP_LEFT / RADAR_BOTTOM_RIGHT
    static final double TL_LAT = 51.452389, TL_LON = 11.289632;
    static final double BR_LAT = 48.062307, BR_LON = 19.613042;

    // MeteorConstants.DBZ_COLORS: index = echo level 0..15, 0 = no echo (transparent)
    static final int[] DBZ_COLORS = {0x00000000, 0xFF380070,
            0xFF3000A8, 0xFF0000FC, 0xFF006CC0, 0xFF00A000,
            0xFF00BC00, 0xFF34D800, 0xFF9CDC00, 0xFFE0DC00, 0xFFFCB000, 0xFFFC8400, 0xFFFC5800,
            0xFFFC0000, 0xFFA00000, 0xFFA00000,};

    static final Pattern IMAGE = Pattern.compile("/images/radar/image-(\\d{8}\\.\\d{4})");
    static final Pattern FUTURE = Pattern.compile("/images/radar/future-(\\d{8}\\.\\d{4})-(\\d{8}\\.\\d{4})");
    static final Pattern TILE = Pattern.compile("/([\\w.-]+)/(\\d+(?:\\.\\d+)?)/(\\d+)/(\\d+)/(\\d+)\\.png");
    static final Pattern AD_ID = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            setAdsDir(new File(args[0]));
        }
        ensureStarted();
        Thread.currentThread().join();
    }

    /*
     * Robolectric loads this class once per sandbox, so the state lives in one JDK-typed map kept
     * in the system properties (non-String values are skipped by everything that lists them).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        Map<Object, Object> props = System.getProperties();
        props.putIfAbsent(StubServers.class.getName(), new ConcurrentHashMap<String, Object>());
        Map<String, Object> m = (Map<String, Object>) props.get(StubServers.class.getName());
        m.computeIfAbsent("udp", k -> Collections.synchronizedList(new ArrayList<String>()));
        m.computeIfAbsent("collect", k -> Collections.synchronizedList(new ArrayList<String>()));
        return m;
    }

    /** Starts all servers once per JVM; later calls (from any class loader) do nothing. */
    public static void ensureStarted() {
        Map<String, Object> m = shared();
        synchronized (m) {
            if (m.containsKey("servers")) {
                return;
            }
            Object[] started = new Object[1];
            // Started from a daemon thread so the servers' own threads are daemons too.
            Thread t = new Thread(() -> {
                try {
                    started[0] = startAll();
                } catch (Throwable e) {
                    started[0] = e;
                }
            }, "stub-servers-start");
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (started[0] instanceof Throwable) {
                throw new IllegalStateException("Stub servers could not start (ports 80, 9999, 2010 free? 80 needs root): "
                        + started[0], (Throwable) started[0]);
            }
            m.put("servers", started[0]);
        }
    }

    /** Stops the servers started by ensureStarted (a later ensureStarted starts them again). */
    public static void stop() {
        Map<String, Object> m = shared();
        synchronized (m) {
            Object[] s = (Object[]) m.remove("servers");
            if (s != null) {
                ((HttpServer) s[0]).stop(0);
                ((HttpServer) s[1]).stop(0);
                ((DatagramSocket) s[2]).close();
            }
        }
    }

    /** The folder whose subfolders are the ads; default "stubs/ads" under the working dir. */
    public static void setAdsDir(File dir) {
        shared().put("adsDir", dir.getAbsoluteFile());
    }

    /** Inflated texts of the UDP log packets received so far (live, synchronized list). */
    @SuppressWarnings("unchecked")
    public static List<String> udpMessages() {
        return (List<String>) shared().get("udp");
    }

    /** Form bodies POSTed to /collect so far (live, synchronized list). */
    @SuppressWarnings("unchecked")
    public static List<String> collectBodies() {
        return (List<String>) shared().get("collect");
    }

    /** Waits at most timeoutMs for an entry of received containing fragment; null if none came. */
    public static String await(List<String> received, String fragment, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (received) {
                for (String s : received) {
                    if (s.contains(fragment)) {
                        return s;
                    }
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    private static Object[] startAll() throws IOException {
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 50);
        HttpServer ads = null;
        DatagramSocket udp;
        try {
            ads = HttpServer.create(new InetSocketAddress(lo, ADS_PORT), 50);
            udp = new DatagramSocket(new InetSocketAddress(lo, UDP_PORT));
        } catch (IOException e) {
            http.stop(0);
            if (ads != null) {
                ads.stop(0);
            }
            throw e;
        }
        ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", ex -> handle(ex, StubServers::http));
        http.setExecutor(pool);
        ads.createContext("/", ex -> handle(ex, StubServers::ads));
        ads.setExecutor(pool);
        http.start();
        ads.start();
        Thread rx = new Thread(() -> receiveUdp(udp), "stub-udp");
        rx.setDaemon(true);
        rx.start();
        System.out.println("[stub] radar/tiles/collect on 127.0.0.1:" + HTTP_PORT + ", ads on :" + ADS_PORT
                + " (" + adsDir() + "), UDP log on :" + UDP_PORT);
        return new Object[]{http, ads, udp};
    }

    // ---- HTTP plumbing ----

    interface Route {
        Reply answer(HttpExchange ex) throws IOException;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return text(404, "not found\n");
    }

    private static void handle(HttpExchange ex, Route route) {
        Reply r;
        try {
            r = route.answer(ex);
        } catch (Exception e) {
            r = text(500, e + "\n");
        }
        System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code
                + " (" + r.body.length + " B)");
        try {
            r.headers.forEach(ex.getResponseHeaders()::set);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body);
                }
            }
        } catch (IOException e) {
            System.out.println("[stub] reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> ret = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    ret.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return ret;
    }

    static void keep(List<String> list, String s) {
        synchronized (list) {
            list.add(s);
            if (list.size() > KEEP) {
                list.remove(0);
            }
        }
    }

    // ---- port 80: radar server, tile server, collect ----

    private static Reply http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "/collect".equals(path)) {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("[stub collect] " + URLDecoder.decode(body, StandardCharsets.UTF_8));
            keep(collectBodies(), body);
            return text(200, "ok\n");
        }
        if (!"GET".equals(method)) {
            return text(405, "method not allowed\n");
        }
        long now = System.currentTimeMillis();
        long latest = latestFrame(now);
        long nextQ = latest + STEP_MS + DELAY_MS - now;
        Matcher m;
        if ("/feed".equals(path)) {
            return text(200, "frame " + fmt(latest) + ", step " + STEP_MIN + " min, next in " + nextQ + " ms\n")
                    .header("X-Frame-Date", fmt(latest))
                    .header("X-Step-Min", STEP_MIN)
                    .header("X-Next-Query", nextQ);
        }
        if ((m = IMAGE.matcher(path)).matches()) {
            Long t = parse(m.group(1));
            if (t == null || t > latest) {
                return notFound();
            }
            // The picture is drawn from the made-up rain model in level(), coloured through
            // DBZ_COLORS, so it shows cells that move with the clock rather than measured echoes;
            // the same time always gives the same frame, here 597 x 377 pixels.
            return png(radar(RADAR_W, RADAR_H, t));
        }
        if ((m = FUTURE.matcher(path)).matches()) {
            Long base = parse(m.group(1));
            Long t = parse(m.group(2));
            if (base == null || t == null || base > latest || t <= base || t > base + 24 * STEP_MS) {
                return notFound();
            }
            return png(radar(RADAR_W, RADAR_H, t));
        }
        if ("/images/thumb".equals(path)) {
            Reply r = png(radar(THUMB_W, THUMB_H, latest))
                    .header("X-Frame-Date", fmt(latest))
                    .header("X-Next-Query", nextQ);
            Map<String, String> q = query(ex);
            try {
                double lat = Double.parseDouble(q.get("lat"));
                double lon = Double.parseDouble(q.get("lon"));
                StringBuilder lev = new StringBuilder();
                for (int i = 1; i <= 6; i++) {
                    lev.append(i > 1 ? "," : "").append(level(u(lon), v(lat), minutes(latest + i * STEP_MS)));
                }
                r.header("X-Future-Levels", lev);
            } catch (NullPointerException | NumberFormatException e) {
                // no position, no forecast levels
            }
            return r;
        }
        if ((m = TILE.matcher(path)).matches()) {
            double scale = Double.parseDouble(m.group(2));
            int z = Integer.parseInt(m.group(3));
            long x = Long.parseLong(m.group(4));
            long y = Long.parseLong(m.group(5));
            if (scale < 0.5 || scale > 4 || z > 22 || x >= (1L << z) || y >= (1L << z)) {
                return notFound();
            }
            // Tiles here hold no map content, unlike a real tile server: each is a square with a
            // 2-pixel ink border, a fill chosen by subtype, a slightly different shade on
            // alternate (x + y) squares, and its own z/x/y label drawn in the 3 x 5 glyphs. The
            // side is 256 times the scale, so scale 2 gives 512 px, and the glyph pixel size px
            // becomes 512 / 128 = 4.
            return png(tile(m.group(1), (int) Math.round(256 * scale), z, x, y));
        }
        return notFound();
    }

    static long latestFrame(long now) {
        return (now - DELAY_MS) / STEP_MS * STEP_MS;
    }

    static SimpleDateFormat df() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd.HHmm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    static String fmt(long t) {
        return df().format(new Date(t));
    }

    static Long parse(String s) {
        try {
            Date d = df().parse(s);
            return fmt(d.getTime()).equals(s) ? d.getTime() : null;
        } catch (ParseException e) {
            return null;
        }
    }

    static double minutes(long t) {
        return t / 60_000.0;
    }

    /** Longitude to 0..1 across the radar area. */
    static double u(double lon) {
        return (lon - TL_LON) / (BR_LON - TL_LON);
    }

    /** Latitude to 0..1 down the radar area (Mercator, like the map under it). */
    static double v(double lat) {
        return (mercY(TL_LAT) - mercY(lat)) / (mercY(TL_LAT) - mercY(BR_LAT));
    }

    static double mercY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /**
     * Echo level 0..15 at (u, v) at time t (minutes since the epoch): rain cells that are born at
     * a random place, drift east while they grow and fade, then start again elsewhere.
     */
    static int level(double u, double v, double t) {
        double s = 0;
        for (int k = 0; k < 8; k++) {
            double period = 150 + 20 * k;
            double phase = t / period + k * 0.37;
            long cycle = (long) Math.floor(phase);
            double age = phase - cycle;
            double cu = -0.2 + rnd(k, cycle, 1) + 0.5 * age;
            double cv = 0.05 + 0.9 * rnd(k, cycle, 2) + (rnd(k, cycle, 3) - 0.5) * 0.2 * age;
            double ru = 0.05 + 0.1 * rnd(k, cycle, 4);
            double rv = ru * 1.58;
            double peak = 8 + 8 * rnd(k, cycle, 5);
            double du = (u - cu) / ru;
            double dv = (v - cv) / rv;
            s += peak * Math.sin(Math.PI * age) * Math.exp(-(du * du + dv * dv));
        }
        s *= 0.85 + 0.15 * Math.sin(47 * u + 0.21 * t) * Math.cos(53 * v - 0.17 * t);
        return s < 1 ? 0 : (int) Math.min(15, s);
    }

    static double rnd(int k, long cycle, int i) {
        long h = k * 0x9E3779B97F4A7C15L ^ cycle * 0xC2B2AE3D27D4EB4FL ^ i * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    static BufferedImage radar(int w, int h, long time) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        double t = minutes(time);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, DBZ_COLORS[level((x + 0.5) / w, (y + 0.5) / h, t)]);
            }
        }
        return img;
    }

    // 3 x 5 digits and '/', one bit a pixel, rows top down
    static final int[] GLYPHS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF,
            0x12A4};

    static BufferedImage tile(String subtype, int size, int z, long x, long y) {
        int fill;
        switch (subtype) {
            case "tiles5": fill = 0xF2EFE9; break;   // basic: light
            case "tiles14": fill = 0x2B2D30; break;  // dark
            case "tiles10": fill = 0xCFE3C4; break;  // green
            default: fill = 0xD8D8E8; break;         // anything else: grey-blue
        }
        boolean dark = subtype.equals("tiles14");
        int shade = ((x + y) % 2 == 0) ? 0 : (dark ? 0x0A0A0A : -0x0A0A0A);
        int bg = 0xFF000000 | (fill + shade);
        int ink = dark ? 0xFFB0B4BA : 0xFF505050;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                boolean border = i < 2 || j < 2 || i >= size - 2 || j >= size - 2;
                img.setRGB(i, j, border ? ink : bg);
            }
        }
        String label = z + "/" + x + "/" + y;
        int px = Math.max(2, size / 128);
        int cx = 6 * px;
        for (char c : label.toCharArray()) {
            int g = GLYPHS[c == '/' ? 10 : c - '0'];
            for (int r = 0; r < 5; r++) {
                for (int col = 0; col < 3; col++) {
                    if ((g >> (14 - r * 3 - col) & 1) != 0) {
                        for (int a = 0; a < px * px; a++) {
                            int xx = cx + col * px + a % px;
                            int yy = 6 * px + r * px + a / px;
                            if (xx < size - 2) {
                                img.setRGB(xx, yy, ink);
                            }
                        }
                    }
                }
            }
            cx += 4 * px;
        }
        return img;
    }

    static Reply png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return new Reply(200, "image/png", bos.toByteArray());
    }

    // ---- port 9999: ad server ----

    static File adsDir() {
        Object d = shared().get("adsDir");
        return d != null ? (File) d : new File("stubs/ads").getAbsoluteFile();
    }

    private static Reply ads(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("/ads".equals(path)) {
            File[] dirs = adsDir().listFiles(f -> f.isDirectory() && new File(f, "meta.json").isFile()
                    && AD_ID.matcher(f.getName()).matches());
            if (dirs == null) {
                dirs = new File[0];
            }
            Arrays.sort(dirs);
            StringBuilder list = new StringBuilder();
            int version = 1;
            for (File d : dirs) {
                String meta = new String(Files.readAllBytes(new File(d, "meta.json").toPath()), StandardCharsets.UTF_8).trim();
                int close = meta.lastIndexOf('}');
                if (!meta.startsWith("{") || close < 0) {
                    System.out.println("[stub] skipping " + d + ": meta.json is not a JSON object");
                    continue;
                }
                String fields = meta.substring(1, close).trim();
                int hash = hash(d);
                version = 31 * version + hash;
                list.append(list.length() > 0 ? ",\n" : "").append('{').append(fields).append(fields.isEmpty() ? "" : ",")
                        .append("\"id\":\"").append(d.getName()).append("\",\"hash\":").append(hash)
                        .append(",\"zipUrl\":\"http://ads.example:").append(ADS_PORT).append("/zip/")
                        .append(d.getName()).append("\"}");
            }
            String json = "{\"version\":" + (version & 0xFFFFFFFFL) + ",\"ads\":[" + list + "]}";
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/zip/")) {
            String id = path.substring(5);
            File d = new File(adsDir(), id);
            if (!AD_ID.matcher(id).matches() || !d.isDirectory()) {
                return notFound();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                for (String name : files(d, "")) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(new File(d, name).toPath()));
                    zip.closeEntry();
                }
            }
            return new Reply(200, "application/zip", bos.toByteArray());
        }
        return notFound();
    }

    /** Relative paths ('/'-separated) of all files under dir, sorted. */
    static List<String> files(File dir, String prefix) {
        List<String> ret = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isDirectory()) {
                    ret.addAll(files(f, prefix + f.getName() + "/"));
                } else {
                    ret.add(prefix + f.getName());
                }
            }
        }
        return ret;
    }

    /** CRC32 of the folder's file names and contents: changes whenever any file does. */
    static int hash(File dir) throws IOException {
        CRC32 crc = new CRC32();
        for (String name : files(dir, "")) {
            crc.update(name.getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(new File(dir, name).toPath()));
        }
        return (int) crc.getValue();
    }

    // ---- UDP 2010: log receiver ----

    private static void receiveUdp(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return; // closed by stop()
            }
            String text;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
                int len = in.readInt();
                byte[] deflated = new byte[len];
                in.readFully(deflated);
                Inflater inf = new Inflater();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    inf.setInput(deflated);
                    byte[] chunk = new byte[4096];
                    while (!inf.finished()) {
                        int n = inf.inflate(chunk);
                        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                            throw new IOException("truncated");
                        }
                        out.write(chunk, 0, n);
                    }
                } finally {
                    inf.end();
                }
                text = out.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                System.out.println("[stub udp] bad packet (" + p.getLength() + " B): " + e);
                continue;
            }
            keep(udpMessages(), text);
            System.out.println("[stub udp] " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
        }
    }
}
