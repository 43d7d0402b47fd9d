/*
 * Checks ErrorUtils from end to end. Error codes and exceptions map to user messages. dealError
 * with both flags set shows a toast, finishes the screen with a failed-login result, and appends a
 * stack-trace line to the error statistics file. dealCheckTokenError on a network failure leaves
 * the saved account in place and opens no screen.
 */
package cn.galvevio.youxi.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import cn.galvevio.youxi.SdkTestCase;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.exception.WyxIOException;
import cn.galvevio.youxi.pay.sdk.exception.WyxServerException;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;
import cn.galvevio.youxi.pay.sdk.util.UserBean;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ErrorUtilsTest extends SdkTestCase {

	@Test
	public void messagesStatisticsLineAndClosingResult() {
		assertEquals("登录信息已经失效，请重新登录", ErrorUtils.getErrorMsg("-40005"));
		// A code with no message of its own falls back to the generic unknown-error text.
		assertEquals("未知错误", ErrorUtils.getErrorMsg("211009"));
		assertEquals("网络连接超时，请稍后再试", ErrorUtils.getErrorMsg(new WyxIOException("timed out")));
		assertEquals("预登录过程中发生错误，请再试一次",
				ErrorUtils.getErrorMsg(new WyxServerException("pre login fail", "-40001")));

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ErrorUtils.dealError(screen, new WyxServerException("real login fail", "-40002", "登录名或密码错误"), true, true);
		// The toast is posted to the main looper, so the looper is run before the latest toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("登录名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		Bundle extras = shadowOf(screen).getResultIntent().getExtras();
		assertFalse(extras.getBoolean("isLogin"));
		assertEquals("-40002", extras.getString("error_code"));
		assertEquals("登录名或密码错误", extras.getString("error_message"));
		String log = FileUtils.readString(screen, StatClickAgent.getLogPath(screen), StatClickAgent.ERROR_NAME);
		// The +2 skips the CRLF that precedes the entry, so the line starts at accountError. It
		// must then carry a timestamp and the exception's stack trace.
		String line = log.substring(log.indexOf("\r\naccountError|") + 2);
		assertTrue(line, line.matches("(?s)accountError\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|"
				+ "\\S*WyxServerException: real login fail\\s+at .*"));

		// a token check that fails for want of a network keeps the account and opens no login screen
		UserBean user = new UserBean();
		user.userName = "13800000001";
		user.token = "t1";
		TokenUtil.saveUserInfo(screen, user);
		Activity logining = Robolectric.buildActivity(Activity.class).setup().get();
		ErrorUtils.dealCheckTokenError(logining, new WyxIOException("timed out"), "13800000001", "", false);
		// The caller is told -1001 for the network failure, while the saved user stays logged in.
		assertEquals("-1001", result(logining));
		assertNull(shadowOf(logining).getNextStartedActivity());
		assertTrue(Wyx.getInstance(logining).isLogin(logining));
	}

	/**
	 * Reads only error_code from the result intent that dealCheckTokenError set.
	 */
	private static String result(Activity screen) {
		return shadowOf(screen).getResultIntent().getStringExtra("error_code");
	}
}
