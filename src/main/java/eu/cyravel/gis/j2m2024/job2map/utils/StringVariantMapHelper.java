/*
 * Reads and writes values of Carto StringVariantMap attribute maps, mostly as text, falling back
 * to a caller-supplied default when a key is absent or its text cannot be parsed. Typed getters
 * read the variant as a string and parse it. Other methods build display Variants: user full names
 * through J2MDbHelper, value descriptions and date formats through a JField, and reformatted
 * yyyyMMdd dates. Maps can also be filled from, or turned into, a JSONObject, with each value
 * carried as a string through JSONHelper.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class StringVariantMapHelper {

    /**
     * Case-insensitive substring match; a missing key reads as an empty string, so it matches only
     * an empty filter.
     */
    public static boolean inFilter(StringVariantMap map, String key, String filterString) {
        String content = getString(map, key, "");
        return content.toLowerCase().contains(filterString.toLowerCase());
    }

    /**
     * A missing key never equals any value, not even an empty string.
     */
    public static boolean isValue(StringVariantMap map, String key, String valueString) {
        if (!map.has_key(key)) {
            return false;
        }
        String content = getString(map, key, "");
        return valueString.equals(content);
    }

    /**
     * A missing key and a key holding an empty string both count as empty.
     */
    public static boolean isEmpty(StringVariantMap map, String key) {
        if (!map.has_key(key)) {
            return true;
        }
        String content = getString(map, key, "");
        return content.isEmpty();
    }

    public static void setString(StringVariantMap map, String key, String value) {
        Variant v = new Variant(value);
        map.set(key, v);
    }

    /**
     * Does nothing when the source key is absent, so an existing newKey keeps its old value.
     */
    public static void copyValue(StringVariantMap map, String key, String newKey) {
        if (map.has_key(key)) {
            map.set(newKey, map.get(key));
        }
    }
    public static void removeString(StringVariantMap map, String key) {
        if (map.has_key(key)) {
            map.del(key);
        }
    }

    /**
     * The default goes through the same spacing, e.g. a default of "123456" comes back as "123 456
     * ".
     */
    public static String getSeparatedString(StringVariantMap map, String key, String defaultValue) {
        if (!map.has_key(key)) {
            String newString = defaultValue;
            return getSeparatedString(newString);
        }
        Variant v = map.get(key);
        String value = v.getString();
        if (value != null) {
            return getSeparatedString(value);
        } else {
            String newString = defaultValue;
            return getSeparatedString(newString);
        }
    }

    /**
     * A present key whose variant yields a null string also gives the default.
     */
    public static String getString(StringVariantMap map, String key, String defaultValue) {
        if (!map.has_key(key)) {
            return defaultValue;
        }
        Variant v = map.get(key);
        String value = v.getString();
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Text that does not parse as an int, e.g. "12a", gives the default instead of throwing.
     */
    public static int getInt(StringVariantMap map, String key, int defaultValue) {
        if (!map.has_key(key)) {
            return defaultValue;
        }
        Variant v = map.get(key);
        String value = v.getString();
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    public static float getFloat(StringVariantMap map, String key, float defaultValue) {
        if (!map.has_key(key)) {
            return defaultValue;
        }
        Variant v = map.get(key);
        String value = v.getString();
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    /**
     * Unlike getBooleanFromText, this reads the variant's own boolean value, not its text.
     */
    public static boolean getBoolean(StringVariantMap map, String key, boolean defaultValue) {
        if (!map.has_key(key)) {
            return defaultValue;
        }
        Variant v = map.get(key);
        return v.getBool();
    }
    /**
     * Only "true", "t" or "1" in any letter case give true; every other string, such as "yes",
     * gives false.
     */
    private static boolean getBoolFromString(String value) {
        return (value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("t") ||
                value.equalsIgnoreCase("1"));
    }
    /**
     * The default is used only when the key is absent or its string is null; it is turned into
     * "true" or "false" so it passes through the same text test.
     */
    public static boolean getBooleanFromText(StringVariantMap map, String key, boolean defaultValue) {
        if (!map.has_key(key)) {
            return defaultValue;
        }
        String valueDefault = String.valueOf(defaultValue);
        return getBoolFromString(getString(map, key, valueDefault));
    }

    /**
     * A missing key gives an empty string variant instead of null.
     */
    public static Variant getVariant(StringVariantMap map, String key) {
        if (!map.has_key(key)) {
            return new Variant("");
        }
        return map.get(key);
    }

    /**
     * The stored value is taken as a user name, and the variant holds the full name J2MDbHelper
     * returns for it.
     */
    public static Variant getJ2MUserVariant(StringVariantMap map, String key) {
        if (!map.has_key(key)) {
            return new Variant("");
        }
        return new Variant(J2MDbHelper.getInstance().getFullName(map.get(key).getString()));
    }

    /**
     * The raw stored value is replaced by the field's description for that value.
     */
    public static Variant getValueMapVariant(StringVariantMap map, String key, JField field) {
        if (!map.has_key(key)) {
            return new Variant("");
        }
        String result = field.getDescriptionForValue(map.get(key).getString());
        return new Variant(result);
    }

    /**
     * Text in yyyyMMdd form comes back as a two-digit day, an abbreviated month name in the
     * default locale and a four-digit year. "0" or any text that cannot be parsed gives the
     * default.
     */
    public static String getDateFromInt(StringVariantMap map, String key, String defaultValue) {
        String result;
        String dateInt;
        if (!map.has_key(key)) {
            return defaultValue;
        }
        Variant v = map.get(key);
        String value = v.getString();
        try {
            dateInt = value;
            if (dateInt.equals("0")) {
                return defaultValue;
            } else {
                Date date = new SimpleDateFormat("yyyyMMdd").parse(dateInt);
                result = new SimpleDateFormat("dd MMM yyyy").format(date);
                return result;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same conversion for an int value, where 0 gives the default.
     */
    public static String getDateFromInt(int value, String defaultValue) {
        String result;
        String dateInt;
        try {
            dateInt = String.valueOf(value);
            if (dateInt.equals("0")) {
                return defaultValue;
            } else {
                Date date = new SimpleDateFormat("yyyyMMdd").parse(dateInt);
                result = new SimpleDateFormat("dd MMM yyyy").format(date);
                return result;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }


    /**
     * When the field uses a time zone, the value is converted from the field's zone to the
     * device's default zone. A null or empty result becomes an error text holding the raw value,
     * not an empty variant.
     */
    public static Variant getDateTimeVariant(StringVariantMap map, String key, JField  field) {
        if (!map.has_key(key)) {
            return new Variant("");
        }
        String result;
        String value = map.get(key).getString();
        TimeZone timeZone = null;
        if (field.useTimeZone()) {
            timeZone = TimeZone.getTimeZone(field.getTimeZone());
            result = JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), timeZone, TimeZone.getDefault());
        } else {
            result = JDataTypeHelper.getTransformedDate(value, field.getDateFormat(), null, null);
        }
        if (result == null || result.isEmpty()) {
            result = "ERROR Transforming " + value;
        }
        return new Variant(result);
    }

    /**
     * Each JSON value is stored as a string variant, whatever its JSON type.
     */
    public static StringVariantMap getMapFromJSON(JSONObject json) {
        StringVariantMap inputMap = new StringVariantMap();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            inputMap.set(key, new Variant(JSONHelper.getString(json, key)));
        }
        return inputMap;
    }

    /**
     * Writes into an existing map, overwriting keys present in both and leaving the map's other
     * keys untouched.
     */
    public static void setMapFromJSON(JSONObject json, StringVariantMap map) {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            map.set(key, new Variant(JSONHelper.getString(json, key)));
        }
    }

    // Inserts a space after every third character.
    public static String getSeparatedString(String st) {

        // Trace for "abcdefg": spaces go after "c" and "f", giving "abc def g". A length that is a
        // multiple of three leaves a trailing space.
        String value = "";
        int eye = 0;
        for (int i = 0; i < st.length(); i++) {
            value += st.charAt(i);
            eye++;
            if (eye == 3) {
                value += " ";
                eye = 0;
            }
        }
        return value;
    }

    /**
     * A missing key and text that is not valid JSON both give a new empty object, so the result is
     * never null.
     */
    public static JSONObject getJSONObject(StringVariantMap map, String key) {
        if (!map.has_key(key)) {
            return (new JSONObject());
        }
        String jsonString = map.get(key).getString();

        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            return new JSONObject();
        }

        return json;
    }

    /**
     * Walks the entries by index through get_key and writes each value into the object as a
     * string.
     */
    public static JSONObject getMapAsJSONObject(StringVariantMap map) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            String content = map.get(key).getString();
            JSONHelper.setString(json, key, content);
        }
        return json;
    }
}
