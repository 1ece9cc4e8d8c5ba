/*
 * Drives the app's sign-in flows end to end under Robolectric through a Phone helper that launches
 * the app, types into views, clicks, waits and reads text, while `phone.server` holds the game
 * server's players and a log of request paths. Each test gets a fresh Phone in setUp and closes it
 * in tearDown. setUp also empties the credential store's cached fields so that stored credentials
 * from an earlier test in the same JVM do not carry over. Tests check the screen (the top
 * activity, view texts, alert messages) together with the side effects on CredentialStore and on
 * the server.
 */
package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Rebuilt before every test, so server edits made in one test never reach another.
     */
    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // a fresh install: the credential store outlives a test in this JVM
        forgetStore();
    }

    /** as a new process: the credential store reads its files again */
    static void forgetStore() throws Exception {
        // The null receiver works only because both fields are static; if either field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        field(CredentialStore.class, "dataPrefs").set(null, null);
        field(CredentialStore.class, "keyPrefs").set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on `type` itself, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** the open alert's text; the alert is closed */
    String alert() {
        // The text is read before the close click, because closing the alert removes the view with
        // this id.
        String text = phone.text("txtMessage");
        phone.click("btnClose");
        return text;
    }

    @Test
    public void appStartPlaysTheSplashThenSendsASignedOutUserToLogin() throws Exception {
        // Sound must be on and the pool loaded before launch so the shadow can record plays;
        // clearPlayed drops anything recorded before the splash starts.
        GameData.isSoundOn = true;
        SoundManager.loadSounds();
        ShadowSoundPool sounds = shadowOf((SoundPool) field(SoundManager.class, "soundPool").get(null));
        sounds.clearPlayed();
        Activity splash = phone.launch().top();
        // At 3 seconds both sounds have played and the splash is still on top; after 2 more the
        // bar is full and login has replaced it, so the splash hands over somewhere between the 3
        // and 5 second marks.
        phone.waitFor(3);
        assertTrue(sounds.wasResourcePlayed(R.raw.sound_lights) && sounds.wasResourcePlayed(R.raw.sound_cheers));
        assertEquals(SplashActivity.class, phone.top().getClass());
        phone.waitFor(2);
        // Reads the bar through the kept splash reference, because the top activity is now the
        // login screen.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressLoading)).getProgress());
        assertEquals(LoginActivity.class, phone.top().getClass());
    }

    @Test
    public void returningUserGoesFromTheSplashToTheMainScreenAfterARestart() throws Exception {
        phone.login("sara", "sara123");
        phone.top().finish();
        phone.settle();
        // a new process: the store and the cipher forget what they held in memory
        forgetStore();
        // The cipher's salt is set again as it would be at process start, so stored values can be
        // read back after forgetStore.
        CryptoUtil.setPbkdfSalt("PBKDF_SALT_PLACEHOLDER");
        // Clearing the log means the checks below see only the relaunch: the main page is fetched,
        // but no login request is sent, so the stored token alone signs the user in.
        phone.server.requests.clear();
        phone.launch().waitFor(5);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("sara", phone.text("txtName"));
        assertEquals("20000", phone.text("txtCoins"));
        assertTrue(phone.server.requests.contains("mainpage/"));
        assertFalse(phone.server.requests.contains("player/login/"));
    }

    @Test
    public void loginOpensTheMainScreen() {
        phone.login("sara", "sara123");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("sara", phone.text("txtName"));
        assertEquals("sara@example.com", CredentialStore.getEmail());
        // The stored token must equal the one the server holds for this player, and the id must be
        // 1.
        assertEquals(phone.server.player("sara").optString("token"), CredentialStore.getToken());
        assertEquals(1, CredentialStore.getUserId());
    }

    @Test
    public void loginRefusalsShowTheirMessages() throws Exception {
        // Blocks player 2 before launch; the attempts below then cover an empty username, an empty
        // password, a wrong password, the blocked account and an email address that is not
        // verified, in that order.
        phone.server.player("reza").put("is_blocked", 1);
        phone.launch().waitFor(5);
        phone.type("editUsername", "").type("editPassword", "x").click("btnLogin");
        assertEquals("نام کاربری یا ایمیل را وارد کنید", alert());
        phone.type("editUsername", "sara").type("editPassword", "").click("btnLogin");
        assertEquals("رمز عبور را وارد کنید", alert());
        // Only the password is retyped: closing an alert leaves the form and its text in place.
        phone.type("editPassword", "wrong").click("btnLogin");
        assertEquals("نام یا رمز اشتباه است!", alert());
        phone.type("editUsername", "reza").type("editPassword", "reza123").click("btnLogin");
        assertEquals("حساب کاربری شما به دلیل تخلف مسدود شده است!", alert());
        phone.type("editUsername", "sara@example.com").type("editPassword", "sara123").click("btnLogin");
        assertEquals("نمی توانید با ایمیل وارد شوید. ابتدا ایمیل خود را تایید کنید یا اینکه با نام کاربری وارد شوید.", alert());
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertFalse(CredentialStore.isLoggedIn());
    }

    @Test
    public void guestLoginCreatesAndSignsInAGuest() throws Exception {
        int players = phone.server.players.size();
        phone.launch().waitFor(5);
        phone.click("btnGuestLogin");
        assertEquals(players + 1, phone.server.players.size());
        // The server appends the new guest at the end of its list, so the old size is the guest's
        // index.
        String guest = phone.server.players.get(players).getString("username");
        assertEquals("به بازی ساکری خوش آمدید", alert());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(guest, phone.text("txtName"));
        assertEquals(guest, CredentialStore.getUsername());
    }

    /**
     * Expects RegisterActivity on top; btnRegister here submits the form.
     */
    void register(String username, String email, String password, String confirmation) {
        phone.type("editUsername", username).type("editEmail", email).type("editPassword", password)
                .type("editConfirmPassword", confirmation).click("btnRegister");
    }

    @Test
    public void registerReturnsToLoginAndSignsIn() throws Exception {
        phone.launch().waitFor(5);
        // On the login screen btnRegister opens the register form; the same id inside register()
        // then submits it.
        phone.click("btnRegister");
        register("ali", "ali@example.com", "Abcdefg1", "Abcdefg1");
        assertEquals("به بازی ساکری خوش آمدید. در صورت تمایل برای فعالسازی ایمیل خود را بررسی کنید.", alert());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("ali", phone.text("txtName"));
        JSONObject ali = phone.server.player("ali");
        assertEquals("ali@example.com", ali.getString("email"));
        assertEquals(ali.getInt("id"), CredentialStore.getUserId());
    }

    @Test
    public void registerRefusalsShowTheirMessages() {
        phone.launch().waitFor(5);
        phone.click("btnRegister");
        int players = phone.server.players.size();
        // The refusals, in order: 2 letters (too short), 21 letters (too long), a forbidden name,
        // a malformed email, a weak password, an empty confirmation, a mismatch, and finally a
        // server-side clash. In that last case "Sara" collides with an existing username despite
        // the different case, and the email also collides; both messages are joined by a newline
        // in one alert. The server's player count never changes.
        register("al", "", "Abcdefg1", "Abcdefg1");
        assertEquals("نام کاربری باید حداقل 3 کاراکتر باشد", alert());
        register("abcdefghijklmnopqrstu", "", "Abcdefg1", "Abcdefg1");
        assertEquals("نام کاربری باید حداکثر 20 کاراکتر باشد", alert());
        register("KickBall", "", "Abcdefg1", "Abcdefg1");
        assertEquals("این نام کاربری غیرمجاز است!", alert());
        register("ali", "ali@", "Abcdefg1", "Abcdefg1");
        assertEquals("ایمیل وارد شده معتبر نیست", alert());
        register("ali", "ali@example.com", "abcdefg1", "abcdefg1");
        assertEquals("رمز عبور باید حداقل 8 کاراکتر و شامل حداقل یک حرف بزرگ، یک حرف کوچک و یک عدد باشد", alert());
        register("ali", "ali@example.com", "Abcdefg1", "");
        assertEquals("تکرار رمز عبور را وارد نکرده اید", alert());
        register("ali", "ali@example.com", "Abcdefg1", "Abcdefg2");
        assertEquals("رمز عبور و تکرار آن متفاوت هستند", alert());
        register("Sara", "reza@example.com", "Abcdefg1", "Abcdefg1");
        assertEquals("نام کاربری قبلاً انتخاب شده است.\nآدرس ایمیل تکراری است.", alert());
        assertEquals(RegisterActivity.class, phone.top().getClass());
        assertEquals(players, phone.server.players.size());
    }

    @Test
    public void passwordNeedsEightCharsWithUpperLowerAndDigit() {
        // Passes with at least 8 characters including an upper-case letter, a lower-case letter
        // and a digit; spaces and symbols are allowed ("1bcd efG!" has 9). "Abcdef1" fails on
        // length alone.
        assertTrue(RegisterActivity.isValidPassword("Abcdefg1"));
        assertTrue(RegisterActivity.isValidPassword("1bcd efG!"));
        assertFalse(RegisterActivity.isValidPassword("Abcdef1"));
        assertFalse(RegisterActivity.isValidPassword("abcdefg1"));
        assertFalse(RegisterActivity.isValidPassword("ABCDEFG1"));
        assertFalse(RegisterActivity.isValidPassword("Abcdefgh"));
    }

    @Test
    public void resetPasswordSendsTheLinkToAVerifiedEmailOnly() throws Exception {
        // The reset link goes only to a verified email, so player 1 is marked verified first.
        phone.server.player("sara").put("is_activated_email", 1);
        phone.launch().waitFor(5);
        // The first click opens the reset screen; the later clicks submit it. On success the app
        // returns to login and shows the alert there.
        phone.click("btnResetPassword");
        phone.type("editUsername", "nobody").click("btnResetPassword");
        assertEquals("چنین کاربری وجود ندارد یا اینکه ایمیل کاربر تایید نشده است!", alert());
        phone.type("editUsername", "sara").click("btnResetPassword");
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertEquals("لینک بازیابی رمز عبور برای شما ارسال شد. پوشه ورودی و همچنین پوشه اسپم ایمیل خود را بررسی کنید.", alert());
    }

    @Test
    public void logoutKeepsTheUsernameToPrefillLoginAndReset() {
        phone.login("sara", "sara123");
        // Signs the user out but keeps the username, which both the login and reset screens then
        // prefill.
        CredentialStore.clearCredentials();
        assertFalse(CredentialStore.isLoggedIn());
        phone.top().finish();
        phone.settle();
        phone.launch().waitFor(5);
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertEquals("sara", phone.text("editUsername"));
        phone.click("btnResetPassword");
        assertEquals("sara", phone.text("editUsername"));
    }
}
