/*
 * Singleton entry point a game calls for login, account switching, the floating menu, payment
 * orders and update checks. The first getInstance call reads the app key and secret from
 * application meta-data, initializes push messaging and an async runner, and caches the stored
 * user's name, token and id through setParam. authorize and accountSwitch launch screens for a
 * result with mAuthActivityCode, and the host activity must pass its onActivityResult to
 * authorizeCallBack so the stored listener is told. Network calls go through WyxAsyncRunner, and
 * results are handed back to Handlers made on the calling thread, which open the pay dialog or the
 * update dialog.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.galvevio.youxi.app.FloatMenuActivity;
import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.pay.sdk.ui.AccountLoginingActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.ui.view.PayDialog;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.VersionCheckDialog;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.EncryptUtil;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.WyxUtil;

import com.igexin.slavesdk.MessageManager;

import org.json.JSONObject;

/**
 * description ：接口入口
 */
public class Wyx {

    private static final String TAG = "WyxSDK";
    private static Wyx mWyx = null;

    /**
     * Holds the context given to the first getInstance call; later calls never replace it.
     */
    private Context mContext = null;
    // 异步任务
    private WyxAsyncRunner mWyxAsyncRunner = null;
    // 授权回调
    private WyxAuthListener mWyxAuthListener = null;
    // 请求码
    public static final int mAuthActivityCode = 32988;

    private String appKey = null;
    private String appScrect = null;
    /**
     * Starts as an empty string, so authorize treats a blank token as not yet authorized until
     * setParam loads one.
     */
    private String token = "";
    private String userName = "";
    private String userId = "";


    /**
     * Private, so instances come only from getInstance, which reads the key and secret from the
     * manifest meta-data before init.
     */
    private Wyx(Context context) {
        String appKey = WyxUtil.getApplicationMetaData(context, "WYX_APPKEY");
        String appScrect = WyxUtil.getApplicationMetaData(context, "WYX_APPSECRET");
        init(context, appKey, appScrect);
    }

    /**
     * The context is used only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static Wyx getInstance(Context context) {

        if (mWyx == null) {
            synchronized (Wyx.class) {
                if (mWyx == null) {
                    mWyx = new Wyx(context);
                }
            }
        }

       return mWyx;
    }

    private void init(Context context, String appKey, String appScrect) {

        // A missing key or secret is only logged; init carries on, and later orders are signed
        // with the null value.
        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "无法读取您的APPKEY！！");
        }

        if (TextUtils.isEmpty(appScrect)) {
            Log.e(TAG, "无法读取您的APPSECRET！！");
        }

        // 初始化个推
        MessageManager.getInstance().initialize(context);

        // With a null context no fields are set and mWyxAsyncRunner stays null, so any later
        // request or order call has no runner to use.
        if (context != null) {
            mContext = context;
            this.appKey = appKey;
            this.appScrect = appScrect;

            mWyxAsyncRunner = new WyxAsyncRunner(context);

            setParam();

        }

    }

    /**
     * Only the float view is released; the cached user fields and the runner are kept.
     */
    public void destroy(){
        FloatView.releaseFloatView();
    }



    /**
     * 初始化浮标，已登录时显示浮标并打开浮标菜单
     *
     * @param instance
     */
    public void initFloatView(Activity instance,Bundle isLoginBundle) {

        // Defaults to false when no bundle is given, so the float window opens only when the
        // caller explicitly passes isLogin true.
        boolean isLogin=false;
        if(isLoginBundle!=null){
            isLogin = isLoginBundle.getBoolean("isLogin");
        }
        // Released before the login check, so a stale float view is gone even when nothing new is
        // shown.
        FloatView.releaseFloatView();

        // 未登录不处理
        if (isLogin && isLogin(instance)) {

            // Attaches and shows the float view through execute; the result string passed to the
            // callback is ignored here.
            execute(instance, getShowFloatWindowIntent(), new IDispatcherCallback() {

                @Override
                public void onFinished(String data) {

                }
            });

            // The float view is hidden again right after being shown, and FloatMenuActivity is
            // opened with first set to true.
            FloatView.hideFloatView();
            Intent intent = new Intent();
            intent.putExtra("first", true);
            intent.setClass(instance, FloatMenuActivity.class);
            instance.startActivity(intent);

        }


    }

