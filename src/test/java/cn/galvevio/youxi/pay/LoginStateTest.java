/*
 * Tests of login state through Wyx: isLogin and getLoginUID before and after login and logout, the
 * FloatView instance per login, and the device identifiers from getEncryptIMEI and getIPAddress.
 * Login goes through PayTestCase.login against the server.
 */
package cn.galvevio.youxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.galvevio.youxi.app.FloatView;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.TokenUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;

public class LoginStateTest extends PayTestCase {

	@Test
	public void loginStateFollowsLoginAndLogout() throws Exception {
		Activity game = game();
		Wyx wyx = Wyx.getInstance(game);
		assertFalse(wyx.isLogin(game));
		// Logged out gives an empty uid, not null.
		assertEquals("", wyx.getLoginUID(game));

		String uid = login(game);
		assertTrue(wyx.isLogin(game));
		assertEquals(server.uidOf(USER), uid);
		assertEquals(uid, wyx.getLoginUID(game));
		Bundle extras = new Bundle();
		extras.putBoolean("isLogin", true);
		wyx.initFloatView(game, extras);
		FloatView floatView = FloatView.getFloatView(game);
		// getFloatView hands back the same instance while the login lasts.
		assertSame(floatView, FloatView.getFloatView(game));

		wyx.logout();
		assertFalse(wyx.isLogin(game));
		assertEquals("", wyx.getLoginUID(game));
		// Logout deletes the saved account for USER and drops the FloatView, so the next call
		// builds a new one.
		assertNull(TokenUtil.getUserBean(game, USER));
		assertNotSame(floatView, FloatView.getFloatView(game));
	}

	@Test
	public void deviceIdentity() throws Exception {
		Activity game = game();
		Wyx wyx = Wyx.getInstance(game);
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("866123456789012");
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(phone).setReadPhoneStatePermission(true);
		// The device id and ANDROID_ID are both set so each branch has input; the expected digests
		// are fixed values for these inputs.
		assertEquals("be78c7d0fb804aa83f07baf839c4658a", wyx.getEncryptIMEI());
		// where the platform refuses the device id, the ANDROID_ID stands in
		shadowOf(phone).setReadPhoneStatePermission(false);
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", wyx.getEncryptIMEI());

		String ip = wyx.getIPAddress();
		// An empty address is accepted; any other value must be a non-loopback IPv4 address of a
		// local interface.
		if (!ip.isEmpty()) {
			InetAddress address = InetAddress.getByName(ip);
			assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
			assertTrue(NetworkInterface.getByInetAddress(address) != null);
		}
	}
}
