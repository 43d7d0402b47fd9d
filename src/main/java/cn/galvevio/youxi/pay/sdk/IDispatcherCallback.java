/*
 * Callback with a single method that receives the result of a dispatched feature as a string.
 */
package cn.galvevio.youxi.pay.sdk;

/**
 * 功能分发的结果回调
 */
public interface IDispatcherCallback {
	public void onFinished(String data);
}
