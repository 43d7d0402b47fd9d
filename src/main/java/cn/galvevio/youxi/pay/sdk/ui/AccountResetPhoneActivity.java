/*
 * Shows a password-recovery screen that sends the user to the messaging app. The target number
 * comes from the shared preferences store or, when blank there, from a string resource. It labels
 * a button whose click opens an SMS compose screen addressed to it. The title button only closes
 * the screen.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.StringUtils;

/**
 * 忘记密码
 */
public class AccountResetPhoneActivity extends AccountBaseActivity {
	
	private Button mSmsBtn;
	private Button mTitleBtn;
	/**
	 * Starts as empty so it is never null; onCreate replaces it before the click handler can run.
	 */
	private String msgNumber = "";
	private TextView mTitleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset_phone"));
        mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
        mTitleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
        mTitleView.setText("密码找回");
        
        // Reads the same preferences file as the email reset screen but under its own key, so each
        // screen's number can be set independently.
        SharedPreferences mPrefs = this.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
        msgNumber = mPrefs.getString("msgNumber", "");
        // Blank covers the empty default too, so a missing key always falls back to the resource
        // string.
        if (StringUtils.isBlank(msgNumber)) {
        	msgNumber = CommonUtils.getString(this, "gamehall_pwd_reset_msg");
        }
        
        mSmsBtn = (Button) findViewById(CommonUtils.getId(this, "sms_btn"));
        mSmsBtn.setText(msgNumber);
        mSmsBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with an smsto URI opens a compose screen rather than sending
				// anything, and the empty sms_body extra leaves the message text for the user to
				// write.
				Uri uri = Uri.parse("smsto:" + msgNumber);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", "");
				startActivity(it);
			}
		});
	}
	
}
