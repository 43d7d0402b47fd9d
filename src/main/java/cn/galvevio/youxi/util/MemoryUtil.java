/*
 * Asks the system to kill the background processes of every other running package, then shows a
 * toast with how much available memory grew. It compares two readings of free memory, one taken
 * before the kills and one after.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.Toast;

import java.util.List;

public class MemoryUtil {

    /**
     * 结束其他应用的后台进程，并提示释放了多少内存
     */
    public static void clearMemory(Activity instance) {
        ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = instance.getPackageName();

        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Falls back to the process name when pkgList is null.
                String[] pkgList = process.pkgList != null ? process.pkgList : new String[] { process.processName };
                for (String pkg : pkgList) {
                    // The caller's own package is skipped. killBackgroundProcesses needs the
                    // KILL_BACKGROUND_PROCESSES permission and does not touch foreground
                    // processes.
                    if (!pkg.equals(packageName)) {
                        am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }

        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        // Available memory can drop if other apps grew in the meantime, so the difference is
        // clamped at 0. Example: 800 MB before and 750 MB after shows zero.
        long freed = Math.max(0, after.availMem - before.availMem);
        // Toast.makeText needs a thread with a Looper, so clearMemory is meant to run on the UI
        // thread.
        Toast.makeText(instance, "已为您释放内存 " + Formatter.formatFileSize(instance, freed), Toast.LENGTH_SHORT).show();
    }
}
