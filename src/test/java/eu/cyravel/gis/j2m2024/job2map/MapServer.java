package eu.cyravel.gis.j2m2024.job2map;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A second real OGC server for tests: Debian's MapServer 8 (mapserv, run once per request by CgiHost on loopback),
 * publishing the point layer "pegel" (four gauge readings around 47.0N 14.5E, a GeoJSON file) via WMS 1.1.1 and WFS, with
 * two styles (CLASS GROUPs "rot" and "blau"), a time dimension (field zeit) and an elevation dimension (field hoehe).
 * The map file, its config file and the data are written to a temp dir; one host per class loader, removed at JVM exit.
 * <p>
 * Between the app and mapserv a small adapter (CgiHost.adapt): a WFS request without VERSION gets VERSION=1.1.0
 * (mapserv refuses it without; GeoServer and QGIS Server take their default), and the DescribeFeatureType schema,
 * which MapServer writes with XML Schema as default namespace, it writes with the xsd: prefix (the same XML; the
 * app's parser reads the prefixed names).
 */
public final class MapServer {

    private static final String MAPSERV = "/usr/bin/mapserv";
    private static MapServer running;

    private final Path dir;
    private final CgiHost host;

    private MapServer(Path dir, CgiHost host) {
        this.dir = dir;
        this.host = host;
    }

    private static String query(String query) {
        String q = query.toLowerCase();
        return q.contains("service=wfs") && !q.contains("version=") ? query + "&VERSION=1.1.0" : query;
    }

    /** The running host, or a new one; fails with the reason if mapserv is missing. */
    public static synchronized MapServer start() throws IOException {
        if (running != null) return running;
        if (!new File(MAPSERV).canExecute()) throw new IllegalStateException(MAPSERV + " missing: apt-get install mapserver-bin");
        Path dir = Files.createTempDirectory("mapserver");
        Path config = dir.resolve("mapserver.conf"), map = dir.resolve("messnetz.map");
        Files.writeString(config, "CONFIG\n  ENV\n    MS_MAPFILE \"" + map + "\"\n  END\nEND\n");
        CgiHost host = new CgiHost(MAPSERV, Map.of("MAPSERVER_CONFIG_FILE", config.toString())).adapt(MapServer::query, QgisServer::xsdPrefixed);
        Files.writeString(dir.resolve("pegel.geojson"), "{\"type\": \"FeatureCollection\", \"features\": [\n"
                + feature(1, "Mur", "2024-05-01", 100, "14.500, 47.000") + ",\n"
                + feature(2, "Gurk", "2024-06-01", 100, "14.510, 47.010") + ",\n"
                + feature(3, "Lassnitz", "2024-07-01", 100, "14.490, 46.990") + ",\n"
                + feature(4, "Mur", "2024-05-01", 200, "14.505, 47.005") + "\n]}\n");
        Files.writeString(map, String.join("\n",
                "MAP",
                "  NAME \"messnetz\"",
                "  EXTENT 14.4 46.9 14.6 47.1",
                "  SIZE 256 256",
                "  PROJECTION \"init=epsg:4326\" END",
                "  SYMBOL NAME \"kreis\" TYPE ELLIPSE FILLED TRUE POINTS 1 1 END END",
                "  WEB METADATA",
                "    \"ows_title\" \"Messnetz\"",
                "    \"ows_onlineresource\" \"" + host.url() + "\"",
                "    \"ows_srs\" \"EPSG:3857 EPSG:4326\"",
                "    \"ows_enable_request\" \"*\"",
                "  END END",
                "  LAYER",
                "    NAME \"pegel\"",
                "    TYPE POINT",
                "    CONNECTIONTYPE OGR",
                "    CONNECTION \"pegel.geojson\"",
                "    PROJECTION \"init=epsg:4326\" END",
                "    TEMPLATE \"none\"",
                "    METADATA",
                "      \"ows_title\" \"Pegel\"",
                "      \"gml_include_items\" \"all\"",
                "      \"gml_types\" \"auto\"",
                "      \"gml_featureid\" \"id\"",
                "      \"gml_geometries\" \"geom\"",
                "      \"gml_geom_type\" \"point\"",
                "      \"wms_timeitem\" \"zeit\"",
                "      \"wms_timeextent\" \"2024-05-01,2024-06-01,2024-07-01\"",
                "      \"wms_timedefault\" \"2024-05-01\"",
                "      \"wms_dimensionlist\" \"elevation\"",
                "      \"wms_elevation_item\" \"hoehe\"",
                "      \"wms_elevation_units\" \"m\"",
                "      \"wms_elevation_extent\" \"100,200\"",
                "      \"wms_elevation_default\" \"100\"",
                "    END",
                "    CLASSGROUP \"rot\"",
                "    CLASS NAME \"rot\" GROUP \"rot\" STYLE SYMBOL \"kreis\" SIZE 12 COLOR 255 0 0 END END",
                "    CLASS NAME \"blau\" GROUP \"blau\" STYLE SYMBOL \"kreis\" SIZE 12 COLOR 0 0 255 END END",
                "  END",
                "END", ""));
        running = new MapServer(dir, host);
        Runtime.getRuntime().addShutdownHook(new Thread(running::shutdown));
        return running;
    }

    private static String feature(int id, String name, String zeit, int hoehe, String lonLat) {
        return "{\"type\": \"Feature\", \"properties\": {\"id\": " + id + ", \"name\": \"" + name + "\", \"zeit\": \"" + zeit
                + "\", \"hoehe\": " + hoehe + "}, \"geometry\": {\"type\": \"Point\", \"coordinates\": [" + lonLat + "]}}";
    }

    /** Base URL of WMS and WFS, e.g. http://127.0.0.1:PORT/ (mapserv finds the map file through its config). */
    public String url() {
        return host.url();
    }

    private void shutdown() {
        host.stop();
        QgisServer.deleteTree(dir);
    }
}
