/*
 * Static helpers for the account flow: login-name checks, local user bookkeeping, and builders for
 * the form posts sent through WyxAsyncRunner. Each network method creates a fresh runner, fills a
 * name-value list and posts it, and the reply goes only to the caller's ResponseListener. preLogin
 * and realLogin send the user name URL-encoded and then Base64-encoded as su. The sso calls add an
 * m field, the MD5 of a call-specific string that ends with EncryptUtil.getSSOM().
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.EncryptUtil;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.RSAUtil;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.WyxUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginUtils {
    /**
     * Returns true for a non-empty name that WyxUtil classes as numeric or as an email address;
     * null and empty both give false.
     */
    public static boolean isEmailOrPhoneNumber(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		return WyxUtil.isNumeric(name) || WyxUtil.isEmail(name);
	}
	
	/**
	 * Normalises a login name. Email and numeric names pass through unchanged, null or empty
	 * becomes the empty string, and any other name, such as abc, gets a fixed mail-domain suffix
	 * appended.
	 */
	public static String getUserName(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		if (WyxUtil.isEmail(name)) {
			return name;
		}
		if (WyxUtil.isNumeric(name)) {
			return name;
		}
		return name + "@game.weibo.com";
	}
	
	/**
	 * Records the name through UserUtils and saves the bean through TokenUtil, then calls
	 * Wyx.setParam last, after both stores are written.
	 */
	public static void createUser(Activity instance, UserBean userBean) {
		UserUtils.addUser(instance, userBean.userName);
		TokenUtil.saveUserInfo(instance, userBean);
		Wyx.getInstance(instance).setParam();
	}
	
	/**
	 * A null or empty name does nothing at all, not even the logout.
	 */
	public static void deleteUser(Activity instance, String userName) {
		if (!TextUtils.isEmpty(userName)) {
			UserUtils.deleteUser(instance, userName);
			Wyx.getInstance(instance).logout();
		}
	}
	
	public static void preLogin(Context context, String user, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
		String su = "";
		try {
			// Example: the user a b is URL-encoded to a+b and then Base64-encoded. Base64.DEFAULT
			// wraps long output and ends it with a newline. If UTF-8 encoding threw, su would stay
			// empty.
			su = new String(Base64.encode(URLEncoder.encode(user, "UTF-8").getBytes(), Base64.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entry", "vgame_client"));
		params.add(new BasicNameValuePair("su", su));
		params.add(new BasicNameValuePair("checkpin", "1"));
		Log.i("WyxAccount", params.toString());
		wyxAsyncRunner.post("http://login.sina.com.cn/sso/prelogin.php", params, responseListener);
	}
	
	/**
	 * sp carries pw exactly as it was passed in; this method does no encoding of it.
	 */
	public static void realLogin(Context context, String user, String pw, String pcid, String door, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
		String su = "";
		try {
			su = new String(Base64.encode(URLEncoder.encode(user, "UTF-8").getBytes(), Base64.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entry", "vgame_client"));
		params.add(new BasicNameValuePair("su", su));
		params.add(new BasicNameValuePair("sp", pw));
		params.add(new BasicNameValuePair("encoding", "utf-8"));
		params.add(new BasicNameValuePair("returntype", "TEXT2"));
		// pcid and door are sent only as a pair; if either one is empty, both are left out.
		if (!TextUtils.isEmpty(pcid) && !TextUtils.isEmpty(door)) {
			params.add(new BasicNameValuePair("pcid", pcid));
            params.add(new BasicNameValuePair("door", door));
		}
		// ivalue is the MD5 digest of the device IMEI, not the raw value.
		params.add(new BasicNameValuePair("ivalue", MD5Util.encrypt(PhoneUtils.getIMEI(context))));
		params.add(new BasicNameValuePair("proj", "6"));
		wyxAsyncRunner.post("https://login.sina.com.cn/sso/login.php", params, responseListener);
	}
	
	public static void checkToken(Context context, String uid, String token, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
    	String ip = PhoneUtils.getIPAddress();
    	// m is the MD5 of the token followed by the getSSOM string. The IMEI goes out twice, once
    	// as its MD5 in machineid and once as plain Base64 in machineidbase64.
    	String source = token + EncryptUtil.getSSOM();
    	String machineid = PhoneUtils.getIMEI(context);
    	String machineidbase64 = new String(Base64.encode(machineid.getBytes(), Base64.DEFAULT));
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("i", "chktoken"));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("machineid", MD5Util.encrypt(machineid)));
		params.add(new BasicNameValuePair("ip", ip));
		params.add(new BasicNameValuePair("m", MD5Util.encrypt(source)));
		String appKey = WyxUtil.getApplicationMetaData(context, "WYX_APPKEY");
		params.add(new BasicNameValuePair("appkey", appKey));
		params.add(new BasicNameValuePair("machineidbase64", machineidbase64));
		params.add(new BasicNameValuePair("channelid", ChannelUtils.getChannelID(context)));
		wyxAsyncRunner.post("https://game.weibo.cn/sso.php", params, responseListener);
	}
	
	public static void checkCaptcha(Context context, String user, String captcha, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
    	String ip = PhoneUtils.getIPAddress();
    	// The digest input is user, ip, captcha and then the getSSOM string, in that order; the
    	// same ip value is also sent on its own.
    	String source = user + ip + captcha + EncryptUtil.getSSOM();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("i", "chkcaptcha"));
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("ip", ip));
		params.add(new BasicNameValuePair("captcha", captcha));
		params.add(new BasicNameValuePair("m", MD5Util.encrypt(source)));
		wyxAsyncRunner.post("https://game.weibo.cn/sso.php", params, responseListener);
	}
	
	public static void register(Context context, String user, String pw, String type, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
    	String ip = PhoneUtils.getIPAddress();
    	// The password is sent RSA-encrypted in Base64 form, but m is taken over the plain pw, so
    	// the digest covers user, pw, ip and the getSSOM string in that order.
    	String rsaPW = RSAUtil.getBase64RSA(pw);
    	String source = user + pw + ip + EncryptUtil.getSSOM();
    	String machineid = PhoneUtils.getIMEI(context);
    	String machineidbase64 = new String(Base64.encode(machineid.getBytes(), Base64.DEFAULT));
    	String appKey = WyxUtil.getApplicationMetaData(context, "WYX_APPKEY");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("i", "reguser"));
		params.add(new BasicNameValuePair("appkey", appKey));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("pw", rsaPW));
		params.add(new BasicNameValuePair("machineid", MD5Util.encrypt(machineid)));
		// mobile is the device's own number from PhoneUtils, sent alongside the user name supplied
		// by the caller.
		params.add(new BasicNameValuePair("mobile", PhoneUtils.getMobileNumber(context)));
		params.add(new BasicNameValuePair("ip", ip));
		params.add(new BasicNameValuePair("m", MD5Util.encrypt(source)));
		params.add(new BasicNameValuePair("machineidbase64", machineidbase64));
		params.add(new BasicNameValuePair("channelid", ChannelUtils.getChannelID(context)));
		wyxAsyncRunner.post("https://game.weibo.cn/sso.php", params, responseListener);
	}
	
	/**
	 * Needs no user data; m here is the MD5 of the getSSOM string alone.
	 */
	public static void getConfig(Context context, ResponseListener responseListener) {
		WyxAsyncRunner wyxAsyncRunner = new WyxAsyncRunner(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("i", "getconfig"));
		params.add(new BasicNameValuePair("m", MD5Util.encrypt(EncryptUtil.getSSOM())));
		wyxAsyncRunner.post("http://game.weibo.cn/sso.php", params, responseListener);
	}
}
