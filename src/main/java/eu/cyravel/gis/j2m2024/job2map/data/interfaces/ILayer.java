/*
 * Holds shared string constants: uppercase tags, data-source type codes, geometry type names, and
 * a long run of keys that mostly start with "l_". As interface fields they are implicitly public,
 * static and final. Because they are compile-time constants, their values are copied into every
 * class that reads them, so after a value is edited those classes must be recompiled as well. No
 * methods are declared, so implementing the interface only brings the names into scope.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface ILayer {
    /**
     * Each tag's value is its own constant name, and no two tags are equal, so a tag can be
     * identified with equals.
     */
    String JMAPLAYER = "JMAPLAYER";
    String JFIELD = "JFIELD";
    String JSTYLE = "JSTYLE";
    String JCOMPONENT = "JCOMPONENT";
    String ELEMENT = "ELEMENT";
    String STYLESET = "STYLESET";
    String DISPLAYFIELD = "DISPLAYFIELD";
    String FIELDLIST = "FIELDLIST";
    String ELEMENTLIST = "ELEMENTLIST";
    String TABLECONFIG = "TABLECONFIG";
    String COMPONENTCHANGE = "COMPONENTCHANGE";
    String NEW = "NEW";
    String QUERY = "QUERY";
    String ELEMENTCLICKLIST = "ELEMENTCLICKLIST";
    String FILTERRESULT = "FILTERRESULT";

    /**
     * Compare type codes exactly: DS_TYPE_JOB_START "JP" is a prefix of both "JPO" and "JPT", so a
     * startsWith("JP") test would match all three.
     */
    String DS_TYPE_LOC = "LOC";
    String DS_TYPE_PT = "PT";
    String DS_TYPE_IMG = "IMG";
    String DS_TYPE_VID = "VID";
    String DS_TYPE_EMPTY = "EMPTY";
    String DS_TYPE_JOB_START = "JP";
    String DS_TYPE_JOB_POLYGON = "JPO";
    String DS_TYPE_JOB_POINT = "JPT";
    String DS_TYPE_TSK = "TSK";
    String DS_TYPE_MF = "MF";
    String DS_TYPE_VECTOR_ELEMENT = "VECTOR_ELEMENT";
    String DS_TYPE_DB = "DB";
    String DS_TYPE_WFS = "WFS";
    String DS_TYPE_WMS = "WMS";
    String DS_TYPE_WMTS = "WMTS";

    /**
     * Geometry names are mixed case, as in "MultiLineString", and String.equals is case-sensitive,
     * so "point" does not match GEOM_TYPE_POINT.
     */
    String GEOM_TYPE_GEOMETRY = "Geometry";
    String GEOM_TYPE_POINT = "Point";
    String GEOM_TYPE_MULTIPOINT = "MultiPoint";
    String GEOM_TYPE_LINESTRING = "LineString";
    String GEOM_TYPE_MULTILINESTRING = "MultiLineString";
    String GEOM_TYPE_POLYGON = "Polygon";
    String GEOM_TYPE_MULTIPOLYGON = "MultiPolygon";
    String GEOM_TYPE_NO_GEOMETRY = "NoGeometry";

    String LAYER_VECTOR = "l_vecotr";
    String LAYER_BASE_LAYER = "l_baselayer";

    /**
     * Every key from here down starts with "l_" except LAYER_STYLES, LAYER_STYLE, LAYER_EPSG and
     * LAYER_MAPFORGE_LABEL, so a prefix test on "l_" would miss those four.
     */
    String LAYER_NAME = "l_name";
    String LAYER_TYPE = "l_ds_type";
    String LAYER_URL = "l_url";
    String LAYER_ORDER_ID = "l_order_id";
    String LAYER_USERNAME = "l_username";
    String LAYER_PASSWORD = "l_password";
    /**
     * Each _ORIG key is its base key plus a suffix ("l_query" and "l_query_orig"), so only a
     * lookup by the full value tells the two apart.
     */
    String LAYER_QUERYABLE = "l_query";
    String LAYER_QUERYABLE_ORIG = "l_query_orig";
    String LAYER_VISIBLE = "l_visible";

    String LAYER_ECQL_FILTER = "l_layerfilter";
    String LAYER_OPACITY = "l_opacity";
    String LAYER_LEGEND_NAME = "l_legend_name";
    String LAYER_REQUEST_OBJECT = "l_req_object";

    String LAYER_WFS_VERSION = "l_wfs_version";
    String LAYER_WFS_LAYER_NAME = "l_wfs_layer_name";
    String LAYER_WFS_LAYER_TYPE = "l_wfs_layer_type";
    String LAYER_GEOM_COLUMN = "l_geom_column";
    String LAYER_GEOM_NOT_NULL = "l_geom_notnull";
    String LAYER_DESCRIBE_LAYER = "l_describe_feature_info";
    String LAYER_SCHEMA_LOCATION = "l_schema_location";
    String LAYER_NAMESPACE = "l_namespace";
    /**
     * These two values differ only by a trailing "s", and neither has the "l_" prefix.
     */
    String LAYER_STYLES = "styles";
    String LAYER_STYLE = "style";
    String LAYER_GEOM_TYPE = "l_geom_type";
    String LAYER_TABLE_FILTER = "l_tablefilter";
    String LAYER_MAX_TABLE_FEATURES = "l_maxlayerfeatures";
    /**
     * The three JSON-info keys share one stem: the first has no number and the next two end in 2
     * and 3.
     */
    String LAYER_USE_JSON_INFO = "l_use_json_info";
    String LAYER_USE_JSON_INFO2 = "l_use_json_info2";
    String LAYER_USE_JSON_INFO3 = "l_use_json_info3";

    String LAYER_WMS_VERSION = "l_wms_vesion";
    String LAYER_EPSG = "srs";
    String LAYER_IMAGE_FIELD = "l_image_field";
    String LAYER_J2M_IMAGES ="l_showJ2MImages";
    String LAYER_CRS_TAG = "l_crs_tag";
    String LAYER_USE_CURRENT_DEFAULT_DATE = "l_use_current_default_date";

    String LAYER_LAST_CHILD_RELATION = "l_lastChildRelation";
    String LAYER_LAST_USED_CATEGORY = "l_last_used_category";
    String LAYER_LAST_USED_LEVEL = "l_last_used_level";
    String LAYER_RANGE_START = "l_range_start";
    String LAYER_RANGE_END = "l_range_end";
    String LAYER_REUSE_CATEGORY = "l_resuse_category";
    String LAYER_REUSE_LEVEL = "l_resuse_level";

    /**
     * Time and elevation keys are capitalised after "l_" ("l_Time"), unlike most keys here, so
     * "l_time" is a different key. "l_Time" is also a prefix of every later time key except the
     * default one.
     */
    String LAYER_TIME = "l_Time";
    String LAYER_TIME_VALUES = "l_TimeValues";
    String LAYER_ELEVATION = "l_Elevation";
    String LAYER_ELEVATION_VALUES = "l_ElevationValues";
    String LAYER_ELEVATION_UNIT = "l_ElevationUnit";

    String LAYER_SHOW_IN_PICKLIST = "l_showinpicklist";
    String LAYER_EXTERNAL_STORAGE = "l_ex_store";
    String LAYER_DEACTIVATEABLE = "l_deactive";
    String LAYER_DELETEABLE = "l_delete";
    String LAYER_GROUP = "l_group";
    String LAYER_UUID = "l_uuid";
    String LAYER_ACTIVE = "l_active";
    String LAYER_FILTER_MAPEXTENT  = "l_filtermapextent";
    String LAYER_ABSTRACT = "l_abstract";
    String LAYER_SHOW_PREVIEW = "l_show_preview";

    String LAYER_AUTH_CFG = "l_auth_cfg";
    String LAYER_AUTH_MODE = "l_auth_mode";

    String LAYER_MAPFORGE_LABEL = "showmapforgelable";
    String LAYER_INTERSECTION = "l_use_intersection";
    String LAYER_DEPENDEND_LAYERS = "l_dependendlayers";


    String LAYER_DISPLAY_FIELDS = "l_display_fields";
    String LAYER_SORT_FIELDS = "l_sort_fields";

    /**
     * The time and elevation keys in this group mirror each other suffix for suffix: Enabled,
     * EnabledOrig, List, Duration and Loops.
     */
    String LAYER_TIME_ENABLED = "l_TimeEnabled";
    String LAYER_TIME_ENABLED_ORIG = "l_TimeEnabledOrig";
    String LAYER_TIME_LIST = "l_TimeList";
    String LAYER_ELEVATION_LIST = "l_ElevationList";
    String LAYER_TIME_DURATION = "l_TimeDuration";
    String LAYER_ELEVATION_DURATION = "l_ElevationDuration";
    String LAYER_ELEVATION_ENABLED = "l_ElevationEnabled";
    String LAYER_ELEVATION_ENABLED_ORIG = "l_ElevationEnabledOrig";
    String LAYER_TIME_LOOPS = "l_TimeLoops";
    String LAYER_ELEVATION_LOOPS = "l_ElevationLoops";

    /**
     * The default keys put a lowercase "default" first ("l_defaultTime"), so they do not share the
     * "l_Time" or "l_Elevation" prefix.
     */
    String LAYER_DEFAULT_TIME = "l_defaultTime";
    String LAYER_DEFAULT_ELEVATION = "l_defaultElevation";
}
