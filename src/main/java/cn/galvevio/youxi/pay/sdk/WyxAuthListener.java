package cn.galvevio.youxi.pay.sdk;

import android.os.Bundle;

/**
 * 授权回调
 */
public interface WyxAuthListener {
	/**
	 * 授权完成，values 中 isLogin 表示是否已登录
	 */
	public void onComplete(Bundle values);

	/**
	 * 用户取消授权
	 */
	public void onCancel();
}
