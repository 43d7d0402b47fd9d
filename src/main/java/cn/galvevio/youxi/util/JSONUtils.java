/*
 * Null-tolerant wrappers around org.json. Parsing returns null instead of throwing, and getters on
 * a null object return "", false, 0 or null, so callers can chain them without checks.
 */
package cn.galvevio.youxi.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * 文本不是 JSON 对象时返回 null
     */
    public static JSONObject parse2JSONObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 文本不是 JSON 数组时返回 null
     */
    public static JSONArray parse2JSONArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Entries that are not JSON objects, such as numbers or strings, are skipped, so the list may
     * be shorter than array.length(). A null array gives an empty list.
     */
    public static ArrayList<JSONObject> parse2List(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * 不存在或为 null 时返回 ""
     */
    public static String getString(JSONObject obj, String key) {
        // isNull is true both for a missing key and for JSON null. optString alone would turn JSON
        // null into the text "null".
        if (obj == null || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    /**
     * true、"true" 和 1 都算 true
     */
    public static boolean getBoolean(JSONObject obj, String key) {
        if (obj == null) {
            return false;
        }
        // String.valueOf turns any value into text before comparing. true, "TRUE", 1 and "1" give
        // true. 1.0, "yes", or a missing key (opt gives null, which becomes "null") give false.
        String value = String.valueOf(obj.opt(key));
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInt(JSONObject obj, String key) {
        if (obj == null) {
            return 0;
        }
        // optInt coerces numbers and numeric strings: 3.9 becomes 3 and "7" becomes 7. Anything
        // else, or a missing key, gives 0.
        return obj.optInt(key, 0);
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        return obj.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        return obj.optJSONArray(key);
    }
}
