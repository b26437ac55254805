// Stand-in for the Carto Mobile SDK's StringMap: a key-sorted map from strings to strings.
package com.carto.core;

import java.util.TreeMap;

public class StringMap {
    private final TreeMap<String, String> map = new TreeMap<>();

    public long size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public String get(String key) {
        String v = map.get(key);
        if (v == null) {
            throw new IndexOutOfBoundsException("key not found: " + key);
        }
        return v;
    }

    public void set(String key, String value) {
        map.put(key, value);
    }

    public boolean del(String key) {
        return map.remove(key) != null;
    }

    public boolean has_key(String key) {
        return map.containsKey(key);
    }

    public String get_key(int index) {
        return map.keySet().toArray(new String[0])[index];
    }
}
