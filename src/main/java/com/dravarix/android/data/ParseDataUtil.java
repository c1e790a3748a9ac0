/*
 * Reads optional fields from a ParseObject, checking containsKey first and returning null for
 * object types, or 0 for int, when the key is absent.
 */
package com.dravarix.android.data;

import com.parse.ParseObject;

import java.util.Date;

public class ParseDataUtil {

    public static String optString(ParseObject parseObject, String key) {
        if (parseObject.containsKey(key)) {
            return parseObject.getString(key);
        }
        return null;
    }

    /**
     * An absent key gives 0, which cannot be told apart from a stored zero.
     */
    public static int optInt(ParseObject parseObject, String key) {
        if (parseObject.containsKey(key)) {
            return parseObject.getInt(key);
        }
        return 0;
    }

    public static ParseObject optParseObject(ParseObject parseObject, String key) {
        if (parseObject.containsKey(key)) {
            return parseObject.getParseObject(key);
        }
        return null;
    }

    public static Date optDate(ParseObject parseObject, String key) {
        if (parseObject.containsKey(key)) {
            return parseObject.getDate(key);
        }
        return null;
    }
}
