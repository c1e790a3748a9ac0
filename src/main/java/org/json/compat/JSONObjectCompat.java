package org.json.compat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for an outside helper library: a JSONObject built from a Map that also converts nested
 * maps and lists (org.json's JSONObject(Map) does not convert nested lists on old Android versions).
 * Null values become JSONObject.NULL.
 */
public class JSONObjectCompat extends JSONObject {

    public JSONObjectCompat(Map<String, Object> map) throws JSONException {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            put(entry.getKey(), convert(entry.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value) throws JSONException {
        if (value instanceof Map) {
            return new JSONObjectCompat((Map<String, Object>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(convert(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
