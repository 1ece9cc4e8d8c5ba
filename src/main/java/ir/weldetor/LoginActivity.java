/*
 * Signs a player in and opens MainActivity, using typed credentials, the credentials a
 * registration screen hands back, or a freshly created guest account. Button handlers start
 * LoginTask or GuestLoginTask on a background thread; these call login() or createGuestPlayer(),
 * which post to the server through ApiClient and save the returned token and player data in
 * CredentialStore. The shared message field carries text from whichever path set it into the "msg"
 * extra of the MainActivity intent. Registration and password reset run as separate activities
 * whose results return through onActivityResult, told apart by the two request codes.
 */
package ir.weldetor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.IOException;

import org.json.JSONObject;

import com.flurry.android.FlurryAgent;

public class LoginActivity extends BaseActivity {

    EditText usernameInput;
    EditText passwordInput;
    /**
     * Sent to MainActivity as the "msg" extra on success; set by the registration result or the
     * guest path, and cleared to empty before a typed login.
     */
    String message;
    ImageButton loginButton;
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares the incoming code
     * with these two to tell which screen answered.
     */
    int registerRequestCode = 192;
    int resetPasswordRequestCode = 195;

    /**
     * Returns 1 on success and -1 for rejected credentials, a reply without a token, or any
     * exception. It returns -2 for a blocked account and -3 for an unconfirmed email. A non-ok
     * reply with neither flag set falls through to the token check, so it ends as -1 unless that
     * reply still carries a token.
     */
    private Integer login(String username, String password) throws IOException {
        try {

            JSONObject loginInfo = new JSONObject();
            loginInfo.put("username", username);
            loginInfo.put("password", password);

            JSONObject params = new JSONObject();
            params.put("login_info", loginInfo);

            String res = ApiClient.postWithToken("player/login/", params.toString());

            JSONObject root = new JSONObject(res);
            if (!root.getString("main_result").toLowerCase().contentEquals("ok")) {
                // Matched anywhere in the serialized reply and tested before the flags, so this
                // case returns -1 without reading is_blocked or is_activated_email.
                if (root.toString().contains("INVALID_LOGININFO"))
                    return -1;
                JSONObject msq = root.getJSONObject("main_message");
                int isBlocked = msq.getInt("is_blocked");
                int isActivated = msq.getInt("is_activated_email");
                // A blocked account is reported first, so a reply with is_blocked 1 and
                // is_activated_email 0 returns -2.
                if (isBlocked == 1)
                    return -2;
                if (isActivated == 0)
                    return -3;
            }

            JSONObject msq = root.getJSONObject("main_message");
            if (!msq.has("token")) {
                return -1;
            }

            final String token = msq.getString("token");
            final String playerId = msq.getString("player_id");
            // The typed name fills both positions that the profile step later fills with the
            // reply's username and email. Because this save comes first, the token stays stored
            // even if the profile request throws and the method returns -1.
            CredentialStore.saveCredentials(playerId, username, username, password, token);

            // A non-ok profile reply keeps the first save and still returns 1.
            String res2 = ApiClient.postWithToken("player/getprofile/" + playerId, null);
            JSONObject root2 = new JSONObject(res2);
            if (root2.getString("main_result").toLowerCase().contentEquals("ok")) {
                JSONObject msq2 = root2.getJSONObject("main_message");
                CredentialStore.saveCredentials(playerId, msq2.getString("username"), msq2.getString("email"), password, token);
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Creates a guest account with an empty username, then logs in with the returned credentials.
     * Returns true once the account is created and the login succeeds.
     */
    private Boolean createGuestPlayer() throws IOException {
        try {
            JSONObject playerInfo = new JSONObject();
            playerInfo.put("username", "");
            JSONObject params = new JSONObject();
            params.put("player_info", playerInfo);

            String res = ApiClient.postWithToken("player/add/", params.toString());
            final JSONObject root = new JSONObject(res);

            if (root.getString("main_result").toLowerCase().contentEquals("ok")) {
                FlurryAgent.logEvent("Login_Guest");

                // The server generates the guest's username and password; login() receives them
                // and stores them in CredentialStore.
                JSONObject mainMessage = root.getJSONObject("main_message");
                String username = mainMessage.getString("username");
                String password = mainMessage.getString("password");

                // Set before login() so that GuestLoginTask forwards this text to MainActivity.
                message = "به بازی ساکری خوش آمدید";

                return login(username, password) == 1;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // After registration, the returned username and password are shown in the fields and
        // logged in at once, and the returned text becomes the message for MainActivity.
        if (requestCode == registerRequestCode) {
            if (resultCode == RESULT_OK) {
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");

                usernameInput.setText(username);
                passwordInput.setText(password);
                message = intent.getStringExtra("msg");

                showProgress();
                new LoginTask().execute(username, password);
            }
        } else if (requestCode == resetPasswordRequestCode) {
            if (resultCode == RESULT_OK) {
                AppUtils.showAlert(context, intent.getStringExtra("msg"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.editUsername);
        passwordInput = findViewById(R.id.editPassword);

        // The saved username is preferred; the saved email fills the field only when no username
        // is stored.
        String username = CredentialStore.getUsername();
        String email = CredentialStore.getEmail();

        if (username != null && username.length() > 0) {
            usernameInput.setText(username);
        } else if (email != null && email.length() > 0) {
            usernameInput.setText(email);
        }
        usernameInput.requestFocus();

        loginButton = findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSound(SoundManager.Sound.Buttons);

                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();

                // The username is checked first, so when both fields are empty only the username
                // alert appears.
                if (username.isEmpty()) {
                    AppUtils.showAlert(context, "نام کاربری یا ایمیل را وارد کنید");
                    return;
                } else if (password.isEmpty()) {
                    AppUtils.showAlert(context, "رمز عبور را وارد کنید");
                    return;
                }

                // When isOnline returns false, the click ends here with the button still enabled.
                if (!AppUtils.isOnline(context))
                    return;

                // Disabled so repeated taps cannot start several LoginTask runs at once;
                // onPostExecute enables it again.
                loginButton.setEnabled(false);

                showProgress();
                // Cleared so that a typed login sends an empty message rather than text left from
                // an earlier attempt.
                message = "";
                new LoginTask().execute(username, password);
            }
        });

        AppUtils.applyFontsToGroup((ViewGroup) findViewById(R.id.relativeLayout));

        ImageButton registerButton = findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playSound(SoundManager.Sound.Buttons);

                Intent intent = new Intent(context, RegisterActivity.class);
                startActivityForResult(intent, registerRequestCode);
            }
        });

        ImageButton guestLoginButton = findViewById(R.id.btnGuestLogin);
        guestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playSound(SoundManager.Sound.Buttons);

                // The guest button is not disabled, so each tap starts its own GuestLoginTask.
                showProgress();
                new GuestLoginTask().execute();
            }
        });

