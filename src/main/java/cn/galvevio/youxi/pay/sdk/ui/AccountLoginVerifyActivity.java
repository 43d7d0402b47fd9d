/*
 * Second login step that asks for an image captcha. onCreate reads the user bean, pcid, tryCounter
 * and suffix from the launching intent and fetches a captcha. A submit click sends name, password,
 * pcid and the typed code through LoginUtils.realLogin, and dealResponse turns the reply into a
 * stored user or an exception. Every exit calls setResult(RESULT_OK) with an isLogin flag, plus
 * verifyCancel or verifyError, to tell the caller what happened. Captcha fetches run on a worker
 * thread that writes mBitmap and posts view updates with runOnUiThread.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.pay.sdk.exception.WyxServerException;
import cn.galvevio.youxi.pay.sdk.util.LoginUtils;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.util.BitmapUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StreamUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class AccountLoginVerifyActivity extends AccountBaseActivity {
	private static final String TAG = "WyxAccount";
	private Activity mInstance = null;
	private ProgressDialog mProgressDialog = null;
	private Button mSubmitBtn = null;
	private ImageView mSecurutyCodeView = null;
	private ProgressBar mProgressBar = null;
	private TextView mSecurutyCodeChange = null;
	private EditText mSecurutyCodeEditText = null;
	private UserBean mUserBean = null;
	/**
	 * Sent both in the captcha URL and to realLogin, so the two requests carry the same value.
	 */
	private String mPcid = null;
	/**
	 * Written by the fetch thread in createSecurityCode and read by the UI runnable it posts.
	 */
	private Bitmap mBitmap = null;
	private TextView mErrorView = null;
	/**
	 * tryCounter and suffix are not used here; they are only copied back into the result bundle
	 * when the server reports an error other than a wrong captcha.
	 */
	private String mTryCounter = null;
	private String mSuffix = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(CommonUtils.getLayout(this, "gamehall_account_login_verify"));
		mInstance = this;
		mSubmitBtn = (Button)findViewById(CommonUtils.getId(this, "submit_btn"));
		mSubmitBtn.setOnClickListener(listener);
		mSecurutyCodeView = (ImageView)findViewById(CommonUtils.getId(this, "securitycode_image"));
		mProgressBar = (ProgressBar)findViewById(CommonUtils.getId(this, "loading_progress"));
		mSecurutyCodeView.setOnClickListener(listener);
		mSecurutyCodeChange = (TextView)findViewById(CommonUtils.getId(this, "securitycode_change_view"));
		mSecurutyCodeChange.setText(Html.fromHtml("<u>" + mSecurutyCodeChange.getText().toString() + "</u>"));
		mSecurutyCodeChange.setOnClickListener(listener);
		mSecurutyCodeEditText = (EditText)findViewById(CommonUtils.getId(this, "security_edittext"));
		mErrorView = (TextView)findViewById(CommonUtils.getId(this, "error_view"));

		mProgressDialog = new ProgressDialog(mInstance);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("提交中...");
		mProgressDialog.setCancelable(false);
		mUserBean = new UserBean();

		// Without extras, mUserBean stays the empty UserBean created above and mPcid, mTryCounter
		// and mSuffix stay null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("userBean")) {
				mUserBean = (UserBean)bundle.getParcelable("userBean");
			}
			if (bundle.containsKey("pcid")) {
				mPcid = bundle.getString("pcid");
			} else {
				mPcid = "";
			}
			if (bundle.containsKey("tryCounter")) {
				mTryCounter = bundle.getString("tryCounter");
			} else {
				mTryCounter = "";
			}

			if (bundle.containsKey("suffix")) {
				mSuffix = bundle.getString("suffix");
			} else {
				mSuffix = "";
			}
		}

		// The first captcha is requested as soon as the views are bound, since nothing can be
		// submitted without one.
		createSecurityCode();
	}

	/**
	 * One listener serves three views and branches on the clicked id: the submit button, and the
	 * captcha image and its underlined change link, which both just refresh the captcha.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == CommonUtils.getId(mInstance, "submit_btn")) {
				String securityCode = mSecurutyCodeEditText.getText()
						.toString();
				// A blank code is rejected locally with no request; the error view is hidden again
				// once a code is present.
				if (StringUtils.isBlank(securityCode)) {
					mErrorView.setText("验证码不能为空");
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					mErrorView.setVisibility(View.INVISIBLE);
					if (!NetWorkHelper.isNetAvailable(mInstance)) {
						Toast.makeText(
								mInstance,
								CommonUtils.getString(mInstance, "gamehall_network_null"),
								Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is not cancelable, so it blocks further taps until realLogin
						// answers through onComplete or onFail.
						mProgressDialog.show();
						LoginUtils.realLogin(mInstance, mUserBean.userName, mUserBean.userPW, mPcid, securityCode, new ResponseListener() {
									@Override
									public void onComplete(String response) {
										Log.i(TAG, "realLogin answered");
										if (mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
										}
										try {
											// On success dealResponse finishes the activity
											// itself; the catch blocks cover every other reply.
											dealResponse(response);
										} catch (WyxParseException e) {
											// A malformed reply is reported and a new captcha
											// fetched, leaving the user here to try again.
											ErrorUtils.dealError(mInstance, e, true, false);
											createSecurityCode();
										} catch (WyxServerException e) {
											// A wrong captcha keeps the user on this screen with
											// the message under the field and a fresh image. Any
											// other server error closes the screen and hands the
											// counters and error details back with verifyError
											// set.
											if (e.getErrorCode() == WyxServerException.SECURITY_CODE_INPUT_ERROR) {
												ErrorUtils.dealError(mInstance, e, false, false);
												final String errorMsg = ErrorUtils.getErrorMsg(e);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (TextUtils.isEmpty(errorMsg)) {
															mErrorView.setText("");
															mErrorView.setVisibility(View.INVISIBLE);
														} else {
															mErrorView.setText(errorMsg);
															mErrorView.setVisibility(View.VISIBLE);
														}
													}
												});
												createSecurityCode();
											} else {
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												bundle.putString("tryCounter", mTryCounter);
												bundle.putString("suffix", mSuffix);
												bundle.putString("error_code", e.getErrorCode());
												bundle.putString("error_message", ErrorUtils.getErrorMsg(e));
												bundle.putBoolean("isLogin", false);
												bundle.putBoolean("verifyError", true);
												intent.putExtras(bundle);
												setResult(RESULT_OK, intent);
												finish();
											}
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
			} else if (v.getId() == CommonUtils.getId(mInstance, "securitycode_image") || v.getId() == CommonUtils.getId(mInstance, "securitycode_change_view")) {
				createSecurityCode();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down and consumed. The result is still RESULT_OK, so the caller
		// recognises a cancel by the verifyCancel flag rather than by the result code.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isLogin", false);
			bundle.putBoolean("verifyCancel", true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for Wyx.mAuthActivityCode is handled. Null data finishes without
		// setting a result.
		if (requestCode == Wyx.mAuthActivityCode && resultCode == RESULT_OK) {
			if (data == null) {
				finish();
			} else {
				Intent intent = new Intent();
				Bundle bundle = data.getExtras();
				// A cancel from the child screen is passed on. Otherwise login success is judged
				// by whether TokenUtil holds a UserBean for the current user name.
				if (bundle != null && bundle.getBoolean("verifyCancel")) {
					bundle = new Bundle();
					bundle.putBoolean("verifyCancel", true);
					bundle.putBoolean("isLogin", false);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					String currentUserName = TokenUtil.getCurrentUserName(mInstance);
					UserBean userBean = TokenUtil.getUserBean(mInstance, currentUserName);
					if (userBean == null) {
						bundle = new Bundle();
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}

	/**
	 * Shows the spinner, downloads on a new thread, then posts either the image or the default
	 * placeholder. Clearing the input on both paths keeps a code typed for the old image from
	 * being submitted.
	 */
	private void createSecurityCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
		new Thread() {
			@Override
			public void run() {
				// getBitmap is synchronized, so overlapping refresh taps download one after
				// another into the same cache file rather than writing it at the same time.
				mBitmap = getBitmap(mInstance, "SecurityCode");
				if (mBitmap != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							mSecurutyCodeView.setImageBitmap(mBitmap);
							mSecurutyCodeEditText.setText("");
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							mSecurutyCodeView.setImageResource(CommonUtils.getDrawable(mInstance, "gamehall_security_default"));
							mSecurutyCodeEditText.setText("");
							// A null bitmap means the download or decode failed, and it is
							// reported as SECURITY_CODE_GENERATE_ERROR.
							ErrorUtils.dealError(mInstance, new WyxServerException("generate security code error", WyxServerException.SECURITY_CODE_GENERATE_ERROR), true, false);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * An empty or unparsable reply throws WyxParseException. Otherwise retcode decides between
	 * storing the user and throwing WyxServerException.
	 */
	private void dealResponse(String response) throws WyxParseException, WyxServerException {
		if (TextUtils.isEmpty(response)) {
			throw new WyxParseException("parse json error, the input is null");
		}
		JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
		if (jsonObj == null) {
			throw new WyxParseException("parse json error, the output is null");
		} else {
			String retcode = JSONUtils.getString(jsonObj, "retcode");
			// For example, a reply with retcode "0" logs in, while any other retcode falls to the
			// else branch and becomes an exception.
			if ("0".equals(retcode)) {
				String uid = JSONUtils.getString(jsonObj, "uid");
				String gsid = JSONUtils.getString(jsonObj, "gsid");
				// The new bean takes uid as userId and gsid as token, and keeps name and password
				// from the incoming bean. It is stored by LoginUtils.createUser before the
				// activity closes with isLogin true.
				UserBean userBean = new UserBean();
				userBean.userId = uid;
				userBean.token = gsid;
				userBean.userName = mUserBean.userName;
				userBean.userPW = mUserBean.userPW;
				LoginUtils.createUser(mInstance, userBean);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isLogin", true);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// The server's reason travels as the exception's errorMsg. Only a retcode equal to
				// ErrorUtils.VERIFY_ERROR maps to SECURITY_CODE_INPUT_ERROR; all others map to
				// REAL_LOGIN_ERROR.
				String reason = JSONUtils.getString(jsonObj, "reason");
				if (retcode.equals(ErrorUtils.VERIFY_ERROR)) {
					throw new WyxServerException("input security code error", WyxServerException.SECURITY_CODE_INPUT_ERROR, reason);
				} else {
					throw new WyxServerException("real login error", WyxServerException.REAL_LOGIN_ERROR, reason);
				}
			}
		}
	}

	// 从网络获取图形验证码
	private synchronized Bitmap getBitmap(Context mContext, String fileName) {
		// The cache path is filesDir/CACHE_PATH_IMAGE/fileName. The directory and file are created
		// first so the stream below has somewhere to write.
		StringBuffer mCacheDir = new StringBuffer();
		mCacheDir.append(mContext.getFilesDir()).append(File.separator).append(AppConfig.CACHE_PATH_IMAGE).append(File.separator);
		File cacheDir = new File(mCacheDir.toString());
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File file = new File(mCacheDir.toString(), fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		InputStream in = null;
		OutputStream out = null;
		Bitmap bitmap = null;
		// The pcid is appended as a query parameter.
		String url = "http://login.sina.com.cn/captcha/image?entry=vgame_client&pcid=" + mPcid;
		try {
			in = HttpClientUtils.request(mContext, url, null);
			// FileOutputStream truncates the file, so each fetch replaces the previous image
			// instead of appending to it.
			out = new FileOutputStream(file);
			StreamUtils.copy(in, out);
			// Decodes from the file just written, passing the default drawable's id to
			// BitmapUtils.
			bitmap = BitmapUtils.decodeSampledBitmapFromFile(mContext, file, CommonUtils.getDrawable(mContext, "gamehall_security_default"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether or not the download succeeded.
			StreamUtils.close(out);
			StreamUtils.close(in);
		}
		return bitmap;
	}
}
