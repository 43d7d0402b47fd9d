/*
 * Reads the channel ID that the host app declares under WYX_CHANNELID in its manifest meta-data,
 * by way of WyxUtil.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

public class ChannelUtils {

    /**
     * 游戏在 manifest meta-data 中声明的渠道号（WYX_CHANNELID），没有时返回 ""
     */
    public static String getChannelID(Context context) {
        return WyxUtil.getApplicationMetaData(context, "WYX_CHANNELID");
    }
}
