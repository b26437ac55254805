/*
 * Static helpers around org.json that read, write, copy and convert values. They catch parse and
 * type errors and return a fallback instead: an empty string, empty object or array, zero, one,
 * null or a caller default, depending on the getter. Most getters check has() first, so a missing
 * key falls back without an exception; a present key of the wrong type fails inside the library
 * call and reaches the same fallback. getDataType and isDataTypeOk share the codes 1, 2, 3 and 7
 * for string, integral, floating and boolean values. Cursor rows become objects of string values,
 * and Gson reads lists of string maps.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    public enum JsonType {OBJECT, ARRAY, STRING}
    /**
     * Parses the text first as an object, then as an array; anything neither parse accepts, such
     * as a plain word or number, is reported as STRING. For example "[1,2]" fails the object parse
     * and returns ARRAY.
     */
    public static JsonType JsonType(String pInput) {
        try {
            JSONObject jsonObject = new JSONObject(pInput);
            return JsonType.OBJECT;
        } catch (Exception e) {
        }

        try {
            JSONArray jsonArray = new JSONArray(pInput);
            return JsonType.ARRAY;

        } catch (Exception e2) {
            return JsonType.STRING;
        }
    }

    /**
     * Maps the value's Java type to a code: 1 for String, 2 for Integer or Long, 3 for Double or
     * Float, 7 for Boolean. A missing key throws inside get and yields 1. Nested objects, arrays
     * and JSON null match none of the checks and also yield 1.
     */
    public static int getDataType(JSONObject jsonObject, String jfield) {
        int res = 1;
        try {
            Object val = jsonObject.get(jfield);
            if (val instanceof String) return 1;
            if (val instanceof Integer || val instanceof Long) return 2;
            if (val instanceof Double || val instanceof Float) return 3;
            if (val instanceof Boolean) return 7;
        } catch (Exception exception) {
            res = 1;
        }
        return res;
    }

    /**
     * Checks a value against the field's declared code, using the same codes as getDataType.
     * Absent keys, strings and JSON null always pass. A number or boolean passes only if its code
     * matches, so {"n":5} fails for a field of type 3. Nested objects and arrays reach the final
     * false.
     */
    public static boolean isDataTypeOk(JField jField, JSONObject jsonObject) {
        if (!jsonObject.has(jField.getFieldName())) return true;
        try {
            Object val = jsonObject.get(jField.getFieldName());
            if (val instanceof String) return true;
            if (val instanceof Integer || val instanceof Long) return jField.getDataType() == 2;
            if (val instanceof Double || val instanceof Float) return jField.getDataType() == 3;
            if (val instanceof Boolean) return jField.getDataType() == 7;
            if (JSONObject.NULL.equals(val)) return true;
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Deep copy by serializing and reparsing, so nested objects and arrays become new instances; a
     * failed reparse yields an empty object.
     */
    public static JSONObject getJSONObjectClone(JSONObject jsonObject) {
        try {
            return new JSONObject(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * A missing key gives an empty string. Android's getString coerces non-string values to text,
     * so a number comes back in its decimal form and JSON null comes back as "null".
     */
    public static String getString(JSONObject pJSONObject, String pKey) {
        if (pJSONObject.has(pKey)) {
            try {
                return pJSONObject.getString(pKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Like getString, but a missing key, or a value reading "null" in any letter case, becomes
     * Java null. This also turns a real string such as "NULL" into null.
     */
    public static String getNullString(JSONObject pJSONObject, String pKey) {
        if (pJSONObject.has(pKey)) {
            try {
                String res = pJSONObject.getString(pKey);
                if (res.equalsIgnoreCase("null")) return null;
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same null handling as the two-argument version, returning pDefaultValue wherever that one
     * returns null.
     */
    public static String getNullString(JSONObject pJSONObject, String pKey, String pDefaultValue) {
        if (pJSONObject.has(pKey)) {
            try {
                String res = pJSONObject.getString(pKey);
                if (res.equalsIgnoreCase("null")) return pDefaultValue;
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pDefaultValue;
    }

    public static String getString(JSONObject pJSONObject, String pKey, String pDefaultValue) {
        if (pJSONObject.has(pKey)) {
            try {
                return pJSONObject.getString(pKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pDefaultValue;
    }

    /**
     * An index outside the array makes getString throw, which yields an empty string.
     */
    public static String getString(JSONArray pJSONArray, int pIndex) {
        try {
            return pJSONArray.getString(pIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins entries with commas, optionally wrapping each one in single quotes. Empty entries are
     * skipped, and the separator is set only after the first kept entry. So ["a","","b"] with
     * quotes becomes 'a','b', with no leading or doubled comma.
     */
    protected static String getCommaSeparatedString(JSONArray pJSONArray, boolean pAddQuota) {
        StringBuilder result = new StringBuilder();
        String separator = "";
        for (int i = 0; i < pJSONArray.length(); i++) {
            String s = getString(pJSONArray, i);
            if (!s.isEmpty()) {
                if (pAddQuota) s = "'" + s + "'";
                result.append(separator + s);
                separator = ",";
            }
        }

        return result.toString();
    }

    /**
     * A missing index or a non-object entry returns a new empty object that is not part of the
     * array.
     */
    public static JSONObject getObjectFromArray(JSONArray pJSONArray, int pIndex) {
        try {
            return pJSONArray.getJSONObject(pIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static JSONArray getArrayFromArray(JSONArray pJSONObject, int pIndex) {
        try {
            return pJSONObject.getJSONArray(pIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Text that does not parse gives an empty object, so a caller cannot tell bad input from "{}".
     */
    public static JSONObject getJSONObjectFromString(String pValue) {
        try {
            return new JSONObject(pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static JSONArray getJSONArrayFromString(String pValue) {
        try {
            return new JSONArray(pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * true gives 1 and false gives 0. A missing key, or a value getBoolean cannot read, also gives
     * 0, so absence looks the same as false.
     */
    public static int getIntegerFromBoolean(JSONObject pJSONObject, String pKey) {
        if (pJSONObject.has(pKey)) {
            try {
                return pJSONObject.getBoolean(pKey) ? 1 : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns the value read through getInt as text, or pDefaultValue when the key is missing or
     * cannot be read as an int.
     */
    public static String getIntegerAsString(JSONObject pJSONObject, String pKey, String pDefaultValue) {
        if (pJSONObject.has(pKey)) {
            try {
                return String.valueOf(pJSONObject.getInt(pKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pDefaultValue;
    }

    public static int getInteger(JSONObject pJSONObject, String pKey, int pDefaultValue) {
        if (pJSONObject.has(pKey)) {
            try {
                return pJSONObject.getInt(pKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pDefaultValue;
    }

    public static void setInteger(JSONObject pJSONObject, String pKey, int pValue) {
        try {
            pJSONObject.put(pKey, pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setLong(JSONObject pJSONObject, String pKey, long pValue) {
        try {
            pJSONObject.put(pKey, pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable key returns 0.
     */
    public static long getLong(JSONObject pJSONObject, String pKey) {
        try {
            if (pJSONObject.has(pKey)) return pJSONObject.getLong(pKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setNull(JSONObject pJSONObject, String pKey) {
        try {
            pJSONObject.put(pKey, JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setString(JSONObject pJSONObject, String pKey, String pValue) {
        try {
            pJSONObject.put(pKey, pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no has() check: a missing key throws inside getDouble and returns 1, not 0, the
     * same fallback as a non-numeric value. Numbers are narrowed to float.
     */
    public static float getFloat(JSONObject pJSONObject, String pKey) {
        double res = 1;
        try {
            res = pJSONObject.getDouble(pKey);

        } catch (JSONException e) {
            return 1;
        }
        return (float) res;
    }

    public static float getFloat(JSONObject pJSONObject, String pKey, float pDefaultValue) {
        double res = 1;
        try {
            res = pJSONObject.getDouble(pKey);

        } catch (JSONException e) {
            return pDefaultValue;
        }
        return (float) res;
    }

    /**
     * Prints whole values without a fraction. 5.0 becomes "5" because the float equals its int
     * cast, while 2.5 fails that test and becomes "2.5". A missing or non-numeric key gives
     * pDefaultValue.
     */
    public static String getFloatAsString(JSONObject pJSONObject, String pKey, String pDefaultValue) {
        try {
            float tmp = (float) pJSONObject.getDouble(pKey);
            int tmp2 = (int) tmp;
            if (tmp == tmp2) return String.valueOf(tmp2);
            return String.valueOf((float) pJSONObject.getDouble(pKey));
        } catch (JSONException e) {
        }
        return pDefaultValue;

    }

    /**
     * The float is widened to double before storing, so 0.1f is stored as 0.10000000149011612
     * rather than 0.1.
     */
    public static void setFloat(JSONObject pJSONObject, String pKey, float pValue) {
        double tmp = pValue;
        try {
            pJSONObject.put(pKey, tmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setDouble(JSONObject pJSONObject, String pKey, double pValue) {
        try {
            pJSONObject.put(pKey, pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three-state read: null when the key is missing or cannot be read as a boolean, otherwise its
     * value.
     */
    public static Boolean getNullBoolean(JSONObject pJSONObject, String pKey) {
        try {
            if (pJSONObject.has(pKey)) return pJSONObject.getBoolean(pKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean getBoolean(JSONObject pJSONObject, String pKey, boolean pDefaultValue) {
        try {
            if (pJSONObject.has(pKey)) return pJSONObject.getBoolean(pKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pDefaultValue;
    }

    public static void setBoolean(JSONObject pJSONObject, String pKey, boolean pValue) {
        try {
            pJSONObject.put(pKey, pValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or non-object value returns a new empty object that is not attached to jsonObject,
     * so writes to it are not seen in the parent.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String pKey) {
        try {
            if (jsonObject.has(pKey)) return jsonObject.getJSONObject(pKey);
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    public static void setJSONObject(JSONObject jsonObject, String pKey, JSONObject value) {
        try {
            jsonObject.put(pKey, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setJSONArray(JSONObject jsonObject, String pKey, JSONArray value) {
        try {
            jsonObject.put(pKey, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getJSONObject, a missing key is first filled with a new empty array inside jsonObject
     * itself. The returned array is therefore live, and appends to it reach the parent. A present
     * key holding another type throws and returns a detached empty array.
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String pKey) {
        try {
            if (!jsonObject.has(pKey)) {
                jsonObject.put(pKey, new JSONArray());
            }
            return jsonObject.getJSONArray(pKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Also inserts an empty array for a missing key, but returns a deep copy made by reparsing, so
     * changes to the result leave jsonObject untouched.
     */
    public static JSONArray getJSONArrayClone(JSONObject jsonObject, String pKey) {
        try {
            if (!jsonObject.has(pKey)) {
                jsonObject.put(pKey, new JSONArray());
            }
            JSONArray res = new JSONArray(jsonObject.getJSONArray(pKey).toString());
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Reads only the row the cursor is on and does not move it. Every column is stored as a string
     * under its column name, with null values stored as "". A repeated column name keeps the last
     * column's value.
     */
    public static JSONObject getJSONObject(Cursor cursor) {
        JSONObject res = new JSONObject();
        String temp = "";
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String temp2 = cursor.getColumnName(i);
            temp = UserDbHelper.getString(cursor, temp2);
            temp = (temp == null ? "" : temp);
            JSONHelper.setString(res, temp2, temp);
        }
        return res;
    }

    /**
     * Starts with moveToNext from the current position: a fresh cursor before the first row yields
     * every row, while a cursor already on a row skips that row. The cursor is left past the end
     * and is not closed.
     */
    public static JSONArray getJSONArray(Cursor cursor) {
        JSONArray res = new JSONArray();
        String temp = "";
        while (cursor.moveToNext()) {
            JSONObject item = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String temp2 = cursor.getColumnName(i);
                temp = UserDbHelper.getString(cursor, temp2);
                temp = (temp == null ? "" : temp);
                JSONHelper.setString(item, temp2, temp);
            }
            res.put(item);
        }
        return res;
    }

    /**
     * Expects a top-level JSON array of objects whose values Gson can read as strings; Gson
     * returns null for empty input.
     */
    public static List<HashMap<String, String>> getMapListFromJson(Reader jsonReader) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<HashMap<String, String>>>() {
        }.getType();
        List<HashMap<String, String>> list = gson.fromJson(jsonReader, type);
        return list;
    }

    /**
     * Pretty-prints with an indent of 3 spaces; a failure gives an empty string.
     */
    public static String getString(JSONObject jsonObject) {
        try {
            return jsonObject.toString(3);
        } catch (Exception e) {
        }
        return "";
    }

}
