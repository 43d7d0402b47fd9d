/*
 * Finishes a phone-number registration. The caller passes the country code, phone number and
 * password; the user then enters the verification code sent by SMS, and the code is submitted for
 * checking. A content observer on the SMS provider rescans the inbox on each change and posts any
 * extracted code through mHandler into the input box. A 30-second countdown keeps the re-send
 * button hidden; re-sending calls register again and restarts the countdown once it succeeds. A
 * successful check opens the success screen, and that screen's result is turned into this
 * activity's own result.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.pay.sdk.exception.WyxServerException;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *
 * 快速注册
 *
 */
public class AccountRegisterVerifyActivity extends AccountBaseActivity {
	private static final String TAG = "WyxAccount";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so inbox scans stop once the screen is
	 * gone.
	 */
	private SMSContentObserver smsContentObserver;
	
	private Activity mInstance;
	private ProgressDialog mProgressDialog;
	
	private Button mTitleBtn;
	private TextView mTitleView;
	private ViewGroup mTimerView;
	private TextView mTimerTxt;
	private Button mSubmitBtn;
	private Button mRegetBtn;
	private EditText mSecurutyCodeEditText;
	
	/**
	 * Seconds left before re-sending is allowed. setTimer resets it to 30, and it is decremented
	 * only on the UI thread.
	 */
	private int mCurrentTimer = 30;
	/**
	 * Stays null until setTimer runs from onCreate. onDestroy calls cancel on it, so it relies on
	 * onCreate having reached setTimer.
	 */
	private Timer mTimer = null;
	
	private String countryNumber = "";
	private String phoneNumber = "";
	/**
	 * The password entered before this screen. It is sent again on re-send and stored in the
	 * UserBean after a successful check.
	 */
	private String phonePwd = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register_verify"));
		
		mInstance = this;
		
		initView();
		
