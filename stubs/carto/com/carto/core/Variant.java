// Stand-in for the Carto Mobile SDK's Variant: a JSON-like value (null, string, bool, integer, double, array, object).
package com.carto.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Variant {
    private final Object value;

    public Variant() {
        value = null;
    }

    public Variant(String s) {
        value = s;
    }

    public Variant(boolean b) {
        value = b;
    }

    public Variant(long l) {
        value = l;
    }

    public Variant(double d) {
        value = d;
    }

    private Variant(Object o, boolean raw) {
        value = o;
    }

    public static Variant fromString(String json) {
        try {
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage());
        }
    }

    private static Variant fromJson(Object o) throws JSONException {
        if (o == null || o == JSONObject.NULL) {
            return new Variant();
        } else if (o instanceof String) {
            return new Variant((String) o);
        } else if (o instanceof Boolean) {
            return new Variant((boolean) (Boolean) o);
        } else if (o instanceof Integer || o instanceof Long) {
            return new Variant(((Number) o).longValue());
        } else if (o instanceof Number) {
            return new Variant(((Number) o).doubleValue());
        } else if (o instanceof JSONArray) {
            List<Variant> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                list.add(fromJson(((JSONArray) o).get(i)));
            }
            return new Variant(list, true);
        }
        Map<String, Variant> map = new LinkedHashMap<>();
        Iterator<String> keys = ((JSONObject) o).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) o).get(key)));
        }
        return new Variant(map, true);
    }

    public String getString() {
        if (value == null) {
            return "";
        }
        return value instanceof String ? (String) value : toString();
    }

    public boolean getBool() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number && ((Number) value).doubleValue() != 0;
    }

    public long getLong() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return 0;
    }

    public double getDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && String.valueOf(value).equals(String.valueOf(((Variant) o).value))
                && (value == null) == (((Variant) o).value == null);
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    // JSON text of the value
    @Override
    public String toString() {
        return String.valueOf(toJson());
    }

    private Object toJson() {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof String) {
            return JSONObject.quote((String) value);
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(v);
            }
            return sb.append("]").toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(JSONObject.quote((String) e.getKey())).append(":").append(e.getValue());
            }
            return sb.append("}").toString();
        }
        return value;
    }
}
