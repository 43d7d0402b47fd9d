/*
 * Drives registration and password help against the StandInServer: phone registration with an SMS
 * code read from the SmsInbox provider, name registration, a number already taken, input checks,
 * the tab-order setting and the help numbers. Screens advance through next and back. The tests
 * check the saved current user, the tokens the server holds as valid and the account preferences.
 */
package cn.galvevio.youxi.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterErrorActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterSuccActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountRegisterVerifyActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetEmailActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountResetPhoneActivity;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class AccountRegisterTest extends AccountTestCase {

	private static final String PHONE = "13800000001", NAME = "newplayer@game.weibo.com";

	/** The phone's SMS inbox, holding the messages received. */
	public static class SmsInbox extends ContentProvider {
		final List<String> bodies = new ArrayList<String>();

		/**
		 * Ignores the URI, selection and sort order, and returns every body added so far, in the
		 * order added, under one "body" column.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor messages = new MatrixCursor(new String[] { "body" });
			bodies.forEach(body -> messages.addRow(new Object[] { body }));
			return messages;
		}

		/**
		 * insert, update and delete change nothing, so messages arrive only through bodies.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Kept across registerScreen calls so that a later register screen opens from the same manage
	 * screen.
	 */
	private AccountManageActivity manage;

	private AccountRegisterActivity registerScreen() {
		if (manage == null) {
			manage = loginScreen();
		}
		click(manage, R.id.register_btn);
		return next(manage);
	}

	/**
	 * The preferences where the fetched config values regOrder and msgNumber end up, as the tests
	 * below wait on.
	 */
	private SharedPreferences accountPrefs() {
		return game.getSharedPreferences("gamehall_account", Context.MODE_PRIVATE);
	}

	private static void registerPhone(AccountRegisterActivity register, String phone, String password) {
		type(register, R.id.phone_number, phone);
		type(register, R.id.phone_pwd, password);
		click(register, R.id.phone_register_btn);
	}

	@Test
	public void phoneRegistrationLogsIn() throws Exception {
		SmsInbox inbox = new SmsInbox();
		// Registered under the "sms" authority so that the verify screen's inbox queries reach
		// this provider.
		ShadowContentResolver.registerProviderInternal("sms", inbox);
		AccountRegisterActivity register = registerScreen();
		registerPhone(register, PHONE, "secret1");
		AccountRegisterVerifyActivity verify = next(register);
		View reget = verify.findViewById(R.id.reget_btn);
		// The countdown shows 29 soon after it starts, and the resend button stays hidden while it
		// runs.
		waitFor(() -> "29".equals(text(verify, R.id.timer_txt)));
		assertEquals(View.GONE, reget.getVisibility());
		// the countdown runs on a real-time Timer: bring it to its last second
		Field timer = AccountRegisterVerifyActivity.class.getDeclaredField("mCurrentTimer");
		timer.setAccessible(true);
		timer.set(verify, 1);
		waitFor(() -> reget.getVisibility() == View.VISIBLE);

		// Resending restarts the countdown and sends a second sso.php request.
		reget.performClick();
		waitFor(() -> reget.getVisibility() == View.GONE && "29".equals(text(verify, R.id.timer_txt)));
		assertEquals(2, count("https://game.weibo.cn/sso.php"));

		// The body carries the code the server sent; notifying the inbox URI makes the screen read
		// it and fill the code field.
		inbox.bodies.add(server.lastSmsCode(PHONE) + "是您的验证码【新浪通行证】");
		game.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		waitFor(() -> server.lastSmsCode(PHONE).equals(text(verify, R.id.securutycode_edittext)));
		click(verify, R.id.submit_btn);

		AccountRegisterSuccActivity succ = next(verify);
		assertEquals(PHONE, text(succ, R.id.gamehall_register_succ_account));
		click(succ, R.id.gamehall_register_succ_login);
		back(succ, verify);
		back(verify, register);
		back(register, manage);
		back(manage, game);
		assertTrue(completed.getBoolean("isLogin"));
		assertEquals(PHONE, TokenUtil.getCurrentUserName(game));
		assertTrue(server.isTokenValid(server.uidOf(PHONE), TokenUtil.getUserBean(game, PHONE).token));

		// a verify screen that is closed stops watching the inbox
		ShadowContentResolver resolver = shadowOf(game.getContentResolver());
		int watching = resolver.getContentObservers(Uri.parse("content://sms")).size();
		Robolectric.buildActivity(AccountRegisterVerifyActivity.class, verify.getIntent()).setup().destroy();
		assertEquals(watching, resolver.getContentObservers(Uri.parse("content://sms")).size());
	}

	@Test
	public void takenNumberOffersSwitchLoginAndReset() {
		server.addUser(PHONE, "secret1");
		AccountRegisterActivity register = registerScreen();
		registerPhone(register, PHONE, "secret2");
		// The server refuses the number, so the error screen opens and the register screen's phone
		// error shows the same message.
		AccountRegisterErrorActivity error = next(register);
		assertEquals("该手机号已被注册", text(error, R.id.account_tag));
		waitFor(() -> "该手机号已被注册".equals(text(register, R.id.phone_error_view)));
		click(error, R.id.switch_btn);
		assertTrue(result(error).getBoolean("userSwitch"));
		// A fresh copy from the same intent tries each button on its own screen.
		AccountRegisterErrorActivity reset = open(error.getIntent());
		click(reset, R.id.account_resetpwd);
		assertTrue(result(reset).getBoolean("pwdReset"));

		AccountRegisterErrorActivity login = open(error.getIntent());
		// Login returns to the manage screen with the number filled in and the password empty.
		click(login, R.id.login_btn);
		back(login, register);
		back(register, manage);
		assertEquals(PHONE, text(manage, R.id.account_edittext));
		assertEquals("", text(manage, R.id.pwd_edittext));
	}

	@Test
	public void nameRegistrationLogsIn() {
		AccountRegisterActivity register = registerScreen();
		click(register, R.id.right_tab);
		assertEquals(View.VISIBLE, register.findViewById(R.id.tab_email_view).getVisibility());
		// The typed "NewPlayer" comes back as NAME, lower-cased and with a suffix added, both as
		// the account shown and as the current user.
		type(register, R.id.email_name, "NewPlayer");
		type(register, R.id.email_pwd, "secret1");
		click(register, R.id.email_register_btn);
		AccountRegisterSuccActivity succ = next(register);
		assertEquals(NAME, text(succ, R.id.gamehall_register_succ_account));
		click(succ, R.id.gamehall_register_succ_login);
		back(succ, register);
		assertTrue(result(register).getBoolean("isLogin"));
		assertEquals(NAME, TokenUtil.getCurrentUserName(game));
		assertTrue(server.isTokenValid(server.uidOf(NAME), TokenUtil.getUserBean(game, NAME).token));
	}

	@Test
	public void tabOrderAndInvalidInput() {
		// The third config value "0" is stored as regOrder; the first screen keeps the phone tab
		// first, and the next register screen opens on the name tab.
		server.setConfig("1069000001", "4000000001", "0");
		AccountRegisterActivity register = registerScreen();
		assertEquals("手机号注册", text(register, R.id.left_tab));
		assertEquals(View.VISIBLE, register.findViewById(R.id.tab_phone_view).getVisibility());
		// Each case fails one rule, matching WyxUtil.checkPhoneRegister: empty, a letter, ten
		// digits under the "+86" length rule, and a five-character password below the minimum of
		// six.
		String[][] cases = { { "", "secret1", "请输入手机号" }, { "1380000000a", "secret1", "手机号只能包含数字" },
				{ "1380000000", "secret1", "请输入11位手机号" }, { PHONE, "12345", "密码长度应为6-16位" } };
		for (String[] c : cases) {
			registerPhone(register, c[0], c[1]);
			assertEquals(c[2], text(register, R.id.phone_error_view));
		}
		click(register, R.id.email_register_btn);
		assertEquals("请输入用户名", text(register, R.id.email_error_view));
		waitFor(() -> "0".equals(accountPrefs().getString("regOrder", "")));
		// Failed checks send nothing, so this one sso.php request is all that the screens made.
		assertEquals(1, count("game.weibo.cn/sso.php"));

		AccountRegisterActivity next = registerScreen();
		assertEquals("用户名注册", text(next, R.id.left_tab));
		assertEquals(View.VISIBLE, next.findViewById(R.id.tab_email_view).getVisibility());
	}

	@Test
	public void passwordHelpUsesStoredNumbers() {
		// While the server sends empty numbers the help pages keep fixed ones; after new numbers
		// are stored, the pages use those.
		server.setConfig("", "", "1");
		manage = loginScreen();
		click(manage, R.id.account_resetpwd);
		AccountResetActivity reset = next(manage);
		// Waits until the fetched config has written msgNumber before checking.
		waitFor(() -> accountPrefs().contains("msgNumber"));
		assertHelp(reset, "smsto:10690000000", "tel:400-000-0000");

		server.setConfig("1069000001", "4000000001", "1");
		// Reopening the reset screen fetches the config again and picks up the new numbers.
		click(manage, R.id.account_resetpwd);
		reset = next(manage);
		waitFor(() -> "1069000001".equals(accountPrefs().getString("msgNumber", "")));
		assertHelp(reset, "smsto:1069000001", "tel:4000000001");
	}

	private void assertHelp(AccountResetActivity reset, String sms, String tel) {
		// The phone page's SMS button starts ACTION_SENDTO with the smsto URI, and the email
		// page's phone button starts ACTION_CALL with the tel URI.
		click(reset, R.id.phone_view);
		AccountResetPhoneActivity phone = next(reset);
		click(phone, R.id.sms_btn);
		Intent sent = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(sms, sent.getDataString());
		click(reset, R.id.email_view);
		AccountResetEmailActivity email = next(reset);
		click(email, R.id.phone_btn);
		Intent call = shadowOf(email).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(tel, call.getDataString());
	}
}