		// The observer gets mHandler as its dispatch handler. That handler was created on the main
		// thread, so onChange and its inbox query run there.
		smsContentObserver = new SMSContentObserver(this, mHandler); 
		Uri smsUri = Uri.parse("content://sms"); 
		getContentResolver().registerContentObserver(smsUri, true, smsContentObserver);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// containsKey keeps the empty-string default when a key is absent.
			countryNumber = bundle.containsKey("countryNumber") ? bundle.getString("countryNumber") : "";
			phoneNumber = bundle.containsKey("phoneNumber") ? bundle.getString("phoneNumber") : "";
			phonePwd = bundle.containsKey("phonePwd") ? bundle.getString("phonePwd") : "";
		}
		
		// The countdown starts as soon as the screen opens, so re-send stays hidden for the first
		// 30 seconds.
		setTimer();
	}
	
	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(this, "title_btn"));
		mTitleBtn.setOnClickListener(listener);
		
		mTitleView = (TextView) findViewById(CommonUtils.getId(this, "title_txt"));
		mTitleView.setText("快速注册");
		
		mTimerView = (ViewGroup) findViewById(CommonUtils.getId(this, "timer_view"));
		mTimerTxt = (TextView) findViewById(CommonUtils.getId(this, "timer_txt"));
		
		mSubmitBtn = (Button) findViewById(CommonUtils.getId(this, "submit_btn"));
		mSubmitBtn.setOnClickListener(listener);
		
		mRegetBtn = (Button) findViewById(CommonUtils.getId(this, "reget_btn"));
		mRegetBtn.setOnClickListener(listener);
		
		mSecurutyCodeEditText = (EditText) findViewById(CommonUtils.getId(this, "securutycode_edittext"));
		
		// One dialog is shared by submit and re-send, and each sets its own message before showing
		// it. It cannot be cancelled, so every response path must dismiss it.
		mProgressDialog = new ProgressDialog(mInstance);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		mProgressDialog.setMessage("注册中...");
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Receives the code posted by the observer. A blank code is ignored, which happens when no
	 * message matches or the body is shorter than six characters, so text the user has typed is
	 * not wiped.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	String code = (String) msg.obj;
	    	if (!StringUtils.isBlank(code)) {
	    		mSecurutyCodeEditText.setText(code);
	    		// Puts the cursor after the filled-in code.
	    		mSecurutyCodeEditText.setSelection(mSecurutyCodeEditText.getText().length());
	    	}
	    }
	};
	 
	// 填充短信验证码到输入框中
	public class SMSContentObserver extends ContentObserver {

		private Context mContext;
		private Handler mHandler;
		
		/**
		 * The same handler delivers onChange and receives the code message.
		 */
		public SMSContentObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
			mHandler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			Uri inboxUri = Uri.parse("content://sms/inbox");
			// Newest messages come first, so the most recent matching message wins.
			Cursor c = mContext.getContentResolver().query(inboxUri, null, null, null, "date desc");
			if (c != null && c.getCount() > 0) {
				String body = "";
				// Stops at the first body containing the fixed marker phrase. Each non-matching
				// body is reset to "", so when nothing matches the handler receives an empty code.
				while (c.moveToNext()) {
					body = c.getString(c.getColumnIndex("body"));
					if (body.contains("新浪通行证")) {
						break;
					}
					body = "";
				}
				c.close();
				// handleMessage never reads the what value; only obj, the code, is used.
				mHandler.obtainMessage(0xffffffff, AccountRegisterVerifyActivity.this.getSecurityCode(body)).sendToTarget();
			} else if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns the first six characters of the body. For example, "123456 is your code" gives
	 * "123456". A body shorter than six characters makes substring throw; that is caught, and ""
	 * is returned. A blank body also returns "".
	 */
	private String getSecurityCode(String body) {
		String securityCode = "";
		if (!StringUtils.isBlank(body)) {
			try {
				securityCode = body.substring(0, 6);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return securityCode;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsContentObserver);
		// Stops pending ticks so no more UI updates are queued after destroy. Calling cancel on a
		// timer that was already cancelled has no effect.
		mTimer.cancel();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * One listener serves all three buttons. It tells them apart by comparing the clicked id with
	 * ids looked up by resource name.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(AccountRegisterVerifyActivity.this.mInstance, "title_btn")) {
				AccountRegisterVerifyActivity.this.finish();
			} else if (v.getId() == CommonUtils.getId(AccountRegisterVerifyActivity.this.mInstance, "submit_btn")) {
				// Declared final because the response callback logs it.
				final String securutyCode = mSecurutyCodeEditText.getText().toString();
				
				// 检测验证码是否填写
				if (StringUtils.isBlank(securutyCode)) {
					Toast.makeText(AccountRegisterVerifyActivity.this.mInstance, "验证码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 检测验证码是否正确
				mProgressDialog.setMessage("正在提交信息...");
				mProgressDialog.show();
				// Only the phone number and code are sent; countryNumber appears only in the log
				// below.
				LoginUtils.checkCaptcha(AccountRegisterVerifyActivity.this.mInstance, phoneNumber, securutyCode, new ResponseListener(){
					@Override
					public void onComplete(String response) {
						Log.i(TAG, "mWyx.checkCaptcha():countryNumber:" + AccountRegisterVerifyActivity.this.countryNumber 
								+ "，phoneNumber:" + AccountRegisterVerifyActivity.this.phoneNumber 
								+ "，securutyCode:" + securutyCode);
						
						// The dialog is dismissed before parsing, so it closes even when parsing
						// throws.
						if (AccountRegisterVerifyActivity.this.mProgressDialog.isShowing()) {
							AccountRegisterVerifyActivity.this.mProgressDialog.dismiss();
						}
						
						try {
							AccountRegisterVerifyActivity.this.dealCheckCaptchaResponse(response);
						} catch (WyxParseException e) {
							e.printStackTrace();
							// Parse and server failures go to the same handler with the same flags
							// as network failures.
							ErrorUtils.dealError(AccountRegisterVerifyActivity.this.mInstance, e, true, false);
						} catch (WyxServerException e) {
							e.printStackTrace();
							ErrorUtils.dealError(AccountRegisterVerifyActivity.this.mInstance, e, true, false);
						}
					}
					@Override
					public void onFail(Exception e) {
						e.printStackTrace();
						if (AccountRegisterVerifyActivity.this.mProgressDialog.isShowing()) {
							AccountRegisterVerifyActivity.this.mProgressDialog.dismiss();
						}
						ErrorUtils.dealError(AccountRegisterVerifyActivity.this.mInstance, e, true, false);
					}
				});
			} else if (v.getId() == CommonUtils.getId(AccountRegisterVerifyActivity.this.mInstance, "reget_btn")) {
				AccountRegisterVerifyActivity.this.try2Register();
			}
		}
	};
	
	/**
	 * A successful reply has the form {"result":"succ","data":{"userid":..,"gsid":..}}. Any other
	 * result throws with PHONE_REGISTER_VERIFY_ERROR, carrying data.code and data.message.
	 */
	private void dealCheckCaptchaResponse(String response) throws WyxParseException, WyxServerException {
		if (TextUtils.isEmpty(response)) {
			throw new WyxParseException("parse json, input is null");
		}
		
		JSONObject jsonObj= JSONUtils.parse2JSONObject(response);
		if (jsonObj == null) {
			throw new WyxParseException("parse json error, jsonObj is null");
		}
		
		// 失败，抛出异常编码
		String result = JSONUtils.getString(jsonObj, "result");
		if (!"succ".equals(result)) {
			JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
			String code = JSONUtils.getString(dataObj, "code");
			String msg = JSONUtils.getString(dataObj, "message");
			throw new WyxServerException("use phonenumber register error，" + code + "," + msg, WyxServerException.PHONE_REGISTER_VERIFY_ERROR, msg);
		} 
		
		// 成功
		JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
		String userid = JSONUtils.getString(dataObj, "userid");
		String gsid = JSONUtils.getString(dataObj, "gsid");
		
		UserBean userBean = new UserBean();
		// The phone number serves as the user name, and gsid is kept as the token.
		userBean.userName = phoneNumber;
		userBean.userPW = phonePwd;
		userBean.userId = userid;
		userBean.token = gsid;
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("userBean", userBean);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(mInstance, AccountRegisterSuccActivity.class);
		// Opened for a result with the same request code that onActivityResult checks.
		startActivityForResult(intent, Wyx.mAuthActivityCode);
	}
	
	/**
	 * Starts a new Timer whose first tick fires at once. Starting from 30, the first tick shows
	 * 29; about 29 seconds later a tick reaches 0, which cancels the timer and shows re-send.
	 */
	private void setTimer() {
		mCurrentTimer = 30;
		
		mTimerView.setVisibility(View.VISIBLE);
		mRegetBtn.setVisibility(View.GONE);
		// Replaces the previous Timer, which must already be cancelled; the comment above the
		// runOnUiThread call in dealTryRegisterResponse explains why it is.
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so counter and view updates are posted
				// to the UI thread.
				mInstance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mCurrentTimer--;
						mTimerTxt.setText(String.valueOf(mCurrentTimer));
						if (mCurrentTimer <= 0) {
							mTimer.cancel();
							mTimerView.setVisibility(View.GONE);
							mRegetBtn.setVisibility(View.VISIBLE);
						} else {
							// Visibility is set again on every tick, so the countdown view stays
							// shown until zero.
							mTimerView.setVisibility(View.VISIBLE);
							mRegetBtn.setVisibility(View.GONE);
						}
					}
				});
			}
		};
		mTimer.schedule(task, 0, 1000);
	}
	
	/**
	 * With no network, a toast is shown and no request is made. Otherwise registration is
	 * requested again for the same number and password, which should trigger a new SMS.
	 */
	private void try2Register() {
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance, CommonUtils.getString(this, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
		} else {
			mProgressDialog.setMessage("获取中...");
			mProgressDialog.show();
            LoginUtils.register(mInstance, phoneNumber, phonePwd,  "1", new ResponseListener(){
					@Override
					public void onComplete(String response) {
						Log.i(TAG, "mWyx.register():phoneNumber:" + phoneNumber + ",response:" + response);
						// Dismissed before parsing so a thrown exception cannot leave the dialog
						// up.
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						try {
							dealTryRegisterResponse(response);
						} catch (WyxParseException e) {
							e.printStackTrace();
							ErrorUtils.dealError(mInstance, e, true, false);
						} catch (WyxServerException e) {
							e.printStackTrace();
							ErrorUtils.dealError(mInstance, e, true, false);
						}
					}
					@Override
					public void onFail(Exception e) {
						e.printStackTrace();
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						ErrorUtils.dealError(mInstance, e, true, false);
					}
			});
		}
	}
	
	/**
	 * Parsed the same way as the captcha reply, but failure uses PHONE_REGISTER_ERROR.
	 */
	private void dealTryRegisterResponse(String response) throws WyxParseException, WyxServerException {
		if (TextUtils.isEmpty(response)) {
			throw new WyxParseException("parse json, input is null");
		}
		
		JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
		if (jsonObj == null) {
			throw new WyxParseException("parse json error, jsonObj is null");
		}
		
		// 失败，抛出异常编码
		String result = JSONUtils.getString(jsonObj, "result");
		if (!"succ".equals(result)) {
			JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
			String code = JSONUtils.getString(dataObj, "code");
			String msg = JSONUtils.getString(dataObj, "message");
			throw new WyxServerException("use phonenumber register error，" + code + "," + msg, WyxServerException.PHONE_REGISTER_ERROR, msg);
		}
		
		// Only reached through reget_btn, which is visible only after the previous timer was
		// cancelled, so a single countdown runs at a time. The answer arrives on a worker thread,
		// and the countdown's views are touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTimer();
			}
		});
	}
	
	/**
	 * Handles only the success screen's RESULT_OK; any other result leaves this screen open. Null
	 * data finishes without setting a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Wyx.mAuthActivityCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					AccountRegisterVerifyActivity.this.finish();
					return;
				}

				Intent intent = new Intent();
			
				Bundle bundle = data.getExtras();
				// verifyCancel from the child is passed on unchanged, with isLogin set to false.
				if (bundle != null && bundle.getBoolean("verifyCancel")) {
					// 验证被取消，未登录
					Bundle homeBundle = new Bundle();
					homeBundle.putBoolean("verifyCancel", true);
					homeBundle.putBoolean("isLogin", false);
					intent.putExtras(homeBundle);
					setResult(Activity.RESULT_OK, intent);
					AccountRegisterVerifyActivity.this.finish();
				} else {
					// 根据当前登录状态返回结果
					String userName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance, userName);
					if (userBean != null) {
						// 已登录，回调
						Bundle homeBundle = new Bundle();
						homeBundle.putBoolean("isLogin", true);
						intent.putExtras(homeBundle);
						setResult(Activity.RESULT_OK, intent);
						AccountRegisterVerifyActivity.this.finish();
					} else {
						// 未登录，回调
						Bundle homeBundle = new Bundle();
						homeBundle.putBoolean("isLogin", false);
						intent.putExtras(homeBundle);
						setResult(Activity.RESULT_OK, intent);
						AccountRegisterVerifyActivity.this.finish();
					}
				}
			}
		}
	}
}
