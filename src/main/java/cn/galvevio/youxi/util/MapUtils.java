/*
 * Reads map values as text or as an int, with defaults instead of null. getInteger builds on
 * getString, so a missing key becomes "" and then 0.
 */
package cn.galvevio.youxi.util;

import java.util.Map;

public class MapUtils {

    /**
     * 不存在时返回 ""
     */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 不存在或不是整数时返回 0
     */
    public static int getInteger(Map<String, ?> map, String key) {
        try {
            // trim lets " 42 " parse as 42. The map itself must not be null.
            return Integer.parseInt(getString(map, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
