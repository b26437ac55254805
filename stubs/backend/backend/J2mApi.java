// Stands in for the app's backend services under /Job2Map2021 and /Job2MapManager: login and projects,
// project users, datasources and layers, workspaces and the map layer / field property / styleset library,
// the j2m sync (jobs, tasks, images, videos, points and their files), change logs and states, mapsforge
// maps, app updates, error logs and the user manager. Everything answered comes from what it holds.
package backend;

import static backend.BackendServer.*;

import java.io.ByteArrayOutputStream;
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
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the app's routes from static maps that every request shares, which init clears and
 * refills (the library kinds from db) before use. handle sends update, download, files and
 * mapfiles requests on before it looks for a user, and every other route answers 403 without
 * r.user(). Synced rows live per project and table. store merges fields into them, records each
 * changed column in changeLogs under "prefix:uuid", and drops the row's tombstone. remove turns a
 * row into a timestamped tombstone. fetch returns rows or tombstones inside the Date/MaxDate
 * window, 100 at a time from Offset, and states reads the logs and counts back. Library entries
 * are keyed by their kind's key field, and only the user in c_email may change or delete one.
 */
final class J2mApi {
    static final List<String> TABLES = Arrays.asList("jobs", "tasks", "images", "videos", "points");
    private static final int PAGE = 100;
    /** Library kinds: path name, key field, project field. */
    private static final String[][] LIBRARY = {
            {"workspace", "c_uuid", "c_project"}, {"maplayer", "uuid", "project"},
            {"fieldporps", "i_uuid", "i_project"}, {"styleset", "s_uuid", "s_project"}};

    private static final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> rows = new HashMap<>();
    private static final Map<String, Map<String, Map<String, String>>> deleted = new HashMap<>();
    private static final Map<String, List<JSONObject>> changeLogs = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, JSONObject>> library = new HashMap<>();

    private J2mApi() {}

    static void init() throws Exception {
        rows.clear();
        deleted.clear();
        changeLogs.clear();
        library.clear();
        JSONObject lib = db.optJSONObject("library");
        for (String[] kind : LIBRARY) {
            library.put(kind[0], keyed(lib == null ? null : lib.optJSONArray(kind[0]), kind[1]));
        }
    }

    /** The library store of one kind (workspace, maplayer, fieldporps, styleset), keyed by its key field. */
    static LinkedHashMap<String, JSONObject> library(String kind) {
        return library.get(kind);
    }