        ImageButton resetButton = findViewById(R.id.btnResetPassword);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSound(SoundManager.Sound.Buttons);

                Intent intent = new Intent(context, ResetPasswordActivity.class);
                startActivityForResult(intent, resetPasswordRequestCode);
            }
        });
    }

    /**
     * Runs login() off the UI thread, with params[0] as the username and params[1] as the
     * password, then turns its code into navigation or an alert.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                return login(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null)
                return;

            hideProgress();

            // On 1 it starts MainActivity and finishes. The button is still re-enabled below, and
            // none of the alert branches match 1.
            if (result == 1) {
                FlurryAgent.logEvent("Login");

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("msg", message);
                context.startActivity(intent);
                finish();
            }
            loginButton.setEnabled(true);

            // Each negative code from login() picks its own alert: -1 for rejected credentials, -2
            // for a blocked account and -3 for an unconfirmed email. Any other value shows
            // nothing.
            if (result == -1) {
                AppUtils.showAlert(LoginActivity.this, "نام یا رمز اشتباه است!");
            } else if (result == -2) {
                AppUtils.showAlert(LoginActivity.this, "حساب کاربری شما به دلیل تخلف مسدود شده است!");
            } else if (result == -3) {
                AppUtils.showAlert(LoginActivity.this, "نمی توانید با ایمیل وارد شوید. ابتدا ایمیل خود را تایید کنید یا اینکه با نام کاربری وارد شوید.");
            }
        }
    }

    /**
     * Runs createGuestPlayer() off the UI thread. On true it opens MainActivity with the guest
     * text in the "msg" extra; otherwise it shows a generic failure alert.
     */
    private class GuestLoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return createGuestPlayer();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();

            if (result) {
                FlurryAgent.logEvent("Login");

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("msg", message);
                context.startActivity(intent);
                finish();
            } else {
                AppUtils.showAlert(LoginActivity.this, "اشکالی در ورود پیش آمد!");
            }
        }
    }
}
