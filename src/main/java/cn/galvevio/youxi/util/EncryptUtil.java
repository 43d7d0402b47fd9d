/*
 * Holds fixed key material and wraps DES encryption and SHA-1 hashing. getSHA1 reuses
 * MD5Util.hexDigest, so both digests hash the same UTF-8 bytes and give the same lowercase-hex
 * form.
 */
package cn.galvevio.youxi.util;

import cn.galvevio.youxi.app.AppConfig;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {

    // 日志上传用的 DES 密钥（8 个字符）
    private static final String DES_KEY = "yx3Lg9pA";

    public static String getDESKey() {
        return DES_KEY;
    }

    public static String getSSOM() {
        return AppConfig.SSO_PWD;
    }

    /**
     * DES/ECB/PKCS5Padding 加密
     */
    public static byte[] encode(String key, byte[] data) throws Exception {
        // DESKeySpec takes the first 8 bytes of the key and throws InvalidKeyException if there
        // are fewer. ECB mode uses no IV, so the same key and data always give the same output
        // bytes.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(data);
    }

    /**
     * UTF-8 字节的 SHA-1，小写十六进制
     */
    public static String getSHA1(String str) {
        return MD5Util.hexDigest("SHA-1", str);
    }
}
