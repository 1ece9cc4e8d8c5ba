/*
 * Wraps AES with keys derived by PBKDF2-HMAC-SHA1 (1000 iterations, 256 bits) from a password and
 * one of two salts, and carries ciphertext as uppercase hex. encrypt and decrypt use pbkdfSalt,
 * which CredentialStore replaces through setPbkdfSalt. encryptWithIv and decryptWithIv use the
 * fixed ivSalt. decrypt needs the same pbkdfSalt that encrypt used.
 */
package ir.weldetor;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtil {

    /**
     * Static and mutable: each encrypt or decrypt reads it at call time, so setPbkdfSalt affects
     * all later calls in the process.
     */
    private static String pbkdfSalt = "PBKDF_SALT_PLACEHOLDER";
    private static String ivSalt = "IV_SALT_PLACEHOLDER";

    public static String firstSecret = "FIRST_SECRET_PLACEHOLDER";

    static String encrypt(String password, String cleartext) throws Exception {
        // A new key is derived on every call, using the salt's bytes in the platform default
        // charset.
        byte[] rawKey = getRawKey(password.toCharArray(), pbkdfSalt.getBytes()).getEncoded();
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    static String decrypt(String password, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(password.toCharArray(), pbkdfSalt.getBytes()).getEncoded();
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static SecretKey getRawKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(password, salt, 1000, 256);
        SecretKey tmp = factory.generateSecret(spec);
        return tmp;
    }

    public static SecretKey getDefaultKey(String password) {
        byte[] result;
        result = "PLACEHOLDER_KEY2".getBytes();
        SecretKey secret = new SecretKeySpec(result, "AES");
        return secret;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Plain "AES" uses the provider's default mode and padding; decrypt requests the same
        // name, so the two match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // Example: byte 0xA7 (-89) gives (b>>4)&0x0f = 10, 'A', and b&0x0f = 7, so "A7"; the mask
        // removes sign-extension bits.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static byte[] toByte(String hexString) {
        // An odd-length string drops its last character; each pair is parsed in base 16, so "A7"
        // becomes 167, stored as byte -89.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            byte tm = Integer.valueOf(hexString.substring(i * 2, 2 * i + 2), 16).byteValue();
            result[i] = tm;
        }
        return result;
    }


    public static String getFixedKeyString(String name) {
        return new String("PLACEHOLDER_KEY3");
    }


    static String encryptWithIv(String password, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(password.toCharArray(), ivSalt.getBytes()).getEncoded();
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    static String decryptWithIv(String password, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(password.toCharArray(), ivSalt.getBytes()).getEncoded();
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    static void setPbkdfSalt(String salt) {
        pbkdfSalt = salt;
    }
}
