/*
 * A minimal game screen that wires up the SDK. On creation it gets the Wyx instance, initialises
 * its configuration and starts authorization, and it shows the float view only when the result
 * reports a logged-in user. Every activity result is forwarded to Wyx.
 */
package cn.galvevio.youxi.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;

/**
 * An example game: it does a game's part of the integration and no more.
 */
public class ExampleGameActivity extends Activity {

	private Wyx mWyx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWyx = Wyx.getInstance(this);
		mWyx.initConfig(this);
		mWyx.authorize(this, new WyxAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// A null bundle or a missing isLogin key both count as not logged in, because
				// getBoolean returns false for an absent key, so no float view is shown.
				if (values != null && values.getBoolean("isLogin")) {
					mWyx.initFloatView(ExampleGameActivity.this, values);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mWyx.authorizeCallBack(requestCode, resultCode, data);
	}
}
