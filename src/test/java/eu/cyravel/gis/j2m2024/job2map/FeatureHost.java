package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.ui.MapView;
import com.google.android.material.textfield.TextInputLayout;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.spatialite.database.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.TableView;

/**
 * The feature jobs' setting: Anna's project beispieltal_pro_werke gets, from the backend, a workspace holding
 * a spatialite file's tables "schacht" (points) and "flaeche" (polygons) on the device and the QGIS Server's
 * WFS layer "poi"; and the user's steps on the map and in dialogs.
 */
final class FeatureHost {

    static final String PROJECT = "beispieltal_pro_werke";
    static final String DB_FILE = "werke.sqlite";
    /** Where the spatialite rows lie (EPSG:3857, 14.5E 47.0N). */
    static final MapPos SCHACHT_1 = new MapPos(1614200, 5942100);
    static final MapPos SCHACHT_2 = new MapPos(1614600, 5942400);

    private FeatureHost() {}

    /** Each test as a new app process on a new device, with the backend replacement. */
    static void start() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    /** The device's spatialite file (its tables checked in the add-database dialog) and the project's default workspace on the backend (before login). */
    static QgisServer prepare() throws Exception {
        return prepare(false);
    }

    /** As prepare(); with usej2m the workspace also holds the Job2Map layers and has Job2Map on. */
    static QgisServer prepare(boolean usej2m) throws Exception {
        QgisServer qgis = QgisServer.start();
        File db = new File(JApplication.instance.getExternalDbDirectory(), DB_FILE);
        SQLiteDatabase d = ExternalDbHelper.getInstance(db.getAbsolutePath()).getDb();
        d.execSQL("CREATE TABLE schacht (id INTEGER PRIMARY KEY AUTOINCREMENT, bezeichnung TEXT, tiefe INTEGER)");
        query(d, "SELECT AddGeometryColumn('schacht', 'geom', 3857, 'POINT', 'XY')");
        d.execSQL("INSERT INTO schacht (bezeichnung, tiefe, geom) VALUES ('S1 Kirchplatz', 3, GeomFromText('POINT(1614200 5942100)', 3857))");
        d.execSQL("INSERT INTO schacht (bezeichnung, tiefe, geom) VALUES ('S2 Brunnengasse', 5, GeomFromText('POINT(1614600 5942400)', 3857))");
        d.execSQL("CREATE TABLE flaeche (id INTEGER PRIMARY KEY AUTOINCREMENT, bezeichnung TEXT, schacht_id INTEGER)");
        query(d, "SELECT AddGeometryColumn('flaeche', 'geom', 3857, 'POLYGON', 'XY')");

        JSONObject workspace = WorkspaceHelper.createWorkspace(usej2m, new JSONArray(), "server");
        JSONArray layers = workspace.getJSONArray("maplayers");
        // the spatialite layers as the add-database dialog makes them
        for (JOgcLayer l : dbLayers(db)) layers.put(l.getJsonObject());
        layers.put(wfsLayer(qgis.url()));
        // a shaft's areas: flaeche.schacht_id refers to schacht.id
        workspace.put("relations", new JSONArray().put(new JSONObject().put("uuid", "schacht-flaechen").put("name", "Flächen")
                .put("parent_layer", "schacht").put("parent_field", fieldUuid(layers, "schacht", "id"))
                .put("child_layer", "flaeche").put("child_field", fieldUuid(layers, "flaeche", "schacht_id"))));
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                if (projects.getJSONObject(i).getString("rolename").equals(PROJECT)) projects.getJSONObject(i).put("default_workspace", workspace);
            }
        }
        return qgis;
    }

    /** A feature's attributes on the QGIS Server (GetFeature as GeoJSON), or null. */
    static JSONObject wfsFeature(QgisServer qgis, String fid) throws Exception {
        JSONArray features = wfsFeatures(qgis, "&FEATUREID=" + fid);
        return features.length() == 0 ? null : features.getJSONObject(0).getJSONObject("properties");
    }

    /** The poi features on the QGIS Server (GeoJSON, lon/lat), with more GetFeature parameters. */
    static JSONArray wfsFeatures(QgisServer qgis, String parameters) throws Exception {
        java.net.URL url = new java.net.URL(qgis.url() + "?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=poi&OUTPUTFORMAT=application/json" + parameters);
        try (java.io.InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("features");
        }
    }

    /** The label-print module (lpc_print) for the project, with a label for the layer "schacht" (before login). */
    static void addLabelPrintModule() throws Exception {
        JSONObject print = new JSONObject().put("uuid", "schachtetikett").put("name", "Schachtetikett")
                .put("print", "^XA^FO50,50^FD__PLACEHOLDER__1__^FS^FO50,100^FDTiefe __PLACEHOLDER__2__ m^FS^XZ")
                .put("placeholders", new JSONArray()
                        .put(new JSONObject().put("name", "__PLACEHOLDER__1__").put("field", "bezeichnung"))
                        .put(new JSONObject().put("name", "__PLACEHOLDER__2__").put("field", "tiefe")));
        JSONObject config = new JSONObject().put("uuid", "schacht-etiketten").put("layer", "schacht")
                .put("menu", "Etikett drucken").put("tablemenu", "Etiketten drucken").put("prints", new JSONArray().put(print));
        JSONObject module = new JSONObject().put("category", "lpc_print").put("type", "lpc_print").put("name", "Etiketten")
                .put("layer", new JSONObject().put("configs", new JSONArray().put(config)));
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                if (projects.getJSONObject(i).getString("rolename").equals(PROJECT)) projects.getJSONObject(i).getJSONArray("modules").put(module);
            }
        }
    }

    /** A photo of the feature (object id "layer id") that Anna took on another device: uploaded to the backend (before login). */
    static void seedImage(String objectId, String fileName) throws Exception {
        MapPos p = new MapPos(SCHACHT_1.getX() + 2000, SCHACHT_1.getY());
        JSONObject attributes = new JSONObject().put("image_uuid", "bild-" + fileName).put("image_job_uuid", "global_job").put("image_task_uuid", "")
                .put("image_category", "Foto").put("image_object_id", objectId).put("image_info", "").put("image_level", "0")
                .put("image_rotation", "0").put("image_filename", fileName).put("image_mimetype", "image/jpeg")
                .put("image_created_by", AppHost.ANNA).put("image_created_date", "2024-05-02 13:00:00+02:00")
                .put("image_point", "POINT(" + p.getX() + " " + p.getY() + ")");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 90);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        String boundary = "----bild" + System.nanoTime();
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(BackendServer.url() + "/upload/fileupload").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Project", PROJECT);
        con.setRequestProperty("Service", "image");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (AppHost.ANNA + ":" + AppHost.ANNA_PW).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (java.io.OutputStream out = con.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attributes\"\r\n\r\n" + attributes
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"" + fileName
                    + "\"\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.write(jpeg.toByteArray());
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        assertTrue(con.getResponseCode() == 200);
    }

    private static String fieldUuid(JSONArray layers, String layer, String field) throws Exception {
        for (int i = 0; i < layers.length(); i++) {
            if (!layers.getJSONObject(i).optString("l_uuid").equals(layer)) continue;
            JSONArray fields = layers.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                if (fields.getJSONObject(j).getString("vf_c_name").equals(field)) return fields.getJSONObject(j).getString("vf_c_uuid");
            }
        }
        throw new AssertionError("no field " + layer + "." + field);
    }

    private static List<JOgcLayer> dbLayers(File db) throws Exception {
        ExternalDbHelper h = ExternalDbHelper.getInstance(db.getAbsolutePath());
        List<JOgcLayer> list = new ArrayList<>();
        for (Object o : (List<?>) h.getLayerList().getResultObject()) {
            JOgcLayer l = (JOgcLayer) o;
            if (!l.getLayerName().equals("schacht") && !l.getLayerName().equals("flaeche")) continue;
            assertTrue(h.addFieldsAndStyle(l));
            l.getJsonObject().put("l_uuid", l.getLayerName()).put("srs", Integer.parseInt(l.getSrid()));
            list.add(l);
        }
        return list;
    }

    /** The WFS layer "poi" as the add-WFS dialog describes a layer of a WFS 1.1.0 server. */
    private static JSONObject wfsLayer(String url) throws Exception {
        JSONArray fields = new JSONArray()
                .put(field("fid", 2, true))
                .put(field("name", 1, false))
                .put(field("height", 2, false));
        JSONObject style = WorkspaceHelper.getStyle("Default", "Point", null, 0xffff0000, null, 1000, true, false);
        return new JSONObject().put("l_uuid", "poi").put("l_name", "poi").put("l_legend_name", "poi").put("l_ds_type", "WFS")
                .put("l_url", url).put("l_auth_mode", "n").put("l_vecotr", true).put("l_query", true).put("l_delete", true)
                .put("l_deactive", true).put("l_active", true).put("l_visible", true).put("l_wfs_version", "1.1.0")
                .put("l_namespace", "http://www.qgis.org/gml").put("l_wfs_layer_name", "poi").put("l_wfs_layer_type", "qgs:poiType")
                .put("l_geom_column", "geometry").put("l_geom_type", "Point").put("l_geom_notnull", false).put("l_req_object", true)
                .put("l_display_fields", new JSONArray().put(new JSONObject().put("name", "name").put("orderid", 1)))
                .put("l_sort_fields", new JSONArray().put(new JSONObject().put("name", "name").put("order", "A").put("orderid", 1)))
                .put("fields", fields)
                .put("styleset", new JSONObject().put("vs_styleset_uuid", "poi-style").put("vs_styleset_name", "Default")
                        .put("styles", new JSONArray().put(style)));
    }

    private static JSONObject field(String name, int type, boolean pk) throws Exception {
        return new JSONObject().put("vf_c_uuid", "poi-" + name).put("vf_c_name", name).put("vf_c_alias", name)
                .put("vf_c_data_type", type).put("vf_c_not_null", pk).put("vf_pk", pk).put("vf_edit", !pk).put("vf_cit", 1)
                .put("vf_dateformat", "yyyy-MM-dd HH:mm:ss").put("vf_checked_v", "true").put("vf_unchecked_v", "false")
                .put("vf_picklist", new JSONArray());
    }

    /** The sizes ("width x height") of the pictures on a PDF's first page. */
    static List<String> pdfImages(File pdf) throws Exception {
        List<String> sizes = new ArrayList<>();
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (PdfName name : xobjects == null ? java.util.Set.<PdfName>of() : xobjects.getKeys()) {
            PdfDictionary x = (PdfDictionary) PdfReader.getPdfObject(xobjects.get(name));
            if (PdfName.IMAGE.equals(x.get(PdfName.SUBTYPE))) sizes.add(x.get(PdfName.WIDTH) + "x" + x.get(PdfName.HEIGHT));
        }
        reader.close();
        return sizes;
    }

    /** The text of a PDF's first page. */
    static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        return text;
    }

    static void query(SQLiteDatabase d, String sql) {
        Cursor c = d.rawQuery(sql, null);
        c.moveToNext();
        c.close();
    }

    /** An SQL statement on the device's spatialite file. */
    static void execute(String sql, Object... args) {
        ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), DB_FILE).getAbsolutePath()).getDb().execSQL(sql, args);
    }

    /** Rows of an SQL query on the device's spatialite file, each as its columns' text. */
    static List<List<String>> rows(String sql, String... args) {
        SQLiteDatabase d = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), DB_FILE).getAbsolutePath()).getDb();
        List<List<String>> rows = new ArrayList<>();
        Cursor c = d.rawQuery(sql, args);
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
            rows.add(row);
        }
        c.close();
        return rows;
    }

    // ---------------------------------------------------------------- the user's steps

    /** Anna logs in; returns the map once its layers are on it. */
    static MapFragment login() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.ANNA, AppHost.ANNA_PW);
        AppHost.waitFor(() -> map.getMapModel().getEditLayer() != null
                && mapView(map).getLayers().getAll().contains(map.getMapModel().getEditLayer()), 30000);
        return map;
    }

    static MapView mapView(MapFragment map) {
        return map.getView().findViewById(R.id.myMapView);
    }

    /** Centres the map on the position at the zoom, as the user pans and zooms. */
    static void look(MapFragment map, MapPos pos, float zoom) {
        MapView v = mapView(map);
        v.setZoom(zoom, 0);
        v.setFocusPos(pos, 0);
        AppHost.waitFor(() -> true, 0);
    }

    /** A finger tap on the map at the map position. */
    static void tap(MapFragment map, MapPos pos) {
        MapView v = mapView(map);
        ScreenPos s = v.mapToScreen(pos);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getX(), s.getY(), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s.getX(), s.getY(), 0));
        AppHost.waitFor(() -> true, 0);
    }

    /** A finger drag on the map from one map position to another. */
    static void drag(MapFragment map, MapPos from, MapPos to) {
        MapView v = mapView(map);
        ScreenPos a = v.mapToScreen(from), b = v.mapToScreen(to);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getX(), a.getY(), 0));
        for (int i = 1; i <= 5; i++) {
            float f = i / 5f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    a.getX() + (b.getX() - a.getX()) * f, a.getY() + (b.getY() - a.getY()) * f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, b.getX(), b.getY(), 0));
        AppHost.waitFor(() -> true, 0);
    }

    /** Taps the entry with the title in the popup menu showing last. */
    static void popupItem(String title) {
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (String.valueOf(m.getItem(i).getTitle()).equals(title)) {
                click(m.getItem(i));
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /** A tap on a popup menu entry (the entry's own click listener, as the popup runs it). */
    static void click(MenuItem item) {
        try {
            java.lang.reflect.Method invoke = item.getClass().getMethod("invoke");
            invoke.setAccessible(true);
            assertTrue((Boolean) invoke.invoke(item));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The edit toolbar's menu, once it shows. */
    static Menu editMenu(MapFragment map) {
        View toolbar = map.getView().findViewById(R.id.toolbar_edit);
        AppHost.waitFor(toolbar::isShown, 20000);
        return ((ActionMenuView) toolbar.findViewById(R.id.actionMenu_edit)).getMenu();
    }

    /** The edit field with the title in an edit dialog. */
    static JEditText input(Fragment dialog, String title) {
        for (JEditText e : views(dialog.getView(), JEditText.class)) {
            for (TextInputLayout t : views(e, TextInputLayout.class)) {
                if (title.contentEquals(t.getHint())) return e;
            }
        }
        throw new AssertionError("no field " + title);
    }

    /** Opens the layer tree, picks the layer in its table-layer spinner and taps the spinner's menu item. */
    static void layerTool(MapFragment map, String layerUuid, int itemId) {
        map.getView().findViewById(R.id.bt_layers).performClick();
        LayerTreeDialog tree = shown(map, LayerTreeDialog.class);
        JSpinner tables = tree.getView().findViewById(R.id.sp_tables);
        for (JSpinnerItem<JMapLayer> item : map.getMapModel().getTableLayerList()) {
            if (item.getContent().getUuid().equals(layerUuid)) tables.setSelectedObject(item);
        }
        itemOf(tables, itemId);
    }

    /** Taps the item with the id in whichever action menu under the view holds it. */
    static void itemOf(View root, int itemId) {
        for (ActionMenuView amv : views(root, ActionMenuView.class)) {
            if (amv.getMenu().findItem(itemId) != null) {
                assertTrue(amv.getMenu().performIdentifierAction(itemId, 0));
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + root.getResources().getResourceEntryName(itemId));
    }

    /** Picks the entry with the text in a spinner. */
    static void pick(JSpinner spinner, String text) {
        JSpinnerAdapter<?> adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (text.contentEquals(adapter.getItem(i).getText())) {
                spinner.setSelectedObject(adapter.getItem(i));
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** The cells of a table dialog's table, by their text. */
    static View cell(Fragment table, String text) {
        TableView tv = table.getView().findViewById(R.id.table_view);
        tv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        tv.layout(0, 0, 1080, 1800);
        for (View c : views(tv, View.class)) {
            if (c.getId() == R.id.cell_container && text.contentEquals(((TextView) c.findViewById(R.id.cell_data)).getText())) return c;
        }
        return null;
    }

    /** The texts of a column of a table dialog's table, top down. */
    static List<String> column(Fragment table, int column) {
        TableView tv = table.getView().findViewById(R.id.table_view);
        List<String> texts = new ArrayList<>();
        for (View c : views(tv, View.class)) {
            if (c.getId() == R.id.cell_container) texts.add(String.valueOf(((TextView) c.findViewById(R.id.cell_data)).getText()));
        }
        int columns = texts.size() / Math.max(1, rowCount(tv));
        List<String> out = new ArrayList<>();
        for (int i = column; i < texts.size(); i += columns) out.add(texts.get(i));
        return out;
    }

    private static int rowCount(TableView tv) {
        int n = 0;
        for (View c : views(tv, TextView.class)) if (c.getId() == R.id.row_header_textview) n++;
        return n;
    }

    /** The row at the position of a list, laid out as the screen shows it, or null. */
    static View row(RecyclerView list, int position) {
        if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) return null;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** The row of a list whose text holds the given text. */
    static View text(RecyclerView list, String part) {
        for (int i = 0; row(list, i) != null; i++) {
            for (TextView t : views(row(list, i), TextView.class)) {
                if (String.valueOf(t.getText()).contains(part)) return row(list, i);
            }
        }
        throw new AssertionError("no row with " + part);
    }

    /** The poi layer's attribute table (layer tree), then a row's info (two taps on the row). */
    static ElementInfoDialog wfsInfo(MapFragment map, String name) {
        layerTool(map, "poi", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        AppHost.waitFor(() -> cell(table, name) != null, 20000);
        cell(table, name).performClick();
        cell(table, name).performClick();
        return shown(map, ElementInfoDialog.class);
    }

    /** A tap on shaft S1 on the map; its info, which shows the shaft's name and depth. */
    static ElementInfoDialog schacht1Info(MapFragment map) {
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        List<String> texts = new ArrayList<>();
        for (JTextView t : views(info.getView(), JTextView.class)) texts.add(t.getText());
        assertTrue(texts.toString(), texts.containsAll(List.of("S1 Kirchplatz", "3")));
        return info;
    }

    /** The map at the position, the new-feature button, the layer's entry, a geometry added at the centre and done: the new feature's edit form. */
    static ElementEditDialog newFeatureForm(MapFragment map, MapPos pos, String layer) {
        look(map, pos, 16);
        map.getView().findViewById(R.id.bt_new_feature).performClick();
        popupItem(layer);
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_done, 0));
        return shown(map, ElementEditDialog.class);
    }

    /** Taps the drawer entry with the given id (inside its group). */
    static void drawer(MapFragment map, int menuId) throws Exception {
        ListView lv = map.getView().getRootView().findViewById(R.id.lv_menu);
        ListAdapter adapter = lv.getAdapter();
        java.lang.reflect.Method child = adapter.getClass().getMethod("getChildItem", int.class, int.class);
        child.setAccessible(true);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            ViewGroup children = row.findViewById(R.id.ll_children);
            for (int j = 0; children != null && j < children.getChildCount(); j++) {
                if (((MenuModel) child.invoke(adapter, i, j)).menuId == menuId) {
                    children.getChildAt(j).findViewById(R.id.ll_child).performClick();
                    AppHost.waitFor(() -> true, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + menuId);
    }

    /** A meter reminder without a position opens the map (the dialogs give way); the settings from the drawer, then back to the map, which builds its dialogs' views again. */
    static void settingsAfterAReminder(MapFragment map) throws Exception {
        Intent reminder = new Intent("eu.cyravel.gis.j2m2024.job2map.utils.JAlarmReceiver")
                .putExtra("ZT_DATA", "{\"name\":\"Berger Anna\",\"geom\":\"\"}").putExtra("TOPIC", "ZT");
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(map.requireActivity(), reminder);
        drawer(map, 8);
        map.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        AppHost.waitFor(() -> map.getView() != null, 20000);
    }

    /** Waits until a dialog of the class is showing (in the map's or the activity's fragments) and returns it. */
    static <T extends Fragment> T shown(MapFragment map, Class<T> type) {
        Object[] found = new Object[1];
        try {
            AppHost.waitFor(() -> (found[0] = find(map, type)) != null, 30000);
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), e);
        }
        return type.cast(found[0]);
    }

    static <T extends Fragment> T find(MapFragment map, Class<T> type) {
        for (FragmentManager fm : new FragmentManager[]{map.getChildFragmentManager(), map.requireActivity().getSupportFragmentManager()}) {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isResumed() && !loading(f.getView())) return type.cast(f);
            }
        }
        return null;
    }

    static boolean loading(View root) {
        View l = root.findViewById(R.id.loading_view);
        return l != null && l.getVisibility() == View.VISIBLE;
    }

    /** Taps the item with the title in the dialog's action menu. */
    static void menu(Fragment dialog, String title) {
        Menu m = ((ActionMenuView) dialog.getView().findViewById(R.id.actionMenu)).getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (title.contentEquals(m.getItem(i).getTitle()) && m.getItem(i).isVisible()) {
                assertTrue(((androidx.appcompat.view.menu.MenuBuilder) m).performItemAction(m.getItem(i), 0));
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps an item of the dialog's action menu (it must be shown and enabled). */
    static void menu(Fragment dialog, int itemId) {
        ActionMenuView amv = dialog.getView().findViewById(R.id.actionMenu);
        assertNotNull("action menu", amv);
        MenuItem item = amv.getMenu().findItem(itemId);
        assertTrue("menu item shown " + dialog.getResources().getResourceEntryName(itemId), item != null && item.isVisible());
        assertTrue("menu item " + dialog.getResources().getResourceEntryName(itemId), amv.getMenu().performIdentifierAction(itemId, 0));
        AppHost.waitFor(() -> true, 0);
    }

    /** Taps the filter button and returns its popup menu. */
    static Menu filterMenu(MapFragment map) {
        map.getView().findViewById(R.id.bt_filter).performClick();
        AppHost.waitFor(() -> true, 0);
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** The back key on a dialog. */
    static void back(DialogFragment dialog) {
        dialog.getDialog().onBackPressed();
        AppHost.waitFor(() -> true, 0);
    }

    /** The views of a class under a view, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) list.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return list;
    }
}
