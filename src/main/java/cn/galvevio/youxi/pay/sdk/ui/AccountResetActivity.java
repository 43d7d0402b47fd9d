/*
 * Entry screen for password recovery, offering recovery by phone or by email; each opens its own
 * screen, and the title button closes this one. On creation it fetches a server config. When the
 * result is "succ", three values from "data" are saved into the private "gamehall_account"
 * preferences under msgNumber, phoneNumber and regOrder. Network failures, parse errors and other
 * results are ignored, so any earlier stored values stay as they were.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 密码找回
 *
 */
public class AccountResetActivity extends AccountBaseActivity {
	private static final String TAG = "WyxAccount";
	
	private Activity mInstance;
	
	private Button mTitleBtn;
	private TextView mTitleView;
	
	private ViewGroup mPhoneView;
	private TextView mPhoneTitle;
	private ViewGroup mEmailView;
	private TextView mEmailTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset"));
		
		mInstance = this;
		
		initView();
		
		// The request starts after the views are set up; the screen does not wait for it.
		LoginUtils.getConfig(this, new ResponseListener(){
			@Override
			public void onComplete(String response) {
				// A blank response writes nothing.
				if (!StringUtils.isBlank(response)) {
					JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
					String result = JSONUtils.getString(jsonObj, "result");
					if ("succ".equals(result)) {
						try {
							// org.json's getJSONObject throws when "data" is missing or is not an
							// object. The catch below then skips all three writes.
							JSONObject dataObj = jsonObj.getJSONObject("data");
							String number = JSONUtils.getString(dataObj, "longnum_findpwback");
							String phonenumber = JSONUtils.getString(dataObj, "mobile_findpwback_private");
							
							String regOrder = JSONUtils.getString(dataObj, "reg_order");
							
							SharedPreferences sp = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							
							edit.putString("msgNumber", number);
							edit.putString("phoneNumber", phonenumber);
							edit.putString("regOrder", regOrder);
							
							// All three keys are written together in one synchronous commit.
							edit.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onFail(Exception e) {
			}
		});
	}
	
	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
		mTitleBtn.setOnClickListener(listener);
		
		mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
		mTitleView.setText("密码找回");
		
		mPhoneView = (ViewGroup) findViewById(CommonUtils.getId(this, "phone_view"));
		mPhoneView.setOnClickListener(listener);
		
		mEmailView = (ViewGroup) findViewById(CommonUtils.getId(this, "email_view"));
		mEmailView.setOnClickListener(listener);
		
		mPhoneTitle = (TextView) findViewById(CommonUtils.getId(this, "phone_textview"));
		// Wraps the layout's label in <u> so it looks like an underlined link, as is done for the
		// email label below.
		mPhoneTitle.setText(Html.fromHtml("<u>"+mPhoneTitle.getText().toString()+"</u>"));
		
		mEmailTitle = (TextView) findViewById(CommonUtils.getId(this, "email_textview"));
		mEmailTitle.setText(Html.fromHtml("<u>"+mEmailTitle.getText().toString()+"</u>"));
	}
	
	/**
	 * Tells views apart by comparing the clicked id with ids looked up by resource name.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(AccountResetActivity.this.mInstance, "phone_view")) {
				Intent intent = new Intent();
				intent.setClass(AccountResetActivity.this.mInstance, AccountResetPhoneActivity.class);
				// Started without asking for a result, so this screen stays on the back stack
				// beneath the chosen recovery screen.
				startActivity(intent);
			} else if (v.getId() == CommonUtils.getId(AccountResetActivity.this.mInstance, "email_view")) {
				Intent intent = new Intent();
				intent.setClass(AccountResetActivity.this.mInstance, AccountResetEmailActivity.class);
				startActivity(intent);
			} else if (v.getId() == CommonUtils.getId(AccountResetActivity.this.mInstance, "title_btn")) {
				AccountResetActivity.this.finish();
			}
		}
	};
}
