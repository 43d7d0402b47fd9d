/*
 * Shows the registration error text passed in as the "errorMsg" extra and offers three ways
 * forward. Each choice ends the screen with RESULT_OK and an extras bundle holding one flag:
 * "userSwitch", "pwdReset", or "justLogin" together with the phone number as "user". The activity
 * that started this one for a result acts on that flag. Nothing is sent to a server here.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

/**
 *
 * 注册出错提示：可切换账号、用该手机号登录或找回密码
 *
 */
public class AccountRegisterErrorActivity extends AccountBaseActivity {
	
	private TextView errorTagView;
	private TextView pwdResetView;
	private Button mSwitchBtn; 
	private Button mLoginBtn;
	
	private String errorMsg = "";
	private String phoneNumber = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register_error"));
		
		Intent intent = getIntent();
		// getStringExtra returns null when an extra is missing, so these fields can end up null
		// instead of the empty defaults above.
		errorMsg = intent.getStringExtra("errorMsg");
		phoneNumber = intent.getStringExtra("phoneNumber");
		
		errorTagView = (TextView) findViewById(CommonUtils.getId(this, "account_tag"));
		pwdResetView = (TextView) findViewById(CommonUtils.getId(this, "account_resetpwd"));
		
		// Reads the layout's own label and wraps it in <u>, so the reset text looks like an
		// underlined link. It must run after setContentView has inflated the view.
		pwdResetView.setText(Html.fromHtml("<u>" + pwdResetView.getText().toString() + "</u>"));
		mSwitchBtn = (Button) findViewById(CommonUtils.getId(this, "switch_btn"));
		mLoginBtn = (Button) findViewById(CommonUtils.getId(this, "login_btn"));
		
		errorTagView.setText(errorMsg);
		mSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("userSwitch", true);
				intent.putExtras(bundle);
				AccountRegisterErrorActivity.this.setResult(Activity.RESULT_OK, intent);
				AccountRegisterErrorActivity.this.finish();
			}
		});
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The number from the failed registration goes back as "user" alongside
				// "justLogin". If the extra was missing, the value sent back is null.
				bundle.putString("user", phoneNumber);
				bundle.putBoolean("justLogin", true);
				intent.putExtras(bundle);
				AccountRegisterErrorActivity.this.setResult(Activity.RESULT_OK, intent);
				AccountRegisterErrorActivity.this.finish();
			}
		});
		
		// This TextView is used as a clickable link rather than a Button.
		pwdResetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("pwdReset", true);
				intent.putExtras(bundle);
				AccountRegisterErrorActivity.this.setResult(Activity.RESULT_OK, intent);
				AccountRegisterErrorActivity.this.finish();
			}
		});
	}
}
