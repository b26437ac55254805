/*
 * Holds the string pieces from which SQL text is built by plain concatenation: keyword, operator
 * and function fragments first, then a table name and its column names for each table. Interface
 * fields are implicitly public static final, so callers join them directly. For example, SELECT +
 * PROJECT_NAME + FROM + PROJECT_TABLE + WHERE + PROJECT_ADMIN + IS_PH yields "SELECT p_name FROM
 * j2m_projects WHERE p_admin = ?". Within each table group the column names share one prefix, and
 * no two column names below are equal, so joins between these tables stay unambiguous without
 * table qualifiers.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

/**
 * Fragments that sit between other tokens carry their own leading and trailing spaces, so callers
 * never add separators. Those that start a statement (CREATE_TABLE, CREATE_TRIGGER, DROP_TABLE,
 * INSERT_INTO, REPLACE_INTO, SELECT) have only a trailing space.
 */
public interface IDatabase {

    // SQL keywords
    String AFTER_INSERT_ON = " AFTER INSERT ON ";
    String AFTER_UPDATE_ON = " AFTER UPDATE ON ";
    String AFTER = " AFTER ";
    String AND = " AND ";
    /**
     * Joins two string expressions with a literal space between them, e.g. PROJECT_NAME +
     * APPEND_SPACE_APPEND + PROJECT_EMAIL gives "p_name || ' ' || p_email".
     */
    String APPEND_SPACE_APPEND = " || ' ' || ";
    String AS = " AS ";
    String ASC = " ASC ";
    String BEFORE_INSERT_ON = " BEFORE INSERT ON ";
    String BEFORE = " BEFORE ";
    /**
     * BEGIN and END are lowercase, and END has no trailing space, so anything appended after it
     * needs its own separator, such as SEMICOLON.
     */
    String BEGIN = " begin ";
    String BRACKET_CLOSE = ")";
    String BRACKET_OPEN = "(";
    String CASE_WHEN = " CASE WHEN ";
    String COMMA_SPACE = ", ";
    String COMMA = ",";
    String CREATE_TABLE = "CREATE TABLE ";
    String CREATE_TRIGGER = "CREATE TRIGGER ";
    String DESC = " DESC ";
    /**
     * Includes IF EXISTS, so dropping a table that is not there does not raise an error.
     */
    String DROP_TABLE = "DROP TABLE IF EXISTS ";
    String ELSE = " ELSE ";
    String END = " end";
    String FROM = " FROM ";
    /**
     * IF_NULL, LOWER, SUBSTR and ST_ASTEXT leave their parenthesis open; the caller appends the
     * arguments and then BRACKET_CLOSE.
     */
    String IF_NULL = "ifnull(";
    String INSERT_INTO = "INSERT INTO ";
    String INTEGER = " INTEGER ";
    String IS_NOT = " <> ";
    /**
     * Adds one positional ? parameter, so each use needs one more value bound in the same order as
     * the text.
     */
    String IS_PH = " = ?";
    String IS = " = ";
    String LEFT_JOIN = " LEFT JOIN ";
    /**
     * Has a leading space but no trailing one, so it belongs at the end of a query.
     */
    String LIMIT1 = " LIMIT 1";
    String LOWER = "lower(";
    String NOT_NULL = " NOT NULL ";
    /**
     * Lowercase and without surrounding spaces, unlike most keywords here, so the caller supplies
     * the separators.
     */
    String NULL = "null";
    String NUMERIC = " NUMERIC ";
    String ON = " ON ";
    String OR = " OR ";
    /**
     * Prefix a column name inside a trigger body, e.g. PREFIX_NEW + LAYER_UUID gives "NEW.l_uuid".
     */
    String PREFIX_NEW = "NEW.";
    String PREFIX_OLD = "OLD.";
    String PRIMARY_KEY = " PRIMARY KEY ";
    String REPLACE_INTO = "REPLACE INTO ";
    /**
     * Opens three nested calls at once, so the caller must close three levels: after the inner
     * expression, each level needs its two further arguments and one BRACKET_CLOSE.
     */
    String REPLACE_3 = "replace(replace(replace(";
    String SELECT = "SELECT ";
    String SEMICOLON = ";";
    String SET = " SET ";
    String SPACE = " ";
    String ST_ASTEXT = " ST_ASTEXT(";
    String SUBSTR = " substr(";
    String TEXT = " TEXT ";
    String THEN = " THEN ";
    String UPDATE = " UPDATE ";
    String VALUES = " VALUES ";
    String WHERE = " WHERE ";

