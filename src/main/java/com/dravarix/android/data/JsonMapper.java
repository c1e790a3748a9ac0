/*
 * Turns one JSONObject into a T; IOUtil wraps any JSONException.
 */
package com.dravarix.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonMapper<T> {
    T map(JSONObject data) throws JSONException;
}
