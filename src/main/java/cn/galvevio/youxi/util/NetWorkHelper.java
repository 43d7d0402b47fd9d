/*
 * Reports whether the device currently has an active, connected network, using
 * ConnectivityManager, which needs the ACCESS_NETWORK_STATE permission.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkHelper {

    /**
     * 当前是否有已连接的网络
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode, and that case is reported as false.
        return info != null && info.isConnected();
    }
}
