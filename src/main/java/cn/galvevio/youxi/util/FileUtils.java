/*
 * Small file-system helpers: appending and reading UTF-8 text in a directory, deleting a tree
 * recursively, and building a path under the app's private files directory. Streams are closed
 * through StreamUtils.close in finally blocks, and I/O errors are printed, not thrown.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 把文本(UTF-8)追加到 path 目录下的 name 文件末尾，目录或文件不存在时创建
     */
    public static synchronized void appendFile(String text, String path, String name) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            // appendFile is static synchronized, so appends from different threads in this process
            // run one at a time and their text does not interleave. The true flag opens the file
            // in append mode.
            out = new FileOutputStream(new File(dir, name), true);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.close(out);
        }
    }

    /**
     * 读取 path 目录下 name 文件的全部文本(UTF-8)，文件不存在时返回""
     */
    public static String readString(Context context, String path, String name) {
        File file = new File(path, name);
        if (!file.exists()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is read into one byte array before decoding, so a multi-byte UTF-8
            // character is never split across reads. This also means the entire file is held in
            // memory.
            return new String(StreamUtils.toByte(in), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            StreamUtils.close(in);
        }
    }

    /**
     * 删除文件；是目录时连同其中的文件一起删除
     */
    public static void deleteFiles(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletion is depth-first: children go before the directory itself, because File.delete fails
     * on a non-empty directory. For a plain file, listFiles returns null and only the final delete
     * runs.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 应用私有目录下的子目录路径，如 files/sina/youxi/image
     */
    public static String getFolderPath(Context context, String sub) {
        return context.getFilesDir().getPath() + File.separator + sub;
    }
}
