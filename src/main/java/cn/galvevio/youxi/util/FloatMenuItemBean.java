/*
 * Holds one floating-menu entry and sorts entries by their position string, read as an integer.
 */
package cn.galvevio.youxi.util;

import android.graphics.drawable.Drawable;

public class FloatMenuItemBean implements Comparable<FloatMenuItemBean> {

    public static final int TYPE_WEBVIEW = 1;

    public static final int TYPE_ACTIVITY = 2;

    public static final int TYPE_CLEANMEMORY = 3;

    public static final int TYPE_MINE = 4;

    public String id;

    public String title;

    public String position; // 位置

    public String url;

    public String type;

    public Drawable logoNor;

    public Drawable logoSel;

    @Override
    public int compareTo(FloatMenuItemBean another) {
        // Sorts in ascending numeric order, so "2" comes before "10". The position of both items
        // must parse as an integer.
        return Integer.valueOf(position) > Integer.valueOf(another.position) ? 1 : Integer.valueOf(position).equals(
            Integer.valueOf(another.position)) ? 0 : -1;
    }
}
