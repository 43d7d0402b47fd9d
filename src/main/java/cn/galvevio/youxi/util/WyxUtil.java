/*
 * Shared helpers for the account screens and requests: reading manifest meta-data, building and
 * parsing URL query strings, building the sorted string a request signature is computed from, and
 * checking login and registration input. Each check writes the first failing rule's message into
 * the given error view and returns false, or clears and hides it and returns true, so callers can
 * stop at the first false. All encoding and decoding uses UTF-8.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvevio.youxi.ui.FeedBackFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WyxUtil {

    // 注册密码长度
    private static final int PWD_MIN_LENGTH = 6;
    private static final int PWD_MAX_LENGTH = 16;

    /**
     * 读取 application 的 meta-data，没有时返回 ""
     */
    @SuppressWarnings("deprecation")
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest has none; String.valueOf turns a numeric entry
            // such as 5 into "5".
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * k1=v1&k2=v2...，键和值都做 URL 编码
     */
    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        // Keys come in whatever order the Bundle's key set yields, not sorted; null values go out
        // empty: {a:"x y", b:null} gives "a=x+y&b=".
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(key)).append('=').append(encode(valueOf(params, key)));
        }
        return sb.toString();
    }

    /**
     * 签名原文：参数按名称排序，拼成 k1=v1&k2=v2...（值不编码），末尾直接接上 secret
     */
    public static String signBaseString(Bundle params, String secret) {
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting uses String.compareTo, so upper-case keys come before lower-case ones; {b:"2",
        // a:"1"} with secret "s" yields "a=1&b=2s".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(valueOf(params, key));
        }
        sb.append(secret);
        return sb.toString();
    }

    /**
     * 取出 url 中 '?' 之后的参数
     */
    public static Bundle decodeUrl(String url) {
        Bundle params = new Bundle();
        String query = url;
        int index = query.indexOf('?');
        // With no '?', the whole string is parsed as the query, and anything after '#' is dropped:
        // "p?a=1&b#x" gives a="1" and b="".
        if (index >= 0) {
            query = query.substring(index + 1);
        }
        index = query.indexOf('#');
        if (index >= 0) {
            query = query.substring(0, index);
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                // Only the first '=' splits, so "a=b=c" gives key a the value "b=c"; a repeated
                // key keeps its last value.
                params.putString(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            } else {
                params.putString(decode(pair), "");
            }
        }
        return params;
    }

    public static boolean isNumeric(String str) {
        // Needs one or more ASCII digits; empty text fails.
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isEmail(String str) {
        return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * 在 url 后追加身份参数（uid、token、machineid、machineidbase64、appkey、channelid）
     */
    public static String addBaseParams(Context context, String url) {
        String params = encodeUrl(FeedBackFragmentActivity.getBundle(context));
        // Uses '&' when the url already has a query: "x?a=1" becomes "x?a=1&" followed by the
        // encoded parameters.
        return url + (url.contains("?") ? "&" : "?") + params;
    }

    public static boolean checkLogin(Activity instance, EditText account, EditText pwd, TextView error) {
        // The account is trimmed before the empty check but the password is not, so a password of
        // spaces passes here.
        if (StringUtils.isBlank(account.getText().toString())) {
            return showError(error, "请输入账号");
        }
        if (pwd.getText().toString().length() == 0) {
            return showError(error, "请输入密码");
        }
        return hideError(error);
    }

    public static boolean checkPhoneRegister(Activity instance, TextView country, EditText phone, EditText pwd,
                                             TextView error) {
        String number = phone.getText().toString().trim();
        if (number.length() == 0) {
            return showError(error, "请输入手机号");
        }
        // Checks run in order and stop at the first failure; the length rule below applies only
        // when the country label reads "+86", so other countries accept any number of digits.
        if (!isNumeric(number)) {
            return showError(error, "手机号只能包含数字");
        }
        // 中国大陆手机号为 11 位
        if ("+86".equals(country.getText().toString()) && number.length() != 11) {
            return showError(error, "请输入11位手机号");
        }
        if (!checkPwd(pwd, error)) {
            return false;
        }
        return hideError(error);
    }

    public static boolean checkEmailRegister(Activity instance, EditText name, EditText pwd, TextView error) {
        if (StringUtils.isBlank(name.getText().toString())) {
            return showError(error, "请输入用户名");
        }
        if (!checkPwd(pwd, error)) {
            return false;
        }
        return hideError(error);
    }

    private static boolean checkPwd(EditText pwd, TextView error) {
        String password = pwd.getText().toString();
        if (password.length() == 0) {
            return showError(error, "请输入密码");
        }
        // Both bounds are inclusive and whitespace counts: "12345" has 5 characters and fails,
        // "123456" passes.
        if (password.length() < PWD_MIN_LENGTH || password.length() > PWD_MAX_LENGTH) {
            return showError(error, "密码长度应为" + PWD_MIN_LENGTH + "-" + PWD_MAX_LENGTH + "位");
        }
        return true;
    }

    /**
     * Returning false lets a check report the error and stop in a single return statement.
     */
    private static boolean showError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        return false;
    }

    private static boolean hideError(TextView error) {
        error.setText("");
        // INVISIBLE rather than GONE keeps the error line's space in the layout.
        error.setVisibility(View.INVISIBLE);
        return true;
    }

    @SuppressWarnings("deprecation")
    private static String valueOf(Bundle params, String key) {
        // A missing key or a null value gives "", which encodeUrl and signBaseString then write as
        // an empty value.
        Object value = params.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; it is
            // rethrown unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
