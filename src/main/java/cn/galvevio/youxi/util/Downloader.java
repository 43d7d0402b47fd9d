/*
 * Downloads one APK file to external storage on background threads and reports progress as
 * broadcasts with an int "rate" extra, which is 0 to 100, or -1 on failure. Callers call init and
 * then start. start's thread opens a first connection to read the size and ETag and preallocates
 * the file, then hands off through a Handler to DownloadThread, which requests the byte range and
 * writes it at the matching offset. cancel changes the shared volatile state, which the copy loop
 * checks after each buffer.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 资源下载类(单线程)
 *
 */
public class Downloader {
    /**
     * Action of every progress broadcast, which is sent through the activity given to init.
     */
    private final static String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";
    public static final int STATUS_INIT = 200;
    public static final int STATUS_CANCEL = 201;

    private final static String TAG = "Downloader";

    /**
     * Static and volatile because DownloadThread reads it on its own thread while cancel and init
     * write it from the caller's thread.
     */
    private static volatile int state = STATUS_INIT;

    /**
     * Created lazily by getInstance, so all callers share one download and its fields.
     */
    private static Downloader downloader = null;

    private Activity mInstance = null;

    private String downloadUrl = "";

    private String eTag = "";

    /**
     * Byte offsets of the requested range. start sets startPos to 0 and endPos to fileSize - 1, so
     * the whole file is one range.
     */
    private int startPos = 0;

    private int endPos = 0;

    private int compeleteSize = 0; // 已完成大小

    /**
     * Content length from the first connection. It is also the size the file is preallocated to
     * and the total compeleteSize must reach.
     */
    private int fileSize = 0;

    /**
     * Relative file path appended to SDPATH. Both are set in init and read by start and
     * DownloadThread.
     */
    private String FILESPATH;

    private String SDPATH;

    private Downloader() {

    }

    public static Downloader getInstance() {
        if (downloader == null) {
            synchronized (Downloader.class) {
                if (downloader == null) {
                    downloader = new Downloader();
                }
            }
        }
        return downloader;
    }

    /**
     * Must be called before start. Resetting state matters here: after an earlier cancel it would
     * still read STATUS_CANCEL, and the new copy loop would stop after its first buffer.
     */
    public void init(Activity activity, String url) {
        mInstance = activity;
        downloadUrl = url;
        state = STATUS_INIT;
        SDPATH = Environment.getExternalStorageDirectory().getPath() + "//"; // 下载到SD中
        FILESPATH = "sina//youxi//gamehall.apk"; // 文件存储路径
    }

    /**
     * Only sets the flag and zeroes the fields. A running DownloadThread stops at its next buffer
     * and, because it was canceled, sends no final broadcast.
     */
    public void cancel() {
        state = STATUS_CANCEL;
        downloadUrl = "";
        eTag = "";
        startPos = 0;
        endPos = 0;
        compeleteSize = 0;
        fileSize = 0;
    }

    public void start() {
        // 第一次启动或者重头下载的情况
        new Thread() {
            public void run() {
                // The Handler below binds to this thread's Looper, so prepare must run before the
                // Handler is created, and loop must run after the message is sent.
                Looper.prepare();
                // 文件预处理完成后，再开始下载任务
                final Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                // 启动下载线程
                                new DownloadThread().start();
                                // Quitting ends loop(), so this setup thread finishes once the
                                // download thread is running.
                                Looper.myLooper().quit();
                                break;
                        }
                    }
                };

                URL url;
                try {
                    url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20 * 1000);
                    connection.setRequestMethod("GET");
                    // 禁止压缩
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    // 必须在connect前设置
                    connection.connect();

                    // The ETag is sent back as If-Range, so a server whose file has changed
                    // returns the whole body instead of the range.
                    eTag = HttpClientUtils.getETag(connection);
                    fileSize = connection.getContentLength();
                    // Last byte index: for a 10000-byte file the range becomes bytes=0-9999.
                    endPos = fileSize - 1;

                    startPos = 0;
                    compeleteSize = 0;

                    // 创建目录
                    File file_path = new File(SDPATH + "sina" + "//" + "youxi"+"//");
                    if (!file_path.exists()) {
                        file_path.mkdirs();
                    }

