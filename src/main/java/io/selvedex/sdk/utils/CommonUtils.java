/*
 * Turns a map into JSON in which each value is written as text prefixed with the value's Java type
 * name.
 */
package io.selvedex.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public final class CommonUtils {

    public enum FixType {
        PREFIX
    }

    /**
     * Writes each value as its data type, a colon and the value, e.g. "string:abc" or
     * "integer:5". A null value stays null.
     */
    public static JSONObject parseValueWithDataType(Map<String, Object> map, FixType fixType) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            try {
                // The type is the class's simple name in lower case: a Long 7 gives "long:7" and a
                // Boolean gives "boolean:true". An entry whose put throws is skipped.
                result.put(entry.getKey(), value == null ? JSONObject.NULL
                        : value.getClass().getSimpleName().toLowerCase(Locale.ROOT) + ":" + value);
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
