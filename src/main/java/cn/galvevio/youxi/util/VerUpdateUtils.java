/*
 * Passes a downloaded package file to the system installer by starting a view intent on its file
 * URI with the package-archive MIME type.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class VerUpdateUtils {

    /**
     * 用系统安装程序打开下载好的 apk
     */
    public static void openFile(Activity instance, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        instance.startActivity(intent);
    }
}
