/*
 * Loads images into ImageViews in three steps. It shows the default resource at once, then fetches
 * and caches the file on one of three pool threads, then decodes it scaled to the screen and posts
 * the bitmap back to the UI thread. FileCache chooses the file for a key and URL, and download
 * writes to a ".tmp" sibling before renaming it. Each view's tag holds its latest URL, so a late
 * result is dropped when the view has since been rebound to another URL.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：先显示默认图，再显示缓存文件中的图片，没有缓存时先下载到缓存
 */
public class ImageLoader {

    private Activity mActivity;

    private int mDefaultResId;

    private FileCache mFileCache;

    /**
     * Three fixed threads, not shut down in this class. Tasks beyond three wait in the pool's
     * queue in submission order.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    public ImageLoader(Activity activity, int defaultResId) {
        mActivity = activity;
        mDefaultResId = defaultResId;
        mFileCache = new FileCache(activity);
    }

    public void displayImage(final String key, final String url, final ImageView imageView) {
        imageView.setImageResource(mDefaultResId);
        // 列表中的ImageView会被复用，只给仍对应此url的视图设置图片
        imageView.setTag(url);
        mExecutor.execute(new Runnable() {
            public void run() {
                File file = mFileCache.getFile(key, url);
                if (!file.exists()) {
                    download(url, file);
                }
                // Checking again catches a failed download; in that case the default image stays
                // shown.
                if (!file.exists()) {
                    return;
                }
                // Decoding runs on the worker thread. If the file cannot be decoded, the default
                // resource's bitmap is returned instead.
                final Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(mActivity, file, mDefaultResId);
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads the tag at delivery time, not the value set earlier. A view
                        // rebound to another URL in the meantime therefore keeps its newer image.
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * 先下载到临时文件，完成后再改名，避免读到不完整的图片
     */
    private void download(String url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = HttpClientUtils.request(mActivity, url, null);
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // The output is closed before renaming so that all bytes are written first. Nulling it
            // keeps the finally block from closing it a second time.
            out.close();
            out = null;
            temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
            // After a successful rename the temp path no longer exists, so this delete only
            // removes leftovers from a failed download.
            temp.delete();
        }
    }
}
