/*
 * Collects a username, an optional email and a password, and checks them locally. It then runs two
 * background lookups to see whether the username and the email are already taken, and registers
 * the player only if both are free. The click handler clears usernameStatus and emailStatus and
 * starts both lookups. Each result is stored on the UI thread, and only the callback that finds
 * both fields set decides what happens next. On success the activity returns RESULT_OK with a
 * welcome message and the entered credentials. Any other outcome re-enables the button and shows
 * an alert.
 */
package ir.weldetor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    EditText usernameInput, emailInput, passwordInput, confirmPasswordInput;
    ImageButton registerButton;
    /**
     * Outcome of one lookup. The UNIQUE and NOT_UNIQUE values say whether a matching player
     * exists, and the NULL values mean the lookup failed or the server did not answer ok.
     */
    enum AvailabilityState {
        UNIQUE_USERNAME,
        NOT_UNIQUE_USERNAME,
        UNIQUE_EMAIL,
        NOT_UNIQUE_EMAIL,
        NULL_USERNAME,
        NULL_EMAIL
    }
    /**
     * Filled from the form on each click. The background tasks and result callbacks read these
     * fields, not the views. registerPlayer writes successMessage before its result is delivered.
     */
    String username, email, password, successMessage;
    /**
     * Both are set to null on every click and filled in by the check callbacks, so null means that
     * check has not finished.
     */
    AvailabilityState usernameStatus;
    AvailabilityState emailStatus;

    /**
     * Runs on a worker thread. A type of "username" maps to the USERNAME values and anything else
     * to the EMAIL values. Any Exception, including JSON parse errors, is caught and becomes a
     * NULL value, so callers see failure as a state.
     */
    private AvailabilityState checkUniqueness(final String type, final String value) throws IOException {
        try {

            // Email is optional, so an empty one counts as unique without a server call. An empty
            // username never gets here because onClick rejects names shorter than 3 characters.
            if (type.contentEquals("email") && value.length() == 0) return AvailabilityState.UNIQUE_EMAIL;

            String responseText = ApiClient.postWithToken("player/getplayerid/" + value,
                    null);
            JSONObject response = new JSONObject(responseText);
            // main_result is lower-cased before comparing, so "OK" and "ok" both pass. Any other
            // value is reported as a failed lookup, not as taken.
            if (!response.getString("main_result").toLowerCase().contentEquals("ok")) {
                return type.contentEquals("username") ? AvailabilityState.NULL_USERNAME : AvailabilityState.NULL_EMAIL;
            }

            // main_message is first read as a string. The literal null in any case means no player
            // matched, so the value is free.
            String result = response.getString("main_message");
            if (result.equalsIgnoreCase("null")) { //\u06a9\u0627\u0631\u0628\u0631 \u062c\u062f\u06cc\u062f
                return type.contentEquals("username") ? AvailabilityState.UNIQUE_USERNAME : AvailabilityState.UNIQUE_EMAIL;
            }
            else {
                // Otherwise main_message is read as an array, and the value counts as taken once
                // its first entry yields an id. An empty array or a missing id throws into the
                // catch and becomes a NULL state.
                JSONArray players = response.getJSONArray("main_message");
                JSONObject player = players.getJSONObject(0);

                int playerId = player.getInt("id");

                return type.contentEquals("username") ? AvailabilityState.NOT_UNIQUE_USERNAME : AvailabilityState.NOT_UNIQUE_EMAIL;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return type.contentEquals("username") ? AvailabilityState.NULL_USERNAME : AvailabilityState.NULL_EMAIL;
        }
    }

    /**
     * Runs on a worker thread and posts the three fields wrapped under player_info. It returns
     * TRUE only when main_result is ok and main_message is an object holding an id. Every other
     * response, and any Exception, ends in FALSE.
     */
    private Boolean registerPlayer(String username, String email, String password) throws IOException {
        try {

            JSONObject nestedObject = new JSONObject();
            nestedObject.put("username", username);
            nestedObject.put("email", email);
            nestedObject.put("password", password);

            JSONObject obj = new JSONObject();
            obj.put("player_info", nestedObject);

            String responseText = ApiClient.postWithToken("player/add/", obj.toString());

            JSONObject response = new JSONObject(responseText);
            if (!response.getString("main_result").toLowerCase().contentEquals("ok")) return Boolean.FALSE;
            JSONObject objectResult = response.getJSONObject("main_message");
            if (objectResult.has("id")) {
                // The longer welcome text is used when an email was given. It is stored in the
                // field so onRegisterResult can return it to the caller.
                successMessage = email.length() > 0 ?
                        "\u0628\u0647 \u0628\u0627\u0632\u06cc \u0633\u0627\u06a9\u0631\u06cc \u062e\u0648\u0634 \u0622\u0645\u062f\u06cc\u062f. \u062f\u0631 \u0635\u0648\u0631\u062a \u062a\u0645\u0627\u06cc\u0644 \u0628\u0631\u0627\u06cc \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0627\u06cc\u0645\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f." :
                        "\u0628\u0647 \u0628\u0627\u0632\u06cc \u0633\u0627\u06a9\u0631\u06cc \u062e\u0648\u0634 \u0622\u0645\u062f\u06cc\u062f";
                return Boolean.TRUE;
            }
            else if (objectResult.getString("result").toLowerCase().contentEquals("ok")) {
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return Boolean.FALSE;
    }

    /**
     * Needs at least 8 characters with at least one uppercase letter, one lowercase letter and one
     * digit; symbols are allowed but not required. Examples: "Abcdefg1" passes, "abcdefg1" fails
     * with no uppercase letter, and "Abc1" fails on length.
     */
    public static boolean isValidPassword(String password)
    {
        boolean isNumber = false;
        boolean isLowerCase = false;
        boolean isUpperCase = false;
        boolean isSymbol = false;
        // Flags only ever turn true, so the result depends on which kinds of characters appear,
        // not on their order.
        for (int j = 0, len = password.length(); j < len; j++) {
            char c = password.charAt(j);
            if(!isSymbol && !Character.isLetterOrDigit(c))
                isSymbol = true;
            else if(!isNumber && Character.isDigit(c))
                isNumber = true;
            else if(!isUpperCase || !isLowerCase) {
                if(Character.isUpperCase(c))
                    isUpperCase = true;
                else if(Character.isLowerCase(c))
                        isLowerCase = true;
            }
        }

        if(!(password.length() >= 8 && isUpperCase && isLowerCase && isNumber))
            return false;
        else
            return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = (EditText)findViewById(R.id.editUsername);

        emailInput = (EditText)findViewById(R.id.editEmail);

        passwordInput = (EditText)findViewById(R.id.editPassword);
        confirmPasswordInput = (EditText)findViewById(R.id.editConfirmPassword);

        usernameInput.requestFocus();
        registerButton = (ImageButton)findViewById(R.id.btnRegister);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSound(SoundManager.Sound.Buttons);
                // Username and email are trimmed before checking and sending. The password is kept
                // exactly as typed, so surrounding spaces count toward its length and must match
                // the confirmation.
                username = usernameInput.getText().toString().trim();
                email = emailInput.getText().toString().trim();
                password = passwordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();

                // The trimmed username must be 3 to 20 characters long: a 2-character name fails
                // here and a 21-character name fails at the next check.
                if (username.isEmpty() || username.length() < 3) {
                    AppUtils.showAlert(context, "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u0642\u0644 3 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0628\u0627\u0634\u062f");
                    return;
                }
                if (username.length() > 20) {
                    AppUtils.showAlert(context, "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u06a9\u062b\u0631 20 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0628\u0627\u0634\u062f");
                    return;
                }
                if (username.equalsIgnoreCase("kickball") || username.equalsIgnoreCase("kickball.example") || username.equalsIgnoreCase("info@kickball.example")){
                    AppUtils.showAlert(context, "\u0627\u06cc\u0646 \u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u063a\u06cc\u0631\u0645\u062c\u0627\u0632 \u0627\u0633\u062a!");
                    return;
                }

                // An empty email skips the format check, and it also passes the 255-character
                // limit and the uniqueness lookup.
                if (!email.isEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    AppUtils.showAlert(context, "\u0627\u06cc\u0645\u06cc\u0644 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a");
                    return;
                }
                if (email.length() > 255) {
                    AppUtils.showAlert(context, "\u0627\u06cc\u0645\u06cc\u0644 \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u06a9\u062b\u0631 255 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0628\u0627\u0634\u062f");
                    return;
                }

                if (email.equalsIgnoreCase("info@kickball.example")){
                    AppUtils.showAlert(context, "\u0641\u06a9\u0631 \u06a9\u0631\u062f\u06cc \u0632\u0631\u0646\u06af\u06cc!");

                    return;
                }

                // Checks stop at the first rule that fails, so each click shows at most one alert.
                if (!isValidPassword(password)) {
                    AppUtils.showAlert(context, "\u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u0642\u0644 8 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 " +
                            "\u0648 \u0634\u0627\u0645\u0644 " +
                            "\u062d\u062f\u0627\u0642\u0644 \u06cc\u06a9 \u062d\u0631\u0641 \u0628\u0632\u0631\u06af\u060c " +
                            "\u06cc\u06a9 \u062d\u0631\u0641 \u06a9\u0648\u0686\u06a9 " +
                            "\u0648 \u06cc\u06a9 \u0639\u062f\u062f " +
                            "\u0628\u0627\u0634\u062f");
                    return;
                }

                if (confirmPassword.isEmpty()) {
                    AppUtils.showAlert(context, "\u062a\u06a9\u0631\u0627\u0631 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f");
                    return;
                }
                if (!password.contentEquals(confirmPassword)) {
                    AppUtils.showAlert(context, "\u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0648 \u062a\u06a9\u0631\u0627\u0631 \u0622\u0646 \u0645\u062a\u0641\u0627\u0648\u062a \u0647\u0633\u062a\u0646\u062f");
                    return;
                }

                // Nothing is shown here when offline. Any notice is up to AppUtils.isOnline.
                if (!AppUtils.isOnline(context)) return;

                // The button stays disabled until a callback re-enables it or the activity
                // finishes, so a second registration cannot start while lookups are running.
                registerButton.setEnabled(false);
                showProgressDialog("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u0646\u0627\u0645...");

                // Clearing both statuses lets onCheckResult tell this click's pair of results from
                // leftovers of an earlier click.
                usernameStatus = null;
                emailStatus = null;

                // Two task instances are needed because an AsyncTask can be executed only once.
                // Their results may arrive in either order.
                RegisterActivity.UniquenessCheckTask task = new RegisterActivity.UniquenessCheckTask();
                task.execute("username", username);

                task = new RegisterActivity.UniquenessCheckTask();
                task.execute("email", email);
            }
        });

        AppUtils.applyFontsToGroup((ViewGroup)findViewById(R.id.relativeLayout));
    }

    private class RegisterTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean registerInBackground(String... params) {
            try {
                return registerPlayer(params[0], params[1], params[2]);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        protected void onRegisterResult(Boolean result) {
            hideProgress();

            if (result) {
                // The launching intent is reused as the result data, carrying the message and the
                // three entered values back to the caller.
                Intent data = getIntent();
                data.putExtra("msg", successMessage);
                data.putExtra("username", username);
                data.putExtra("email", email);
                data.putExtra("password", password);
                setResult(RESULT_OK, data);
                finish();
            }
            else {
                registerButton.setEnabled(true);
                AppUtils.showAlert(RegisterActivity.this, "\u0627\u0634\u06a9\u0627\u0644\u06cc \u062f\u0631 \u062b\u0628\u062a \u0646\u0627\u0645 \u067e\u06cc\u0634 \u0622\u0645\u062f!");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return registerInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRegisterResult(result);
        }
    }

    /**
     * Each instance looks up one field: params[0] is the type and params[1] the value. The answer
     * is merged into the shared status fields on the UI thread.
     */
    private class UniquenessCheckTask extends AsyncTask<String, Void, RegisterActivity.AvailabilityState> {

        protected RegisterActivity.AvailabilityState checkInBackground(String... params) {
            try {
                return checkUniqueness(params[0], params[1]);
            }
            catch (IOException ex) {
                return null;
            }
        }

        protected void onCheckResult(RegisterActivity.AvailabilityState result) {

            // Each state is written to the field its name refers to, so the username and email
            // lookups fill separate fields whichever finishes first.
            switch (result) {
                case UNIQUE_USERNAME:
                    usernameStatus = AvailabilityState.UNIQUE_USERNAME;
                    break;
                case NOT_UNIQUE_USERNAME:
                    usernameStatus = AvailabilityState.NOT_UNIQUE_USERNAME;
                    break;
                case UNIQUE_EMAIL:
                    emailStatus = AvailabilityState.UNIQUE_EMAIL;
                    break;
                case NOT_UNIQUE_EMAIL:
                    emailStatus = AvailabilityState.NOT_UNIQUE_EMAIL;
                    break;
                case NULL_USERNAME:
                    usernameStatus = AvailabilityState.NULL_USERNAME;
                    break;
                case NULL_EMAIL:
                    emailStatus = AvailabilityState.NULL_EMAIL;
                    break;
            }

            if (usernameStatus == null || emailStatus == null) return; // wait until both checks have finished

            // Registration starts only when both values are free. The progress dialog stays up and
            // the button stays disabled until RegisterTask's callback runs.
            if (usernameStatus == AvailabilityState.UNIQUE_USERNAME && emailStatus == AvailabilityState.UNIQUE_EMAIL) {
                RegisterTask task = new RegisterTask();
                task.execute(username, email, password);
                FlurryAgent.logEvent("Register");
                return;
            }
            String message = "";
            // A failed lookup on either side wins and gives one general alert. Otherwise the
            // "taken" lines are joined: a taken username with a free email gives only the username
            // line, and both taken gives two lines separated by a newline.
            if (usernameStatus == AvailabilityState.NULL_USERNAME || emailStatus == AvailabilityState.NULL_EMAIL) {
                message = "\u0645\u0634\u06a9\u0644\u06cc \u062f\u0631 \u062b\u0628\u062a \u0646\u0627\u0645 \u067e\u06cc\u0634 \u0622\u0645\u062f!";
            }
            else {
                if (usernameStatus == AvailabilityState.NOT_UNIQUE_USERNAME) message += "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0642\u0628\u0644\u0627\u064b \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0633\u062a.";
                if (emailStatus == AvailabilityState.NOT_UNIQUE_EMAIL) {
                    if (message.length() > 0) message += "\n";
                    message += "\u0622\u062f\u0631\u0633 \u0627\u06cc\u0645\u06cc\u0644 \u062a\u06a9\u0631\u0627\u0631\u06cc \u0627\u0633\u062a.";
                }
            }

            hideProgress();
            registerButton.setEnabled(true);

            AppUtils.showAlert(RegisterActivity.this.context, message);
        }

        @Override
        protected RegisterActivity.AvailabilityState doInBackground(String... params) {
            return checkInBackground(params);
        }

        @Override
        protected void onPostExecute(RegisterActivity.AvailabilityState result) {
            onCheckResult(result);
        }
    }
}