    /**
     * Dispatches on the function code carried in the intent extras; a null context or intent
     * returns without calling the callback.
     */
    private void execute(Context context, Intent intent, IDispatcherCallback callback) {
        if (context == null || intent == null) {
            return;
        }
        int functioncode = intent.getIntExtra(ProtocolKeys.FUNCTION_CODE, ProtocolConfigs.FUNC_CODE_INVALID);

        // A missing code falls back to FUNC_CODE_INVALID and the callback gets a localized
        // unknown-code message.
        if (functioncode == ProtocolConfigs.FUNC_CODE_INVALID) {
            callback.onFinished(CommonUtils.getString(context, "sinasdk_unknown_function_code"));
        } else {
            // Codes other than FUNC_CODE_SHOWFLOATWINDOW match no case, so the callback is never
            // called for them.
            switch (functioncode) {
                case ProtocolConfigs.FUNC_CODE_SHOWFLOATWINDOW:
                    // 绑定浮标到窗口
                    FloatView.getFloatView(context);
                    FloatView.showFloatView(true);
                    callback.onFinished(CommonUtils.getString(context, "sinasdk_attach_floatview_to_window_success"));
                    break;
            }
        }
    }

    /**
     * Reloads the cached user fields from TokenUtil for the current stored user name. authorize
     * reads the cached token rather than TokenUtil, so this must run again after stored login data
     * changes.
     */
    public void setParam() {
        // 获取token
        userName = TokenUtil.getCurrentUserName(mContext);
        UserBean userBean = TokenUtil.getUserBean(mContext, userName);
        if (userBean != null) {
            token = userBean.token;
            userId = userBean.userId;
        }else{
            token = "";
            userId = "";
        }
    }

