/*
 * Looks up resources by name at run time through Resources.getIdentifier in the app's own package,
 * and turns text into file-name-safe strings. Every getter passes through getIdentifier with a
 * fixed resource type. An unknown name yields 0, which the id getters return as is. getColor and
 * getString pass that 0 on to the resource lookup, which throws Resources.NotFoundException.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * 按名称查找资源（SDK 资源合并在游戏包中，不能使用 R）
 */
public class CommonUtils {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDimen(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    /**
     * 转换为可用作文件名的字符串：字母、数字、'.'、'_'、'-' 保留，其余字节写成 %XX
     */
    public static String encodeFileName(String name) {
        byte[] bytes;
        try {
            bytes = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = name.getBytes();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps the signed byte to 0–255, so every non-ASCII UTF-8 byte falls
            // outside the allowed ranges and is escaped. Example: "a b" becomes "a%20b", and "é"
            // (bytes C3 A9) becomes "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                // '%' is itself escaped as %25, so the mapping stays one-to-one and two different
                // names never give the same file name.
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
