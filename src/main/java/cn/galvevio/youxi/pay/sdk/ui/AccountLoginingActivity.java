/*
 * Drives the account-login waiting screen. It takes the user, password and token from the
 * launching intent and signs in by one of two paths: token check, or pre-login followed by real
 * login. In the second path an unqualified name is tried first with a domain suffix and then once
 * more bare. Network callbacks feed the deal*Response parsers, which either store the user and
 * finish with an "isLogin" result or open AccountLoginVerifyActivity. Its reply comes back through
 * onActivityResult. The shared isUserSwitch flag and isFinishing() make late callbacks a no-op
 * after the user switches account or the screen closes.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import cn.galvevio.youxi.util.ResponseListener;

import org.json.JSONObject;

/**
* @Description: 登录中画面
*/
public class AccountLoginingActivity extends AccountBaseActivity
		implements View.OnClickListener {

	/**
	 * 日志标签
	 */
	private static final String TAG = "WyxAccount";

	/**
	 * AccountLoginingActivity的上下文
	 */
	private Context mContext;

	/**
	 * AccountLoginingActivity的实例
	 */
	private Activity mInstance;

	/**
	 * 用户名
	 */
	private String mUser;

	/**
	 * 密码
	 */
	private String mPW;

	/**
	 * 验证码ID
	 */
	private String mPcid;

	/**
	 * 验证登录时需要的token
	 */
	private String mToken;

	/**
	 * 验证登录时需要的uid
	 */
	private String mUid;

	/**
	 * 用户文字
	 */
	private TextView mUserText;

	/**
	 * 用户切换
	 */
	private Button mUserSwitch;

	/**
	 * 源activity
	 */
	private String mSourceActivity;
	
	/**
	 * 开始时间
	 */
	private long mTime;

	/**
	 * 等待最小的时间
	 */
	private final int WAIT_SECOND = 3;
	
	/**
	 * 判断是否切换过用户
	 */
	private boolean isUserSwitch;

	/**
	 * @Description: 重载了Activity的onCreate()
	 * @param savedInstanceState
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The start time is taken before any network call so waitTime() can hold every response
		// until at least WAIT_SECOND seconds after creation.
		mTime = System.currentTimeMillis();
		setContentView(CommonUtils.getLayout(this, "gamehall_account_logining"));
		mInstance = this;
		mContext = getApplicationContext();
		// The flag starts false. It only turns true in onClick, and once true every later callback
		// result is dropped.
		isUserSwitch = false;

		mUserText = (TextView) findViewById(CommonUtils.getId(this, "user_text"));

		mUserSwitch = (Button) findViewById(CommonUtils.getId(this,
				"gamehall_user_switch"));
		mUserSwitch.setVisibility(View.VISIBLE);
		mUserSwitch.setOnClickListener(this);

		// Without extras the user, password and token stay null and setUserInfo is skipped, yet
		// dealLogin still runs with those nulls.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSourceActivity = (bundle.containsKey("sourceActivity")) ? bundle
					.getString("sourceActivity") : "";
			mUser = (bundle.containsKey("user")) ? bundle.getString("user")
					: "";
			mPW = (bundle.containsKey("pw")) ? bundle.getString("pw") : "";
			mToken = (bundle.containsKey("token")) ? bundle.getString("token")
					: "";

			// A password of sixteen asterisks together with a token marks a saved account, so the
			// uid comes from the bean stored for that user name. Otherwise it comes from mWyx.
			// mUid is only used by the token-check path.
			if (mPW.equals("****************") && !TextUtils.isEmpty(mToken)) {
				UserBean userBean = TokenUtil.getUserBean(mInstance,
						mUser);
				mUid = userBean.userId;
			} else {
				mUid = this.mWyx.getUserId();
			}

			setUserInfo();
		}

		dealLogin();
	}

	/**
	 * @Description: 设置用户文字信息
	 */
	private void setUserInfo() {

		// The user name is shown only for an email or phone number, or when a token exists.
		// Otherwise a generic greeting without the name is shown.
		if (LoginUtils.isEmailOrPhoneNumber(mUser)
				|| !TextUtils.isEmpty(mToken)) {

			int nameColor = CommonUtils.getColor(mInstance,
					"gamehall_account_loading_username");
			String name = "\uff0c\u6b22\u8fce\u60a8\uff01";
			String text = mUser + name;
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			// The colour span covers only the user name: for mUser "abc", text has 3 + 5 = 8
			// chars, so the span runs from 0 to 8 - 5 = 3.
			builder.setSpan(new ForegroundColorSpan(nameColor), 0,
					text.length() - name.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			mUserText.setText(builder);

		} else {
			String text = "\u6b22\u8fce\u60a8\uff01";
			mUserText.setText(text);
		}
	}

	/**
	 * @Description: 解析预登陆返回事件
	 * @param user
	 *            用户名
	 * @param suffix
	 *            后缀
	 * @param tryCounter
	 *            尝试次数
	 * @param resultStr
	 *            结果字符串
	 * @throws WyxParseException
	 *             解析错误
	 * @throws WyxServerException
	 *             服务器错误
	 */
	private void dealPreLoginResponse(final String user, final String suffix,
			final int tryCounter, String resultStr) throws WyxParseException,
			WyxServerException {
		// dealUser is the full account name sent to the server; user and suffix stay separate so
		// the callbacks and retries can rebuild or drop the suffix.
		final String dealUser = user + suffix;

		if (TextUtils.isEmpty(resultStr))
			throw new WyxParseException("parse json, input is null");

		JSONObject resultJson = JSONUtils.parse2JSONObject(resultStr);
		if (resultJson == null)
			throw new WyxParseException("parse json, output is null");

		String retcode = JSONUtils.getString(resultJson, "retcode");
		// mPcid is kept in a field because dealRealLoginResponse later forwards it to the verify
		// screen without having the pre-login JSON.
		mPcid = JSONUtils.getString(resultJson, "pcid");
		String showpin = JSONUtils.getString(resultJson, "showpin");
		final UserBean userBean = new UserBean();
		userBean.userName = dealUser;
		userBean.userPW = mPW;

		if ("0".equals(retcode)) { // 成功

			// showpin "1" means a verification step is required, so the verify activity gets the
			// bean, pcid, suffix and tryCounter. Its answer is handled in onActivityResult.
			if ("1".equals(showpin)) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("userBean", userBean);
				bundle.putString("pcid", mPcid);
				bundle.putString("suffix", suffix);
				// tryCounter travels as a string, which is why onActivityResult compares it with
				// "1" rather than the int 1.
				bundle.putString("tryCounter", String.valueOf(tryCounter));
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountLoginVerifyActivity.class);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, Wyx.mAuthActivityCode);
			} else {

				// Empty strings are passed for the two trailing arguments here. The raw user and
				// suffix, not dealUser, go to dealRealLoginResponse so it can decide whether to
				// retry without the suffix.
				LoginUtils.realLogin(mContext, dealUser, mPW, "", "",
						new ResponseListener() {
							@Override
							public void onComplete(String response) {
								// onFail below has no switch/finishing guard, so a network failure
								// is reported even after the user has switched account.
								Log.i(TAG, "realLogin answered");
								// 如果切换用户或者已经切换到主界面就取消处理画面
								if (!isUserSwitch && !isFinishing()) {
									try {
										dealRealLoginResponse(user, response,
												suffix, tryCounter);
									} catch (WyxParseException e) {
										e.printStackTrace();
										ErrorUtils.dealError(mInstance, e,
												false, true);
									} catch (WyxServerException e) {
										e.printStackTrace();
										ErrorUtils.dealError(mInstance, e,
												false, true);
									}
								}
							}

							@Override
							public void onFail(Exception e) {
								e.printStackTrace();
								ErrorUtils.dealError(mInstance, e, false, true);
							}
						});
			}
		} else { // 失败

			// Any retcode other than "0", including a missing one, ends the attempt here. The
			// caller in login() reports it through ErrorUtils.dealError.
			throw new WyxServerException("pre login fail", WyxServerException.PRE_LOGIN_ERROR);
		}
	}

	/**
	 * @Description: 登陆
	 * @param user
	 *            用户名
	 * @param suffix
	 *            后缀
	 * @param tryCounter
	 *            尝试次数
	 */
	private void login(final String user, final String suffix,
			final int tryCounter) {

		Log.i(TAG, "user:" + user + ",suffix:" + suffix + ",tryCounter"
				+ tryCounter);

		// Step one of the password path: the pre-login response is parsed by dealPreLoginResponse,
		// which may start the real login or the verify screen.
		LoginUtils.preLogin(mContext, user, new ResponseListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "preLogin:" + response);
				// waitTime blocks the thread running this callback, in 300 ms sleeps, until three
				// seconds have passed since onCreate, so the waiting screen stays up at least that
				// long.
				waitTime();
				//如果切换用户或者已经切换到主界面就取消处理画面
				if (!isUserSwitch && !isFinishing()) {
					try {
						dealPreLoginResponse(user, suffix, tryCounter,
								response);
					} catch (WyxParseException e) {
						e.printStackTrace();
						ErrorUtils.dealError(mInstance, e, false, true);
					} catch (WyxServerException e) {
						e.printStackTrace();
						ErrorUtils.dealError(mInstance, e, false, true);
					}
				}
			}

			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
				ErrorUtils.dealError(mInstance, e, false, true);
			}
		});
	}

	/**
	 * @Description: 处理登录
	 */
	private void dealLogin() {
		Log.i(TAG, "dealLogin:" + "user=" + mUser + ",hasToken="
				+ !TextUtils.isEmpty(mToken));

		// No token means password login. Email or phone names are sent as given, while other names
		// are first tried with the domain suffix, with tryCounter 1 enabling one bare retry.
		if (TextUtils.isEmpty(mToken)) {
			if (LoginUtils.isEmailOrPhoneNumber(mUser)) {
				login(mUser, "", 1);
			} else {
				login(mUser, "@game.weibo.com", 1);
			}
		} else {
			// Token path: failures of any kind go to dealCheckTokenError with the user name and
			// source activity rather than to the generic dealError.
			LoginUtils.checkToken(mContext, mUid, mToken,
					new ResponseListener() {
						@Override
						public void onComplete(String response) {
							Log.i(TAG, "checkToken answered");
							waitTime();

							// 如果切换用户或者已经切换到主界面就取消处理画面
							if (!isUserSwitch && !isFinishing()) {
								try {
									dealCheckTokenResponse(response);
								} catch (WyxParseException e) {
									e.printStackTrace();
									ErrorUtils.dealCheckTokenError(mInstance,
											e, mUser, mSourceActivity, true);
								} catch (WyxServerException e) {
									e.printStackTrace();
									ErrorUtils.dealCheckTokenError(mInstance,
											e, mUser, mSourceActivity, true);
								}
							}
						}

						@Override
						public void onFail(Exception e) {
							ErrorUtils.dealCheckTokenError(mInstance, e, mUser,
									mSourceActivity, true);
						}
					});
		}
	}

	/**
	 * @Description: 解析真实登陆返回事件
	 * @param user
	 *            用户名
	 * @param resultStr
	 *            结果字符串
	 * @param suffix
	 *            后缀
	 * @param tryCounter
	 *            尝试次数
	 * @throws WyxParseException
	 *             解析错误
	 * @throws WyxServerException
	 *             服务器错误
	 */
	private void dealRealLoginResponse(String user, String resultStr,
			String suffix, int tryCounter) throws WyxParseException,
			WyxServerException {

		if (TextUtils.isEmpty(resultStr))
			throw new WyxParseException("parse json, input is null");

		JSONObject resultJson = JSONUtils.parse2JSONObject(resultStr);
		if (resultJson == null)
			throw new WyxParseException("parse json, output is null");

		String retcode = JSONUtils.getString(resultJson, "retcode");

		// On success the uid and gsid are stored as the user's token through createUser. The
		// suffixed name is saved, and the caller receives RESULT_OK with isLogin true.
		if ("0".equals(retcode)) {
			String uid = JSONUtils.getString(resultJson, "uid");
			String gsid = JSONUtils.getString(resultJson, "gsid");
			UserBean userBean = new UserBean();
			userBean.userId = uid;
			userBean.token = gsid;
			userBean.userName = user + suffix;
			userBean.userPW = mPW;
			LoginUtils.createUser(mInstance, userBean);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isLogin", true);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// This particular retcode asks for verification, so the verify activity is opened with
			// the pcid saved during pre-login.
			if (ErrorUtils.REAL_LOGIN_ERROR.equals(retcode)) {
				final UserBean userBean = new UserBean();
				userBean.userName = user + suffix;
				userBean.userPW = mPW;
				Bundle bundle = new Bundle();
				bundle.putParcelable("userBean", userBean);
				bundle.putString("pcid", mPcid);
				bundle.putString("tryCounter", String.valueOf(tryCounter));
				bundle.putString("suffix", suffix);
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountLoginVerifyActivity.class);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, Wyx.mAuthActivityCode);
			} else {
				// Retry rule: only a first attempt that used the domain suffix is repeated, bare
				// and with tryCounter 2. For example "abc" fails as "abc" plus suffix, then "abc"
				// is tried alone, and a second failure throws with the server's reason.
				if (tryCounter == 1
						&& suffix.equals("@game.weibo.com")) {
					login(user, "", 2);
				} else {
					String reason = JSONUtils.getString(resultJson, "reason");
					throw new WyxServerException("real login fail",
							WyxServerException.REAL_LOGIN_ERROR, reason);
				}
			}
		}
	}

	/**
	 * @Description: 解析验证登陆事件
	 * @param resultStr
	 *            结果字符串
	 * @throws WyxParseException
	 *             解析错误
	 * @throws WyxServerException
	 *             服务器错误
	 */
	private void dealCheckTokenResponse(String resultStr)
			throws WyxParseException, WyxServerException {

		if (TextUtils.isEmpty(resultStr))
			throw new WyxParseException("parse json, input is null");

		JSONObject resultJson = JSONUtils.parse2JSONObject(resultStr);
		if (resultJson == null)
			throw new WyxParseException("parse json, output is null");

		String result = JSONUtils.getString(resultJson, "result");

		// Only result "succ" counts as success. Both branches need a "data" object and throw a
		// parse error if it is missing.
		if ("succ".equals(result)) {
			JSONObject dataObj = JSONUtils.getJSONObject(resultJson, "data");
			if (dataObj == null)
				throw new WyxParseException("parse json, output is null");

			String uid = JSONUtils.getString(dataObj, "uid");
			String gsid = JSONUtils.getString(dataObj, "token");
			UserBean userBean = new UserBean();
			userBean.userId = uid;
			userBean.token = gsid;
			// mUser is saved unchanged, since the token path never adds a suffix.
			userBean.userName = mUser;
			userBean.userPW = mPW;
			LoginUtils.createUser(mInstance, userBean);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isLogin", true);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// On failure the server's data.message becomes the exception text that
			// dealCheckTokenError receives.
			JSONObject dataObj = JSONUtils.getJSONObject(resultJson, "data");
			if (dataObj == null)
				throw new WyxParseException("parse json, output is null");
			String message = JSONUtils.getString(dataObj, "message");
			throw new WyxServerException("check login token error",
					WyxServerException.CHECK_LOGIN_TOKEN_ERROR, message);
		}
	}

	/*
	 * 屏蔽返回键
	 * 
	 * @see
	 * android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Only the key-down of BACK is consumed, so the user cannot leave the screen while a login
		// is pending. Other keys go through normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The verify screen and AccountManageActivity both use this request code, so results from
		// either arrive here.
		if (requestCode == Wyx.mAuthActivityCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					finish();
				} else {
					Intent intent = new Intent();
					Bundle bundle = data.getExtras();
					// A verify error on a first, suffixed attempt repeats the bare login, as in
					// dealRealLoginResponse. Any other verify error shows the returned message and
					// finishes with isLogin false.
					if (bundle != null && bundle.getBoolean("verifyError")) {
						String tryCounter = bundle.getString("tryCounter");
						String suffix = bundle.getString("suffix");
						if ("1".equals(tryCounter)
								&& suffix.equals("@game.weibo.com")) {
							login(mUser, "", 2);
						} else {
							String error_message = bundle
									.getString("error_message");
							ErrorUtils.makeToast(mInstance, error_message,
									Toast.LENGTH_LONG);
							bundle = new Bundle();
							bundle.putBoolean("isLogin", false);
							intent.putExtras(bundle);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					} else if (bundle != null && bundle.getBoolean("verifyCancel")) {
						// Cancelling verification is passed upward as verifyCancel true, so the
						// caller can tell it apart from a failed login.
						bundle = new Bundle();
						bundle.putBoolean("verifyCancel", true);
						bundle.putBoolean("isLogin", false);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						// Other OK results are judged by whether a bean is stored for the current
						// user name: if one exists, isLogin is true.
						String userName = TokenUtil
								.getCurrentUserName(mInstance);
						UserBean userBean = TokenUtil.getUserBean(mInstance,
								userName);
						if (userBean != null) {
							bundle = new Bundle();
							bundle.putBoolean("isLogin", true);
							intent.putExtras(bundle);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							bundle = new Bundle();
							bundle.putBoolean("isLogin", false);
							intent.putExtras(bundle);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled child closes this screen without setting a result of its own.
				finish();
			}
		}

	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == CommonUtils.getId(this, "gamehall_user_switch")) {
			// When this screen was started from AccountManageActivity, the switch just returns
			// there as cancelled instead of opening a new manage screen.
			if (mSourceActivity.equals("AccountManageActivity")) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				// Setting the flag before opening the manage screen makes any pending login
				// callback discard its result. Hiding the button prevents a second switch.
				isUserSwitch = true;
				mUserSwitch.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(this, AccountManageActivity.class);
				startActivityForResult(intent, Wyx.mAuthActivityCode);
			}
		}
	}

	/**
	 * 强制等待时间
	 */
	private void waitTime() {
		long nowTime;
		while (true) {
			nowTime = System.currentTimeMillis();
			long elapsedMillis = nowTime - mTime;
			// Integer division rounds down: 2999 ms gives 2, so the loop sleeps 300 ms and checks
			// again, while 3100 ms gives 3 and the method returns.
			if (elapsedMillis / 1000 >= WAIT_SECOND) {
				Log.d("information", String.valueOf(elapsedMillis / 1000));
				return;
			} else {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
