/*
 * Registers a new account either by phone number or by username, with one form shown at a time
 * under two tabs. onCreate reads the stored tab order, builds the views and fetches a config whose
 * values are saved for later launches. A register button validates its form, then calls
 * LoginUtils.register with type "1" for phone or "0" for username. A successful reply opens a
 * follow-up screen for result. onActivityResult turns that screen's reply flags into this screen's
 * own result. Failures are written into the error text of the active form.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both forms live in one layout; initTab decides which one is visible, and every child screen is
 * started with the same request code, Wyx.mAuthActivityCode.
 */
public class AccountRegisterActivity extends AccountBaseActivity {

	private static final String TAG = "WyxAccount";

	/**
	 * Set in onCreate before initView runs, because every view lookup and dialog in this class
	 * uses it as the Context.
	 */
	private Activity mInstance;
	private Button mTitleBtn;
	private TextView mTitleView;
	private Button mPhoneRegistBtn;
	private Button mEmailRegistBtn;
	private ProgressDialog mProgressDialog;
	private ViewGroup mCountryView;
	private TextView mCountryNumber;
	private TextView mCountryName;
	private ImageView mCountryMore;

	private ViewGroup mPhoneView;
	private ViewGroup mEmailView;

	private CheckBox mShowPhonePwdCehck;
	private EditText mPhoneNumber;
	private EditText mPhonePwd;

	private ImageView mPhoneClearImg;

	private CheckBox mShowEmailPwdCehck;
	private EditText mEmailName;
	private EditText mEmailPwd;

	private TextView mPhoneErrorView;
	private TextView mEmailErrorView;

	private TextView mLeftTab;
	private TextView mRightTab;

	/**
	 * numberArr and nameArr are parallel arrays indexed by mCountryWhich, so index 2 pairs "+852"
	 * with its name; keep both the same length and order.
	 */
	private final String[] numberArr = new String[] { "+86", "+853", "+852", "+886" };
	/**
	 * getNumber tries these prefixes in order and strips only the first match, so the "+" forms
	 * must stay ahead of the bare digits.
	 */
	private final String[] stripPrefixArr = new String[] { "+86", "+853", "+852", "+886", "86", "853", "852", "886" };
	private final String[] nameArr = new String[] { "中国大陆", "中国澳门", "中国香港", "中国台湾 " };
	/**
	 * Index of the chosen region, starting at the first entry; it preselects the row in the region
	 * dialog.
	 */
	private int mCountryWhich = 0;

	/**
	 * True when the phone form sits under the left tab; it comes from the stored "regOrder" value.
	 */
	private boolean mIsPhoneViewLeft = false;
	/**
	 * Which tab is selected; it starts true, so the left tab's form shows first.
	 */
	private boolean mIsLeftTab = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_register"));
		mInstance = this;
		SharedPreferences preferences = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
		// With nothing stored the default "1" puts the phone form on the left. The config callback
		// below overwrites this key, so a new order takes effect only the next time this screen is
		// created.
		String regOrder = preferences.getString("regOrder", "1");
		if(regOrder.equals("1")){
			mIsPhoneViewLeft = true;
		}else{
			mIsPhoneViewLeft = false;
		}

		// initView must run first, because initTab reads the tab and form views that it assigns.
		initView();
		initTab();

