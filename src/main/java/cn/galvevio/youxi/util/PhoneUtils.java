/*
 * Collects device identity and network details: a device id with an ANDROID_ID fallback, the
 * line-1 phone number, the first non-loopback IPv4 address, and this app's PackageInfo. Each
 * method catches its own failures and returns "" or null instead of throwing.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PhoneUtils {

    /**
     * 设备号；系统不给时用 ANDROID_ID，都没有时返回 ""
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        String id = null;
        // getDeviceId throws SecurityException without READ_PHONE_STATE. On newer platform
        // versions it also throws for ordinary apps even with that permission. The catch sends
        // those cases to the ANDROID_ID fallback.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
            id = null;
        }
        // Null and empty are treated alike, so a device that returns "" also falls back.
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * 本机号码，未知时返回 ""
     */
    @SuppressWarnings("deprecation")
    public static String getMobileNumber(Context context) {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may give null or an empty string; both come back to the caller as "".
            number = tm.getLine1Number();
        } catch (Exception e) {
            number = null;
        }
        return number == null ? "" : number;
    }

    /**
     * 第一个非回环的 IPv4 地址，没有时返回 ""
     */
    public static String getIPAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces and addresses are walked in the order the system returns them, so which
            // address comes first depends on the device. IPv6 addresses are skipped.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 fetch only the basic fields, such as versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
