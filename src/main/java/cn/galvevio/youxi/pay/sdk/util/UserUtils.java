/*
 * Keeps the account names as one JSON array string in its own preferences file. Every change reads
 * the whole list, edits it in memory and writes it back. addUser puts a name at the front, so the
 * array runs from most recent to oldest.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * 本机登录过的账号名列表，最近登录的排在最前
 */
public class UserUtils {
	private static final String PREFS_NAME = "gamehall_users";
	private static final String KEY_USERS = "users";

	private static ArrayList<String> getUserList(Context context) {
		ArrayList<String> users = new ArrayList<String>();
		// An absent key defaults to an empty array; a parse error is only logged, and the names
		// read so far are returned.
		String saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USERS, "[]");
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				users.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	private static void saveUserList(Context context, ArrayList<String> users) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_USERS, new JSONArray(users).toString());
		editor.commit();
	}

	/**
	 * 添加账号，已存在时移到最前
	 */
	public static void addUser(Context context, String userName) {
		ArrayList<String> users = getUserList(context);
		// remove drops the first equal entry, and because addUser never stores duplicates there is
		// at most one. Example: [b, a] plus a gives [a, b].
		users.remove(userName);
		users.add(0, userName);
		saveUserList(context, users);
	}

	public static void deleteUser(Context context, String userName) {
		ArrayList<String> users = getUserList(context);
		users.remove(userName);
		saveUserList(context, users);
	}

	/**
	 * @return 保存的账号名，最近的在前；没有时为空数组
	 */
	public static String[] getUserArray(Context context) {
		ArrayList<String> users = getUserList(context);
		return users.toArray(new String[users.size()]);
	}
}