		// The config reply is stored only when "result" is "succ". A failed request is just logged
		// and leaves the stored values as they were.
		LoginUtils.getConfig(mInstance, new ResponseListener() {

			@Override
			public void onComplete(String response) {
				if (!StringUtils.isBlank(response)) {
					JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
					String result = JSONUtils.getString(jsonObj, "result");
					if ("succ".equals(result)) {
						JSONObject dataObj;
						try {
							// getJSONObject throws JSONException when "data" is absent; the catch
							// then skips all three writes.
							dataObj = jsonObj.getJSONObject("data");
							String msgNumber = JSONUtils.getString(dataObj, "longnum_findpwback");
							String phoneNumber = JSONUtils.getString(dataObj, "mobile_findpwback_private");
							String regOrder = JSONUtils.getString(dataObj, "reg_order");
							
							SharedPreferences preferences = getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("msgNumber", msgNumber);
							editor.putString("phoneNumber", phoneNumber);
							editor.putString("regOrder", regOrder);
							// commit writes synchronously, so the values are on disk before the
							// callback returns.
							editor.commit();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Re-applied on every tab tap. The phone form is visible exactly when mIsLeftTab equals
	 * mIsPhoneViewLeft. For example, with the phone form on the left and the right tab tapped,
	 * false differs from true, so the username form shows and gets focus.
	 */
	private void initTab() {
		if(mIsPhoneViewLeft){
			mLeftTab.setText("手机号注册");
			mRightTab.setText("用户名注册");
		}else{
			mLeftTab.setText("用户名注册");
			mRightTab.setText("手机号注册");
		}
		
		// Colours and backgrounds are looked up by resource name through CommonUtils rather than
		// through generated R ids.
		int selColor = CommonUtils.getColor(this, "gamehall_register_tab_sel");
		int norColor = CommonUtils.getColor(this, "gamehall_register_tab_nor");
		
		if (mIsLeftTab) {
			mLeftTab.setTextColor(selColor);
			mRightTab.setTextColor(norColor);

			mLeftTab.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_button_group_left_selected"));
			mRightTab.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_button_group_right_normal"));
			
			if(mIsPhoneViewLeft){
				mPhoneView.setVisibility(View.VISIBLE);
				mEmailView.setVisibility(View.GONE);
				mPhoneNumber.requestFocus();
			}else{
				mPhoneView.setVisibility(View.GONE);
				mEmailView.setVisibility(View.VISIBLE);
				mEmailName.requestFocus();
			}
			
		} else {
			mLeftTab.setTextColor(norColor);
			mRightTab.setTextColor(selColor);
			
			mLeftTab.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_button_group_left_normal"));
			mRightTab.setBackgroundResource(CommonUtils.getDrawable(this, "gamehall_title_button_group_right_selected"));
			
			if(mIsPhoneViewLeft){
				mPhoneView.setVisibility(View.GONE);
				mEmailView.setVisibility(View.VISIBLE);
				mEmailName.requestFocus();
			}else{
				mPhoneView.setVisibility(View.VISIBLE);
				mEmailView.setVisibility(View.GONE);
				mPhoneNumber.requestFocus();
			}
		}
	}

	/**
	 * Shared by several views; it tells them apart by comparing each view id with an id looked up
	 * by name. The input fields are registered too but match no branch, so tapping them does
	 * nothing here.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(mInstance, "country_more")
					|| v.getId() == CommonUtils.getId(mInstance, "country_view")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
				builder.setTitle("请选择所在地").setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(nameArr, mCountryWhich, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mCountryWhich = which;
								mCountryNumber.setText(numberArr[which]);
								mCountryName.setText(nameArr[which]);
							}
						}).setNegativeButton("取消", null).show();
			} else if (v.getId() == CommonUtils.getId(mInstance, "title_btn")) {
				finish();
			} else if (v.getId() == CommonUtils.getId(mInstance, "phone_register_btn")) {
				// WyxUtil validates the country code, number and password and is given the error
				// view. Registration is sent only when it returns true.
				if (WyxUtil.checkPhoneRegister(mInstance, mCountryNumber, mPhoneNumber, mPhonePwd, mPhoneErrorView)) {
					tryPhoneRegister();
				}
			} else if (v.getId() == CommonUtils.getId(mInstance, "email_register_btn")) {
				if (WyxUtil.checkEmailRegister(mInstance, mEmailName, mEmailPwd, mEmailErrorView)) {
					emailRegister();
				}
			}
		}
	};

	private void initView() {
		mTitleBtn = (Button) findViewById(CommonUtils.getId(mInstance, "title_btn"));
		mTitleBtn.setOnClickListener(listener);
		mTitleView = (TextView) findViewById(CommonUtils.getId(mInstance, "title_txt"));
		mTitleView.setText("快速注册");
		mPhoneRegistBtn = (Button) findViewById(CommonUtils.getId(mInstance, "phone_register_btn"));
		mPhoneRegistBtn.setOnClickListener(listener);
		mEmailRegistBtn = (Button) findViewById(CommonUtils.getId(mInstance, "email_register_btn"));
		mEmailRegistBtn.setOnClickListener(listener);

		mCountryView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "country_view"));
		mCountryView.setOnClickListener(listener);
		mCountryNumber = (TextView) findViewById(CommonUtils.getId(mInstance, "country_number"));
		mCountryName = (TextView) findViewById(CommonUtils.getId(mInstance, "country_name"));
		mCountryMore = (ImageView) findViewById(CommonUtils.getId(mInstance, "country_more"));
		mCountryMore.setOnClickListener(listener);

		mShowPhonePwdCehck = (CheckBox) findViewById(CommonUtils.getId(mInstance, "show_phone_pwd_checbox"));
		mPhoneNumber = (EditText) findViewById(CommonUtils.getId(mInstance, "phone_number"));
		// Prefills the phone field with the device's own number, minus any region prefix.
		String phoneNumber = getNumber();
		mPhoneNumber.setText(phoneNumber);
		mPhoneNumber.setOnClickListener(listener);

		mPhonePwd = (EditText) findViewById(CommonUtils.getId(mInstance, "phone_pwd"));
		mPhonePwd.setOnClickListener(listener);

		mPhoneClearImg = (ImageView) findViewById(CommonUtils.getId(mInstance, "phone_clear_img"));
		mPhoneClearImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPhoneNumber.setText("");
			}
		});

		mShowEmailPwdCehck = (CheckBox) findViewById(CommonUtils.getId(mInstance, "show_email_pwd_checbox"));
		mEmailName = (EditText) findViewById(CommonUtils.getId(mInstance, "email_name"));
		mEmailName.setOnClickListener(listener);

		mEmailPwd = (EditText) findViewById(CommonUtils.getId(mInstance, "email_pwd"));
		mEmailPwd.setOnClickListener(listener);
		
		mPhoneView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "tab_phone_view"));
		mEmailView = (ViewGroup) findViewById(CommonUtils.getId(mInstance, "tab_email_view"));

		// Not cancelable, so the spinner stays up until a register callback or onDestroy dismisses
		// it.
		mProgressDialog = new ProgressDialog(mInstance);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("注册中...");
		mProgressDialog.setCancelable(false);

		mLeftTab = (TextView) findViewById(CommonUtils.getId(mInstance, "left_tab"));
		mRightTab = (TextView) findViewById(CommonUtils.getId(mInstance, "right_tab"));

		mLeftTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsLeftTab = true;
				initTab();
			}
		});

		mRightTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsLeftTab = false;
				initTab();
			}
		});

		// The checked type shows the password in plain text. The unchecked type, text class plus
		// password variation, masks it again.
		mShowPhonePwdCehck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPhonePwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mPhonePwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		mShowEmailPwdCehck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEmailPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mEmailPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		// Only read later, from the register callbacks, so they can be looked up after the
		// listeners are set.
		mPhoneErrorView = (TextView) findViewById(CommonUtils.getId(mInstance, "phone_error_view"));
		mEmailErrorView = (TextView) findViewById(CommonUtils.getId(mInstance, "email_error_view"));

	}

	/**
	 * Strips the first prefix in stripPrefixArr that the device number starts with. For example,
	 * "+85212345678" fails "+86" and "+853", matches "+852" and becomes "12345678". Any exception
	 * is logged, and the value held at that point is returned.
	 */
	private String getNumber() {
		String phoneNumber = "";
		try {
			phoneNumber = PhoneUtils.getMobileNumber(mInstance);
			if (!StringUtils.isBlank(phoneNumber)) {
				for (int i = 0; i < stripPrefixArr.length; i++) {
					if (phoneNumber.startsWith(stripPrefixArr[i])) {
						phoneNumber = phoneNumber.substring(stripPrefixArr[i].length());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}

	/**
	 * Returns after a toast when there is no network, so no dialog is shown and no request is
	 * sent.
	 */
	private void tryPhoneRegister() {
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		mProgressDialog.setMessage("注册中...");
		mProgressDialog.show();
		// Captured as final so the callback uses the exact text that was sent, even if the fields
		// change meanwhile.
		final String phoneNumber = mPhoneNumber.getText().toString();
		final String phonePwd = mPhonePwd.getText().toString();
		LoginUtils.register(mInstance, phoneNumber, phonePwd, "1", new ResponseListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "mWyx.register() completed");
				// Dismissed before parsing, so the spinner closes on every outcome of onComplete.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				try {
					// The old error is cleared first. If parsing throws, dealPhoneRegisterError
					// posts the new message after this clear in the UI queue, so the new message
					// stays visible.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mPhoneErrorView.setText("");
							mPhoneErrorView.setVisibility(View.INVISIBLE);
						}
					});
					dealPhoneResponse(response, phoneNumber, phonePwd);
				} catch (WyxParseException e) {
					e.printStackTrace();
					ErrorUtils.dealError(mInstance, e, false, false);
					dealPhoneRegisterError(e);
				} catch (WyxServerException e) {
					e.printStackTrace();
					ErrorUtils.dealError(mInstance, e, false, false);
					dealPhoneRegisterError(e);

					// A binding error also opens AccountRegisterErrorActivity with the number and
					// the server's message, on top of the inline error text.
					if (e.getErrorCode() == WyxServerException.PHONE_REGISTER_ERROR_BINDING_WEIBO) {
						Intent intent = new Intent();
						intent.putExtra("phoneNumber", phoneNumber);
						intent.putExtra("errorMsg", e.getErrorMsg());
						intent.setClass(mInstance, AccountRegisterErrorActivity.class);
						startActivityForResult(intent, Wyx.mAuthActivityCode);
					}

				}
			}

			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Network failures pass true as the third argument, while the parse and server
				// paths above pass false.
				ErrorUtils.dealError(mInstance, e, true, false);
				dealPhoneRegisterError(e);
			}
		});
	}

	/**
	 * An empty reply or one that fails to parse throws WyxParseException. On "succ" nothing is
	 * saved here: the verify screen gets the country code, number and password and carries on.
	 */
	private void dealPhoneResponse(String response, String phoneNumber, String phonePwd) throws WyxParseException,
			WyxServerException {
		if (TextUtils.isEmpty(response)) {
			throw new WyxParseException("parse json error, the input is null");
		}

		JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
		if (jsonObj == null) {
			throw new WyxParseException("parse json error, generate jsonObj is null");
		}

		String result = JSONUtils.getString(jsonObj, "result");
		if ("succ".equals(result)) {
			Bundle extras = new Bundle();
			extras.putString("countryNumber", mCountryNumber.getText().toString());
			extras.putString("phoneNumber", phoneNumber);
			extras.putString("phonePwd", phonePwd);

			Intent intent = new Intent();
			intent.putExtras(extras);
			intent.setClass(mInstance, AccountRegisterVerifyActivity.class);
			startActivityForResult(intent, Wyx.mAuthActivityCode);
		} else {
			JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
			String code = JSONUtils.getString(dataObj, "code");
			String message = JSONUtils.getString(dataObj, "message");
			// Only the code equal to ErrorUtils.REGISTER_ERROR maps to
			// PHONE_REGISTER_ERROR_BINDING_WEIBO, which the caller checks to open the error
			// screen; any other code becomes PHONE_REGISTER_ERROR.
			if (code.equals(ErrorUtils.REGISTER_ERROR)) {
				String errorMsg = "use Mobile Phone Number register error，" + code + "," + message;
				throw new WyxServerException(errorMsg, WyxServerException.PHONE_REGISTER_ERROR_BINDING_WEIBO, message);
			} else {
				String errorMsg = "use Mobile Phone Number register error，" + code + "," + message;
				throw new WyxServerException(errorMsg, WyxServerException.PHONE_REGISTER_ERROR, message);
			}
		}
	}

	private void emailRegister() {
		if (!NetWorkHelper.isNetAvailable(mInstance)) {
			Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		mProgressDialog.setMessage("注册中...");
		mProgressDialog.show();
		// The username is lowercased before it is sent, so the same lowercased value reaches the
		// UserBean built on success.
		final String emailName = mEmailName.getText().toString().toLowerCase();
		final String emailPwd = mEmailPwd.getText().toString();
		// Type "0" marks the username path, as "1" marks the phone path; the other steps mirror
		// tryPhoneRegister.
		LoginUtils.register(mInstance, emailName, emailPwd, "0", new ResponseListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "mWyx.register() completed");
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mEmailErrorView.setText("");
							mEmailErrorView.setVisibility(View.INVISIBLE);
						}
					});
					dealEmailResponse(response, emailName, emailPwd);
				} catch (WyxParseException e) {
					e.printStackTrace();
					ErrorUtils.dealError(mInstance, e, false, false);
					dealEmailRegisterError(e);
				} catch (WyxServerException e) {
					e.printStackTrace();
					ErrorUtils.dealError(mInstance, e, false, false);
					dealEmailRegisterError(e);
				}
			}

			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				ErrorUtils.dealError(mInstance, e, true, false);
				dealEmailRegisterError(e);
			}
		});
	}

	/**
	 * Posted to the UI thread so it can be called from either register callback. The text comes
	 * from ErrorUtils.getErrorMsg for the exception.
	 */
	private void dealPhoneRegisterError(final Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPhoneErrorView.setText(ErrorUtils.getErrorMsg(e));
				mPhoneErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void dealEmailRegisterError(final Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEmailErrorView.setText(ErrorUtils.getErrorMsg(e));
				mEmailErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Unlike the phone path, success here finishes registration at once. It builds a UserBean from
	 * the lowercased name passed through LoginUtils.getUserName, the password, and the "userid"
	 * and "gsid" fields, with gsid as the token. The bean then goes to
	 * AccountRegisterSuccActivity.
	 */
	private void dealEmailResponse(final String response, String emailName, String emailPwd)
			throws WyxParseException, WyxServerException {
		if (TextUtils.isEmpty(response)) {
			throw new WyxParseException("parse json, input is null");
		}

		JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
		if (jsonObj == null) {
			throw new WyxParseException("parse json error, jsonObj is null");
		}

		String result = JSONUtils.getString(jsonObj, "result");
		if ("succ".equals(result)) {
			JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
			String userid = JSONUtils.getString(dataObj, "userid");
			String gsid = JSONUtils.getString(dataObj, "gsid");
			UserBean userBean = new UserBean();
			userBean.userName = LoginUtils.getUserName(emailName);
			userBean.userPW = emailPwd;
			userBean.userId = userid;
			userBean.token = gsid;

			Bundle extras = new Bundle();
			extras.putParcelable("userBean", userBean);

			Intent intent = new Intent();
			intent.putExtras(extras);
			intent.setClass(mInstance, AccountRegisterSuccActivity.class);
			startActivityForResult(intent, Wyx.mAuthActivityCode);
		} else {
			JSONObject dataObj = JSONUtils.getJSONObject(jsonObj, "data");
			String code = JSONUtils.getString(dataObj, "code");
			String message = JSONUtils.getString(dataObj, "message");
			String errorMsg = "email register error，" + code + "," + message;
			// Every non-success reply becomes EMAIL_REGISTER_ERROR, carrying the server's code and
			// message.
			throw new WyxServerException(errorMsg, WyxServerException.EMAIL_REGISTER_ERROR, message);
		}
	}

	/**
	 * Dismissing here keeps a spinner that is still showing from outliving the activity's window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Wyx.mAuthActivityCode && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				// With no data the activity finishes without calling setResult, so the caller sees
				// whatever result was set before, if any.
				finish();
			} else {
				Intent intent = new Intent();
				Bundle extras = data.getExtras();
				// Flags are checked in this order and the first true one wins. "userSwitch" keeps
				// this screen open with focus on the phone field; the next three flags are passed
				// on to the caller before finishing.
				if (extras != null && extras.getBoolean("userSwitch")) {
					mPhoneNumber.requestFocus();
				} else if (extras != null && extras.getBoolean("justLogin")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("justLogin", true);
					bundle.putString("user", extras.getString("user"));
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else if (extras != null && extras.getBoolean("pwdReset")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("pwdReset", true);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else if (extras != null && extras.getBoolean("verifyCancel")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("verifyCancel", true);
					bundle.putBoolean("isLogin", false);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// With no flag set, login state comes from stored tokens: "isLogin" is true
					// only when a UserBean exists for the current user name.
					String userName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance, userName);
					if (userBean != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}

}
