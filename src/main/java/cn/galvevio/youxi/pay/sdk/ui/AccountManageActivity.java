/*
 * Login screen for the pay SDK. It fills an account field and a password field from saved users,
 * and offers a popup list of those users. A saved user whose stored token is non-empty is shown
 * with a fixed mask of sixteen asterisks instead of a password. On login, the user is lowercased
 * and sent to AccountLoginingActivity, together with the stored token when the mask is still in
 * place. The result comes back through onActivityResult and is passed to the caller. Views are
 * built only on the first window focus, so any method that touches the widgets needs initView to
 * have run first.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxException;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.UserUtils;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

public class AccountManageActivity extends AccountBaseActivity {

	// 自定义选项菜单试图
	private ViewGroup mAccountView;

	// 用户名输入框与列表
	private AutoCompleteTextView mAccountEditText;
	/**
	 * Lives inside the inflated popup layout, not the activity layout, so it is looked up in
	 * initPopuWindow rather than initView.
	 */
	private ListView mAccountListView;

	// 密码输入框
	private EditText mPwdEditText;

	// 更多选项按钮
	private ImageView mAccountMoreImage;

	// 用户名与密码输入框清除按钮
	private ImageView mAccountClearImage;
	/**
	 * Clear icons are shown only while their field is non-blank; for the focus listeners, the
	 * field must also be focused.
	 */
	private ImageView mPwdClearImage;

	// 登陆与注册按钮
	private Button mAccountLoginBtn;
	private Button mAccountRegisterBtn;

	// 选项菜单与适配器
	private AccountAdapter mAccountAdapter = null;
	/**
	 * Created once in initPopuWindow. Its width is taken from mAccountView, so that view must
	 * already be laid out.
	 */
	private PopupWindow mPopupWindow;

	// 重置密码
	private TextView mAccountReset;

	// ErrorText
	private TextView mErrorText;

	/**
	 * Alias of this, used as the Context by the anonymous listeners and the handler.
	 */
	private Activity mInstance;

	/**
	 * Saved user names from UserUtils. Positions here match the list handed to AccountAdapter, so
	 * message indexes refer to this array. A null or empty array hides the more button.
	 */
	private String[] mAccounts = null;

	/**
	 * Set after initView runs. It both stops re-initialisation and gates showing the popup.
	 */
	private boolean mViewsInitialized = false;

	// 用户ID
	private String mUser = "";

	// 密码
	private String mPW = "";

	// token
	private String mToken = "";

	/**
	 * Receives messages for this activity; AccountAdapter is given this handler. what 1 carries
	 * "selIndex" to pick an account, and what 2 carries "delIndex" to remove a saved account.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 1:
				int selIndex = bundle.getInt("selIndex");
				initAccount(selIndex);
				break;
			case 2:
				int delIndex = bundle.getInt("delIndex");
				// The index refers to mAccounts as it was when the adapter was built; the array is
				// reloaded only after the deletion below.
				String delUserName = mAccounts[delIndex];
				String currentUserName = TokenUtil.getCurrentUserName(mInstance);
				// 删除delIndex对应的用户信息
				UserUtils.deleteUser(mInstance, delUserName);
				TokenUtil.deleteUserInfo(mInstance, delUserName);

				// 判断是不是删除的当前登录的用户
				if (currentUserName.equals(delUserName)) {
					// 执行注销操作
					mWyx.logout();
					// 账号文本框清空
					mAccountEditText.setText("");
					// 密码文本框清空
					mPwdEditText.setText("");
				}
				// 重新初始化popup
				mPopupWindow.dismiss();
				// Re-reads the saved users so that the array and the new adapter reflect the
				// deletion. With one account left, for example, the popup lists just that name.
				mAccounts = UserUtils.getUserArray(mInstance);
				if (mAccounts != null && mAccounts.length > 0) {
					mAccountAdapter = new AccountAdapter(mInstance, handler, mAccounts);
					mAccountListView.setAdapter(mAccountAdapter);
					mAccountMoreImage.setVisibility(View.VISIBLE);
					// The account watcher clears the password on every account text change. The
					// password must therefore be set after this line, or the mask would be wiped.
					mAccountEditText.setText(mAccounts[0]);
					UserBean thisUserBean = TokenUtil.getUserBean(mInstance, mAccounts[0]);
					if(thisUserBean != null && !TextUtils.isEmpty(thisUserBean.token)) {
						// The mask string is a sentinel: the login click compares the password to
						// it exactly to decide whether to send the stored token.
						mPwdEditText.setText("****************");
					}else {
						mPwdEditText.setText("");
					}
				} else {
					mAccountMoreImage.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(CommonUtils.getLayout(this, "gamehall_account_manage"));

		this.mInstance = this;
		// Early load only; initPopuWindow reads the array again when the views are built.
		mAccounts = UserUtils.getUserArray(mInstance);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Setup is deferred to the first focus change because initPopuWindow sizes the popup from
		// mAccountView.getWidth(), which is 0 until layout has run. mViewsInitialized makes this loop
		// body run only once, and it also gates the more-button click until the popup exists.
		while (!this.mViewsInitialized) {
			initView();
			this.mViewsInitialized = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // Refills the fields from the new intent. This relies on initView having already created
        // the widgets.
        setData(intent);
	}
	
	// 从intent中拿到user和password，放到相应的控件
	private void setData(Intent intent) {
        Bundle extras = intent.getExtras();
        // Defaults to "" so the comparison below works even when the intent has no extras.
        String errorCode = "";
        
        if (extras != null) {
            mUser = extras.containsKey("user") ? extras.getString("user") : "";
            mPW = extras.containsKey("pw") ? extras.getString("pw") : "";
            errorCode = extras.containsKey("error_code") ? extras.getString("error_code") : "";
            
            // The account is set before the password, because the account watcher clears the
            // password on each change.
            mAccountEditText.setText(mUser);
            mPwdEditText.setText(mPW);
        }
        
        // On a token-check error, the user from the extras is kept and only the password is
        // cleared. Otherwise, the current saved user replaces whatever the extras held; for
        // example, when error_code is absent, the saved current user is shown.
        if (errorCode.equals(WyxException.CHECK_LOGIN_TOKEN_ERROR)) {
            mPwdEditText.setText("");
            mPwdEditText.requestFocus();
        } else {
            String userName = TokenUtil.getCurrentUserName(mInstance);
            if (StringUtils.isBlank(userName)) {
                mAccountEditText.setText("");
                mPwdEditText.setText("");
                mAccountEditText.requestFocus();
            } else {
                mAccountEditText.setText(userName);
                UserBean userBean = TokenUtil.getUserBean(mInstance, userName);
                // The mask appears only when that user's stored token is non-empty; otherwise the
                // password stays empty for manual entry.
                mPwdEditText.setText(userBean != null && !TextUtils.isEmpty(userBean.token) ? "****************" : "");
                // 密码框获取焦点
                mPwdEditText.requestFocus();
                // 设置光标放在文本框尾端
                mPwdEditText.setSelection(mPwdEditText.getText().length());
            }
        }
    }

	private void initAccount(int selIndex) {
		// Ignores indexes at or beyond the array length. The popup must already exist, because it
		// is dismissed here.
		if (this.mAccounts != null && selIndex < this.mAccounts.length) {
			this.mAccountEditText.setText(this.mAccounts[selIndex]);
			this.mPopupWindow.dismiss();

			UserBean userBean = TokenUtil.getUserBean(this.mInstance, this.mAccounts[selIndex]);
			if(userBean != null && !TextUtils.isEmpty(userBean.token)) {
				// Caches the chosen account's token. The login click looks the token up again
				// before sending it.
				this.mToken = userBean.token;
			}else {
				this.mToken = "";
			}
			if (!TextUtils.isEmpty(mToken)) {
				this.mPwdEditText.setText("****************");
				// 密码框获取焦点
				this.mPwdEditText.requestFocus();
				// 设置光标放在文本框尾端
				this.mPwdEditText.setSelection(this.mPwdEditText.getText().length());
			} else {
				this.mPwdEditText.setText("");
				this.mPwdEditText.requestFocus();
			}
		}
	}

	private void initView() {
		// Needed before initPopuWindow, which takes the popup width from this view.
		this.mAccountView = ((ViewGroup) findViewById(CommonUtils.getId(mInstance, "account_view")));
		this.mAccountEditText = ((AutoCompleteTextView) findViewById(CommonUtils.getId(mInstance, "account_edittext")));
		this.mPwdEditText = ((EditText) findViewById(CommonUtils.getId(mInstance, "pwd_edittext")));

		this.mAccountEditText.addTextChangedListener(mAccountWatcher);
		this.mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!StringUtils.isBlank(mAccountEditText.getText().toString()) && hasFocus) {
					mAccountClearImage.setVisibility(View.VISIBLE);
				} else {
					mAccountClearImage.setVisibility(View.GONE);
				}
			}

		});
		this.mPwdEditText.addTextChangedListener(mPwdWatcher);
		this.mPwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!StringUtils.isBlank((mPwdEditText.getText().toString())) && hasFocus) {
					mPwdClearImage.setVisibility(View.VISIBLE);
				} else {
					mPwdClearImage.setVisibility(View.GONE);
				}
			}

		});
		this.mAccountMoreImage = ((ImageView) findViewById(CommonUtils.getId(mInstance, "account_more")));
		this.mAccountClearImage = ((ImageView) findViewById(CommonUtils.getId(mInstance, "account_clear_img")));
		this.mPwdClearImage = ((ImageView) findViewById(CommonUtils.getId(mInstance, "pwd_clear_img")));

		this.mAccountClearImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the account also clears the password, so no masked token is left
				// without its user.
				mAccountEditText.setText("");
				mPwdEditText.setText("");
			}

		});
		this.mPwdClearImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPwdEditText.setText("");
			}

		});
		this.mAccountMoreImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AccountManageActivity.this.mViewsInitialized) {
					// Drops the list just under the account row, shifted 3 pixels up, and switches
					// the arrow icon. The dismiss listener switches it back.
					AccountManageActivity.this.mPopupWindow.showAsDropDown(AccountManageActivity.this.mAccountView, 0, -3);

					AccountManageActivity.this.mAccountMoreImage.setImageResource(
							CommonUtils.getDrawable(AccountManageActivity.this.mInstance, "gamehall_login_more_up"));
				}
			}
		});
		this.mAccountLoginBtn = ((Button) findViewById(CommonUtils.getId(mInstance, "login_btn")));
		this.mAccountRegisterBtn = ((Button) findViewById(CommonUtils.getId(mInstance, "register_btn")));

		this.mAccountLoginBtn.setOnClickListener(this.listener);
		this.mAccountRegisterBtn.setOnClickListener(this.listener);

		this.mAccountReset = ((TextView) findViewById(CommonUtils.getId(mInstance, "account_resetpwd")));
		// Wraps the existing label text in an underline tag so the reset link shows as underlined.
		this.mAccountReset.setText(Html.fromHtml("<u>" + this.mAccountReset.getText().toString() + "</u>"));
		this.mAccountReset.setOnClickListener(this.listener);

		this.mErrorText = ((TextView) findViewById(CommonUtils.getId(mInstance, "error_view")));
		// Order matters: the popup must exist before setData and initAccount, and initAccount may
		// dismiss it.
		initPopuWindow();
		setData(getIntent());
		if (!mWyx.isLogin(this.mInstance)) {
			// When no one is logged in, the first saved account overrides what setData filled in.
			// With accounts ["a","b"], the field shows "a", and the password is masked only if "a"
			// has a token.
			initAccount(0);
		}
	}

	// 初始化Popup弹出窗口
	private void initPopuWindow() {
		// Inflated with no parent, because the popup window hosts it.
		View loginwindow = getLayoutInflater().inflate(CommonUtils.getLayout(this, "gamehall_popview"), null);
		this.mAccountListView = (ListView) loginwindow.findViewById(CommonUtils.getId(mInstance, "account_list"));
		this.mAccounts = UserUtils.getUserArray(mInstance);
		if (this.mAccounts != null && mAccounts.length > 0) {
			this.mAccountAdapter = new AccountAdapter(mInstance, this.handler, this.mAccounts);
			this.mAccountListView.setAdapter(this.mAccountAdapter);
			this.mAccountMoreImage.setVisibility(View.VISIBLE);
		} else {
			mAccountMoreImage.setVisibility(View.GONE);
		}

		// The width matches the account row it drops under.
		this.mPopupWindow = new PopupWindow(loginwindow, this.mAccountView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);

		this.mPopupWindow.setFocusable(true);
		// With focusable and outside-touchable set, a tap outside the list dismisses the popup,
		// which fires the dismiss listener below.
		this.mPopupWindow.setOutsideTouchable(true);
		this.mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				CommonUtils.getDrawable(mInstance, "gamehall_popview_item_nor")));

		this.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// After a deletion empties the list, the more button stays hidden. Otherwise it is
				// shown again with the down arrow.
				if (AccountManageActivity.this.mAccounts == null || mAccounts.length == 0) {
					mAccountMoreImage.setVisibility(View.GONE);
					return;
				}
				AccountManageActivity.this.mAccountMoreImage.setVisibility(View.VISIBLE);
				AccountManageActivity.this.mAccountMoreImage.setImageResource(CommonUtils
						.getDrawable(AccountManageActivity.this.mInstance, "gamehall_login_more"));
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle;
		super.onActivityResult(requestCode, resultCode, data);
		// Both register and login are launched with this request code, so both results arrive
		// here.
		if (requestCode == Wyx.mAuthActivityCode) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					// OK with no data finishes the screen without setting a result here.
					finish();
				} else {
					bundle = data.getExtras();
					// "justLogin" puts the returned user in the field and asks for a password.
					// "pwdReset" opens the reset screen.
					if (bundle != null && bundle.getBoolean("justLogin")) {
						String user = bundle.getString("user");

						this.mAccountEditText.setText(user);
						this.mPwdEditText.setText("");
						this.mPwdEditText.requestFocus();
					} else if (bundle != null && bundle.getBoolean("pwdReset")) {
						Intent resetIntent = new Intent();
						resetIntent.setClass(this.mInstance, AccountResetActivity.class);
						startActivity(resetIntent);
					}

					// 根据isLogin值做出相应行为
					boolean isLogin;
					if (bundle != null && bundle.containsKey("isLogin")) {
						isLogin = bundle.getBoolean("isLogin");
					} else {
						isLogin = false;
					}

					String code;
					if (bundle != null && bundle.containsKey("error_code")) {
						code = bundle.getString("error_code");

					} else {
						code = "";
					}

					String message;
					if (bundle != null && bundle.containsKey("error_message")) {
						message = bundle.getString("error_message");

					} else {
						message = "";
					}

					// On success, the screen finishes with isLogin true only if a saved user bean
					// exists for the current user name; otherwise it stays open with no new
					// result.
					if (isLogin) {
						// 当isLogin=true时说明登陆成功
						Intent intent = new Intent();
						String userName = TokenUtil.getCurrentUserName(this.mInstance);
						UserBean userBean = TokenUtil.getUserBean(this.mInstance, userName);
						if (userBean != null) {
							Bundle extras = new Bundle();
							extras.putBoolean("isLogin", true);
							intent.putExtras(extras);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					} else {
						if (code.equals(WyxException.CHECK_LOGIN_TOKEN_ERROR)) {
							// 如果拿到token过期我们就将密码框置空
							this.mPwdEditText.setText("");
							this.mPwdEditText.requestFocus();
						}

						// 登陆失败,拿到error_code和error_messgae，放入intent中，传回调用页面
						Intent resultIntent = new Intent();
						Bundle extras = new Bundle();
						extras.putString("error_code", code);
						extras.putString("error_message", message);
						extras.putBoolean("isLogin", false);
						resultIntent.putExtras(extras);
						// On failure, the result is set but the screen stays open. Pressing back
						// later replaces it with RESULT_CANCELED.
						setResult(Activity.RESULT_OK, resultIntent);
						
						//登陆页面增加错误信息提示
						if(TextUtils.isEmpty(message)){
							this.mErrorText.setText("");
							this.mErrorText.setVisibility(View.INVISIBLE);
						}else{
							this.mErrorText.setText(message);
							this.mErrorText.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// The cancel is passed on to the caller, but this screen stays open.
				setResult(Activity.RESULT_CANCELED);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts once, on the key-down of back: it cancels and finishes, and the event still goes to
		// the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(RESULT_CANCELED);
			finish();
		}

		return super.dispatchKeyEvent(event);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// View ids are resolved by name at each click and compared to the clicked view.
			if (v.getId() == CommonUtils.getId(mInstance, "register_btn")) {
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountRegisterActivity.class);
				// Started for a result, so the registration outcome comes back through
				// onActivityResult.
				startActivityForResult(intent, Wyx.mAuthActivityCode);
			
				//统计注册点击打点
				StatClickAgent.onRegisterTry(mInstance);

			} else if (v.getId() == CommonUtils.getId(mInstance, "account_resetpwd")) {
				Intent intent = new Intent();
				intent.setClass(mInstance, AccountResetActivity.class);
				startActivity(intent);

			} else if (v.getId() == CommonUtils.getId(mInstance, "login_btn")) {
				// WyxUtil.checkLogin decides whether the fields are fit to send; when it returns
				// false, no login starts.
				if (!WyxUtil.checkLogin(mInstance, mAccountEditText, mPwdEditText, mErrorText)) {
					return;
				}
				String user = mAccountEditText.getText().toString();
				String pw = mPwdEditText.getText().toString();

				// 检测网络情况
				boolean net_flag = NetWorkHelper.isNetAvailable(mInstance);

				if (!net_flag) {
					Toast.makeText(mInstance, CommonUtils.getString(mInstance, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
					return;
				} else {
					Bundle bundleLg = new Bundle();
					bundleLg.putString("sourceActivity", "AccountManageActivity");
					// A password equal to the mask means the stored token should be used. For
					// example, if "Abc" is shown masked, the token of saved user "abc" is sent,
					// with the mask as the password.
					if (pw.equals("****************")) {
						
	                    //存在缓存的用户名，将token从用户的数据中取出
						UserBean userBean = TokenUtil.getUserBean(mInstance, user.toLowerCase());
						if (userBean != null && !TextUtils.isEmpty(userBean.token)) {
							mToken = userBean.token;
						} else {
							mToken = "";
						}
					 
						bundleLg.putString("user", user.toLowerCase());
						bundleLg.putString("pw", pw);
						bundleLg.putString("token", mToken);
					} else {
						// A typed password is sent with an empty token.
						bundleLg.putString("user", user.toLowerCase());
						bundleLg.putString("pw", pw);
						bundleLg.putString("token", "");
					}

					Intent intentLg = new Intent();
					intentLg.setClass(mInstance, AccountLoginingActivity.class);
					intentLg.putExtras(bundleLg);
					// Uses the same request code, so the login outcome is handled in
					// onActivityResult.
					startActivityForResult(intentLg, Wyx.mAuthActivityCode);
				 
					//统计登录点击打点
					StatClickAgent.onLoginTry(mInstance.getApplicationContext());
				}

			}
		}
	};

	private TextWatcher mAccountWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Updates the clear icon from whether the new text is blank.
			if (!StringUtils.isBlank(s.toString())) {
				mAccountClearImage.setVisibility(View.VISIBLE);
			} else
				mAccountClearImage.setVisibility(View.GONE);
			// Any change to the account name, even one added letter, clears the password, so a
			// masked token never stays paired with a different user.
			mPwdEditText.setText("");
		}

	};

	private TextWatcher mPwdWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only toggles the clear icon; the password text itself is left as typed.
			if(!StringUtils.isBlank(s.toString())) {
				mPwdClearImage.setVisibility(View.VISIBLE);
			} else
				mPwdClearImage.setVisibility(View.GONE);
		}
	};
}
