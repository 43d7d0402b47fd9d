/*
 * Hashes the UTF-8 bytes of a string with a named MessageDigest algorithm and renders the digest
 * as lowercase hex. EncryptUtil.getSHA1 shares hexDigest.
 */
package cn.galvevio.youxi.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * UTF-8 字节的 MD5，小写十六进制
     */
    public static String encrypt(String str) {
        return hexDigest("MD5", str);
    }

    /**
     * UTF-8 字节按给定算法求摘要，小写十六进制
     */
    static String hexDigest(String algorithm, String str) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff avoids sign extension, and %02x keeps the leading zero, so 0x0a prints
                // as "0a". Every byte is two characters, giving 32 for MD5 and 40 for SHA-1.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, since MD5, SHA-1 and UTF-8 are
            // required to exist on the platform.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
