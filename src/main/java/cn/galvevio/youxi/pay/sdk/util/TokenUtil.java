/*
 * Keeps each account as a JSON string of name, uid and token under user_ plus the name, and keeps
 * the current account name under its own key, all in one private preferences file. saveUserInfo
 * writes both keys in one commit. isLogin reads the current name, then that account's record, and
 * requires a non-empty token. Deleting the current account also clears the current name, so
 * isLogin then returns false.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录信息的本地存储：每个账号一条记录（uid 与 token），以及当前登录的账号名。
 * 密码不保存，已登录账号凭 token 验证。
 */
public class TokenUtil {
	private static final String PREFS_NAME = "gamehall_token";
	private static final String KEY_CURRENT_USER = "currentUser";
	private static final String KEY_USER_PREFIX = "user_";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 保存账号信息，并设为当前用户
	 */
	public static void saveUserInfo(Context context, UserBean userBean) {
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userBean.userName);
			json.put("userId", userBean.userId);
			json.put("token", userBean.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both keys go into one commit, so the record and the current name are stored together.
		getPreferences(context).edit()
				.putString(KEY_USER_PREFIX + userBean.userName, json.toString())
				.putString(KEY_CURRENT_USER, userBean.userName)
				.commit();
	}

	/**
	 * @return 该账号的信息，没有保存时为 null
	 */
	public static UserBean getUserBean(Context context, String userName) {
		// A missing key and a stored empty string both lead to null.
		String saved = getPreferences(context).getString(KEY_USER_PREFIX + userName, "");
		if (TextUtils.isEmpty(saved)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(saved);
			UserBean userBean = new UserBean();
			// optString gives an empty string for absent fields, so a record without a token still
			// loads but fails isLogin.
			userBean.userName = json.optString("userName");
			userBean.userId = json.optString("userId");
			userBean.token = json.optString("token");
			return userBean;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 当前用户名，没有时为 ""
	 */
	public static String getCurrentUserName(Context context) {
		return getPreferences(context).getString(KEY_CURRENT_USER, "");
	}

	/**
	 * 删除账号信息；删除的是当前用户时，当前用户一并清除
	 */
	public static void deleteUserInfo(Context context, String userName) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove(KEY_USER_PREFIX + userName);
		// Compared before commit, while the current name is still stored.
		if (getCurrentUserName(context).equals(userName)) {
			editor.remove(KEY_CURRENT_USER);
		}
		editor.commit();
	}

	/**
	 * @return 当前用户存在且 token 不为空
	 */
	public static boolean isLogin(Context context) {
		String userName = getCurrentUserName(context);
		if (TextUtils.isEmpty(userName)) {
			return false;
		}
		UserBean userBean = getUserBean(context, userName);
		// A current name whose record is missing or unparsable also counts as logged out.
		return userBean != null && !TextUtils.isEmpty(userBean.token);
	}
}
