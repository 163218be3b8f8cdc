/*
 * Reads values from a JSONObject without letting parsing errors escape. Lookups return null when a
 * key is absent or JSON null, and the int helpers turn the string form into a number, with a
 * fallback value when that fails.
 */
package app.install;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Json解析帮助类
 */
public final class JsonUtils {
    /**
     * 获取json字符串
     */
    public static String getJsonString(String key, JSONObject jb) {
        String result;
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so both return
            // null; any exception from getString also gives null.
            if (jb.isNull(key)) {
                return null;
            }
            result = jb.getString(key);
            return result;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 获取json中的信息,并转换成Int
     */
    public static int getJsonInt(String key, JSONObject jb) {
        // Missing, empty or non-integer values give 0. Example: "12" gives 12, while "1.5" or
        // "abc" give 0.
        String result = getJsonString(key, jb);
        return parseIntSafe(result);
    }

    /**
     * 获取json中的信息,并转换成Int
     */
    public static int getJsonIntOrMinusOne(String key, JSONObject jb) {
        // Same lookup as getJsonInt but with -1 as the fallback, so a missing value can be told
        // apart from a real 0.
        String result = getJsonString(key, jb);
        return parseIntOrMinusOne(result);
    }

    /**
     * 将String转换为int
     */
    private static int parseIntSafe(String number) {
        int result;
        if (TextUtils.isEmpty(number)) {
            return 0;
        }
        try {
            result = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }

    /**
     * 将String转换为int
     */
    private static int parseIntOrMinusOne(String number) {
        if (TextUtils.isEmpty(number)) {
            return -1;
        }

        try {
            // Integer.valueOf is unboxed on return, so this behaves like parseInt apart from the
            // fallback value.
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 获取jsonObject
     */
    public static JSONObject getJsonObject(String key, JSONObject jb) {
        JSONObject jsonObj;
        try {
            // Returns null for an absent key, a JSON null or a value that is not an object,
            // because getJSONObject throws in that last case.
            if (jb.isNull(key)) {
                return null;
            }
            jsonObj = jb.getJSONObject(key);
            return jsonObj;
        } catch (Exception ex) {
        }
        return null;
    }


}
