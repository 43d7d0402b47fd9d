/*
 * Carries the error message of a failed request to CacheResponse.doError.
 */
package cn.galvevio.youxi.task;

/**
 * 请求失败时的结果
 */
public class TaskResult {

    /** 错误信息 */
    public String errorMsg;

    public TaskResult(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