    /**
     * 每次在onCreate()中需要调用一次authorize()
     * 使用场景：游戏每次启动时初始化，检查本地是否有缓存token，有则自动登录，反之打开账号管理进行登录
     * @param activity
     *            用来启动授权的activity
     * @param listener
     *            授权监听器
     */
    public void authorize(final Activity activity, final WyxAuthListener listener) {
        // The work is posted to a Handler on the calling thread's Looper, so the activity is
        // launched on a later pass of that loop; the calling thread must have a Looper.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // Checks the cached token field, not TokenUtil, so it reflects the last
                    // setParam or setToken call.
                    if (StringUtils.isBlank(token)) {
                        // 还未授权，启动账号管理
                        Intent i = new Intent();
                        i.setClass(activity, AccountManageActivity.class);
                        activity.startActivityForResult(i, mAuthActivityCode);
                    } else {
                        // 已经授权，则显示等登陆框

                        if (!NetWorkHelper.isNetAvailable(activity)) {
                            Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The cached user name and token are passed to AccountLoginingActivity as
                        // extras under user and token.
                        Bundle loginInfo = new Bundle();
                        loginInfo.putString("user", userName);
                        loginInfo.putString("token", token);

                        Intent intent = new Intent();
                        intent.putExtras(loginInfo);
                        intent.setClass(activity, AccountLoginingActivity.class);
                        activity.startActivityForResult(intent, mAuthActivityCode);
                        // 登录尝试
                        StatClickAgent.onLoginTry(activity.getApplicationContext());
                    }
                    // 设置监听
                    mWyxAuthListener = listener;
                }
            }
        }.sendEmptyMessage(1);

    }


    /**
     * 用户授权回调结果本接口中传输的参数包含如下
     *
     * @param requestCode 调用授权时的请求码
     * @param resultCode  该resultCode只有2种， Activity.RESULT_OK，该值表示服务授权成功并返回
     *                    授权信息。Activity.RESULT_CANCELED，该值表示用户取消授权安装。
     * @param data        授权信息
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so the host can forward every
        // onActivityResult here.
        if (requestCode == mAuthActivityCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (mWyxAuthListener != null) {
                    // Data or its extras may be null; isLogin then counts as false and onComplete
                    // receives null.
                    Bundle extras = data != null ? data.getExtras() : null;
                    boolean isLogin = extras != null && extras.getBoolean("isLogin");
                    // 登录成功
                    if(isLogin) {
                        // The login-success statistic is recorded only when the result extras
                        // carry isLogin true, but onComplete is called either way.
                        StatClickAgent.onLoginSuccess(mContext);
                    }
                    mWyxAuthListener.onComplete(extras);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (mWyxAuthListener != null) {
                    mWyxAuthListener.onCancel();
                }
            }
        }
    }

    /**
     * 在游戏切换账号时使用
     *
     * @param activity
     * @param listener
     */
    public void accountSwitch(final Activity activity, final WyxAuthListener listener) {
        // Unlike authorize, always opens account management whatever token is cached, passing an
        // empty extras bundle.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // 启动账号管理
                    Bundle extras = new Bundle();
                    Intent i = new Intent();
                    i.putExtras(extras);
                    i.setClass(activity, AccountManageActivity.class);
                    activity.startActivityForResult(i, mAuthActivityCode);
                    // 设置监听
                    mWyxAuthListener = listener;
                }
            }
        }.sendEmptyMessage(1);

    }

    /**
     * @param context 判断用户是否已经登录
     * @return true 已登录，则为当前用户账户信息
     */
    public boolean isLogin(Context context) {
        // Reads stored login state from TokenUtil each time rather than the cached fields.
        return TokenUtil.isLogin(context);
    }


    /**
     * @param context 获取用户当前的uid，，未登录情况下，uid为空
     * @return 用户uid
     */
    public String getLoginUID(Context context) {
        // 是否登录
        if (isLogin(context)) {
            // Looks up the stored user bean again instead of returning the cached userId field.
            String currentUser = TokenUtil.getCurrentUserName(context);
            UserBean userBean = TokenUtil.getUserBean(context, currentUser);
            if (userBean != null) {
                return userBean.userId;
            }
        }
        return "";
    }

    /**
     * 用户登出
     */
    public void logout() {
        // Does nothing if init never received a context.
        if (mContext != null) {
            TokenUtil.deleteUserInfo(mContext, userName);
            // The fields become null rather than empty strings and stay null until setParam or the
            // setters run.
            userId = userName = token = null;
            FloatView.releaseFloatView();
        }
    }

    /**
     * Passes an empty custom parameter, so the pt field is left out of the order.
     */
    public void placeOrder(long amount, String desc, ResponseListener requestListener) {
        placeOrder(amount, desc, "", requestListener);
    }

    /**
     * 创建订单
     */
    public void placeOrder(long amount, String desc, String customParam, ResponseListener requestListener) {
        // Builds the order fields that are later signed; uid comes from the cached userId, and
        // from comes from the channel id.
        Bundle params = new Bundle();
        params.putString("method", "order");

        params.putString("source", appKey);
        params.putString("amount", String.valueOf(amount));
        params.putString("desc", desc);
        params.putString("uid", userId);
        // An empty or null custom parameter leaves pt out entirely, so it is neither sent nor
        // signed.
        if (!TextUtils.isEmpty(customParam)) {
            params.putString("pt", customParam);
        }
        params.putString("from", ChannelUtils.getChannelID(mContext));

        // Signing must come after every field is added; signature is added afterwards, so it is
        // never part of its own base string. The SHA-1 hex is lower-cased before it is sent.
        String baseString = WyxUtil.signBaseString(params, appScrect);
        String signature = EncryptUtil.getSHA1(baseString);
        // 转小写
        params.putString("signature", signature.toLowerCase());

        // The raw response goes to requestListener unchanged; no pay page is opened by this
        // overload.
        mWyxAsyncRunner.request("https://api.example/pay.php", params, requestListener);
    }

    /**
     * 下单并弹出充值对话框
     *
     * @param instance
     * @param amount
     * @param desc
     * @param customParam
     * @param responseListener
     * @param dismissListener
     */
    public void placeOrder(final Activity instance, long amount, String desc,
                           String customParam, final ResponseListener responseListener, final DialogInterface.OnDismissListener dismissListener) {
        // Created on the calling thread, which must have a Looper, so the pay dialog opens on that
        // thread once the order response arrives.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                if (data != null) {
                    if (data.containsKey("url")) {
                        String url = data.getString("url");
                        // Opens the dialog through the singleton instance with the caller's
                        // activity and both listeners.
                        mWyx.openPaymentWebView(instance, url, responseListener, dismissListener);
                    }
                }
            }
        };

        // Same fields and signing steps as the other overload, so both send an identical order
        // request.
        Bundle params = new Bundle();
        params.putString("method", "order");

        params.putString("source", appKey);
        params.putString("amount", String.valueOf(amount));
        params.putString("desc", desc);
        params.putString("uid", userId);

        if (!TextUtils.isEmpty(customParam)) {
            params.putString("pt", customParam);
        }
        params.putString("from", ChannelUtils.getChannelID(mContext));

        String baseString = WyxUtil.signBaseString(params, appScrect);
        String signature = EncryptUtil.getSHA1(baseString);
        // 转小写
        params.putString("signature", signature.toLowerCase());

        mWyxAsyncRunner.request("https://api.example/pay.php", params, new ResponseListener() {
            @Override
            public void onComplete(String response) {
                // The caller receives the raw response first, for both error and success replies,
                // before it is parsed.
                responseListener.onComplete(response);
                JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
                String code = JSONUtils.getString(jsonObj, "code");
                // A non-empty code field counts as an error reply; it is only logged and no pay
                // page opens.
                if (!TextUtils.isEmpty(code)) {
                    Log.e(TAG, response);
                } else {
                    // order_id and the ru callback address are encoded as query parameters of the
                    // page request.
                    Bundle parms = new Bundle();
                    String order_id = JSONUtils.getString(jsonObj, "order_id");
                    parms.putString("order_id", order_id);

                    // 设置回调页面，跳到客户端
                    parms.putString("ru", "wyxandroidsdk://callback");

                    // The page address is the pay endpoint with method set to page followed by the
                    // encoded parameters.
                    StringBuffer url = new StringBuffer();
                    url.append("https://api.example/pay.php").append("?")
                            .append("method").append("=").append("page").append("&")
                            .append(WyxUtil.encodeUrl(parms));
                    Log.i(TAG, "order_id:" + order_id);
                    Bundle data = new Bundle();
                    data.putString("url", url.toString());
                    data.putString("order_id", order_id);
                    // Posting to the handler moves the dialog launch off the runner's callback
                    // onto the caller's thread.
                    Message msg = handler.obtainMessage(1);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFail(Exception e) {
                // Request failures are printed and passed on; no dialog opens.
                e.printStackTrace();
                responseListener.onFail(e);
            }
        });
    }


    /**
     * 打开充值界面
     *
     * @param activity         上下文
     * @param url              订单地址
     * @param responseListener 相应回调
     */
    public void openPaymentWebView(Activity activity, String url, ResponseListener responseListener) {
        // Shows PayDialog for the given URL with no dismiss listener.
        PayDialog dialog = new PayDialog(activity, url, responseListener);
        dialog.show();
    }


    public void openPaymentWebView(Activity activity, String url, ResponseListener responseListener,
                                   DialogInterface.OnDismissListener dismissListener) {
        // Same as the other overload but also passes a dismiss listener to PayDialog.
        PayDialog dialog = new PayDialog(activity, url, responseListener, dismissListener);
        dialog.show();
    }


    /**
     * 查询订单
     *
     * @param requestListener 查询结果将在回调中返回，请在回调中查看
     */
    public void queryOrder(String order_id, ResponseListener requestListener) {
        // Only order_id is sent, with no source, uid or signature, unlike the order request.
        Bundle b = new Bundle();
        b.putString("order_id", order_id);

        String url = "https://api.example/pay.php?method=query";
        mWyxAsyncRunner.request(url, b, requestListener);
    }


    /**
     * 上传统计日志并检测版本更新
     *
     * @param instance
     */
    public void initConfig(Activity instance) {
        // 上传统计日志
        StatClickAgent.onLogUpload(instance);
        // 版本更新检测
        checkVersion(instance);
    }

    /**
     * 生成显示浮标的Intent
     *
     * @return
     */
    private Intent getShowFloatWindowIntent() {
        // The function code goes into the intent extras, where execute reads it back under the
        // same key.
        Bundle data = new Bundle();
        data.putInt(ProtocolKeys.FUNCTION_CODE, ProtocolConfigs.FUNC_CODE_SHOWFLOATWINDOW);
        Intent intent = new Intent();
        intent.putExtras(data);
        return intent;
    }

    /**
     * 调用检测版本，检查更新
     *
     * @param instance
     */
    public void checkVersion(final Activity instance) {
        // Sends the app key, channel and this package's version code, name and package name so the
        // server can compare versions.
        PackageInfo packageInfo = PhoneUtils.getPackageInfo(mContext);
        Bundle params = new Bundle();

        params.putString("cmd", "appversioninfo");
        params.putString("appkey", appKey);
        params.putString("channelid", ChannelUtils.getChannelID(mContext));
        params.putString("versionCode",String.valueOf(packageInfo.versionCode));
        params.putString("versionName", packageInfo.versionName);
        params.putString("packageName", packageInfo.packageName);

        // The application label is read up front and used at the start of the update message.
        final String appName = instance.getPackageManager().getApplicationLabel(instance.getApplicationInfo()).toString();
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The handler expects msg.obj to be the Bundle built in onComplete below.
                Bundle data = (Bundle) msg.obj;
                final String versionName = data.getString("versionName");
                final String downloadurl = data.getString("downloadurl");
                String updateContent = data.getString("updateContent");
                String updateType = data.getString("updateType");
                StringBuffer sb = new StringBuffer();
                sb.append(appName).append("存在新版本：V").append(versionName).append("\n").append(updateContent);
                VersionCheckDialog dialog = new VersionCheckDialog(instance, CommonUtils.getLayout(
                        instance, "gamehall_version_check_dialog"), sb.toString(), updateType,
                        new VersionCheckDialog.CallBack() {

                            @Override
                            public void onComplete(String input) {
                                // 判断sd 是否存在
                                if (!Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    // External storage must be mounted before the download starts;
                                    // otherwise only a toast appears.
                                    Toast.makeText(instance, "没有挂载SD卡，无法更新版本。", Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // 开始下载
                                    Downloader downloader = Downloader.getInstance();
                                    // The shared Downloader is pointed at the URL from the server
                                    // reply and then started.
                                    downloader.init(instance, downloadurl);
                                    downloader.start();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                // The dialog is shown only if the activity is not finishing by the time the reply
                // arrives.
                if (!instance.isFinishing()) {
                    dialog.show();
                }
            }
        };

        // The runner delivers the reply asynchronously, and the handler then builds the dialog on
        // the thread that called checkVersion.
        mWyxAsyncRunner.request("https://api.example/appsvc/appsvc.php", params, new ResponseListener() {

            @Override
            public void onComplete(String response) {
                // 判断是否有更新
                JSONObject jsonObj = JSONUtils.parse2JSONObject(TextUtils.isEmpty(response) ? ""
                        : response);
                // Fields are read from the parsed reply, and an empty response is passed to the
                // parser as an empty string.
                String versionName = JSONUtils.getString(jsonObj, "versionName");
                String downloadurl = JSONUtils.getString(jsonObj, "downloadurl");
                String updateContent = JSONUtils.getString(jsonObj, "updateContent");
                boolean updateFlag = JSONUtils.getBoolean(jsonObj, "updateFlag");
                String updateType = JSONUtils.getString(jsonObj, "updateType");


                // 只接受经 https 下发的安装包
                if (updateFlag && downloadurl.startsWith("https://")) {
                    // Only when updateFlag is set and the URL begins with https is a message sent;
                    // otherwise no dialog appears.
                    Message msg = handler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("versionName", versionName);
                    data.putString("downloadurl", downloadurl);
                    data.putString("updateContent", updateContent);
                    data.putString("updateType", updateType);
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }

            // A failed request is dropped and no update prompt is shown.
            @Override
            public void onFail(Exception e) {

            }
        });
    }

    /**
     * 获取加密的设备号
     *
     * @return
     */
    public String getEncryptIMEI() {
        // Runs the device IMEI from PhoneUtils through MD5Util.encrypt using the stored context.
        return MD5Util.encrypt(PhoneUtils.getIMEI(mContext));
    }

    public String getIPAddress() {
        return PhoneUtils.getIPAddress();
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * A new key is used by the next order request and version check.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppScrect() {
        return appScrect;
    }

    /**
     * A new secret changes the signatures computed by later placeOrder calls.
     */
    public void setAppScrect(String appScrect) {
        this.appScrect = appScrect;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The user id set here is sent as uid in later orders.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    /**
     * A token set here changes whether authorize opens account management or the login screen.
     */
    public void setToken(String token) {
        this.token = token;
    }

}
