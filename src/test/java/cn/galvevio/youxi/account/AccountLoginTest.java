/*
 * Drives the login flows from end to end against the StandInServer: the manage form, the captcha
 * screens, login with a saved token, and switching and deleting saved accounts. Each test moves
 * through the activity hand-offs with next and back, then asserts the result bundle, the saved
 * current user and the request counts from count.
 */
package cn.galvevio.youxi.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.ui.AccountLoginVerifyActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountLoginingActivity;
import cn.galvevio.youxi.pay.sdk.ui.AccountManageActivity;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.pay.sdk.util.UserUtils;

import org.junit.Test;

public class AccountLoginTest extends AccountTestCase {

	/**
	 * MASK is the sixteen asterisks the password field shows for a saved account picked from the
	 * list; A, B and C are phone-style account names.
	 */
	private static final String MASK = "****************", A = "13800000001", B = "13800000002", C = "13800000003";

	private AccountLoginingActivity submit(AccountManageActivity manage, String name, String password) {
		type(manage, R.id.account_edittext, name);
		type(manage, R.id.pwd_edittext, password);
		click(manage, R.id.login_btn);
		return next(manage);
	}

	/** Opens the saved-accounts popup and taps the account's row, or a view in it. */
	private static void tap(AccountManageActivity manage, String account, int id) {
		click(manage, R.id.account_more);
		ListView list = shadowOf(manage.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.account_list);
		// The rows exist only after populateItems, so findItemContainingText can find the
		// account's row.
		shadowOf(list).populateItems();
		// An id of 0 taps the row itself, which fills the form with that account; any other id
		// taps that child view, such as the delete icon, and idling then runs the work the click
		// posted.
		View row = shadowOf(list).findItemContainingText(account);
		(id == 0 ? row : row.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginWithNameAndPassword() {
		String uid = server.addUser("player", "secret1");
		AccountManageActivity manage = loginScreen();
		AccountLoginingActivity logining = submit(manage, "player", "secret1");
		waitFor(logining::isFinishing);
		back(logining, manage);
		back(manage, game);
		assertTrue(completed.getBoolean("isLogin"));
		// tried as player@game.weibo.com first, then as typed
		assertEquals(2, count("/sso/login.php"));
		assertEquals("player", TokenUtil.getCurrentUserName(game));
		// The saved token must be the one the server issued for this uid.
		assertTrue(server.isTokenValid(uid, TokenUtil.getUserBean(game, "player").token));
		assertNotLogged(TokenUtil.getUserBean(game, "player").token);
		// Only the name as typed is saved, not the suffixed form that was tried first.
		assertArrayEquals(new String[] { "player" }, UserUtils.getUserArray(game));
	}

	@Test
	public void emptyFieldsAndWrongPassword() {
		server.addUser("player@game.weibo.com", "secret1");
		AccountManageActivity manage = loginScreen();
		// With both fields empty the missing account is reported first, and with the account
		// filled the missing password; neither case starts a screen or sends a login request.
		click(manage, R.id.login_btn);
		assertEquals("请输入账号", text(manage, R.id.error_view));
		type(manage, R.id.account_edittext, "player");
		click(manage, R.id.login_btn);
		assertEquals("请输入密码", text(manage, R.id.error_view));
		assertNull(shadowOf(manage).getNextStartedActivity());
		assertEquals(0, count("login.php"));

		// The password is wrong for the only registered account, so the server's code -40002 and
		// its message come back in the result, and the manage screen stays open showing that
		// message.
		AccountLoginingActivity logining = submit(manage, "player", "wrong12");
		waitFor(logining::isFinishing);
		back(logining, manage);
		Bundle failed = result(manage);
		assertFalse(manage.isFinishing() || failed.getBoolean("isLogin"));
		assertEquals("-40002", failed.getString("error_code"));
		assertEquals("登录名或密码错误", failed.getString("error_message"));
		assertEquals("登录名或密码错误", text(manage, R.id.error_view));
	}

	@Test
	public void loginWithCaptcha() {
		server.addUser(A, "secret1");
		server.requireCaptcha(A);
		// requireCaptcha makes the logining screen hand off to the verify screen.
		AccountLoginingActivity logining = submit(loginScreen(), A, "secret1");
		AccountLoginVerifyActivity verify = next(logining);
		String pcid = server.lastPcid();
		ImageView image = verify.findViewById(R.id.securitycode_image);
		View loading = verify.findViewById(R.id.loading_progress);
		// The captcha image loads in the background; the loading view goes away once it arrives.
		waitFor(() -> loading.getVisibility() == View.GONE);
		Drawable first = image.getDrawable();
		// the server's 100x40 captcha, not the 96x36 placeholder
		assertEquals(100, ((BitmapDrawable) first).getBitmap().getWidth());

		click(verify, R.id.submit_btn);
		assertEquals("验证码不能为空", text(verify, R.id.error_view));
		// A code with an extra leading character is wrong, and the screen answers by fetching a
		// new captcha, which is the second image request.
		type(verify, R.id.security_edittext, "x" + server.captchaCode(pcid));
		click(verify, R.id.submit_btn);
		waitFor(() -> image.getDrawable() != first && count("/captcha/image") == 2);
		assertEquals("输入的验证码不正确", text(verify, R.id.error_view));

		type(verify, R.id.security_edittext, server.captchaCode(pcid));
		click(verify, R.id.submit_btn);
		waitFor(verify::isFinishing);
		back(verify, logining);
		assertTrue(result(logining).getBoolean("isLogin"));
		assertEquals(A, TokenUtil.getCurrentUserName(game));
		assertNotLogged(TokenUtil.getUserBean(game, A).token);
	}

	/** A captcha asked only by the login itself; leaving the captcha screen returns not logged in. */
	@Test
	public void captchaAskedAtLoginAndCancelled() {
		server.addUser(A, "secret1");
		server.requireCaptchaAtLogin(A);
		AccountLoginingActivity logining = submit(loginScreen(), A, "secret1");
		AccountLoginVerifyActivity verify = next(logining);
		// The pcid that the login was refused with is passed on to the verify screen.
		assertEquals(server.lastPcid(), verify.getIntent().getStringExtra("pcid"));
		// Back on the verify screen cancels: the logining screen closes with verifyCancel set, and
		// no user becomes current.
		verify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(verify, logining);
		assertTrue(logining.isFinishing() && result(logining).getBoolean("verifyCancel"));
		assertFalse(result(logining).getBoolean("isLogin"));
		assertEquals("", TokenUtil.getCurrentUserName(game));
	}

	@Test
	public void savedTokenLogsInWithoutLoginScreen() throws Exception {
		game();
		UserBean saved = savedLogin(A, "secret1");
		// With a saved token, authorize goes straight to the logining screen, which logs in and
		// closes without starting the manage screen.
		Wyx.getInstance(game).authorize(game, listener);
		AccountLoginingActivity logining = next(game);
		waitFor(logining::isFinishing);
		assertNull(shadowOf(logining).getNextStartedActivity());
		back(logining, game);
		assertTrue(completed.getBoolean("isLogin"));
		assertEquals(1, count("/sso/login.php"));
		assertEquals(1, count("https://game.weibo.cn/sso.php"));
		assertNotLogged(saved.token);
	}

	@Test
	public void refusedTokenAndSwitchUser() throws Exception {
		game();
		UserBean saved = savedLogin(A, "secret1");
		// Revoked tokens make the saved login fail, so the manage screen opens with the account
		// filled in and the password empty.
		server.revokeTokens(saved.userId);
		Wyx.getInstance(game).authorize(game, listener);
		AccountLoginingActivity logining = next(game);
		waitFor(() -> !Wyx.getInstance(game).isLogin(game));
		AccountManageActivity manage = next(logining);
		assertEquals(A, text(manage, R.id.account_edittext));
		assertEquals("", text(manage, R.id.pwd_edittext));
		// the screen that asked for the login stays to hand its result on to the game
		assertFalse(logining.isFinishing());
		AccountLoginingActivity relogin = submit(manage, A, "secret1");
		waitFor(relogin::isFinishing);
		back(relogin, manage);
		back(manage, logining);
		back(logining, game);
		assertTrue(completed.getBoolean("isLogin"));

		// With a second saved account, the switch-user button on the logining screen opens the
		// manage screen and keeps the logining screen open.
		savedLogin(B, "secret2");
		Wyx.getInstance(game).authorize(game, listener);
		logining = next(game);
		click(logining, R.id.gamehall_user_switch);
		assertTrue(next(logining) instanceof AccountManageActivity);
		assertFalse(logining.isFinishing());
	}

	@Test
	public void accountSwitchLogsInWithSavedToken() throws Exception {
		game();
		savedLogin(A, "secret1");
		savedLogin(B, "secret2");
		// accountSwitch opens the manage screen on B, the account saved last.
		Wyx.getInstance(game).accountSwitch(game, listener);
		AccountManageActivity manage = next(game);
		assertEquals(B, text(manage, R.id.account_edittext));
		tap(manage, A, 0);
		assertEquals(A, text(manage, R.id.account_edittext));
		// Picking a saved account that has a token shows MASK instead of a password, and the login
		// then runs on that token.
		assertEquals(MASK, text(manage, R.id.pwd_edittext));

		click(manage, R.id.login_btn);
		AccountLoginingActivity logining = next(manage);
		waitFor(logining::isFinishing);
		back(logining, manage);
		back(manage, game);
		assertTrue(completed.getBoolean("isLogin"));
		assertEquals(A, TokenUtil.getCurrentUserName(game));
		assertEquals(2, count("/sso/login.php"));
	}

	@Test
	public void savedAccountsChosenAndDeleted() throws Exception {
		game();
		savedLogin(A, "secret1");
		savedLogin(B, "secret2");
		savedLogin(C, "secret3");
		// Deleting B's saved info keeps its name in the list without a token, so picking it leaves
		// the password empty.
		TokenUtil.deleteUserInfo(game, B);
		Wyx.getInstance(game).accountSwitch(game, listener);
		AccountManageActivity manage = next(game);
		tap(manage, B, 0);
		assertEquals(B, text(manage, R.id.account_edittext));
		assertEquals("", text(manage, R.id.pwd_edittext));

		tap(manage, B, R.id.item_delete_image);
		// The list runs newest first, and removing B, which is not the current user, keeps the
		// login.
		assertArrayEquals(new String[] { C, A }, UserUtils.getUserArray(game));
		assertTrue(Wyx.getInstance(game).isLogin(game));

		tap(manage, C, R.id.item_delete_image);
		assertArrayEquals(new String[] { A }, UserUtils.getUserArray(game));
		// Removing C, the current user, logs out, and the form falls back to the remaining account
		// A with its mask.
		assertFalse(Wyx.getInstance(game).isLogin(game));
		assertEquals(A, text(manage, R.id.account_edittext));
		assertEquals(MASK, text(manage, R.id.pwd_edittext));
	}
}
