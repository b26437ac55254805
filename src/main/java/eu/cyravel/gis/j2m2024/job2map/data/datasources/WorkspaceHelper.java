/*
 * Builds the JSON workspace descriptions the app starts from, either from workspace text supplied
 * by a server or as a built-in default. The server path parses that text and stamps the device
 * UUID into it. The default path writes the version, the device UUID, the usej2m flag and the
 * caller's base layers, then the layer groups and seven map layers: location, tasks, images,
 * videos, points, job points and job polygons. Each map layer carries a styleset whose styles come
 * from getStyle. Group UUIDs are generated on each call and copied into the l_group of their
 * layers, so a group and its layers must be built in the same call. Legend names are read through
 * JApplication.instance, which must be set before the default workspace is built.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.graphics.Color;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton holds only the isLoaded flag; createWorkspace and getStyle are static
 * and need no instance.
 */
public class WorkspaceHelper {
    /**
     * Same text as the key under which the default workspace stores its usej2m flag, so readers of
     * a workspace can look the flag up through this constant.
     */
    public static final String USE_JOB_2_MAP = "usej2m";

    /**
     * Final and set to false in the constructor, so it stays false for the singleton's lifetime.
     */
    private final boolean isLoaded;

    /**
     * Volatile and written only inside the synchronized getInstance, so the created instance is
     * visible to every thread that reads it afterwards.
     */
    private static volatile WorkspaceHelper instance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private WorkspaceHelper() {
        isLoaded = false;
    }

    /**
     * The whole method is synchronized, so two threads calling it at once cannot create two
     * instances; the instance is created on the first call and the same object is returned from
     * then on.
     */
    public static synchronized WorkspaceHelper getInstance() {
        if (instance == null) instance = new WorkspaceHelper();

        return instance;
    }