                    // 创建文件路径
                    File file = new File(SDPATH + FILESPATH);
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // 在本地创建文件
                    RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                    // Preallocating the file to fileSize lets DownloadThread seek to any offset
                    // before writing.
                    accessFile.setLength(fileSize);
                    accessFile.close();
                    connection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e(TAG, "download file error:" + e.getStackTrace());

                    // Any setup error, including a failed connect or failed file creation, is
                    // reported as rate -1, and the download thread is never started.
                    Intent intent = new Intent();
                    intent.putExtra("rate", -1);
                    intent.setAction(BROADCAST);
                    mInstance.sendBroadcast(intent);
                    return;
                }
                // 完成文件预处理
                handler.sendEmptyMessage(1);
                Looper.loop();
            }

        }.start();
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            // With nothing left to fetch, for instance when fileSize is 0, the thread returns
            // without any broadcast.
            if (compeleteSize != fileSize) {
                boolean downSucc = false;
                boolean isCanceled = false;
                RandomAccessFile randomAccessFile = null;
                InputStream is = null;
                try {
                    // 请求剩余部分，将其保存到本地文件
                    URL url = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20 * 1000);
                    connection.setRequestMethod("GET");
                    // 禁止压缩
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    // 设置获取实体数据的范围
                    connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);
                    connection.setRequestProperty("If-Range", eTag);

                    randomAccessFile = new RandomAccessFile(SDPATH + FILESPATH, "rwd");
                    // Writing starts where the requested range begins, so each received byte lands
                    // at its own position in the file.
                    randomAccessFile.seek(startPos + compeleteSize);
                    // 将要下载的文件写到保存在保存路径下的文件中
                    is = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int length = 0;
                    long oldTime = System.currentTimeMillis();
                    while ((length = is.read(buffer)) != -1) {
                        randomAccessFile.write(buffer, 0, length);
                        compeleteSize += length;
                        // Clamping keeps the rate at or below 100 when the server sends more bytes
                        // than it announced.
                        if (compeleteSize > fileSize) {
                            compeleteSize = fileSize;// 可能网络原因数据没截取到
                        }
                        // For example, 2500 of 10000 bytes gives round(25.0) = 25.
                        int newRate = Math.round((float) compeleteSize / (float) fileSize * 100);
                        long newTime = System.currentTimeMillis();

                        // Limits broadcasts to about one per second, but always sends the one at
                        // completion.
                        if (newTime >= (oldTime + 1000) || compeleteSize == fileSize) {
                            oldTime = newTime;
                            android.util.Log.i(TAG, "download file newRate:" + newRate);
                            Intent intent = new Intent();
                            intent.putExtra("rate", newRate);
                            intent.setAction(BROADCAST);
                            mInstance.sendBroadcast(intent);
                        }

                        // Checked after the buffer is written, so a cancel can still let one more
                        // buffer reach the file.
                        if (state == Downloader.STATUS_CANCEL) {
                            isCanceled = true;
                            break;
                        }
                    }
                    connection.disconnect();
                    // 流提前结束时文件不完整，不算下载成功
                    downSucc = compeleteSize == fileSize;
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e(TAG, "download file error:" + e.getStackTrace());
                } finally {
                    StreamUtils.close(is);
                    StreamUtils.close(randomAccessFile);
                    // A canceled download reports nothing. Otherwise exactly one final broadcast
                    // follows: 100 on success, or -1 on an error or a short stream.
                    if (!isCanceled) {
                        if (downSucc) {
                            dealSuccess();
                        } else {
                            dealFailture();
                        }
                    }
                }
            }
        }

        /**
         * Broadcasts 100 and then passes the saved file to VerUpdateUtils.openFile.
         */
        private void dealSuccess() {
            Intent intent = new Intent();
            intent.putExtra("rate", 100);
            intent.setAction(BROADCAST);
            mInstance.sendBroadcast(intent);
            VerUpdateUtils.openFile(mInstance, new File(SDPATH + FILESPATH));
        }

        private void dealFailture() {
            Intent intent = new Intent();
            intent.putExtra("rate", -1);
            intent.setAction(BROADCAST);
            mInstance.sendBroadcast(intent);
        }
    }

}
