package eu.cyravel.gis.j2m2024.job2map;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small mapsforge binary map (format version 3: one sub-file for zoom 0-21, one block at base zoom 10, no POIs),
 * written as mapsforge's map-writer lays out a few OSM ways. Its area is 47.00-47.01N, 14.50-14.52E.
 * (The map-writer is an osmosis plugin, and mapsforge-map-writer 0.20.0 is not on Maven Central.)
 */
final class TinyMapFile {

    static final double MIN_LAT = 47.00, MIN_LON = 14.50, MAX_LAT = 47.01, MAX_LON = 14.52;
    private static final byte BASE_ZOOM = 10, MIN_ZOOM = 0, MAX_ZOOM = 21;

    private TinyMapFile() {}

    /** A road (highway=primary) across the area from west to east at 47.005N, and a lake (natural=water) north-east of it. */
    static byte[] village() throws IOException {
        return write(new String[]{"highway=primary", "natural=water"},
                new double[]{0, 47.005, 14.50, 47.005, 14.52},
                new double[]{1, 47.007, 14.512, 47.009, 14.512, 47.009, 14.518, 47.007, 14.518, 47.007, 14.512});
    }

    /** Each way: the index of its tag, then latitude and longitude of each node. */
    static byte[] write(String[] wayTags, double[]... ways) throws IOException {
        long tileTop = MercatorProjection.latitudeToTileY(MAX_LAT, BASE_ZOOM);
        long tileLeft = MercatorProjection.longitudeToTileX(MIN_LON, BASE_ZOOM);
        int originLat = micro(MercatorProjection.tileYToLatitude(tileTop, BASE_ZOOM));
        int originLon = micro(MercatorProjection.tileXToLongitude(tileLeft, BASE_ZOOM));

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // zoom table: every way from the lowest zoom level on (counts add up over the rows)
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            unsigned(block, 0);
            unsigned(block, zoom == MIN_ZOOM ? ways.length : 0);
        }
        ByteArrayOutputStream wayData = new ByteArrayOutputStream();
        for (double[] way : ways) {
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            w.write(0xff);
            w.write(0xff); // in all 16 sub-tiles
            w.write(0x50 | 1); // layer 0 (stored + 5), one tag
            unsigned(w, (int) way[0]);
            w.write(0); // no name, house number, ref or label; one data block; single-delta nodes
            unsigned(w, 1); // one coordinate block (no inner rings)
            unsigned(w, (way.length - 1) / 2);
            int lat = originLat, lon = originLon;
            for (int i = 1; i < way.length; i += 2) {
                signed(w, micro(way[i]) - lat);
                signed(w, micro(way[i + 1]) - lon);
                lat = micro(way[i]);
                lon = micro(way[i + 1]);
            }
            unsigned(wayData, w.size());
            w.writeTo(wayData);
        }
        unsigned(block, 0); // first way offset: no POIs before the ways
        wayData.writeTo(block);

        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(subFile);
        index.writeByte(0); // one 5-byte index entry: the block starts after the index
        index.writeInt(5);
        block.writeTo(subFile);

        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tags);
        t.writeShort(0); // POI tags
        t.writeShort(wayTags.length);
        for (String tag : wayTags) string(tags, tag);
        int remainingHeader = 4 + 8 + 8 + 16 + 2 + 9 + 1 + tags.size() + 1 + 19;
        long start = 20 + 4 + remainingHeader;

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(remainingHeader);
        out.writeInt(3);
        out.writeLong(start + subFile.size());
        out.writeLong(1700000000000L);
        out.writeInt(micro(MIN_LAT));
        out.writeInt(micro(MIN_LON));
        out.writeInt(micro(MAX_LAT));
        out.writeInt(micro(MAX_LON));
        out.writeShort(256);
        string(file, "Mercator");
        out.writeByte(0); // no optional fields
        tags.writeTo(file);
        out.writeByte(1);
        out.writeByte(BASE_ZOOM);
        out.writeByte(MIN_ZOOM);
        out.writeByte(MAX_ZOOM);
        out.writeLong(start);
        out.writeLong(subFile.size());
        subFile.writeTo(file);
        return file.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static void unsigned(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void signed(ByteArrayOutputStream out, int value) {
        int sign = value < 0 ? 0x40 : 0;
        value = Math.abs(value);
        while ((value & ~0x3f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value | sign);
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        unsigned(out, b.length);
        out.write(b, 0, b.length);
    }
}
