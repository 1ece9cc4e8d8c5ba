/*
 * Decodes a Base64 string whose first 16 bytes are a CBC initialization vector and the rest AES
 * ciphertext, decrypts it with PKCS5 padding, and returns the plaintext, or null when the input is
 * too short or decryption throws.
 */
package ir.weldetor;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesDecryptor {

    private static String aesKey = "AES_KEY_PLACEHOLDER";

    public static String decryptBase64(String base64Encrypted, String key) // IV is stored in the first 16 bytes
    {
        byte[] data = Base64.decode(base64Encrypted, Base64.DEFAULT);
        int ivLength = 16;
        // At least one ciphertext byte must follow the IV, so exactly 16 decoded bytes return
        // null.
        if (data.length < ivLength + 1)
            return null;
        byte[] iv = Arrays.copyOfRange(data, 0, ivLength);
        byte[] encoded = Arrays.copyOfRange(data, ivLength, data.length);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY1".getBytes("UTF-8"), "AES"), new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            return new String(cipher.doFinal(encoded));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