    // j2m - projects
    String PROJECT_TABLE = "j2m_projects";
    /**
     * Project columns all start with p_.
     */
    String PROJECT_ADMIN = "p_admin";
    String PROJECT_NAME = "p_name";
    String PROJECT_FLAG = "p_flag";
    String PROJECT_MODULES = "p_modules";
    String PROJECT_EMAIL = "p_email";
    String PROJECT_ACTIVE = "p_active";
    String PROJECT_LICENSE = "p_license";
    String PROJECT_CONFIG_UUID = "p_config_uuid";

    // j2m - users
    String LOGIN_TABLE = "j2m_users";
    String LOGIN_PROJECT = "u_project";
    String LOGIN_EMAIL = "u_email";
    String LOGIN_PASSWORD = "u_password";

    // j2m - configs
    String CONFIG_TABLE = "j2m_configs";
    String CONFIG_UUID = "c_uuid";
    String CONFIG_PROJECT = "c_project";
    String CONFIG_NAME = "c_name";
    String CONFIG_EMAIL = "c_email";
    String CONFIG_DATE = "c_date";
    String CONFIG_DESCRIPTION = "c_description";
    String CONFIG_JSON = "c_json";

    // j2m - authentication
    String AUTH_TABLE = "j2m_auth";
    String AUTH_USERNAME = "auth_username";
    String AUTH_NAME = "auth_name";
    String AUTH_PASSWORD = "auth_password";

    String AUTH_CFG = "auth_cfg";
    String AUTH_EMAIL = "auth_email";
    String AUTH_MODE = "auth_mode";

    String J2M_AUTH_CFG = "j2mcfg1";
    String J2M_AUTH_NAME = "Job2Map";

    // j2m - layers
    String LAYER_TABLE = "j2m_layers";
    String LAYER_UUID = "l_uuid";
    String LAYER_NAME = "l_name";
    String LAYER_LEGEND_NAME = "l_legend_name";
    String LAYER_PROJECT = "l_project";
    String LAYER_TYPE = "l_type";
    String LAYER_BASELAYER = "l_baselayer";
    String LAYER_URL = "l_url";
    String LAYER_DELETEABLE = "l_deleteable";

    /**
     * Layers keep their own credential and auth columns, matching the d_ columns kept for
     * datasources below.
     */
    String LAYER_USERNAME = "l_username";
    String LAYER_PASSWORD = "l_password";
    String LAYER_AUTH_CFG = "l_auth_cfg";
    String LAYER_AUTH_MODE = "l_auth_mode";
    String LAYER_EMAIL = "l_email";

    // j2m - styles
    String STYLE_TABLE = "j2m_styles";
    String STYLE_UUID = "s_uuid";
    String STYLE_NAME = "s_name";
    String STYLE_TYPE = "s_type";
    String STYLE_PROJECT = "s_project";
    String STYLE_DATE = "s_date";
    String STYLE_DESCRIPTION = "s_description";
    String STYLE_JSON = "s_json";

    String STYLE_EMAIL = "s_email";
    String STYLE_ELSE = "s_else_style";
    String STYLE_LAYER_URL = "s_layer_url";
    String STYLE_LAYER_NAME = "s_layer_name";
    String STYLE_LAYER_TYPE = "s_layer_type";
    String STYLE_GEOM_TYPE = "s_geom_type";

