/*
 * Sends a password recovery request for a username or email, with the field prefilled from stored
 * credentials. The click handler checks for empty input and connectivity, disables the button and
 * runs ResetRequestTask. requestRecovery returns TRUE, FALSE or null. On TRUE it also sets
 * RESULT_OK with a confirmation message and finishes the activity itself. The result callback
 * re-enables the button and shows a different alert for null than for FALSE.
 */
package ir.weldetor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

    EditText usernameInput;
    ImageButton resetButton;

    /**
     * Returns TRUE when both main_result and main_message are ok. It returns FALSE when
     * main_result is not ok or main_message is notok. Any other main_message, or any Exception,
     * falls through to null.
     */
    private Boolean requestRecovery(final String usernameOrEmail) throws IOException {
        try {
            // The input is added to the path as entered, without trimming.
            String responseText = ApiClient.postWithToken("recovery/request/" + usernameOrEmail,
                    null);
            JSONObject response = new JSONObject(responseText);
            if (!response.getString("main_result").toLowerCase().contentEquals("ok")) return Boolean.FALSE;

            String result = response.getString("main_message");
            if (result.toLowerCase().contentEquals("ok")) {
                // The launching intent is reused as result data, so the caller gets the
                // confirmation text under msg.
                Intent data = getIntent();
                data.putExtra("msg", "\u0644\u06cc\u0646\u06a9 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u062f. \u067e\u0648\u0634\u0647 \u0648\u0631\u0648\u062f\u06cc \u0648 \u0647\u0645\u0686\u0646\u06cc\u0646 \u067e\u0648\u0634\u0647 \u0627\u0633\u067e\u0645 \u0627\u06cc\u0645\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.");
                setResult(RESULT_OK, data);
                finish();
                return Boolean.TRUE;
            }
            else if (result.toLowerCase().contentEquals("notok")) {
                return Boolean.FALSE;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        usernameInput = (EditText)findViewById(R.id.editUsername);

        // The stored username is preferred over the stored email, and a null or empty value is
        // skipped. If both are missing the field stays empty.
        String username = CredentialStore.getUsername();
        String email = CredentialStore.getEmail();
        if (username != null && username.length() > 0) {
            usernameInput.setText(username);
        }
        else if (email != null && email.length() > 0) {
            usernameInput.setText(email);
        }
        usernameInput.requestFocus();

        resetButton = (ImageButton)findViewById(R.id.btnResetPassword);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSound(SoundManager.Sound.Buttons);
                String usernameOrEmail = usernameInput.getText().toString();
                boolean validInput = true;

                // Only emptiness is checked; input made only of spaces is still sent.
                if (usernameOrEmail.isEmpty()) {
                    AppUtils.showAlert(context, "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u06cc\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
                    validInput = false;
                }

                if (!validInput) return;

                if (!AppUtils.isOnline(context)) return;

                // The button stays disabled until onRecoveryResult runs.
                resetButton.setEnabled(false);
                showProgressDialog("\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644...");
                ResetRequestTask task = new ResetRequestTask();
                task.execute(usernameOrEmail);

                FlurryAgent.logEvent("Reset_Password");
            }
        });

        AppUtils.applyFontsToGroup((ViewGroup)findViewById(R.id.relativeLayout));
    }

    private class ResetRequestTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean requestInBackground(String... params) {
            try {
                return requestRecovery(params[0]);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread. TRUE shows no alert because requestRecovery has already finished
         * the activity.
         */
        protected void onRecoveryResult(Boolean result) {
            hideProgress();

            resetButton.setEnabled(true);

            // null and FALSE get different alerts, so the two return values must keep their
            // separate meanings.
            if (result == null)
                AppUtils.showAlert(ResetPasswordActivity.this, "\u0627\u0634\u06a9\u0627\u0644\u06cc \u062f\u0631 \u0627\u0631\u0633\u0627\u0644 \u0644\u06cc\u0646\u06a9 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u067e\u06cc\u0634 \u0622\u0645\u062f!");
            if (result != null && !result)
                AppUtils.showAlert(ResetPasswordActivity.this, "\u0686\u0646\u06cc\u0646 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0627\u06cc\u0645\u06cc\u0644 \u06a9\u0627\u0631\u0628\u0631 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRecoveryResult(result);
        }
    }
}
