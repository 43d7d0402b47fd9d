/*
 * Results of one CacheManager load, posted to the main thread; exactly one of these is called per
 * load.
 */
package cn.galvevio.youxi.cache;

import cn.galvevio.youxi.task.TaskResult;

/**
 * CacheManager 的回调，在主线程调用
 */
public interface CacheResponse {

    /**
     * @param json 服务器(或缓存)返回的文本
     */
    void doResonse(Object json);

    void doError(TaskResult result);
}
