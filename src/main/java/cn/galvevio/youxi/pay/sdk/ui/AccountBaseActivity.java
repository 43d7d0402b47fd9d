/*
 * Base class for account screens. It fetches the Wyx instance in onCreate, so subclasses can use
 * mWyx once super.onCreate returns.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.Wyx;

/**
 * 账号相关页面的基类。子类在 super.onCreate 之后自行 requestWindowFeature 与 setContentView。
 */
public class AccountBaseActivity extends Activity {

	protected Wyx mWyx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWyx = Wyx.getInstance(this);
	}
}
