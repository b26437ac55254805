/*
 * Wraps a JSON object that holds a value and an optional description, plus a count kept outside
 * the JSON. The count is -1 when the object is built from JSON. getDescription falls back to the
 * value when no description is stored.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONObject;

public class JDistinctValue extends JSONHelper {
    public static String TAG_VALUE = "value";
    public static String TAG_DESCRIPTION = "des";

    private final JSONObject object;

    private int count = -1;

    public JDistinctValue(JSONObject object)  {
        this.object = object;
    }

    public JDistinctValue(String value, String des, int count) {
        object = new JSONObject();
        setString(object, TAG_VALUE, value);
        if(des != null) setString(object, TAG_DESCRIPTION, des);

        this.count = count;
    }

    /**
     * Stores no description, so getDescription returns the value.
     */
    public JDistinctValue(String value, int count) {
        object = new JSONObject();
        setString(object, TAG_VALUE, value);

        this.count = count;
    }

    public JSONObject getObject() {
        return object;
    }

    public void setDescription(String description) {
        setString(object, TAG_DESCRIPTION, description);
    }

    public void setValue(String value) {
        setString(object, TAG_VALUE, value);
    }

    public String getValue() {
        return getString(object, TAG_VALUE);
    }

    public int getCount() {
        return count;
    }

    /**
     * Falls back to the value, so callers always get a label to show.
     */
    public String getDescription() {
        if(object.has(TAG_DESCRIPTION)) {
            return getString(object, TAG_DESCRIPTION);
        }
        return getValue();
    }
}