    // j2m - datasources
    String DS_TABLE = "j2m_datasources";
    String DS_PROJECT = "d_project";
    String DS_UUID = "d_uuid";
    String DS_NAME = "d_name";
    String DS_URL = "d_url";
    String DS_TYPE = "d_type";
    String DS_USERNAME = "d_username";
    String DS_PASSWORD = "d_password";
    String DS_DELETEABLE = "d_deleteable";

    /**
     * As on layers, each datasource row holds its own auth mode, auth config and email.
     */
    String DS_AUTH_MODE = "d_auth_mode";
    String DS_AUTH_CFG = "d_auth_cfg";
    String DS_EMAIL = "d_email";

    // j2m - export tables
    String EXPORT_TABLE = "j2m_export";
    String EXPORT_UUID = "export_uuid";
    String EXPORT_LAYER = "export_layer";
    String EXPORT_FILENAME = "export_filename";
    String EXPORT_QUERY = "export_query";
    String EXPORT_ELEMENTS = "export_elements";
    String EXPORT_GEOM_FORMAT = "export_geom_format";
    String EXPORT_TYPE = "export_type";
    String EXPORT_DELIMITER = "export_delimiter";
    String EXPORT_METADATA = "export_metadata";
    String EXPORT_TIME = "export_time";
    String EXPORT_STATUS = "export_status";

    /**
     * The export, layer download and map download tables each have a time, status, notification
     * uuid, notification id and email column, each under its own table prefix.
     */
    String EXPORT_NOTFICATION_UUID = "export_not_uuid";
    String EXPORT_NOTFICATION_ID = "export_not_id";
    String EXPORT_EMAIL = "export_email";

    // j2m - file log table
    String FILES_TABLE = "j2m_files";
    String FILES_FILENAME = "f_name";
    String FILES_DATE = "f_date";

    // j2m - download layer table
    String DL_TABLE = "j2m_dl_layer";
    String DL_UUID = "dl_uuid";
    String DL_LAYER_NAME = "dl_layer_name";
    String DL_LAYER_URL = "dl_layer_url";
    String DL_MAPLAYER = "dl_maplayer";
    String DL_FILTER = "dl_filter";
    String DL_DATABASE = "dl_database";
    String DL_TIME = "dl_time";
    String DL_STATUS = "dl_status";

    String DL_NOTFICATION_UUID = "dl_not_uuid";
    String DL_NOTFICATION_ID = "dl_not_id";
    String DL_EMAIL = "dl_email";

    // j2m - download map table
    String DLMAP_TABLE = "j2m_dl_map";
    /**
     * Map download columns use dl_map_, which keeps them distinct from the dl_ columns of the
     * layer download table when both are queried together.
     */
    String DLMAP_UUID = "dl_map_uuid";
    String DLMAP_NAME = "dl_map_name";
    String DLMAP_URL = "dl_map_url";
    String DLMAP_TIME = "dl_map_time";
    String DLMAP_STATUS = "dl_map_status";

    String DLMAP_NOTFICATION_UUID = "dl_map_not_uuid";
    String DLMAP_NOTFICATION_ID = "dl_map_not_id";
    String DLMAP_EMAIL = "dl_map_email";

    // j2m - transaction table
    String TRANS_TABLE = "j2m_transactions";
    String TRANS_UUID = "trans_uuid";
    String TRANS_PROJECT = "trans_project";
    String TRANS_DATE = "trans_date";
    String TRANS_FEATURE = "trans_feature";
    String TRANS_ERROR = "trans_error";

    /**
     * Stored next to trans_feature, so one transaction row can hold two versions of a feature.
     */
    String TRANS_FEATURE_ORIG = "trans_feature_orig";

    String TRANS_LAYER_UUID = "trans_layer_uuid";
    String TRANS_LAYER_URL = "trans_layer_url";
    String TRANS_LAYER_NAME = "trans_layer_name";
    String TRANS_LAYER = "trans_layer";
    String TRANS_FID = "trans_fid";

    String TRANS_EMAIL = "trans_email";

}
