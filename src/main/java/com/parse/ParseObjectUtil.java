/*
 * Exposes a ParseObject's local id, creating one if needed, through a static method.
 */
package com.parse;

public class ParseObjectUtil {
    public static String getOrCreateLocalId(ParseObject object) {
        return object.getOrCreateLocalId();
    }
}
