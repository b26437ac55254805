// Stands in for the K5 connectors (/Verwaltung/connector, /K5Toolbox/connector) used by the water-meter
// modules and the K5 toolbox: topics, object search (water, sewer, cemetery), the meter exchange, check and
// reading sync with their zip uploads, notes, comments, free meters, protocols (PDF) and the ZT database upload.
package backend;

import static backend.BackendServer.*;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class K5Api {
    static final List<String> TABLES = Arrays.asList("zaehlertausch", "zaehler_check", "zaehler_ablesung", "notitzen", "freiezaehler", "vp_notitzen");
    private static final int PAGE = 100;
    private static final Map<String, LinkedHashMap<String, JSONObject>> tables = new HashMap<>();
    private static final Map<String, Map<String, String>> deleted = new HashMap<>();
    /** Pictures per meter number: [{pfad, link}]. */
    private static final Map<String, JSONArray> pictures = new HashMap<>();

    private K5Api() {}

    static void init() throws Exception {
        tables.clear();
        deleted.clear();
        pictures.clear();
        JSONObject data = db.optJSONObject("k5") == null ? new JSONObject() : db.optJSONObject("k5").optJSONObject("tables");
        for (String t : TABLES) {
            tables.put(t, keyed(data == null ? null : data.optJSONArray(t), "uuid"));
            deleted.put(t, new LinkedHashMap<>());
        }
        for (JSONObject note : table("notitzen").values()) {
            if (!note.has("obsolet")) note.put("obsolet", "0");
        }
    }

    static LinkedHashMap<String, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static List<String> roles(JSONObject u) {
        return strings(u.optJSONArray("k5_roles"));
    }

    static Resp connector(Req r, boolean toolbox) throws Exception {
        JSONObject u = r.user();
        if (u == null || roles(u).isEmpty()) return status(403);
        String service = String.valueOf(r.h("Service"));
        if (service.equals("Topics")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : objects(db.getJSONObject("k5").optJSONArray("topics"))) {
                if (roles(u).contains(t.optString("role"))) list.add(t);
            }
            return json(200, new JSONArray(list));
        }
        if (!roles(u).contains(String.valueOf(r.h("Topic")))) return status(403);
        if (toolbox) return toolbox(service, r, u);
        switch (service) {
            case "Objects":
                return objectSearch(r);
            case "Update":
                record("k5update", new JSONObject().put("service", service).put("topic", r.h("Topic")).put("date", now()));
                return status(201);
            case "UpdateVersorgtePunkte":
            case "UpdateTausch":
                record("k5update", new JSONObject().put("service", service).put("topic", r.h("Topic")).put("date", now()));
                return status(200);
            case "ZaehlerTausch":
                return window("zaehlertausch", r);
            case "ZaehlerAblesung":
                return window(r.h("Ablesen") != null ? "zaehler_ablesung" : "zaehler_check", r);
            case "ZaehlerTauschNotitzen":
                return window("notitzen", r);
            case "FreieZaehler":
                return window("freiezaehler", r);
            case "Comments":
                return window("vp_notitzen", r);
            case "SyncDate":
                return syncDate(r.json(), u);
            case "ZaehlerTauschSingle":
                return single("zaehlertausch", r.h("ZNR"));
            case "FreieZaehlerSingle":
                return single("freiezaehler", r.h("ZNR"));
            case "ZaehlerSingle":
                return single("zaehler_check", r.h("ZNR"));
            case "WZBilder":
                return json(200, pictures.getOrDefault(r.h("ZNR"), new JSONArray()));
            case "UploadZaehlerTausch":
            case "UploadZaehlerAblesung":
            case "UploadZaehlerAblesungSimple":
                return upload(service, r, u);
            case "ResendProtokoll": {
                JSONObject body = r.json();
                if (find("zaehlertausch", body.optString("uuid")) == null) return status(404);
                record("mail", body.put("user", u.optString("name")));
                return json(200, new JSONObject().put("date", now()));
            }
            default:
                return status(404);
        }
    }

    // ---------------------------------------------------------------- objects (water, sewer, cemetery)

    private static Resp objectSearch(Req r) throws Exception {
        String topic = r.h("Topic");
        String abgv = r.h("ABGV"), oid = r.h("OID"), goid = r.h("GOID"), pv = r.h("PV");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : objects(db.getJSONObject("k5").getJSONObject("objects").optJSONArray(topic))) {
            JSONObject gis = o.optJSONObject("gis") == null ? new JSONObject() : o.optJSONObject("gis");
            JSONObject konto = o.optJSONObject("konto") == null ? new JSONObject() : o.optJSONObject("konto");
            boolean ok = abgv == null || abgv.equals(o.optString("gebuehren_id"));
            ok &= oid == null || oid.equals(gis.optString("v_id")) || oid.equals(gis.optString("e_id")) || oid.equals(gis.optString("gis_id"));
            ok &= goid == null || goid.equals(o.optString("grab_id"));
            ok &= pv == null || pv.equals(konto.optString("kontonummer"));
            ok &= startsWith(konto.optString("nachname"), r.h("NNV")) && startsWith(konto.optString("vorname"), r.h("VNV"));
            if (r.h("VNNV") != null) {
                boolean dead = false;
                for (JSONObject v : objects(o.optJSONArray("verstorbene"))) {
                    dead |= startsWith(v.optString("nachname"), r.h("VNNV")) && startsWith(v.optString("vorname"), r.h("VVNV"));
                }
                ok &= dead;
            }
            if (ok) found.add(o);
        }
        if (found.isEmpty()) return status(204);
        // Fee number, grave id and (outside the cemetery) GIS id name one object; the other searches give lists.
        boolean single = abgv != null || goid != null || (oid != null && !"friedhof".equals(topic));
        return single ? json(200, found.get(0)) : json(200, new JSONArray(found));
    }

    private static boolean startsWith(String value, String prefix) {
        return prefix == null || value.toLowerCase().startsWith(prefix.toLowerCase());
    }

    // ---------------------------------------------------------------- sync tables

    /** Rows changed in (Date, MaxDate]; with "Deleted: t" the uuids removed in it; Offset pages comments. */
    private static Resp window(String name, Req r) throws Exception {
        String from = r.h("Date"), to = r.h("MaxDate");
        List<JSONObject> list = new ArrayList<>();
        if ("t".equals(r.h("Deleted"))) {
            for (Map.Entry<String, String> e : deleted.get(name).entrySet()) {
                if (inWindow(e.getValue(), from, to)) list.add(new JSONObject().put("uuid", e.getKey()));
            }
        } else {
            for (JSONObject row : table(name).values()) {
                if (inWindow(row.optString("_updated"), from, to) && !done(row)) list.add(row);
            }
            list.sort(Comparator.comparing(o -> o.optString("_updated")));
        }
        int offset = r.h("Offset") == null ? 0 : Integer.parseInt(r.h("Offset"));
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject o : list.subList(Math.min(offset, list.size()), Math.min(offset + PAGE, list.size()))) page.add(visible(o));
        return list(page);
    }

    /** An uploaded exchange, check or reading is done: it leaves the devices' sync (they get it as deleted). */
    private static boolean done(JSONObject row) {
        return row.optString("wz_saved").equals("1") || row.optString("c_saved").equals("1");
    }

    private static void touch(JSONObject row) throws Exception {
        row.put("_updated", now());
    }

    private static void delete(String name, String uuid) {
        if (table(name).remove(uuid) != null) deleted.get(name).put(uuid, now());
    }

    private static JSONObject find(String name, String key) {
        if (key == null) return null;
        JSONObject hit = table(name).get(key);
        for (JSONObject row : table(name).values()) {
            if (hit == null && key.equals(row.optString("zaehler_nr"))) hit = row;
        }
        return hit;
    }

    private static Resp single(String name, String znr) {
        JSONObject row = find(name, znr);
        return row == null || !znr.equals(row.optString("zaehler_nr")) ? status(204) : json(200, visible(row));
    }

    /** Local changes of the water-meter app; the answer's date closes the next fetch window. */
    private static Resp syncDate(JSONObject body, JSONObject u) throws Exception {
        for (JSONObject n : objects(body.optJSONArray("notitzen"))) {
            JSONObject note = copy(n).put("obsolet", "0").put("notitz_name", n.optString("notitz_name", u.optString("name")));
            note.remove("n_sync_status");
            touch(note);
            table("notitzen").put(note.getString("uuid"), note);
        }
        for (JSONObject t : objects(body.optJSONArray("termine"))) {
            String uuid = t.optString("uuid");
            if ("Tausch".equals(t.optString("TOPIC")) && table("zaehlertausch").containsKey(uuid)) {
                touch(table("zaehlertausch").get(uuid).put("t_termin", t.optString("t_termin")));
            }
            for (String name : new String[]{"zaehler_check", "zaehler_ablesung"}) {
                if ("Check".equals(t.optString("TOPIC")) && table(name).containsKey(uuid)) {
                    touch(table(name).get(uuid).put("termin", t.optString("termin")));
                }
            }
        }
        for (String uuid : strings(body.optJSONArray("delete_zaehler"))) delete("freiezaehler", uuid);
        for (String kind : new String[]{"insert_comments", "update_comments"}) {
            for (JSONObject c : objects(body.optJSONArray(kind))) {
                JSONObject row = table("vp_notitzen").get(c.optString("uuid"));
                if (row == null) row = new JSONObject();
                for (Iterator<String> it = c.keys(); it.hasNext(); ) {
                    String k = it.next();
                    row.put(k, c.get(k));
                }
                touch(row);
                table("vp_notitzen").put(c.optString("uuid"), row);
            }
        }
        for (String uuid : strings(body.optJSONArray("delete_comments"))) delete("vp_notitzen", uuid);
        return json(200, new JSONObject().put("date", now()));
    }

    /** A zip with one record (*.json) and its pictures; the record is merged into its exchange, check or reading. */
    private static Resp upload(String service, Req r, JSONObject u) throws Exception {
        JSONObject rec = null;
        List<String> names = new ArrayList<>();
        String znr = String.valueOf(r.h("ZNR"));
        for (Object[] part : multipart(r)) {
            if (part[1] == null) continue;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) part[2]))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    byte[] data = readAll(zip);
                    if (e.getName().endsWith(".json")) {
                        rec = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    } else {
                        String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                        files.put(name, data);
                        names.add(name);
                        pictures.computeIfAbsent(znr, k -> new JSONArray()).put(new JSONObject().put("pfad", name)
                                .put("zaehler_nr", znr).put("link", url("/Verwaltung/bilder/" + URLEncoder.encode(name, "UTF-8"))));
                    }
                }
            }
        }
        if (rec == null) return status(400);
        record("k5upload", new JSONObject().put("service", service).put("ZNR", znr).put("EJ", r.h("EJ"))
                .put("Date", r.h("Date")).put("user", u.optString("name")).put("record", rec).put("files", new JSONArray(names)));
        String name = service.equals("UploadZaehlerTausch") ? "zaehlertausch" : service.equals("UploadZaehlerAblesung") ? "zaehler_check" : "zaehler_ablesung";
        JSONObject row = table(name).get(rec.optString("uuid"));
        if (row == null) row = find(name, znr);
        if (row == null) row = new JSONObject().put("uuid", rec.optString("uuid")).put("zaehler_nr", znr);
        for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("uuid") && !k.equals("obsolet") && !k.equals("custom")) row.put(k, rec.get(k));
        }
        // obsolet marks a row the app still has to upload; rows from the server carry none
        row.remove("obsolet");
        if (name.equals("zaehlertausch")) {
            row.put("wz_saved", "1").put("zt_updated_by", u.optString("name")).put("t_datum", String.valueOf(r.h("Date")));
            // The new meter is no longer free.
            for (JSONObject free : new ArrayList<>(table("freiezaehler").values())) {
                if (free.optString("zaehler_nr").equals(rec.optString("t_zaehler_nr"))) delete("freiezaehler", free.optString("uuid"));
            }
        } else {
            row.put("c_saved", "1").put("letzter_stand", rec.optString("a_endstand")).put("letzte_ablesung", rec.optString("a_datum"));
        }
        touch(row);
        table(name).put(row.getString("uuid"), row);
        deleted.get(name).put(row.getString("uuid"), now());
        return json(201, new JSONObject().put("uuid", row.getString("uuid")));
    }

    // ---------------------------------------------------------------- toolbox

    private static Resp toolbox(String service, Req r, JSONObject u) throws Exception {
        // TAUSCH names an exchange as "meter;calibration year;new meter;date"; the meter number finds it
        String key = r.h("TAUSCH");
        JSONObject tausch = find("zaehlertausch", key == null ? null : key.split(";")[0]);
        switch (service) {
            case "ZaehlerTauschOffen": {
                // everything not yet in K5: open exchanges and done ones not released for export
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject row : table("zaehlertausch").values()) {
                    if (!inK5(row)) list.add(visible(row).put("export", exported(row)));
                }
                return json(200, new JSONArray(list));
            }
            case "ZaehlerTauschYear": {
                // the exchanges K5 holds for the year, as K5 names their fields
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject row : table("zaehlertausch").values()) {
                    if (inK5(row) && row.optString("t_datum").startsWith(String.valueOf(r.h("YEAR")))) {
                        list.add(new JSONObject().put("alter_zaehler", row.optString("zaehler_nr")).put("eichjahr_alt", row.optString("eichjahr"))
                                .put("neuer_zaehler", row.optString("t_zaehler_nr")).put("t_datum", row.optString("t_datum"))
                                .put("name", row.optString("name")).put("kontonummer", row.optString("kontonummer"))
                                .put("strasse", row.optString("adresse")));
                    }
                }
                return json(200, new JSONArray(list));
            }
            case "TauschInfo": {
                if (tausch == null) return status(204);
                JSONObject info = visible(tausch);
                JSONArray notes = new JSONArray();
                for (JSONObject n : table("notitzen").values()) {
                    if (n.optString("t_uuid").equals(tausch.optString("uuid")) && n.optString("obsolet").equals("0")) notes.put(visible(n));
                }
                if (notes.length() > 0) info.put("notes", notes);
                if (info.optString("kontakte").startsWith("{")) info.put("kontakte", new JSONObject(info.optString("kontakte")));
                info.put("export", exported(tausch));
                if (inK5(tausch)) info.put("k5", true);
                return json(200, info.put("bilder", pictures.getOrDefault(tausch.optString("zaehler_nr"), new JSONArray())));
            }
            case "ResetZt": {
                if (tausch == null) return status(404);
                for (Iterator<String> it = visible(tausch).keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (k.startsWith("t_") && !k.equals("t_termin")) tausch.remove(k);
                }
                tausch.put("wz_saved", "0").remove("obsolet");
                deleted.get("zaehlertausch").remove(tausch.optString("uuid"));
                touch(tausch);
                return text(200, "OK");
            }
            case "UpdateExportState": {
                JSONObject body = r.json();
                JSONObject row = find("zaehlertausch", body.optString("uuid"));
                if (row == null) return status(404);
                touch(row.put("_export", body.optBoolean("export") ? "1" : "0"));
                return status(202);
            }
            default:
                return status(404);
        }
    }

    private static boolean exported(JSONObject row) {
        return row.optString("_export").equals("1");
    }

    /** A done exchange released for export has gone to K5. */
    private static boolean inK5(JSONObject row) {
        return row.optString("wz_saved").equals("1") && exported(row);
    }

    // ---------------------------------------------------------------- files

    /** Protocols (GetTProtokolle?uuid=..[&datenschutz=t]: the uploaded file, else a PDF made from the exchange) and pictures. */
    static Resp files(Req r, String name) throws Exception {
        if (r.user() == null) return status(403);
        if (name.startsWith("bilder/")) return bytes(files.get(name.substring(7)), "image/jpeg");
        if (!name.equals("GetTProtokolle")) return status(404);
        JSONObject t = find("zaehlertausch", r.query.get("uuid"));
        if (t == null) return status(404);
        boolean privacy = "t".equals(r.query.get("datenschutz"));
        byte[] uploaded = files.get(t.optString(privacy ? "datenschutz" : "t_protokoll"));
        if (uploaded != null) return bytes(uploaded, "application/pdf");
        List<String> lines = new ArrayList<>();
        if (privacy) {
            lines.add("Datenschutzerklaerung");
            lines.add("Kunde: " + t.optString("name"));
            lines.add("Adresse: " + t.optString("adresse"));
            lines.add("Zustimmung vom " + t.optString("t_datum") + ": " + t.optString("datenschutz"));
        } else {
            lines.add("Zaehlertauschprotokoll");
            lines.add("Kunde: " + t.optString("name") + ", " + t.optString("adresse"));
            lines.add("Alter Zaehler: " + t.optString("zaehler_nr") + " (Eichjahr " + t.optString("eichjahr") + "), Endstand " + t.optString("t_endstand"));
            lines.add("Neuer Zaehler: " + t.optString("t_zaehler_nr") + " (Eichjahr " + t.optString("t_eichjahr") + "), Anfangsstand " + t.optString("t_anfangsstand"));
            lines.add("Tauschdatum: " + t.optString("t_datum") + ", Monteur: " + t.optString("zt_updated_by"));
        }
        return bytes(pdf(lines), "application/pdf");
    }

    /** The water-meter exchange database sent from the exchange settings. */
    static Resp ztDb(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null || roles(u).isEmpty()) return status(403);
        files.put("ztdb", r.body);
        record("ztdb", new JSONObject().put("user", u.optString("name")).put("path", r.path).put("size", r.body.length));
        return status(200);
    }
}
