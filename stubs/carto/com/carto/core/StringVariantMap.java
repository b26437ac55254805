// Stand-in for the Carto Mobile SDK's StringVariantMap: a key-sorted map from strings to Variants.
package com.carto.core;

import java.util.TreeMap;

public class StringVariantMap {
    private final TreeMap<String, Variant> map = new TreeMap<>();
    private String[] keys;

    public StringVariantMap() {
    }

    public StringVariantMap(StringVariantMap other) {
        map.putAll(other.map);
    }

    public long size() {
        return map.size();
    }

    public boolean empty() {
        return map.isEmpty();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
        keys = null;
    }

    public Variant get(String key) {
        Variant v = map.get(key);
        if (v == null) {
            throw new IndexOutOfBoundsException("key not found: " + key);
        }
        return v;
    }

    public void set(String key, Variant value) {
        if (map.put(key, value) == null) {
            keys = null;
        }
    }

    public boolean del(String key) {
        keys = null;
        return map.remove(key) != null;
    }

    public boolean has_key(String key) {
        return map.containsKey(key);
    }

    public String get_key(int index) {
        if (keys == null) {
            keys = map.keySet().toArray(new String[0]);
        }
        return keys[index];
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
