/*
 * Stores the player's id, username, email, password and token in a SecurePreferences file, with
 * each value also encrypted by CryptoUtil under a PBKDF2 key from cipherPassword and a per-install
 * salt. Every accessor calls initPreferences first. That method opens both preference files once,
 * then decrypts the stored salt, or on first run creates one, stores it encrypted under "key" and
 * writes filler entries. The salt is handed to CryptoUtil.setPbkdfSalt, so encrypt and decrypt
 * calls depend on initPreferences having run. Getters return null, or -1 for the id, when a value
 * is missing or fails to decrypt.
 */
package ir.weldetor;

import android.content.SharedPreferences;

import com.securepreferences.SecurePreferences;

import java.security.SecureRandom;
import java.util.Random;

public class CredentialStore {

    private static SharedPreferences dataPrefs;
    private static SharedPreferences keyPrefs;

    private static String cipherPassword = "CIPHER_PASSWORD_PLACEHOLDER";

    static boolean isLoggedIn() {
        initPreferences();
        // Email and password are not checked; after clearCredentials removes id and token, this
        // returns false.
        return dataPrefs.contains("id") && dataPrefs.contains("username") && dataPrefs.contains("token");
    }
    static String getToken() {
        initPreferences();
        if (dataPrefs.contains("token")) {
            try {
                return CryptoUtil.decrypt(cipherPassword, dataPrefs.getString("token", ""));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    static String getUsername() {
        initPreferences();
        if (dataPrefs.contains("username")) {
            try {
                return CryptoUtil.decrypt(cipherPassword, dataPrefs.getString("username", ""));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    static String getEmail() {
        initPreferences();
        if (dataPrefs.contains("email")) {
            try {
                return CryptoUtil.decrypt(cipherPassword, dataPrefs.getString("email", ""));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    static String getPassword() {
        initPreferences();
        if (dataPrefs.contains("password")) {
            try {
                return CryptoUtil.decrypt(cipherPassword, dataPrefs.getString("password", ""));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static int getUserId() {
        initPreferences();
        if (dataPrefs.contains("id")) {
            try {
                // The decrypted text must parse as an int; a parse failure gives -1, the same as a
                // missing id or a decryption failure.
                return Integer.parseInt(CryptoUtil.decrypt(cipherPassword, dataPrefs.getString("id", "")));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
    static void saveCredentials(String id, String username, String email, String password, String token) {
        CredentialStore.saveEncryptedCredentials(id, username, email, password, token);
    }

    static void clearCredentials() {
        initPreferences();
        // Each removal uses its own editor and apply(), so the four removals are written
        // asynchronously and separately.
        dataPrefs.edit().remove("id").apply();
        dataPrefs.edit().remove("email").apply();
        dataPrefs.edit().remove("password").apply();
        dataPrefs.edit().remove("token").apply();
    }

    private static String randomString(int length) {
        Random rng = new SecureRandom();
        // Each position takes the character at a uniform random index of this string, so a length
        // of 20 means 20 independent draws.
        String characters = "0123456789qwertyuiopasdfghjklzxcvbnm!@#$%^&*()_+-=ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9";
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }
        return new String(text);
    }
    private static String randomAlphaNumeric(int len)
    {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ ) {
            // 0-9 digits, 10-35 lower case letters, 36-61 upper case letters
            int index = rnd.nextInt( 62 );
            if (index <= 9)
                sb.append(String.valueOf(index));
            else if (index < 36)
                sb.append((char) (index + 97 - 10));
            else
                sb.append((char) (index + 65 - 36));
        }
        return sb.toString();
    }

    private static void saveEncryptedCredentials(String id, String username, String email, String password, String token) {
        initPreferences();
        // All five values are encrypted before any is written, so one failure, such as a null
        // argument reaching getBytes, saves nothing; the exception is swallowed.
        try {
            String encryptedId = CryptoUtil.encrypt(cipherPassword, id);
            String encryptedUsername = CryptoUtil.encrypt(cipherPassword, username);
            String encryptedEmail = CryptoUtil.encrypt(cipherPassword, email);
            String encryptedPassword = CryptoUtil.encrypt(cipherPassword, password);
            String encryptedToken = CryptoUtil.encrypt(cipherPassword, token);
            dataPrefs.edit().putString("id", encryptedId).apply();
            dataPrefs.edit().putString("username", encryptedUsername).apply();
            dataPrefs.edit().putString("email", encryptedEmail).apply();
            dataPrefs.edit().putString("password", encryptedPassword).apply();
            dataPrefs.edit().putString("token", encryptedToken).apply();
        } catch (Exception e)
        {
        }
    }

    private static String getDataPrefsPassword() {
        return "DATA_PREFS_PASSWORD_PLACEHOLDER";
    }

    private static String getKeyPrefsPassword() {
        return "KEY_PREFS_PASSWORD_PLACEHOLDER";
    }


    private static String generateRandomKeyBytes() {
        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[20];
        random.nextBytes(keyBytes);
        return new String(keyBytes);
    }

    private static void initPreferences() {

        // Runs only while both fields are null; once they are set, later calls skip it even if the
        // salt step failed.
        if (dataPrefs == null && keyPrefs == null) {
            dataPrefs = new SecurePreferences(App.getContext(), getDataPrefsPassword(), "data1.bin");
            keyPrefs = new SecurePreferences(App.getContext(), getKeyPrefsPassword(), "data2.bin");

            boolean hasKey = keyPrefs.contains("key");
            // If anything here throws, CryptoUtil keeps whatever pbkdfSalt it already had.
            try {
                if (hasKey) {
                    String hexNumber = keyPrefs.getString("key", "");

                    // The salt is decrypted with the ivSalt-based key, which does not depend on
                    // pbkdfSalt, so it can be read before setPbkdfSalt is called.
                    String salt = CryptoUtil.decryptWithIv(cipherPassword, hexNumber);
                    CryptoUtil.setPbkdfSalt(salt);
                } else { // new user

                    // filler entries stored next to the real salt
                    for (int i = 0; i < 5; i++) {
                        String filler = randomAlphaNumeric(20);
                        String encrypted = CryptoUtil.encryptWithIv(cipherPassword, filler);
                        String key = "key"  + i;
                        dataPrefs.edit().putString(key, encrypted).apply();
                    }

                    // dataPrefs gets key0-key4 and key10-key12, and keyPrefs gets key0-key3 and
                    // key10-key13; none is named "key", so the hasKey check sees only the salt
                    // entry.
                    for (int i = 0; i < 4; i++) {
                        String filler = randomAlphaNumeric(22);
                        String encrypted = CryptoUtil.encryptWithIv(cipherPassword, filler);
                        String key = "key"  + i;
                        keyPrefs.edit().putString(key, encrypted).apply();
                    }

                    // instead of saving a key, save a salt
                    String keyString = generateRandomKeyBytes();
                    // Twenty characters from randomString; the encrypted form is stored under
                    // "key", and the plain salt is set in CryptoUtil for this process.
                    String salt = randomString(20);
                    String encryptedSalt = CryptoUtil.encryptWithIv(cipherPassword, salt);
                    keyPrefs.edit().putString("key", encryptedSalt).apply();

                    CryptoUtil.setPbkdfSalt(salt);

                    for (int i = 10; i < 13; i++) {
                        String filler = randomAlphaNumeric(22);
                        String encrypted = CryptoUtil.encryptWithIv(cipherPassword, filler);
                        String key = "key"  + i;
                        dataPrefs.edit().putString(key, encrypted).apply();
                    }

                    for (int i = 10; i < 14; i++) {
                        String filler = randomAlphaNumeric(20);
                        String encrypted = CryptoUtil.encryptWithIv(cipherPassword, filler);
                        String key = "key"  + i;
                        keyPrefs.edit().putString(key, encrypted).apply();
                    }


                }
            } catch (Exception exc) {

            }
        }
    }
}
