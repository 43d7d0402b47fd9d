/*
 * Runs one request per instance. The constructor starts a thread that reads the cache, calls
 * HttpClientUtils.requestMap and saves the result, and every callback is posted to the main-thread
 * Handler. With cache-first, a non-blank cached entry is delivered at once and the network result
 * is only stored. The caller therefore gets exactly one callback per load, and an error is
 * reported only when no cached entry was delivered.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.HashMap;

/**
 * 按 CacheConfig 发起请求：创建即在工作线程中执行，结果在主线程交给 CacheResponse。
 * 默认策略有缓存时立即交出缓存，仍请求网络并保存返回内容供下次使用；没有缓存时交出网络结果。策略0只请求网络。
 */
public class CacheManager {

    private final Context mContext;

    private final CacheConfig mConfig;

    private final CacheResponse mResponse;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CacheManager(Context context, CacheConfig config, CacheResponse response) {
        // Only the application context is kept, so the worker thread holds no reference to the
        // calling screen.
        mContext = context.getApplicationContext();
        mConfig = config;
        mResponse = response;
        new Thread() {
            public void run() {
                load();
            }
        }.start();
    }

    private void load() {
        boolean cached = false;
        if (mConfig.strategy != CacheConfig.STRATEGY_NETWORK) {
            String cache = CacheUtils.getCache(mContext, mConfig.url, mConfig.params);
            if (!StringUtils.isBlank(cache)) {
                postResponse(cache);
                cached = true;
            }
        }

        HashMap<String, String> result = HttpClientUtils.requestMap(mContext, mConfig.url, mConfig.params);
        // An errorCode key marks failure, and errorMsg becomes the TaskResult text; after a cache
        // hit the failure is dropped silently.
        if (result.containsKey("errorCode")) {
            if (!cached) {
                postError(new TaskResult(result.get("errorMsg")));
            }
            return;
        }
        String response = result.get("response");
        // Blank responses are never saved, so an empty body cannot overwrite an earlier good
        // entry.
        if (mConfig.strategy != CacheConfig.STRATEGY_NETWORK && !StringUtils.isBlank(response)) {
            CacheUtils.saveCache(mContext, mConfig.url, mConfig.params, response);
        }
        if (!cached) {
            postResponse(response);
        }
    }

    private void postResponse(final String response) {
        mHandler.post(new Runnable() {
            public void run() {
                mResponse.doResonse(response);
            }
        });
    }

    private void postError(final TaskResult result) {
        mHandler.post(new Runnable() {
            public void run() {
                mResponse.doError(result);
            }
        });
    }
}
