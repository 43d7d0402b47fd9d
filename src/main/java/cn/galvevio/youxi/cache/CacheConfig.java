/*
 * Holds a request's URL, its parameters stored as string extras, and the strategy CacheManager
 * reads. CacheUtils uses the URL and the parameters together as the cache key.
 */
package cn.galvevio.youxi.cache;

import android.os.Bundle;

/**
 * 一次请求的配置：地址、参数和缓存策略
 */
public class CacheConfig {

    /** 只请求网络，不读也不写缓存 */
    static final int STRATEGY_NETWORK = 0;

    /** 有缓存时先用缓存，并请求网络保存结果供下次使用；没有缓存时用网络结果 */
    static final int STRATEGY_CACHE_FIRST = 1;

    String url;

    Bundle params = new Bundle();

    int strategy = STRATEGY_CACHE_FIRST;

    public CacheConfig(String url) {
        this.url = url;
    }

    public void addParams(String name, String value) {
        params.putString(name, value);
    }

    /**
     * Integers are stored as strings, so every parameter reads back the same way and appears in
     * the cache key exactly as the string form would.
     */
    public void addParams(String name, int value) {
        params.putString(name, String.valueOf(value));
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }
}
