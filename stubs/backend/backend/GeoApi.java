// Stands in for the public place search (Nominatim /search and /reverse, GeoJSON), the address service
// (adr_aut), the cadastre service (dkm_aut) and the Bruck Trassen server with its map layers' WFS: each answers
// from its own small data.
package backend;

import static backend.BackendServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the place search, address, cadastre and Trassen requests from sections of the shared db
 * object. Each handler picks rows by one query or header value, using filter for all matches or
 * first for one, and wraps the result with json or status. trassenWfs reads the four box numbers
 * out of cql_filter and pulls the coordinate pairs out of each record's WKT in wfs_geom. It then
 * keeps a record when meets finds that one of its segments, or its lone point, touches the box.
 */
final class GeoApi {
    private GeoApi() {}

    /** /search?q=..: places whose name holds every word of q; /reverse?lat=..&lon=..: the nearest place. */
    static Resp places(Req r) throws Exception {
        // Unlike Nominatim, this stub does not rank full-text matches or cap them by the limit
        // parameter (10 by default). It returns, in stored order, every place whose display_name
        // contains each word of q, and it ignores format and always answers GeoJSON.
        List<JSONObject> places = objects(db.optJSONArray("places"));
        List<JSONObject> hits = new ArrayList<>();
        if (r.path.equals("/search")) {
            String q = String.valueOf(r.query.get("q")).toLowerCase().trim();
            for (JSONObject p : places) {
                boolean all = !q.isEmpty();
                for (String word : q.split("[\\s,]+")) all &= p.optString("display_name").toLowerCase().contains(word);
                if (all) hits.add(p);
            }
        } else {
            double lat = Double.parseDouble(r.query.get("lat")), lon = Double.parseDouble(r.query.get("lon"));
            JSONObject best = null;
            double bestDistance = Double.MAX_VALUE;
            for (JSONObject p : places) {
                double dx = (p.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat)), dy = p.getDouble("lat") - lat;
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = p;
                }
            }
            if (best != null) hits.add(best);
        }
        JSONArray features = new JSONArray();
        for (JSONObject p : hits) {
            JSONObject props = new JSONObject();
            for (String k : new String[]{"place_id", "name", "display_name", "category", "type"}) props.put(k, p.opt(k));
            JSONObject geometry = new JSONObject().put("type", "Point")
                    .put("coordinates", new JSONArray().put(p.getDouble("lon")).put(p.getDouble("lat")));
            features.put(new JSONObject().put("type", "Feature").put("properties", props).put("geometry", geometry));
        }
        return json(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    /** Address service: Blkz -> municipalities, Gkz -> streets, skz -> house numbers. */
    static Resp addresses(Req r) throws Exception {
        JSONObject a = db.getJSONObject("addresses");
        if (r.h("skz") != null) return json(200, filter(a.optJSONArray("nummern"), "skz", r.h("skz")));
        if (r.h("Gkz") != null) return json(200, filter(a.optJSONArray("strassen"), "gkz", r.h("Gkz")));
        if (r.h("Blkz") != null) return json(200, filter(a.optJSONArray("gemeinden"), "blkz", r.h("Blkz")));
        return status(400);
    }

    /** Cadastre service (Region = schema): states, then Blkz -> municipalities, Gkz -> cadastral communities, Kg_nr -> parcels. */
    static Resp cadastre(Req r) throws Exception {
        JSONObject d = db.getJSONObject("dkm");
        if (!String.valueOf(r.h("Region")).equals(d.optString("region"))) return status(404);
        if (r.h("Kg_nr") != null) return json(200, filter(d.optJSONArray("grundstuecke"), "kg_nr", r.h("Kg_nr")));
        if (r.h("Gkz") != null) return json(200, filter(d.optJSONArray("katastralgemeinden"), "gkz", r.h("Gkz")));
        if (r.h("Blkz") != null) return json(200, filter(db.getJSONObject("addresses").optJSONArray("gemeinden"), "blkz", r.h("Blkz")));
        return json(200, d.optJSONArray("laender"));
    }

    private static JSONArray filter(JSONArray rows, String key, String value) {
        JSONArray out = new JSONArray();
        for (JSONObject o : objects(rows)) {
            if (o.optString(key).equals(value)) out.put(o);
        }
        return out;
    }

    /**
     * Bruck Trassen: "auth" checks the user's access; "trasse|querschnitt|kabel/ID" gives the record with
     * its relations (a trasse its cross sections and cables, a cross section its trasse geometry and cables).
     */
    static Resp trassen(Req r, String rest) throws Exception {
        JSONObject u = r.user();
        if (u == null || !u.optBoolean("trassen")) return status(403);
        if (rest.equals("auth")) return status(200);
        String[] parts = rest.split("/");
        if (parts.length != 2) return status(404);
        JSONObject t = db.getJSONObject("trassen");
        JSONObject rec = first(t.optJSONArray(parts[0]), "id", parts[1]);
        if (rec == null) return status(204);
        rec = copy(rec);
        if (parts[0].equals("trasse")) {
            rec.put("querschnitte", filter(t.optJSONArray("querschnitt"), "trassen_id", parts[1]));
            rec.put("kabel", filter(t.optJSONArray("kabel"), "trassen_id", parts[1]));
        } else {
            JSONObject trasse = first(t.optJSONArray("trasse"), "id", rec.optString("trassen_id"));
            if (trasse != null) rec.put("t_geom", trasse.optString("geom"));
            if (parts[0].equals("querschnitt")) rec.put("kabel", filter(t.optJSONArray("kabel"), "trassen_id", rec.optString("trassen_id")));
            else rec.put("querschnitte", filter(t.optJSONArray("querschnitt"), "trassen_id", rec.optString("trassen_id")));
        }
        return json(200, rec);
    }

    /**
     * The Trassen map layers' WFS (GetFeature, typeName ..bruck_trassen|_querschnitte|_kabel, cql_filter
     * BBOX(geom,minx,miny,maxx,maxy,..) in EPSG:3857): the records whose geometry in "wfs_geom" meets the box, as GeoJSON.
     */
    static Resp trassenWfs(Req r) throws Exception {
        String type = String.valueOf(r.query.get("typeName"));
        String table = type.endsWith("_trassen") ? "trasse" : type.endsWith("_querschnitte") ? "querschnitt" : type.endsWith("_kabel") ? "kabel" : null;
        Matcher box = Pattern.compile("BBOX\\([^,]+,([^,]+),([^,]+),([^,]+),([^,]+),").matcher(String.valueOf(r.query.get("cql_filter")));
        if (!"GetFeature".equalsIgnoreCase(r.query.get("request")) || table == null || !box.find()) return status(400);
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(box.group(i + 1).trim());
        JSONObject t = db.getJSONObject("trassen");
        JSONArray features = new JSONArray();
        for (JSONObject o : objects(t.optJSONArray(table))) {
            String wkt = t.getJSONObject("wfs_geom").optString(table + "/" + o.optString("id"));
            JSONArray coords = new JSONArray();
            for (Matcher m = Pattern.compile("([-\\d.]+) ([-\\d.]+)").matcher(wkt); m.find(); ) {
                coords.put(new JSONArray().put(Double.parseDouble(m.group(1))).put(Double.parseDouble(m.group(2))));
            }
            boolean hit = false;
            for (int i = 0; !hit && i < coords.length(); i++) {
                JSONArray p = coords.getJSONArray(Math.max(i - 1, 0)), q = coords.getJSONArray(i);
                hit = meets(p.getDouble(0), p.getDouble(1), q.getDouble(0), q.getDouble(1), b);
            }
            if (!hit) continue;
            JSONObject props = visible(o);
            props.remove("geom");
            boolean point = wkt.startsWith("POINT");
            JSONObject geometry = new JSONObject().put("type", point ? "Point" : "LineString").put("coordinates", point ? coords.get(0) : coords);
            features.put(new JSONObject().put("type", "Feature").put("id", type.substring(type.indexOf(':') + 1) + "." + o.optString("id"))
                    .put("properties", props).put("geometry", geometry));
        }
        return json(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    /** Whether the segment (a point when both ends are equal) meets the box {minx, miny, maxx, maxy} (Liang-Barsky). */
    private static boolean meets(double x1, double y1, double x2, double y2, double[] b) {
        double t0 = 0, t1 = 1;
        double[] p = {x1 - x2, x2 - x1, y1 - y2, y2 - y1}, q = {x1 - b[0], b[2] - x1, y1 - b[1], b[3] - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else if (p[i] < 0) {
                t0 = Math.max(t0, q[i] / p[i]);
            } else {
                t1 = Math.min(t1, q[i] / p[i]);
            }
        }
        return t0 <= t1;
    }

    private static JSONObject first(JSONArray rows, String key, String value) {
        for (JSONObject o : objects(rows)) {
            if (o.optString(key).equals(value)) return o;
        }
        return null;
    }
}
