/*
 * Turns account and payment exceptions into an error code and a user message, then shows, logs and
 * reports them. getErrorCode and getErrorMsg read the code from the three Wyx exception types.
 * dealError builds on both: it shows a toast, logs the stack trace, sends it to StatClickAgent and
 * can finish the activity with the error as its result. dealCheckTokenError adds the relogin path
 * on top of dealError.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxException;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.pay.sdk.exception.WyxServerException;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.stat.StatClickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

public class ErrorUtils {

    private static final String TAG = "WyxAccount";
    public static final String REAL_LOGIN_ERROR = "4049";
    public static final String VERIFY_ERROR = "2070";
    public static final String REGISTER_ERROR = "211002";

    /**
     * 获取异常中的错误码
     *
     * @param e
     * @return
     */
    public static String getErrorCode(Exception e) {
        // Any other exception, including a plain WyxException or null, keeps the default "-1".
        String errorCode = "-1";
        if (e instanceof WyxIOException) {
            errorCode = ((WyxIOException) e).getErrorCode();
        } else if (e instanceof WyxParseException) {
            errorCode = ((WyxParseException) e).getErrorCode();
        } else if (e instanceof WyxServerException) {
            errorCode = ((WyxServerException) e).getErrorCode();
        }
        return errorCode;
    }

    /**
     * 获取异常中的错误信息
     *
     * @param e
     * @return
     */
    public static String getErrorMsg(Exception e) {
        // Server exceptions use their own message and fall back to the code lookup only when it is
        // empty. IO and parse exceptions always go through the code lookup, and anything else
        // keeps the default.
        String errorMsg = "未知错误";
        if (e instanceof WyxIOException) {
            errorMsg = getErrorMsg(((WyxIOException) e).getErrorCode());
        } else if (e instanceof WyxParseException) {
            errorMsg = getErrorMsg(((WyxParseException) e).getErrorCode());
        } else if (e instanceof WyxServerException) {
            errorMsg = ((WyxServerException) e).getErrorMsg();
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = getErrorMsg(((WyxServerException) e).getErrorCode());
            }
        }
        return errorMsg;
    }

    /**
     * 根据错误码获取错误信息
     *
     * @param errorCode
     * @return
     */
    public static String getErrorMsg(String errorCode) {
        // Codes not listed, including the "-1" default from getErrorCode, fall through to this
        // default message.
        String errorMsg = "未知错误";
        if (errorCode.equals("-1001")) {
            errorMsg = "网络连接超时，请稍后再试";
        } else if (errorCode.equals("-1002")) {
            errorMsg = "无法连接到网络，请检查网络设置";
        } else if (errorCode.equals("-40001")) {
            errorMsg = "预登录过程中发生错误，请再试一次";
        } else if (errorCode.equals("-40002")) {
            errorMsg = "真正的录过程中发生错误，请再试一次";
        } else if (errorCode.equals("-40005")) {
            errorMsg = "登录信息已经失效，请重新登录";
        } else if (errorCode.equals("-40003")) {
            errorMsg = "生成验证码失败，请点击重新生成";
        } else if (errorCode.equals("-40004")) {
            errorMsg = "输入的验证码不正确，请重新输入";
        } else if (errorCode.equals("-40006")) {
            errorMsg = "使用手机号注册，获取验证码失败";
        } else if (errorCode.equals("-40009")) {
            errorMsg = "使用手机号注册，提交验证码失败";
        } else if (errorCode.equals("-40008")) {
            errorMsg = "使用用户名注册失败";
        }
        return errorMsg;
    }

    /**
     * Renders the full trace into a string for the log and the error report. Closing the
     * PrintWriter in finally also closes the StringWriter it wraps.
     */
    private static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        try {
            throwable.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    /**
     * 处理异常
     *
     * @param activity
     * @param e
     * @param showToastFlag 是否弹出Toast
     * @param closeFlag     是否关闭Activity
     */
    public static void dealError(Activity activity, Exception e, boolean showToastFlag, boolean closeFlag) {
        String errorCode = getErrorCode(e);
        String errorMsg = getErrorMsg(e);
        if (showToastFlag) {
            makeToast(activity, errorMsg, Toast.LENGTH_LONG);
        }
        String stackTrace = getStackTrace(e);
        Log.e(TAG, "getStackTrace：" + stackTrace);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", "accountError");
        params.put("currentTime", DateUtils.getCurrentTime());
        params.put("errorContext", stackTrace);
        // The report is sent whether or not a toast was shown and whether or not the activity is
        // closed.
        StatClickAgent.onError(activity, params);
        // The result is RESULT_OK even on error. The extras tell the caller what happened: isLogin
        // is false, and the code and message are included.
        if (closeFlag) {
            Intent data = new Intent();
            Bundle extras = new Bundle();
            extras.putBoolean("isLogin", false);
            extras.putString("error_code", errorCode);
            extras.putString("error_message", errorMsg);
            data.putExtras(extras);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * 处理验证Token失败的异常
     *
     * @param activity
     * @param e
     * @param user
     * @param sourceActivity
     * @param showToastFlag
     */
    public static void dealCheckTokenError(Activity activity, Exception e, String user, String sourceActivity, boolean showToastFlag) {
        // 需要重新登录时不关闭当前界面，由它把登录界面的结果交回调用方
        boolean relogin = !(e instanceof WyxIOException) && !sourceActivity.equals("AccountManageActivity");
        // Network errors, and any error raised while already in AccountManageActivity, close the
        // activity with the error. Everything else keeps the activity open and launches
        // AccountManageActivity with the user and the token error code. For example, a
        // WyxServerException from another screen shows the toast, opens the account screen and
        // logs out, while a WyxIOException only finishes the activity.
        dealError(activity, e, showToastFlag, !relogin);
        if (relogin) {
            Bundle extras = new Bundle();
            extras.putString("user", user);
            extras.putString("error_code", WyxException.CHECK_LOGIN_TOKEN_ERROR);
            Intent intent = new Intent();
            intent.putExtras(extras);
            intent.setClass(activity, AccountManageActivity.class);
            // The account screen's result comes back to this activity under Wyx.mAuthActivityCode.
            activity.startActivityForResult(intent, Wyx.mAuthActivityCode);
        }
        // Logout depends only on the exception type, so it runs on both the close path and the
        // relogin path.
        if (e instanceof WyxServerException) {
            Wyx.getInstance(activity).logout();
        }
    }

    /**
     * runOnUiThread lets these helpers be called from background threads, since a Toast must be
     * shown from the UI thread.
     */
    public static void makeToast(final Activity activity, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Same as the method above but with a duration chosen by the caller, such as the
     * Toast.LENGTH_LONG that dealError passes.
     */
    public static void makeToast(final Activity activity, final String content, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, content, duration);
                toast.show();
            }
        });
    }
}
