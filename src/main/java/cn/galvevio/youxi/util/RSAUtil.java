/*
 * Encrypts a string with a fixed RSA public key and returns the ciphertext as a single line of
 * Base64. The key is rebuilt from its embedded X.509 text on every call.
 */
package cn.galvevio.youxi.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    // 注册密码加密用的公钥（X.509，Base64）
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDpMoM/RS/BREWHZ9yTZKbZbp9uLxJozuxuTBlD5HcE57k5TBzI98nrJtABZusZr6KZWb+X/pc07CsK4uPm095eBwX43KBWD6M4lCbSNU9iHTuQwnpLJlKHPzNoA07ZtnPW7J/jkVN6ybMb7+QOtjOAeZbD9xx4UkQ6dULhskmRgwIDAQAB";

    /**
     * RSA/ECB/PKCS1Padding 加密后 Base64（不换行）
     */
    public static String getBase64RSA(String str) {
        try {
            // Every call builds a new key and a new Cipher, so no cipher state is shared between
            // threads.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding takes 11 bytes, so a modulus of k bytes accepts at most k − 11
            // bytes of UTF-8 input. Longer input throws, and the error is rethrown as
            // IllegalStateException. The padding is random, so the same input gives different
            // output on each call.
            byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));
            // NO_WRAP keeps the result on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
