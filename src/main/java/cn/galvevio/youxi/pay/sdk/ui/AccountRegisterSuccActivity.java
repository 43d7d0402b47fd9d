/*
 * Shows the name of the newly registered account taken from the userBean extra. The login button
 * saves the account through LoginUtils.createUser and finishes with RESULT_OK and isLogin true,
 * the same flag the game's auth listener checks.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;

/**
 *
 * 注册成功：显示新账号，点击登录后保存账号并以已登录返回
 *
 */
public class AccountRegisterSuccActivity extends AccountBaseActivity {

	private UserBean mUserBean;
	private TextView mAccountText;
	private Button mLoginBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register_succ"));

		// The extra is required: without it mUserBean is null and the setText below throws.
		mUserBean = (UserBean) getIntent().getParcelableExtra("userBean");

		mAccountText = (TextView) findViewById(CommonUtils.getId(this, "gamehall_register_succ_account"));
		mAccountText.setText(mUserBean.userName);

		mLoginBtn = (Button) findViewById(CommonUtils.getId(this, "gamehall_register_succ_login"));
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginUtils.createUser(AccountRegisterSuccActivity.this, mUserBean);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isLogin", true);
				intent.putExtras(bundle);
				// The result carries only isLogin; the account itself is not put into the Intent.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
