/*
 * Converts a JSON object into a map, turning arrays into lists recursively. The typed getters
 * return defaults (null, 0, false) instead of throwing on a missing or mistyped value.
 */
package com.ixvevel.mobile.core.coupler.helper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The JSON arguments of a page's call. Nested objects stay JSONObject (getMap wraps one), arrays
 * become ArrayLists whose objects stay JSONObject, and JSON null becomes null.
 */
public class WebPluginArgs extends HashMap<String, Object> {

    public WebPluginArgs(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt also returns JSONObject.NULL, which toValue turns into null.
            put(key, toValue(json.opt(key)));
        }
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // Numbers, strings and booleans keep their JSON parser types.
        return value == JSONObject.NULL ? null : value;
    }

    public String getString(String key) {
        Object value = get(key);
        // String.valueOf turns a number 5 into "5", a JSONObject into its JSON text and a list
        // into text such as "[1, 2]".
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key) {
        Object value = get(key);
        // Anything that is not a number gives 0, including the text "5"; fractions truncate, so
        // 2.9 gives 2.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        // Only a real JSON true counts; the text "true" gives false.
        return Boolean.TRUE.equals(get(key));
    }

    public WebPluginArgs getMap(String key) {
        Object value = get(key);
        // A new map is built on each call, so changes to it do not reach this one.
        return value instanceof JSONObject ? new WebPluginArgs((JSONObject) value) : null;
    }

    /**
     * The arguments as text, e.g. for a form post.
     */
    public Map<String, String> getMapString() {
        Map<String, String> map = new HashMap<>();
        for (String key : keySet()) {
            map.put(key, getString(key));
        }
        return map;
    }
}
