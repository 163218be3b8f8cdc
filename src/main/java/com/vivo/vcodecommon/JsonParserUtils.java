/*
 * Reads typed values from an org.json JSONObject without letting lookup or parse errors escape.
 * Each getter checks isNull, which is true both for an absent key and for an explicit JSON null,
 * and turns any exception, including one from a null json, into a default. The numeric getters
 * read the value as text through getRawString and parse it, so a missing value becomes 0, or -1 in
 * the (JSONObject, String) int overload.
 */
package com.vivo.vcodecommon;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParserUtils {
    private JsonParserUtils() {
    }

    /**
     * Returns null when the key is absent, holds JSON null, or json is null, because the
     * NullPointerException is caught.
     */
    public static String getRawString(String key, JSONObject json) {
        String value = null;

        try {
            value = !json.isNull(key) ? json.getString(key) : null;
        } catch (Exception e) {
        }

        return value;
    }

    public static JSONArray getJSONArray(String key, JSONObject json) {
        if (key != null && json != null) {
            JSONArray ary = null;
            try {
                ary = !json.isNull(key) ? json.getJSONArray(key) : null;
            } catch (Exception e) {
            }
            return ary;
        }

        return null;
    }

    public static Boolean getBoolean(String key, JSONObject json) {
        try {
            // A missing, null or non-boolean value yields false, so the boxed result is never
            // null.
            return !json.isNull(key) ? Boolean.valueOf(json.getBoolean(key)) : false;
        } catch (Exception e) {

        }
        return false;
    }

    public static JSONObject getObject(String key, JSONObject json) {
        JSONObject ary = null;
        try {
            ary = !json.isNull(key) ? json.getJSONObject(key) : null;
        } catch (Exception e) {
        }

        return ary;
    }

    public static int getInt(String key, JSONObject json) {
        // Example: 12 is read as "12" and gives 12, while 12.5 fails parseInt and, like a missing
        // key, gives 0.
        int value = getInt(getRawString(key, json));

        return value;
    }

    private static int getInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {

        }
        return 0;
    }

    /**
     * Same parse as getInt(String, JSONObject), but absent, empty or unparsable values give -1, so
     * callers can tell them apart from a stored 0.
     */
    public static int getInt(JSONObject json, String key) {
        String v = getRawString(key, json);
        if (TextUtils.isEmpty(v)) {
            return -1;
        }

        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {

        }

        return -1;
    }

    public static long getLong(String key, JSONObject json) {
        return getLong(getRawString(key, json));
    }

    private static long getLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {

        }
        return 0;
    }

    public static float getFloat(String key, JSONObject json) {
        return getFloat(getRawString(key, json));
    }

    private static float getFloat(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }

        try {
            // Float.valueOf also accepts forms such as "1e3" and "NaN"; only a
            // NumberFormatException falls back to 0f.
            return Float.valueOf(value);
        } catch (NumberFormatException e) {

        }
        return 0f;
    }
}
