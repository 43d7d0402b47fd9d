/*
 * Formats the current time as "yyyy-MM-dd HH:mm:ss" and parses text by a caller-given pattern,
 * both with Locale.US and the default time zone. A new SimpleDateFormat is built on each call
 * because that class keeps mutable parsing state.
 */
package cn.galvevio.youxi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * 按 pattern 解析，失败时返回 null
     */
    public static Date str2Date(String str, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