    static JSONObject user(String email) {
        for (JSONObject u : objects(db.optJSONArray("users"))) {
            if (u.optString("name").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    static JSONObject project(String name) {
        for (JSONObject p : objects(db.optJSONArray("projects"))) {
            if (p.optString("rolename").equals(name)) return p;
        }
        throw new IllegalArgumentException("no project " + name);
    }

    /** The project if the user is one of its members, else null. */
    private static JSONObject member(String name, JSONObject u) {
        for (JSONObject p : objects(db.optJSONArray("projects"))) {
            if (p.optString("rolename").equals(name) && hasMember(p, u)) return p;
        }
        return null;
    }

    private static boolean hasMember(JSONObject p, JSONObject u) {
        for (String m : strings(p.optJSONArray("users"))) {
            if (m.equalsIgnoreCase(u.optString("name"))) return true;
        }
        return false;
    }

    private static boolean job2Map(JSONObject p) {
        return p.optString("license").trim().equals("j");
    }

    static LinkedHashMap<String, JSONObject> table(String project, String table) {
        return rows.computeIfAbsent(project, k -> new HashMap<>()).computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private static Map<String, String> tombstones(String project, String table) {
        return deleted.computeIfAbsent(project, k -> new HashMap<>()).computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private static String prefix(String table) {
        return table.substring(0, table.length() - 1);
    }

    private static JSONObject publicUser(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"name", "firstname", "lastname", "groupname", "organization", "enabled"}) {
            o.put(k, u.optString(k));
        }
        return o.put("admin", u.optBoolean("superuser") ? "Y" : "N");
    }

    static Resp handle(String name, Req r) throws Exception {
        if (name.equals("update")) return update(r);
        if (name.equals("download")) return bytes(files.get("update"), "application/vnd.android.package-archive");
        if (name.startsWith("files/")) return bytes(files.get(name.substring(6)), null);
        if (name.equals("files")) return bytes(files.get(mediaFile(r)), null);
        if (name.startsWith("mapfiles/")) return mapFile(name.substring(9));
        JSONObject u = r.user();
        if (u == null) return status(403);
        switch (name) {
            case "login":
                return login(u);
            case "project":
                return projectData(r, u);
            case "states":
                return states(r, u);
            case "core":
                return fetch(r, u);
            case "upload":
                return upload(r, u);
            case "fileupload":
                return fileUpload(r, u);
            case "mapforge":
                return maps();
            case "logex":
                record("logs", new JSONObject().put("user", u.optString("name")).put("text", r.text()));
                return status(200);
            case "workspace":
                if ("default".equals(r.h("Service"))) {
                    JSONObject p = member(r.h("Project"), u);
                    if (p == null) return status(403);
                    JSONObject ws = p.optJSONObject("default_workspace");
                    return ws == null ? status(204) : json(200, ws);
                }
                return library(LIBRARY[0], r, u);
            default:
                for (String[] kind : LIBRARY) {
                    if (kind[0].equals(name)) return library(kind, r, u);
                }
                return status(404);
        }
    }

    // ---------------------------------------------------------------- login and project data

    private static Resp login(JSONObject u) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : objects(db.optJSONArray("projects"))) {
            if (!hasMember(p, u)) continue;
            boolean admin = false;
            for (String a : strings(p.optJSONArray("admins"))) admin |= a.equalsIgnoreCase(u.optString("name"));
            list.add(new JSONObject().put("rolename", p.getString("rolename"))
                    .put("organization", p.optString("organization")).put("license", p.optString("license"))
                    .put("admin", admin ? "Y" : "N").put("modules", p.opt("modules") == null ? JSONObject.NULL : p.opt("modules")));
        }
        return list(list);
    }

    private static Resp projectData(Req r, JSONObject u) throws Exception {
        JSONObject p = member(r.h("Project"), u);
        if (p == null) return status(403);
        String service = String.valueOf(r.h("Service"));
        if (service.equals("users")) {
            List<JSONObject> list = new ArrayList<>();
            for (String m : strings(p.optJSONArray("users"))) {
                if (user(m) != null) list.add(publicUser(user(m)));
            }
            return json(200, new JSONArray(list));
        }
        if (service.equals("datasources") || service.equals("layers")) return list(objects(p.optJSONArray(service)));
        return status(404);
    }

    // ---------------------------------------------------------------- workspaces and library

    private static Resp library(String[] kind, Req r, JSONObject u) throws Exception {
        LinkedHashMap<String, JSONObject> store = library.get(kind[0]);
        String key = kind[1], projectField = kind[2], project = r.h("Project"), uuid = r.h("uuid");
        if (member(project, u) == null) return status(403);
        String me = u.optString("name");
        JSONObject row = uuid == null ? null : store.get(uuid);
        switch (String.valueOf(r.h("Service"))) {
            case "list": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : store.values()) {
                    boolean visible = o.optString(projectField).equals(project) && (o.optString("c_email").equalsIgnoreCase(me) || o.optBoolean("shared"));
                    if (visible && matches(kind[0], o, r)) list.add(visible(o));
                }
                return list(list);
            }
            case "existing":
                return row == null ? status(204) : json(200, visible(row));
            case "config":
            case "fieldprop":
            case "styleset":
                return row == null ? status(404) : json(200, visible(row));
            case "export": {
                JSONObject body = r.json();
                JSONObject old = store.get(body.optString(key));
                if (body.optString(key).isEmpty()) return status(400);
                if (old != null && !old.optString("c_email").equalsIgnoreCase(me)) return status(403);
                body.put("c_email", me).put("shared", body.optBoolean("shared"));
                if (!body.has(projectField)) body.put(projectField, project);
                store.put(body.getString(key), body);
                return status(200);
            }
            case "share":
                if (row == null) return status(404);
                if (!row.optString("c_email").equalsIgnoreCase(me)) return status(403);
                row.put("shared", "t".equals(r.h("share")));
                return status(200);
            case "rename": {
                JSONObject body = r.json();
                JSONObject target = store.get(body.optString(key));
                if (target == null) return status(404);
                if (!target.optString("c_email").equalsIgnoreCase(me)) return status(403);
                for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String k = it.next();
                    target.put(k, body.get(k));
                }
                if (body.has("description")) target.put("c_description", body.get("description"));
                return status(200);
            }
            case "delete":
                if (row == null) return status(404);
                if (!row.optString("c_email").equalsIgnoreCase(me)) return status(403);
                store.remove(uuid);
                return status(200);
            default:
                return status(404);
        }
    }

    /** List filters: field props by data type, stylesets by layer type and geometry type. */
    private static boolean matches(String kind, JSONObject o, Req r) {
        if (kind.equals("fieldporps") && r.h("datatype") != null) return o.optString("i_datatype").equals(r.h("datatype"));
        if (kind.equals("styleset")) {
            if (r.h("layertype") != null && !o.optString("s_layer_type").equals(r.h("layertype"))) return false;
            return r.h("geomtype") == null || o.optString("s_geom_type").replace("Multi", "").equals(r.h("geomtype"));
        }
        return true;
    }

    // ---------------------------------------------------------------- j2m sync

    private static Resp upload(Req r, JSONObject u) throws Exception {
        String project = r.h("Project");
        JSONObject p = member(project, u);
        if (p == null) return status(403);
        JSONObject body = r.json();
        for (String table : TABLES) {
            // Jobs and tasks are kept only for projects whose licence is "j".
            if (!job2Map(p) && (table.equals("jobs") || table.equals("tasks"))) continue;
            for (JSONObject o : objects(body.optJSONArray("insert_" + table))) store(project, table, o, u, true);
            for (JSONObject o : objects(body.optJSONArray("update_" + table))) store(project, table, o, u, false);
            for (JSONObject o : objects(body.optJSONArray("delete_" + table))) {
                remove(project, table, o.optString(prefix(table) + "_uuid"), u);
            }
        }
        return json(200, new JSONObject().put("date", now()));
    }

    /** Inserts or merges one row. Updates leave out unchanged links ("" job uuid, "nix" task uuid, "" file name). */
    static JSONObject store(String project, String table, JSONObject o, JSONObject u, boolean insert) throws Exception {
        String pre = prefix(table);
        String uuid = o.optString(pre + "_uuid");
        if (uuid.isEmpty()) return null;
        LinkedHashMap<String, JSONObject> t = table(project, table);
        JSONObject row = t.get(uuid);
        boolean isNew = row == null;
        if (isNew) row = new JSONObject();
        String oldJob = row.optString(pre + "_job_uuid", null);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.endsWith("_sync_status") || k.endsWith("_project") || k.contains("_orig_")) continue;
            String v = o.isNull(k) ? null : o.optString(k);
            if (!insert && !isNew) {
                if ((v == null || v.isEmpty()) && (k.endsWith("_job_uuid") || k.endsWith("_filename"))) continue;
                if ("nix".equals(v) && k.endsWith("_task_uuid")) continue;
                String old = row.isNull(k) ? null : row.optString(k, null);
                String c = column(pre, k);
                if (!Objects.equals(old, v)) log(table, uuid, c, shown(project, c, old), shown(project, c, v), u);
            }
            row.put(k, v == null ? JSONObject.NULL : v);
        }
        if (isNew) {
            if (row.optString(pre + "_created_by").isEmpty()) row.put(pre + "_created_by", u.optString("name"));
            log(table, uuid, "created", null, null, u);
            if (table.equals("tasks")) log("jobs", row.optString("task_job_uuid"), "task_created", row.optString("task_name"), null, u);
        } else if (table.equals("tasks") && oldJob != null && !oldJob.equals(row.optString("task_job_uuid"))) {
            String name = row.optString("task_name"), newJob = row.optString("task_job_uuid");
            log("jobs", oldJob, "task_moved_to", name, jobName(project, newJob), u);
            log("jobs", newJob, "task_moved_away", name, jobName(project, oldJob), u);
        }
        row.put(pre + "_updated_date", now());
        t.put(uuid, row);
        tombstones(project, table).remove(uuid);
        return row;
    }

    private static void remove(String project, String table, String uuid, JSONObject u) throws Exception {
        JSONObject row = table(project, table).remove(uuid);
        if (row == null) return;
        tombstones(project, table).put(uuid, now());
        log(table, uuid, "deleted", null, null, u);
        if (table.equals("tasks")) log("jobs", row.optString("task_job_uuid"), "task_deleted", row.optString("task_name"), null, u);
    }

    private static String jobName(String project, String jobUuid) {
        JSONObject job = table(project, "jobs").get(jobUuid);
        return job == null ? jobUuid : job.optString("job_name");
    }

    /** Change-log column names as the change log dialog knows them (job_responsibility -> responsible ...). */
    private static String column(String pre, String key) {
        String c = key.startsWith(pre + "_") ? key.substring(pre.length() + 1) : key;
        switch (c) {
            case "responsibility":
                return "responsible";
            case "point":
                // a job's point, a task's geometry; media and points by the full column name
                return pre.equals("job") ? "geom_pt" : pre.equals("task") ? "geom" : key;
            case "polygon":
                return "geom_po";
            case "job_uuid":
                return "job_changed";
            case "task_uuid":
                return "task_changed";
            default:
                return c;
        }
    }

    /** A logged value as the change log shows it: links by job or task name ("global_job" as it is), no task as null. */
    private static String shown(String project, String column, String value) {
        if (column.equals("task_changed") && (value == null || value.isEmpty())) return null;
        if (value == null) return null;
        if (column.equals("job_changed")) return jobName(project, value);
        if (!column.equals("task_changed")) return value;
        JSONObject task = table(project, "tasks").get(value);
        return task == null ? value : task.optString("task_name");
    }

    private static void log(String table, String uuid, String column, String val, String val1, JSONObject u) throws Exception {
        if (column.equals("updated_by") || column.equals("updated_date")) return;
        JSONObject e = new JSONObject().put("columnname", column).put("val", val == null ? "null" : val)
                .put("val1", val1 == null ? "null" : val1).put("user_name", u.optString("name"))
                .put("full_name", (u.optString("firstname") + " " + u.optString("lastname")).trim()).put("action_date", now());
        changeLogs.computeIfAbsent(prefix(table) + ":" + uuid, k -> new ArrayList<>()).add(e);
    }

    private static Resp fetch(Req r, JSONObject u) throws Exception {
        String project = r.h("Project"), table = String.valueOf(r.h("Service"));
        JSONObject p = member(project, u);
        if (p == null) return status(403);
        if (!TABLES.contains(table)) return status(404);
        if (!job2Map(p) && (table.equals("jobs") || table.equals("tasks"))) return status(204);
        String from = r.h("Date"), to = r.h("MaxDate"), pre = prefix(table);
        int offset = r.h("Offset") == null ? 0 : Integer.parseInt(r.h("Offset"));
        List<JSONObject> list = new ArrayList<>();
        if ("d".equals(r.h("Deleted"))) {
            for (Map.Entry<String, String> e : tombstones(project, table).entrySet()) {
                if (inWindow(e.getValue(), from, to)) list.add(new JSONObject().put(pre + "_uuid", e.getKey()));
            }
        } else {
            for (JSONObject row : table(project, table).values()) {
                if (inWindow(row.optString(pre + "_updated_date"), from, to)) list.add(visible(row));
            }
            list.sort(Comparator.comparing(o -> o.optString(pre + "_updated_date")));
        }
        return list(list.subList(Math.min(offset, list.size()), Math.min(offset + PAGE, list.size())));
    }

    /** Image and video files with their attributes; the reply carries the stored row with its link. */
    private static Resp fileUpload(Req r, JSONObject u) throws Exception {
        String project = r.h("Project"), kind = String.valueOf(r.h("Service"));
        if (member(project, u) == null) return status(403);
        if (!kind.equals("image") && !kind.equals("video")) return status(404);
        JSONObject attributes = null;
        String fileName = null;
        for (Object[] part : multipart(r)) {
            if (part[0].equals("attributes")) attributes = new JSONObject(new String((byte[]) part[2], StandardCharsets.UTF_8));
            else if (part[1] != null) files.put(project + "/" + part[1], (byte[]) part[2]);
            if (part[0].equals("FILE")) fileName = (String) part[1];
        }
        if (attributes == null || fileName == null) return status(400);
        // the app asks for a thumbnail by appending "&thumb=t" to the link
        attributes.put(kind + "_link", url("/Job2Map2021/files?file=" + URLEncoder.encode(project + "/" + fileName, "UTF-8")));
        JSONObject row = store(project, kind + "s", attributes, u, true);
        return row == null ? status(400) : json(200, visible(row));
    }

    /** The file a media link names ("project/name"); with thumb=t its thumbnail, uploaded as "project/thumb_name" (.mp4 as .jpg). */
    private static String mediaFile(Req r) {
        String file = String.valueOf(r.query.get("file"));
        if (!"t".equals(r.query.get("thumb"))) return file;
        int i = file.lastIndexOf('/') + 1;
        return file.substring(0, i) + "thumb_" + file.substring(i).replaceAll("\\.mp4$", ".jpg");
    }

    // ---------------------------------------------------------------- states and change logs

    private static Resp states(Req r, JSONObject u) throws Exception {
        String service = String.valueOf(r.h("Service"));
        if (service.equals("superuser")) {
            JSONArray list = new JSONArray();
            for (JSONObject o : objects(db.optJSONArray("users"))) {
                if (o.optBoolean("superuser")) list.put(new JSONObject().put("email", o.optString("name")));
            }
            return json(200, list);
        }
        if (Arrays.asList("job", "task", "image", "video", "point").contains(service)) {
            return list(changeLogs.getOrDefault(service + ":" + r.h("uuid"), new ArrayList<>()));
        }
        JSONObject p = member(r.h("Project"), u);
        if (p == null || !u.optBoolean("superuser")) return status(403);
        if (service.equals("superstateusers")) {
            List<JSONObject> list = new ArrayList<>();
            for (String m : strings(p.optJSONArray("users"))) {
                JSONObject o = user(m);
                if (o != null) list.add(publicUser(o).put("username", o.optString("name")));
            }
            return list(list);
        }
        if (!service.equals("superstates")) return status(404);
        JSONObject result = new JSONObject();
        String today = now().substring(0, 10);
        for (String table : TABLES) {
            String pre = prefix(table);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String k : new String[]{"total", "today", "yesterday", "week", "month"}) counts.put(k, 0);
            for (JSONObject row : table(p.getString("rolename"), table).values()) {
                if (r.h("user") != null && !row.optString(pre + "_created_by").equalsIgnoreCase(r.h("user"))) continue;
                String created = row.optString(pre + "_created_date", row.optString(pre + "_updated_date"));
                long age = days(created, today);
                counts.merge("total", 1, Integer::sum);
                if (created.length() >= 4) counts.merge(created.substring(0, 4), 1, Integer::sum);
                if (age == 0) counts.merge("today", 1, Integer::sum);
                if (age == 1) counts.merge("yesterday", 1, Integer::sum);
                if (age >= 0 && age < 7) counts.merge("week", 1, Integer::sum);
                if (age >= 0 && age < 30) counts.merge("month", 1, Integer::sum);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                list.put(new JSONObject().put("year", e.getKey()).put("count", String.valueOf(e.getValue())));
            }
            result.put(table, list);
        }
        return json(200, result);
    }

    private static long days(String date, String today) {
        try {
            return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(date.substring(0, 10)), java.time.LocalDate.parse(today));
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- maps, updates, manager

    private static Resp maps() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : objects(db.optJSONArray("maps"))) {
            byte[] file = files.get("maps/" + m.optString("name_ext"));
            list.put(copy(m).put("path4", url("/Job2Map2021/mapfiles/" + URLEncoder.encode(m.optString("name"), "UTF-8") + ".zip"))
                    .put("size", file == null ? -1 : file.length));
        }
        return json(200, list);
    }

    /** The map as a zip holding its .map file, built from the file the server holds. */
    private static Resp mapFile(String zipName) throws Exception {
        for (JSONObject m : objects(db.optJSONArray("maps"))) {
            byte[] file = files.get("maps/" + m.optString("name_ext"));
            if (!(m.optString("name") + ".zip").equals(zipName) || file == null) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(m.optString("name_ext")));
                zip.write(file);
                zip.closeEntry();
            }
            return bytes(out.toByteArray(), "application/zip");
        }
        return status(404);
    }

    private static Resp update(Req r) throws Exception {
        JSONObject update = db.getJSONObject("update");
        if ("cl".equals(r.h("Service"))) return json(200, update.optJSONArray("changelogs") == null ? new JSONArray() : update.optJSONArray("changelogs"));
        if ("version".equals(r.h("Service"))) {
            return json(200, new JSONObject().put("version", update.optString("version"))
                    .put("filename", update.optString("filename")).put("comment", update.optString("comment")));
        }
        return status(404);
    }

    /** User manager: full user list and user info (with password) for super users only. */
    static Resp manager(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null || !u.optBoolean("superuser")) return status(403);
        if ("fullUserList".equals(r.h("Service"))) {
            JSONArray list = new JSONArray();
            for (JSONObject o : objects(db.optJSONArray("users"))) list.put(publicUser(o));
            return json(200, list);
        }
        if ("userInfo".equals(r.h("Service"))) {
            JSONObject o = user(String.valueOf(r.h("Email")));
            if (o == null) return status(404);
            return json(200, new JSONObject().put("user", publicUser(o).put("password", "plain:" + o.optString("password"))));
        }
        return status(404);
    }
}
