/*
 * Names the keys of per-field settings, nearly all starting with vf_, and defines two integer code
 * sets: DT_ codes for a field's data type and IT_ codes for its input type.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IField {

    String FIELD_UUID = "vf_c_uuid";
    String FIELD_ALIAS = "vf_c_alias";
    String FIELD_DATA_TYPE = "vf_c_data_type";

    String FIELD_CUSTOM_NOT_NULL = "vf_c_custom_not_null";
    String FIELD_NOT_NULL = "vf_c_not_null";
    String FIELD_NAME = "vf_c_name";
    String FIELD_PRIMARY_KEY = "vf_pk";

    String FIELD_DEFAULT = "vf_default";
    String FIELD_DEFAULT_DATE = "vf_default_date";
    String FIELD_DEFAULT_DATE_NOW = "vf_usecurrentdefaultdate";

    String FIELD_EDITABLE = "vf_edit";
    String FIELD_VISIBLE = "vf_visible";
    String FIELD_ORDER_ID = "vf_order_id";

    String FIELD_DATEFORMAT = "vf_dateformat";
    String FIELD_TIMEZONE = "vf_timezone";
    String FIELD_USE_TIME_ZONE = "vf_usetimezone";
    String FIELD_SEND_UTC = "vf_sendasutc";

    String FIELD_INPUT_TYPE = "vf_cit";
    String FIELD_PICKLIST = "vf_picklist";
    String FIELD_PICKLIST_META = "vf_picklistmeta";
    String FIELD_PICKLIST_LAYER = "vf_lastpicklistlayer";
    String FIELD_PICKLIST_FIELD_DESCRIPTION = "vf_lastpicklistfielddes";
    String FIELD_PICKLIST_FIELD_VALUE = "vf_lastpicklistfieldvalue";
    String FIELD_CHECKED_VALUE = "vf_checked_v";
    String FIELD_UNCHECKED_VALUE = "vf_unchecked_v";
    String FIELD_TRISTATE = "vf_tristate";
    String FIELD_KEY_VALUE_PAIRS = "vf_keyvaluepairs";
    String FIELD_KEY_VALUE_PAIRS_META = "vf_keyvaluepairsmeta";
    String FIELD_QUERY = "vf_vtquery";
    String FIELD_USE_AUTH = "vf_useauth";
    /**
     * Starts with cf_ rather than vf_, so a search for vf_ keys misses it.
     */
    String FIELD_AUTH_CFG = "cf_authcfg";

    String FIELD_IMAGE = "vf_image";

    String FIELD_JSON_TYPE = "vf_json_type";

    // DataTypes
    int DT_STRING = 1;
    int DT_INTEGER = 2;
    int DT_DECIMAL = 3;
    int DT_DATE = 4;
    int DT_TIME = 5;
    int DT_DATETIME = 6;
    int DT_BOOLEAN = 7;
    int DT_VIRTUAL = 8;
    int DT_GEOM = 9;
    int DT_OBJECT = 10;
    int DT_EMAIL = 11;
    int DT_URL = 12;

    // InputTypes
    int IT_TEXT = 1;
    int IT_PICKLIST = 2;
    int IT_DATETIME = 3;
    int IT_CHECKBOX = 4;
    int IT_DISTINCT_VALUES = 5;

    int IT_RANGEBAR = 6;
    int IT_VALUE_MAP = 7;

    int IT_J2M_USER = 8;

    int IT_IMAGE_PREVIEW = 9;
    int IT_LINK = 10;
    int IT_VALUE_RELATION = 11;
    int IT_PDF_PREVIEW = 12;

    int IT_UUID = 13;
    int IT_J2M_PROJECT = 14;
    int IT_JSON = 15;
}
