package eu.cyravel.gis.j2m2024.job2map;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A WPS 1.0.0 for tests: Debian's PyWPS 4.5 (python3-pywps, a WSGI app served by wsgiref) on loopback, with the one
 * process the app calls, vec:Aggregate (stubs/wps/aggregate.py), and a config in a temp directory. QgisServer's
 * adapter hands its requests with service=WPS on to it. One process per class loader, stopped at JVM exit.
 */
public final class WpsServer {

    private static final String PYTHON = "/usr/bin/python3";
    private static Process running;

    private WpsServer() {}

    /** Starts the WPS unless it runs, and points QgisServer's adapter at it; fails with the log if it does not answer. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (running != null && running.isAlive()) return;
        Path dir = Files.createTempDirectory("wps");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        Files.writeString(dir.resolve("pywps.cfg"), "[server]\nurl = " + url + "/\nworkdir = " + dir + "\noutputpath = " + dir
                + "\ntemp_path = " + dir + "\n[logging]\nlevel = INFO\n");
        Process p = new ProcessBuilder(PYTHON, "stubs/wps/aggregate.py", String.valueOf(port), dir.resolve("pywps.cfg").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("wps.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            QgisServer.deleteTree(dir);
        }));
        long end = System.currentTimeMillis() + 20_000;
        while (p.isAlive() && System.currentTimeMillis() < end) {
            if (answers(url)) {
                running = p;
                QgisServer.wps = url;
                return;
            }
            Thread.sleep(100);
        }
        p.destroyForcibly();
        throw new IllegalStateException("PyWPS gave no GetCapabilities within 20 s:\n" + Files.readString(dir.resolve("wps.log")));
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/?service=WPS&request=GetCapabilities").openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("vec:Aggregate");
            } finally {
                c.disconnect();
            }
        } catch (IOException notYet) {
            return false;
        }
    }
}
