/*
 * String helpers: isBlank treats null, empty or whitespace-only text as blank, and trimTail
 * removes one trailing separator.
 */
package cn.galvevio.youxi.util;

public class StringUtils {

    /**
     * null、空串或只含空白时返回 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 去掉末尾的分隔符
     */
    public static void trimTail(StringBuffer sb, char c) {
        // Only one character goes: "a,," with ',' becomes "a,".
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == c) {
            sb.deleteCharAt(sb.length() - 1);
        }
    }
}