    /**
     * Turns the server's workspace text into a JSONObject for this device, and returns null when
     * there is nothing to parse or the text is not a JSON object.
     */
    public static JSONObject createWorkspace(String serverWorkspace, String uuidDevice) {
        // Null and empty text are rejected before parsing, so callers get null for both without a
        // JSONException being raised.
        if ((serverWorkspace == null) || (serverWorkspace.isEmpty())) return null;

        try {
            // Throws JSONException when the text is not a valid JSON object, for example a JSON
            // array or plain text, which sends control to the catch below.
            JSONObject jsonWorkspace = new JSONObject(serverWorkspace);
            // Tags the parsed workspace with the caller's device UUID under the same uuid key the
            // default workspace uses.
            JSONHelper.setString(jsonWorkspace, "uuid", uuidDevice);

            return jsonWorkspace;
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the default workspace. The job group entry is added only when usej2m is true, but the
     * task, job point and job polygon layers are always created and point at whatever
     * strJobGroupUUID holds. The media group is always added, and every style is made by getStyle
     * with a fresh vs_uuid, so two calls never produce identical workspaces.
     */
    public static JSONObject createWorkspace(boolean usej2m, JSONArray baselayers, String uuidDevice) {
        JSONObject jsonWorkspace = new JSONObject();

        JSONHelper.setString(jsonWorkspace, "version", "2.0.5");
        JSONHelper.setString(jsonWorkspace, "uuid", uuidDevice);
        JSONHelper.setBoolean(jsonWorkspace, "usej2m", usej2m);
        // The caller's array is stored as the baselayers entry; the method adds nothing to it.
        JSONHelper.setJSONArray(jsonWorkspace, "baselayers", baselayers);

        JSONArray jsonLayerGroups = new JSONArray();

        // The map layers are numbered from here; the job group shifts them by one
        int orderID = 1000;

        // Stays at its initial value when usej2m is false, and the task and job layers still copy
        // it into l_group; in that case no entry in layer_groups carries it.
        String strJobGroupUUID = "";
        if (usej2m) {
            // A random UUID per call, so the job group and its layers are linked only within this
            // one workspace.
            strJobGroupUUID = UUID.randomUUID().toString();
            // With usej2m the group takes 1001 and the map layers count on from that value;
            // without it the map layers start at 1000.
            orderID += 1;

            JSONObject jsonLayerGroup = new JSONObject();
            JSONHelper.setString(jsonLayerGroup, "l_uuid", strJobGroupUUID);
            JSONHelper.setString(jsonLayerGroup, "l_uuid", strJobGroupUUID);
            JSONHelper.setString(jsonLayerGroup, "l_legend_name", JApplication.instance.getString(R.string.n_job));
            JSONHelper.setBoolean(jsonLayerGroup, "l_visible", true);
            JSONHelper.setBoolean(jsonLayerGroup, "l_delete", false);
            JSONHelper.setInteger(jsonLayerGroup, "l_order_id", orderID);
            jsonLayerGroups.put(jsonLayerGroup);
        }

        // The media group is created unconditionally; the image and video layers copy this UUID
        // into their l_group.
        String strMediaGroupUUID = UUID.randomUUID().toString();
        JSONObject jsonLayerGroup = new JSONObject();
        JSONHelper.setString(jsonLayerGroup, "l_uuid", strMediaGroupUUID);
        JSONHelper.setString(jsonLayerGroup, "l_legend_name", JApplication.instance.getString(R.string.g_n_multimedia));
        JSONHelper.setBoolean(jsonLayerGroup, "l_visible", true);
        JSONHelper.setBoolean(jsonLayerGroup, "l_delete", false);
        // Fixed at 1002 rather than taken from orderID, so the media group's order does not move
        // with usej2m.
        JSONHelper.setInteger(jsonLayerGroup, "l_order_id", 1002);
        jsonLayerGroups.put(jsonLayerGroup);

        // Both groups are stored before any map layer is built; the layers refer to the groups
        // only through the UUID strings held in the local variables.
        JSONHelper.setJSONArray(jsonWorkspace, "layer_groups", jsonLayerGroups);

        JSONArray jsonMapLayers = new JSONArray();
        JSONObject jsonMapLayer = new JSONObject();

        // MY_LOCATION has no l_group, so it sits outside both groups; POINT below is built the
        // same way.
        JSONHelper.setString(jsonMapLayer, "l_uuid", "MY_LOCATION");
        JSONHelper.setString(jsonMapLayer, "l_name", "mylocation");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_location));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "LOC");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_query", false);
        // Unlike every other layer here, the location layer has l_deactive false and l_query
        // false.
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        // Each layer takes the current orderID and then advances it by one. With usej2m the
        // sequence runs 1001 for location, 1002 tasks, 1003 images, 1004 videos, 1005 points, 1006
        // job points and 1007 job polygons; without it the same layers get 1000 to 1006.
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);
        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        JSONObject jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "MY_LOCATION");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        JSONArray jsonStyles = new JSONArray();
        // Single default style with filter null, so getStyle leaves vs_filter out; the yellow
        // colour and GPS icon apply to every location feature.
        jsonStyles.put(getStyle("Default", "Point", "j2m_symbols/time_location/icon-gpson.png", Color.YELLOW, null, 1000, false, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        // jsonMapLayer and the style, display and sort variables are reassigned for each layer, so
        // each layer gets objects of its own rather than sharing them with the previous layer.
        jsonMapLayer = new JSONObject();

        // Joins the task layer to the job group, or to no listed group when usej2m is false.
        JSONHelper.setString(jsonMapLayer, "l_group", strJobGroupUUID);
        JSONHelper.setString(jsonMapLayer, "l_uuid", "TASK");
        JSONHelper.setString(jsonMapLayer, "l_name", "tasks");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_tasks));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "TSK");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setBoolean(jsonMapLayer, "l_query", true);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        // The display field and the sort field both name task_uuid; the sort field's order is set
        // to A.
        JSONObject jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "task_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        JSONArray jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        JSONObject jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "task_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        JSONArray jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        // l_geom_column names the column that holds each task's location; the other layers follow
        // the same pattern with image_point, video_point, point_point, job_point and job_polygon.
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "task_point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "TASKS");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // One style per task_priority value from 0 to 4. vs_order_id runs the other way, from 1005
        // for priority 0 down to 1001 for priority 4.
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_closed_priority), "Point", "j2m_symbols/standard/square.png", Color.BLUE, "\"task_priority\" = 0", 1005, false, false));
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_low_priority), "Point", "j2m_symbols/standard/square.png", Color.YELLOW, "\"task_priority\" = 1", 1004, false, false));
        // The normal-priority style (task_priority 2) is the only task style passed elseStyle
        // true.
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_normal_priority), "Point", "j2m_symbols/standard/square.png", Color.GREEN, "\"task_priority\" = 2", 1003, true, false));
        // Color.rgb(255, 165, 0) is an opaque colour with red 255, green 165 and blue 0; the other
        // task styles use Android's named colour constants.
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_high_priority), "Point", "j2m_symbols/standard/square.png", Color.rgb(255, 165, 0), "\"task_priority\" = 3", 1002, false, false));
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_danger_priority), "Point", "j2m_symbols/standard/square.png", Color.RED, "\"task_priority\" = 4", 1001, false, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        jsonMapLayer = new JSONObject();

        // Image and video layers both join the media group, whose UUID always exists.
        JSONHelper.setString(jsonMapLayer, "l_group", strMediaGroupUUID);
        JSONHelper.setString(jsonMapLayer, "l_uuid", "IMAGE");
        JSONHelper.setString(jsonMapLayer, "l_name", "images");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_images));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "IMG");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setBoolean(jsonMapLayer, "l_query", true);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "image_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "image_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "image_point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "IMAGE");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // The one image style has no filter and elseStyle true, and passes an image file as its
        // symbol in place of the standard circle.
        jsonStyles.put(getStyle("Default", "Point", "j2m_image_symbol/image_icon.jpg", Color.BLUE, null, 1000, true, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        jsonMapLayer = new JSONObject();

        JSONHelper.setString(jsonMapLayer, "l_group", strMediaGroupUUID);
        JSONHelper.setString(jsonMapLayer, "l_uuid", "VIDEO");
        JSONHelper.setString(jsonMapLayer, "l_name", "videos");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_videos));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "VID");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setBoolean(jsonMapLayer, "l_query", true);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "video_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "video_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "video_point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "VIDEO");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // Same single-style pattern as the image layer, with a video icon and cyan colour.
        jsonStyles.put(getStyle("Default", "Point", "j2m_symbols/multimedia/icon-video.png", Color.CYAN, null, 1000, true, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        jsonMapLayer = new JSONObject();

        // The points layer has no l_group and so belongs to neither group.
        JSONHelper.setString(jsonMapLayer, "l_uuid", "POINT");
        JSONHelper.setString(jsonMapLayer, "l_name", "points");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_points));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "PT");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setBoolean(jsonMapLayer, "l_query", true);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "point_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "point_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "point_point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "POINTS");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // Passing the circle path here gives the same symbol getStyle would pick for a null symbol
        // on a Point layer.
        jsonStyles.put(getStyle("Default", "Point", "j2m_symbols/standard/circle.png", Color.DKGRAY, null, 1000, true, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        jsonMapLayer = new JSONObject();

        // Job points and job polygons both join the job group and share l_name jobs; they are told
        // apart by l_uuid, l_ds_type and geometry.
        JSONHelper.setString(jsonMapLayer, "l_group", strJobGroupUUID);
        JSONHelper.setString(jsonMapLayer, "l_uuid", "JOB_POINT");
        JSONHelper.setString(jsonMapLayer, "l_name", "jobs");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_job_points));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "JPT");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        JSONHelper.setBoolean(jsonMapLayer, "l_query", true);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "job_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "job_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Point");
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "job_point");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "JOB_POINT");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // job_priority 1 gets vs_order_id 1000 and is the else style; job_priority 0 gets 1001.
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_open_priority), "Point", "j2m_symbols/standard/circle.png", Color.GREEN, "\"job_priority\" = 1", 1000, true, false));
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_closed_priority), "Point", "j2m_symbols/standard/circle.png", Color.BLUE, "\"job_priority\" = 0", 1001, false, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        jsonMapLayer = new JSONObject();

        JSONHelper.setString(jsonMapLayer, "l_group", strJobGroupUUID);
        JSONHelper.setString(jsonMapLayer, "l_uuid", "JOB_POLYGON");
        // Shares l_name with the job point layer, while l_geom_column points at the job_polygon
        // column instead of job_point.
        JSONHelper.setString(jsonMapLayer, "l_name", "jobs");
        JSONHelper.setString(jsonMapLayer, "l_legend_name", JApplication.instance.getString(R.string.l_n_job_areas));
        JSONHelper.setString(jsonMapLayer, "l_ds_type", "JPO");
        JSONHelper.setBoolean(jsonMapLayer, "l_delete", false);
        JSONHelper.setBoolean(jsonMapLayer, "l_deactive", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_visible", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_active", true);
        JSONHelper.setBoolean(jsonMapLayer, "l_ex_store", false);
        JSONHelper.setInteger(jsonMapLayer, "l_order_id", orderID);
        orderID += 1;
        // The job polygon layer has l_query false, unlike the task, image, video, point and job
        // point layers.
        JSONHelper.setBoolean(jsonMapLayer, "l_query", false);
        JSONHelper.setFloat(jsonMapLayer, "l_opacity", 1);

        jsonDisplayField = new JSONObject();
        JSONHelper.setString(jsonDisplayField, "name", "job_uuid");
        JSONHelper.setInteger(jsonDisplayField, "orderid", 1);

        jsonDisplayFields = new JSONArray();
        jsonDisplayFields.put(jsonDisplayField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_display_fields", jsonDisplayFields);

        jsonSortField = new JSONObject();
        JSONHelper.setString(jsonSortField, "name", "job_uuid");
        JSONHelper.setString(jsonSortField, "order", "A");
        JSONHelper.setInteger(jsonSortField, "orderid", 1);

        jsonSortFields = new JSONArray();
        jsonSortFields.put(jsonSortField);
        JSONHelper.setJSONArray(jsonMapLayer, "l_sort_fields", jsonSortFields);

        // The only Polygon layer, so its styles get a line width and fill colour from getStyle
        // instead of a size and symbol.
        JSONHelper.setString(jsonMapLayer, "l_geom_type", "Polygon");
        JSONHelper.setString(jsonMapLayer, "l_geom_column", "job_polygon");
        JSONHelper.setInteger(jsonMapLayer, "l_range_start", 0);
        JSONHelper.setInteger(jsonMapLayer, "l_range_end", 24);

        jsonStyleset = new JSONObject();
        JSONHelper.setString(jsonStyleset, "vs_styleset_uuid", "JOB_POLYGON");
        JSONHelper.setString(jsonStyleset, "vs_styleset_name", "Default");

        jsonStyles = new JSONArray();
        // Symbol is null here, but getStyle only uses it for Point geometry, so polygon styles
        // carry no vs_symbol. Open polygons get order 1002 and closed ones 1003.
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_open_priority), "Polygon", null, Color.GREEN, "\"job_priority\" = 1", 1002, true, false));
        jsonStyles.put(getStyle(JApplication.instance.getString(R.string.sp_i_closed_priority), "Polygon", null, Color.BLUE, "\"job_priority\" = 0", 1003, false, false));
        JSONHelper.setJSONArray(jsonStyleset, "styles", jsonStyles);
        JSONHelper.setJSONObject(jsonMapLayer, "styleset", jsonStyleset);

        jsonMapLayers.put(jsonMapLayer);

        // The map layers are stored last, after all seven have been appended in the order that
        // matches their l_order_id values.
        JSONHelper.setJSONArray(jsonWorkspace, "maplayers", jsonMapLayers);

        return jsonWorkspace;
    }

    /**
     * Builds one style object. Every style is visible and gets a fresh random vs_uuid. Point
     * geometry adds a size of 20 and a symbol path, anything else gets a width of 5, and Polygon
     * additionally gets a fill colour of 0. Matching is by substring, so a geometry name that
     * contains Point or Polygon counts as that type.
     */
    public static JSONObject getStyle(String name, String geometryType, String symbol, int color, String strFilter, int orderID, boolean elseStyle, boolean deleteAble) {
        JSONObject jsonStyle = new JSONObject();

        try {
            // A new UUID is generated on each call, so even two styles built from identical
            // arguments get different vs_uuid values.
            jsonStyle.put("vs_uuid", UUID.randomUUID());
            jsonStyle.put("vs_name", name);
            jsonStyle.put("vs_elsestyle", elseStyle);
            jsonStyle.put("vs_visible", true);
            jsonStyle.put("vs_deleteable", deleteAble);
            jsonStyle.put("vs_order_id", orderID);
            // The colour is stored as Android's packed ARGB int, for example Color.BLUE or
            // Color.rgb(...), not as a string.
            jsonStyle.put("vs_color", color);
            // JSONObject.put with a null value removes the key, so styles built without a filter
            // have no vs_filter entry at all.
            jsonStyle.put("vs_filter", strFilter);

            // A null geometryType throws NullPointerException here; the catch below swallows it,
            // and the style is returned with only the vs_ fields set above.
            if (geometryType.contains("Point")) {
                jsonStyle.put("vs_size", 20d);
                // A null symbol falls back to the standard circle, so Point styles always carry a
                // vs_symbol.
                jsonStyle.put("vs_symbol", (symbol == null) ? "j2m_symbols/standard/circle.png" : symbol);
            } else jsonStyle.put("vs_width", 5d);

            // Fill colour 0 is the same int value as Color.TRANSPARENT; the fill key is written
            // only for Polygon and is added next to vs_width, since Polygon never takes the Point
            // branch.
            if (geometryType.contains("Polygon")) jsonStyle.put("vs_fill_color", 0);

        } catch (Exception exception) {
            // the style is returned as far as it could be built
        }

        // Returned even after an exception, so callers always receive a non-null object but cannot
        // tell whether it was built completely.
        return jsonStyle;
    }
}
