package eu.cyravel.gis.j2m2024.job2map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A real OGC server for tests: Debian's QGIS Server (qgis_mapserver) on loopback, publishing a small GeoPackage
 * (layers "poi" and "parcels" around 47.0N 14.5E, made by qgis/make_project.py) via WMS, WFS with WFS-T on "poi", and WMTS.
 * One process per class loader, reused by start() and stopped at JVM exit; stop() then start() gives fresh data.
 * <p>
 * url() is a small loopback adapter in front of qgis_mapserver: it forwards every request (method, query, body,
 * Content-Type; X-Forwarded-Host so QGIS writes the adapter's address into its URLs) and passes the answers through
 * unchanged, except a DescribeFeatureType schema with XML Schema as default namespace (as QGIS Server writes it):
 * that one it writes with the xsd: prefix (elements and built-in type names), the form the app's parser reads by name.
 * Both forms are the same XML. And GeoJSON features asked for with srsName=EPSG:3857 it gives in EPSG:3857, as the
 * app expects and QGIS Server does from 3.30 on; Debian's 3.22 writes GeoJSON in WGS84 whatever srsName says.
 * The app's filters (ECQL cql_filter, which QGIS Server does not read) it hands on as QGIS Server's FILTER (WMS) and
 * EXP_FILTER (WFS), so the server itself filters, and answers a condition it can't evaluate with its own error.
 */
public final class QgisServer {

    private static final String MAPSERVER = "/usr/bin/qgis_mapserver";
    private static final String PYTHON = "/usr/bin/python3";
    private static QgisServer running;

    private final Path dir;
    private final Process process;
    private final int port;
    private HttpServer adapter;

    private QgisServer(Path dir, Process process, int port) {
        this.dir = dir;
        this.process = process;
        this.port = port;
    }

    private static final Pattern XSD_TAG = Pattern.compile("<(/?)(?=[A-Za-z]+[\\s/>])");
    private static final Pattern XSD_TYPE = Pattern.compile("(type|base)=\"(long|string|int|integer|short|byte|double|float|decimal|date|dateTime|time|boolean|anyURI|base64Binary)\"");

    private static final Pattern GEOJSON_COORDINATES = Pattern.compile("\"(coordinates|bbox)\"\\s*:\\s*[\\[\\]\\d\\s.,eE+-]+");
    private static final Pattern NUMBER_PAIR = Pattern.compile("(-?[\\d.]+(?:[eE][+-]?\\d+)?)\\s*,\\s*(-?[\\d.]+(?:[eE][+-]?\\d+)?)");

    /** GeoJSON in WGS84 (lon, lat) as in EPSG:3857 (m): QGIS Server 3.22 ignores srsName for GeoJSON (honoured from 3.30 on). */
    private static String toWebMercator(String json) {
        return GEOJSON_COORDINATES.matcher(json).replaceAll(m -> NUMBER_PAIR.matcher(m.group()).replaceAll(p -> {
            double lon = Double.parseDouble(p.group(1)), lat = Double.parseDouble(p.group(2));
            return 6378137 * Math.toRadians(lon) + "," + 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        }));
    }

    private static final Pattern CQL_FILTER = Pattern.compile("(?i)(?:^|&)cql_filter=([^&]*)");
    private static final Pattern LAYERS = Pattern.compile("(?i)(?:^|&)layers=([^&]*)");
    private static final String N = "\\s*(-?[\\d.]+(?:[eE][+-]?\\d+)?)\\s*";
    private static final Pattern BBOX = Pattern.compile("(?i)BBOX\\(\\s*[^,()]+," + N + "," + N + "," + N + "," + N + "(?:,\\s*'([^']+)'\\s*)?\\)");

    /**
     * The request with the app's ECQL cql_filter in QGIS Server's own form: on WMS FILTER=layer:condition, on WFS
     * EXP_FILTER=condition (a QGIS expression), where each BBOX(column, minx, miny, maxx, maxy, 'crs') becomes
     * intersects($geometry, ...) with the box transformed from its CRS into the layer's. The rest passes on as written.
     */
    private static String serverFilter(URI uri) {
        String query = uri.getRawQuery();
        Matcher cql = CQL_FILTER.matcher(String.valueOf(query));
        if (query == null || !cql.find()) return uri.getRawPath() + (query == null ? "" : "?" + query);
        String condition = BBOX.matcher(URLDecoder.decode(cql.group(1), StandardCharsets.UTF_8)).replaceAll(b -> Matcher.quoteReplacement(String.format(
                "intersects($geometry, transform(geom_from_wkt('POLYGON((%1$s %2$s,%3$s %2$s,%3$s %4$s,%1$s %4$s,%1$s %2$s))'), %5$s, @layer_crs))",
                b.group(1), b.group(2), b.group(3), b.group(4), b.group(5) == null ? "@layer_crs" : "'" + b.group(5) + "'")));
        Matcher layers = LAYERS.matcher(query);
        String filter = layers.find() ? "FILTER=" + layers.group(1) + URLEncoder.encode(":" + condition, StandardCharsets.UTF_8)
                : "EXP_FILTER=" + URLEncoder.encode(condition, StandardCharsets.UTF_8);
        return uri.getRawPath() + "?" + cql.replaceFirst("") + "&" + filter;
    }

    /** A schema with XML Schema as default namespace, written with the xsd: prefix; any other answer as it is. */
    static byte[] xsdPrefixed(byte[] answer) {
        String text = new String(answer, StandardCharsets.UTF_8);
        if (!text.contains("<schema") || !text.contains("xmlns=\"http://www.w3.org/2001/XMLSchema\"")) return answer;
        String xsd = "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";
        text = text.replace("xmlns=\"http://www.w3.org/2001/XMLSchema\"", text.contains(xsd) ? "" : xsd);
        return XSD_TYPE.matcher(XSD_TAG.matcher(text).replaceAll("<$1xsd:")).replaceAll("$1=\"xsd:$2\"").getBytes(StandardCharsets.UTF_8);
    }

    private void forward(HttpExchange ex) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(upstream(ex) + serverFilter(ex.getRequestURI())).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        c.setRequestProperty("X-Forwarded-Host", ex.getRequestHeaders().getFirst("Host"));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) c.setRequestProperty("Content-Type", type);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code = c.getResponseCode();
        byte[] answer;
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            answer = in == null ? new byte[0] : in.readAllBytes();
        }
        answer = xsdPrefixed(answer);
        String text = new String(answer, StandardCharsets.UTF_8);
        String query = String.valueOf(ex.getRequestURI().getRawQuery()).toLowerCase().replace("%3a", ":");
        if (query.contains("srsname=epsg:3857") && text.startsWith("{") && text.contains("\"FeatureCollection\"")) {
            answer = toWebMercator(text).getBytes(StandardCharsets.UTF_8);
        }
        if (c.getContentType() != null) ex.getResponseHeaders().set("Content-Type", c.getContentType());
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
        c.disconnect();
    }

    /** Set by WpsServer (e.g. http://127.0.0.1:PORT): the adapter hands requests with service=WPS on to it, as QGIS Server has no WPS. */
    static volatile String wps;

    private String upstream(HttpExchange ex) {
        boolean toWps = wps != null && String.valueOf(ex.getRequestURI().getRawQuery()).toLowerCase().contains("service=wps");
        return toWps ? wps : "http://127.0.0.1:" + port;
    }

    /** The running server, or a new one on fresh data; fails with the reason if QGIS Server is missing or does not answer. */
    public static synchronized QgisServer start() throws IOException, InterruptedException {
        if (running != null && running.process.isAlive()) return running;
        if (!new File(MAPSERVER).canExecute())
            throw new IllegalStateException(MAPSERVER + " missing: apt-get install qgis-server-bin qgis-server-wms qgis-server-wfs qgis-server-wmts python3-qgis");
        Path dir = Files.createTempDirectory("qgis-server");
        Path script = dir.resolve("make_project.py");
        try (InputStream in = QgisServer.class.getResourceAsStream("/qgis/make_project.py")) {
            Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
        }
        Process make = builder(dir, PYTHON, script.toString(), dir.toString()).start();
        if (!make.waitFor(60, TimeUnit.SECONDS) || make.exitValue() != 0 || !Files.exists(dir.resolve("project.qgs"))) {
            make.destroyForcibly();
            throw new IllegalStateException("making the QGIS project failed:\n" + log(dir));
        }
        for (int attempt = 0; ; attempt++) {
            int port;
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            Process p = builder(dir, MAPSERVER, "-p", dir.resolve("project.qgs").toString(), "127.0.0.1:" + port).start();
            QgisServer server = new QgisServer(dir, p, port);
            long end = System.currentTimeMillis() + 30_000;
            while (p.isAlive() && System.currentTimeMillis() < end) {
                if (server.answers()) {
                    server.adapter = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    server.adapter.createContext("/", server::forward);
                    // a request to the WPS may fetch from the adapter while it waits: more than one at a time
                    server.adapter.setExecutor(Executors.newCachedThreadPool());
                    server.adapter.start();
                    running = server;
                    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
                    return server;
                }
                Thread.sleep(100);
            }
            p.destroyForcibly();
            // the port may have been taken between choosing and binding it: one more try
            if (attempt == 1) throw new IllegalStateException("qgis_mapserver gave no GetCapabilities within 30 s:\n" + log(dir));
        }
    }

    /** Base URL of all services, e.g. http://127.0.0.1:PORT/ (the project is fixed, so no MAP parameter). */
    public String url() {
        return "http://127.0.0.1:" + adapter.getAddress().getPort() + "/";
    }

    /** Ends the server and removes its data; a later start() begins on fresh data. */
    public static synchronized void stop() {
        if (running != null) running.shutdown();
        running = null;
    }

    private void shutdown() {
        if (adapter != null) adapter.stop(0);
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        deleteTree(dir);
    }

    /** Removes a fixture's temp dir with all it holds. */
    static void deleteTree(Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?SERVICE=WMS&REQUEST=GetCapabilities").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(10_000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200 && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("WMS_Capabilities");
            } finally {
                c.disconnect();
            }
        } catch (IOException notYet) {
            return false;
        }
    }

    private static ProcessBuilder builder(Path dir, String... command) {
        ProcessBuilder b = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile()));
        Map<String, String> env = b.environment();
        env.put("QT_QPA_PLATFORM", "offscreen");
        env.put("XDG_RUNTIME_DIR", dir.toString());
        env.put("QGIS_SERVER_LOG_STDERR", "1");
        env.put("QGIS_SERVER_LOG_LEVEL", "1");
        env.put("QGIS_SERVER_CACHE_DIRECTORY", dir.resolve("cache").toString());
        return b;
    }

    private static String log(Path dir) throws IOException {
        Path log = dir.resolve("server.log");
        if (!Files.exists(log)) return "";
        String s = Files.readString(log);
        return s.substring(Math.max(0, s.length() - 4000));
    }
}
