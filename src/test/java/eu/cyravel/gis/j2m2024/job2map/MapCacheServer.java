package eu.cyravel.gis.j2m2024.job2map;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A real WMTS for tests: Debian's MapCache (mapcache-cgi) run by CgiHost on loopback. Its config, written at start into
 * a temp dir, has one tileset "parcels" (title Parzellen, no abstract) on the GoogleMapsCompatible grid, rendered from
 * the QGIS Server's WMS (QgisServer, layer "parcels") and cached on disk in that dir; MapCache's WMTS offers it as
 * RESTful ResourceURL templates and as key-value requests. One per class loader, removed at JVM exit.
 */
public final class MapCacheServer {

    private static final String MAPCACHE = "/usr/lib/cgi-bin/mapcache";
    private static MapCacheServer running;

    private final Path dir;
    private final CgiHost host;

    private MapCacheServer(Path dir, CgiHost host) {
        this.dir = dir;
        this.host = host;
    }

    /** The running server, its config pointing at the running QGIS Server (started if need be). */
    public static synchronized MapCacheServer start() throws IOException, InterruptedException {
        if (!new File(MAPCACHE).canExecute()) throw new IllegalStateException(MAPCACHE + " missing: apt-get install mapcache-cgi");
        String wms = QgisServer.start().url();
        if (running == null) {
            Path dir = Files.createTempDirectory("mapcache");
            running = new MapCacheServer(dir, new CgiHost(MAPCACHE, Map.of("MAPCACHE_CONFIG_FILE", dir.resolve("mapcache.xml").toString())));
            Runtime.getRuntime().addShutdownHook(new Thread(running::shutdown));
        }
        Files.writeString(running.dir.resolve("mapcache.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapcache>\n"
                + "  <cache name=\"disk\" type=\"disk\"><base>" + running.dir.resolve("cache") + "</base></cache>\n"
                + "  <source name=\"qgis\" type=\"wms\">\n"
                + "    <getmap><params><FORMAT>image/png</FORMAT><LAYERS>parcels</LAYERS><TRANSPARENT>true</TRANSPARENT></params></getmap>\n"
                + "    <http><url>" + wms + "</url></http>\n"
                + "  </source>\n"
                + "  <tileset name=\"parcels\">\n"
                + "    <metadata><title>Parzellen</title></metadata>\n"
                + "    <source>qgis</source><cache>disk</cache><grid>GoogleMapsCompatible</grid><format>PNG</format>\n"
                + "  </tileset>\n"
                + "  <service type=\"wmts\" enabled=\"true\"/>\n"
                + "  <errors>report</errors>\n"
                + "  <lock_dir>" + running.dir + "</lock_dir>\n"
                + "</mapcache>\n");
        return running;
    }

    /** The RESTful capabilities document, e.g. http://127.0.0.1:PORT/wmts/1.0.0/WMTSCapabilities.xml */
    public String capabilitiesUrl() {
        return host.url() + "wmts/1.0.0/WMTSCapabilities.xml";
    }

    /** The tiles MapCache has rendered and cached, as files (e.g. parcels/GoogleMapsCompatible/14/...png). */
    public long cachedTiles() throws IOException {
        Path cache = dir.resolve("cache");
        if (!Files.exists(cache)) return 0;
        try (Stream<Path> files = Files.walk(cache)) {
            return files.filter(f -> f.toString().endsWith(".png")).count();
        }
    }

    private void shutdown() {
        host.stop();
        QgisServer.deleteTree(dir);
    }
}
