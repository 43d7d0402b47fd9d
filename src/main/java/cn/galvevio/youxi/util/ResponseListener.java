/*
 * Receives a network request's outcome: the response text on success, or the exception on failure.
 */
package cn.galvevio.youxi.util;

/**
 * 网络请求回调
 */
public interface ResponseListener {

    void onComplete(String response);

    void onFail(Exception e);
}
