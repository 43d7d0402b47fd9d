/*
 * Shows a password-recovery screen built around a support phone number. The number is read from
 * the private preferences store or, when that is blank, from a string resource. It is then shown
 * in a label and on a button, and a click on the button places a call to it. The title button only
 * closes the screen.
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

public class AccountResetEmailActivity extends AccountBaseActivity {
	private Button mTitleBtn;
	private TextView mTitleView;
	private Button mPhoneBtn;
	private TextView mPhoneNumberTextView;
	/**
	 * Starts as empty so the field is never null; onCreate assigns the real number before either
	 * click handler can read it.
	 */
	private String phoneNumber = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_reset_email"));
		SharedPreferences mPrefs = this.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		phoneNumber = mPrefs.getString("phoneNumber", "");
		// When isBlank reports the stored value as blank, including the empty default from
		// getString, the string resource fills in.
		if (StringUtils.isBlank(phoneNumber)) {
			phoneNumber = CommonUtils.getString(this, "gamehall_pwd_reset_number");
		}
		
        mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
        mTitleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
        mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
        mTitleView.setText("密码找回");
        
        mPhoneNumberTextView = (TextView) findViewById(CommonUtils.getId(this, "phone_textview"));
        // The label text is a fixed prefix joined with the number, while the button below shows
        // the number alone.
        mPhoneNumberTextView.setText("请致电" + phoneNumber);
        
        mPhoneBtn = (Button) findViewById(CommonUtils.getId(this, "phone_btn"));
        mPhoneBtn.setText(phoneNumber);
        mPhoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer, which the
				// platform permits only when the app holds the call permission; the number goes
				// into the tel URI as is.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});
	}
}
