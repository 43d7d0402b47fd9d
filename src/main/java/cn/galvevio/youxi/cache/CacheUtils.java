/*
 * Stores response bodies in a private SharedPreferences file under a key built from the URL plus
 * the sorted parameters. Save times are stored separately under named keys for expiry checks. A
 * saved body is found only with the same URL and parameter values, whatever order the parameters
 * were added in.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.TreeSet;

/**
 * 接口返回内容的本地缓存，以"地址+参数"为键保存在 SharedPreferences 中
 */
public class CacheUtils {

    private static final String PREFS_NAME = "gamehall_cache";

    private static final String TIME_PREFIX = "cachetime_";

    /** 缓存有效期：30分钟 */
    private static final long CACHE_VALID_TIME = 30 * 60 * 1000L;

    /**
     * 读取缓存
     * @return 缓存内容，没有时返回""
     */
    public static String getCache(Context context, String url, Bundle params) {
        // An empty string means no entry, and CacheManager treats a blank result as a miss.
        return getPrefs(context).getString(getKey(url, params), "");
    }

    /**
     * 保存缓存
     */
    public static void saveCache(Context context, String url, Bundle params, String value) {
        // commit writes synchronously before returning; CacheManager calls this from its worker
        // thread.
        getPrefs(context).edit().putString(getKey(url, params), value).commit();
    }

    /**
     * 记录某类缓存的保存时间，有效期从此刻算起
     */
    public static void setCacheTime(Context context, String name) {
        getPrefs(context).edit().putLong(TIME_PREFIX + name, System.currentTimeMillis()).commit();
    }

    /**
     * 缓存是否已失效：从未记录过时间，或距记录时已超过有效期
     */
    public static boolean isCacheInvalid(Context context, String name) {
        long time = getPrefs(context).getLong(TIME_PREFIX + name, 0);
        // Zero means no time was ever recorded. Example: a save 31 minutes ago is 1,860,000 ms
        // old, past the 1,800,000 ms limit, so the cache is invalid.
        return time == 0 || System.currentTimeMillis() - time > CACHE_VALID_TIME;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 地址加上按名称排序的参数
     */
    private static String getKey(String url, Bundle params) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            // Sorting by name makes the key independent of insertion order; e.g. URL a?x=1 with
            // b=2 and a=1 gives a?x=1&a=1&b=2.
            char sep = url.indexOf('?') >= 0 ? '&' : '?';
            for (String name : new TreeSet<String>(params.keySet())) {
                sb.append(sep).append(name).append('=').append(params.get(name));
                sep = '&';
            }
        }
        return sb.toString();
    }
}
