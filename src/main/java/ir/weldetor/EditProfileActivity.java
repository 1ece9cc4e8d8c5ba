/*
 * Lets the signed-in player edit their profile. populateFields fills the form and pickers from
 * GameData.currentPlayer, the confirm button checks the input locally, and UpdateProfileTask sends
 * the changes off the UI thread through updateProfile. updateProfile checks that a new username is
 * free, builds a player_info JSON body and posts it. It returns 1 on success, -1 on failure and -2
 * when the name is taken, and showResult turns that code into either closing with RESULT_OK or an
 * alert. The spinner fields, avatarView, selectedPhotoId and emailChanged are shared between the
 * UI handlers, onActivityResult and the task.
 */
package ir.weldetor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ir.weldetor.adapters.SpinnerAdapter;

public class EditProfileActivity extends BaseActivity {

    EditText usernameEdit;
    EditText emailEdit;
    EditText passwordEdit;
    EditText confirmPasswordEdit;
    ImageButton confirmButton;
    Spinner citySpinner;
    Spinner iranianClubSpinner;
    Spinner foreignClubSpinner;
    Spinner nationalTeamSpinner;
    ImageView avatarView;
    /**
     * -1 means no photo has been picked on this screen. onActivityResult replaces it with a
     * positive id, and the confirm path swaps -1 for the current photo id before sending.
     */
    int selectedPhotoId = -1;
    /**
     * Request code shared by the edit-photo launch and onActivityResult, so that only that
     * picker's result changes the avatar.
     */
    int photoRequestCode = 196;
    boolean emailChanged;

    /**
     * Runs on the task's background thread. Returns 1 on success, -2 when the new username already
     * belongs to someone, and -1 for any other failure. Every exception is caught and mapped to
     * -1, including JSON parsing errors and a missing response key.
     */
    private Integer updateProfile(String playerName, String playerEmail, String playerPassword,
                                  String photoIdStr, String cityIdStr, String iranianClubIdStr,
                                  String foreignClubIdStr, String nationalTeamIdStr) throws IOException {
        Integer playerId = null;
        boolean result = false;
        boolean usernameChanged = false;

        try {
            // The editUsernameCurrent field holds the name loaded by populateFields, so a
            // difference means the player typed a new one.
            if (!playerName.contentEquals(((EditText) findViewById(R.id.editUsernameCurrent)).getText().toString().trim())) {
                playerId = FriendsActivity.getPlayerId(playerName);
                // A null lookup counts as failure and a positive id means the name is taken. Only
                // a result of zero or below lets the change go on.
                if (playerId == null) return -1;
                else if (playerId > 0) return -2;
                usernameChanged = true;
            }

            // emailChanged is a field, not a local. showResult reads it to send the "email" extra
            // back to the caller. Each save sets it anew.
            emailChanged = !playerEmail.contentEquals(GameData.currentPlayer.getEmail());

            //--------------send the profile changes to the server-------------
            JSONObject jPlayerInfo = new JSONObject();

            // Only changed or non-empty values go in the body. The id strings come from
            // String.valueOf in the confirm handler, so they are never empty and those keys are
            // sent on every save, as "0" when a list was missing. The password key appears only
            // when one was typed.
            if (usernameChanged && playerName.length() > 0)
                jPlayerInfo.put("new_username", playerName);
            if (emailChanged && playerEmail.length() > 0)
                jPlayerInfo.put("new_email", playerEmail);
            if (playerPassword.length() > 0)
                jPlayerInfo.put("new_password", playerPassword);
            if (photoIdStr.length() > 0)
                jPlayerInfo.put("new_photo_id", photoIdStr);
            if (cityIdStr.length() > 0)
                jPlayerInfo.put("new_city", cityIdStr);
            if (iranianClubIdStr.length() > 0)
                jPlayerInfo.put("new_favorite_iranian_club", iranianClubIdStr);
            if (foreignClubIdStr.length() > 0)
                jPlayerInfo.put("new_favorite_foreign_club", foreignClubIdStr);
            if (nationalTeamIdStr.length() > 0)
                jPlayerInfo.put("new_favorite_national_team", nationalTeamIdStr);

            JSONObject jRoot = new JSONObject();
            jRoot.put("player_info", jPlayerInfo);
            String postData = jRoot.toString();

            // The response is parsed as JSON below. Anything that is not JSON with the two
            // expected keys throws and ends in -1.
            String responseJson = ApiClient.postWithToken("player/update/", postData);

            JSONObject jObj = new JSONObject(responseJson);
            String mainResult = jObj.getString("main_result");
            // Success needs both main_result and main_message to read ok, ignoring case. Any other
            // pair leaves result false and yields -1.
            if (mainResult.toLowerCase().contentEquals("ok")) {
                String additionalMessage = jObj.getString("main_message");
                if (additionalMessage.toLowerCase().contentEquals("ok"))
                    result = true;
            }

            if (!result) return -1;
            return 1;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Fills the form from GameData.currentPlayer and does nothing when there is no current
     * player. It also assigns the spinner and avatarView fields that the click handlers and
     * onActivityResult use later.
     */
    private void populateFields() {
        if (GameData.currentPlayer == null) return;
        ((EditText) findViewById(R.id.editUsername)).setText(GameData.currentPlayer.getUsername());
        ((EditText) findViewById(R.id.editUsernameCurrent)).setText(GameData.currentPlayer.getUsername());
        ((EditText) findViewById(R.id.editEmail)).setText(GameData.currentPlayer.getEmail());
        // The lock lasts 365 days, counted from the last sync date and not from the device clock.
        // The long divisions truncate: a gap of 100.9 days gives 100, so the alert says 265 days
        // remain.
        if (GameData.currentPlayer.getLastUsernameUpdate() != null) {
            int timeSpanDays = (int) ((GameData.lastSyncDate.getTime() - AppUtils.parseDate(GameData.currentPlayer.getLastUsernameUpdate()).getTime()) / 1000
                    / 60 / 60 / 24);
            if (timeSpanDays < 365) {
                // The unfocusable field cannot be typed into, and a click on it explains the lock
                // instead.
                findViewById(R.id.editUsername).setFocusable(false);
                findViewById(R.id.editUsername).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showAlert(context, "تغییر نام کاربری فقط سالی یک بار می تواند انجام شود. "
                                + String.valueOf(365 - timeSpanDays) + " روز مانده تا تغییر مجدد");
                    }
                });
            }
        }
        // A verified email is frozen the same way. The confirm handler also rejects a changed
        // email when it is verified.
        if (GameData.currentPlayer.isActivatedEmail()) {
            findViewById(R.id.editEmail).setFocusable(false);
            findViewById(R.id.editEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showAlert(context, "ایمیل شما قبلاً تایید شده است و نمی\u200cتوانید آن را تغییر دهید.");
                }
            });
        }
        // Labels are added in the collection's index order, so spinner position i matches index i.
        // Example: with keys 3, 7 and 9 and a player city of 7, indexOfKey gives 1 and position 1
        // is selected. The confirm handler reverses this with indexOfValue and keyAt. Each spinner
        // field is assigned only when its list exists, and the confirm handler reads it under the
        // same null check.
        if (GameData.cityNames != null) {
            citySpinner = (Spinner) findViewById(R.id.spinnerCity);
            List<String> dataValues = new ArrayList<>();
            for (int i = 0; i < GameData.cityNames.size(); i++)
                dataValues.add(GameData.cityNames.valueAt(i));
            citySpinner.setAdapter(new SpinnerAdapter(context, dataValues.toArray(new String[0])));
            int pos = GameData.cityNames.indexOfKey(GameData.currentPlayer.getCity());
            citySpinner.setSelection(pos);
        }
        if (GameData.iranianClubNames != null) {
            iranianClubSpinner = (Spinner) findViewById(R.id.spinnerIranianClub);
            List<String> dataValues = new ArrayList<>();
            for (int i = 0; i < GameData.iranianClubNames.size(); i++)
                dataValues.add(GameData.iranianClubNames.valueAt(i));
            iranianClubSpinner.setAdapter(new SpinnerAdapter(context, dataValues.toArray(new String[0])));
            int pos = GameData.iranianClubNames.indexOfKey(GameData.currentPlayer.getFavoriteIranianClub());
            iranianClubSpinner.setSelection(pos);
        }
        if (GameData.foreignClubNames != null) {
            foreignClubSpinner = (Spinner) findViewById(R.id.spinnerForeignClub);
            List<String> dataValues = new ArrayList<>();
            for (int i = 0; i < GameData.foreignClubNames.size(); i++)
                dataValues.add(GameData.foreignClubNames.valueAt(i));
            foreignClubSpinner.setAdapter(new SpinnerAdapter(context, dataValues.toArray(new String[0])));
            int pos = GameData.foreignClubNames.indexOfKey(GameData.currentPlayer.getFavoriteForeignClub());
            foreignClubSpinner.setSelection(pos);
        }
        if (GameData.nationalTeamNames != null) {
            nationalTeamSpinner = (Spinner) findViewById(R.id.spinnerNationalTeam);
            List<String> dataValues = new ArrayList<>();
            for (int i = 0; i < GameData.nationalTeamNames.size(); i++)
                dataValues.add(GameData.nationalTeamNames.valueAt(i));
            nationalTeamSpinner.setAdapter(new SpinnerAdapter(context, dataValues.toArray(new String[0])));
            int pos = GameData.nationalTeamNames.indexOfKey(GameData.currentPlayer.getFavoriteNationalTeam());
            nationalTeamSpinner.setSelection(pos);
        }
        // avatarView is assigned even without a stored photo, because onActivityResult later sets
        // the picked image on it.
        avatarView = (ImageView) findViewById(R.id.imgAvatar);
        // The stored bitmap is only a presence check. The image shown is reloaded by photo id.
        if (GameData.currentPlayer.getPhotoBitmap() != null) {
            Bitmap bitmap = ProfileImages.loadProfileImage(GameData.currentPlayer.getPhotoId(), true);
            avatarView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match. A cancelled picker leaves the avatar and
        // selectedPhotoId as they were.
        if (requestCode == photoRequestCode && resultCode == RESULT_OK) {
            int selectedPhotoId = data.getIntExtra("photoId", 0);
            boolean verifyRequest = data.getBooleanExtra("verify", false);
            // A missing photoId extra reads as 0 and changes nothing. A verify result never
            // updates the avatar and only shows the alert that the image can be used after
            // approval.
            if (selectedPhotoId > 0 && !verifyRequest) {
                this.selectedPhotoId = selectedPhotoId;
                Bitmap bitmap = ProfileImages.loadProfileImage(this.selectedPhotoId, true);
                avatarView.setImageBitmap(bitmap);
            }
            if (verifyRequest)
                AppUtils.showAlert(context, "تصویر درخواستی پس از تایید قابل استفاده می باشد.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);

        // populateFields runs first because it assigns the spinner and avatar fields that the
        // handlers below read.
        populateFields();

        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        usernameEdit = (EditText) findViewById(R.id.editUsername);
        emailEdit = (EditText) findViewById(R.id.editEmail);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.editConfirmPassword);
        confirmButton = (ImageButton) findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username and email are trimmed but passwords are not, so spaces in a password
                // are kept and compared exactly.
                final String playerName = usernameEdit.getText().toString().trim();
                final String playerEmail = emailEdit.getText().toString().trim();
                String playerPassword = passwordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();

                // Each id falls back to 0 when its list is missing. Otherwise the selected label
                // is mapped back to its index and then to its key.
                int cityIndex = 0, iranianClubIndex = 0, foreignClubIndex = 0, nationalTeamIndex = 0;
                if (GameData.cityNames != null)
                    cityIndex = GameData.cityNames.indexOfValue((String) citySpinner.getSelectedItem());
                final int cityId = GameData.cityNames != null ? GameData.cityNames.keyAt(cityIndex) : 0;
                if (GameData.iranianClubNames != null)
                    iranianClubIndex = GameData.iranianClubNames.indexOfValue((String) iranianClubSpinner.getSelectedItem());
                final int iranianClubId = GameData.iranianClubNames != null ? GameData.iranianClubNames.keyAt(iranianClubIndex) : 0;
                if (GameData.foreignClubNames != null)
                    foreignClubIndex = GameData.foreignClubNames.indexOfValue((String) foreignClubSpinner.getSelectedItem());
                final int foreignClubId = GameData.foreignClubNames != null ? GameData.foreignClubNames.keyAt(foreignClubIndex) : 0;
                if (GameData.nationalTeamNames != null)
                    nationalTeamIndex = GameData.nationalTeamNames.indexOfValue((String) nationalTeamSpinner.getSelectedItem());
                final int nationalTeamId = GameData.nationalTeamNames != null ? GameData.nationalTeamNames.keyAt(nationalTeamIndex) : 0;

                // Checks run in a fixed order, and the first failure shows one alert and returns.
                // The order is username length 3 to 20 after trimming, then a set of reserved
                // names, then the optional email, then the optional password.
                if (playerName.isEmpty() || playerName.length() < 3) {
                    AppUtils.showAlert(context, "نام کاربری باید حداقل 3 کاراکتر باشد");
                    return;
                } else if (playerName.length() > 20) {
                    AppUtils.showAlert(context, "نام کاربری باید حداکثر 20 کاراکتر باشد");
                    return;
                } else if (playerName.equalsIgnoreCase("brandname") || playerName.equalsIgnoreCase("brandname.example") || playerName.equalsIgnoreCase("info@brandname.example")) {
                    AppUtils.showAlert(context, "این نام کاربری غیرمجاز است!");
                    return;
                }
                // An empty email skips validation. updateProfile then sends the email only if it
                // differs from the stored one and is non-empty.
                if (!playerEmail.isEmpty()) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(playerEmail).matches()) {
                        AppUtils.showAlert(context, "ایمیل وارد شده معتبر نیست");
                        return;
                    } else if (playerEmail.length() > 255) {
                        AppUtils.showAlert(context, "ایمیل باید حداکثر 255 کاراکتر باشد");
                        return;
                    } else if (playerEmail.equalsIgnoreCase("info@brandname.example")) {
                        AppUtils.showAlert(context, "فکر کردی زرنگی!");
                        return;
                    }
                }
                // A password is optional, but when one is typed it must pass
                // RegisterActivity.isValidPassword and be confirmed.
                if (!playerPassword.isEmpty() && !RegisterActivity.isValidPassword(playerPassword)) {
                    AppUtils.showAlert(context, "رمز عبور باید حداقل 8 کاراکتر و شامل حداقل یک حرف بزرگ، یک حرف کوچک و یک عدد باشد");
                    return;
                }
                // When the password is empty the else branch still compares, so typing only a
                // confirmation gives the mismatch alert.
                if (!playerPassword.isEmpty() && confirmPassword.isEmpty()) {
                    AppUtils.showAlert(context, "تکرار رمز عبور را وارد نکرده اید");
                    return;
                } else if (!playerPassword.contentEquals(confirmPassword)) {
                    AppUtils.showAlert(context, "رمز عبور و تکرار آن متفاوت هستند");
                    return;
                }

                // Nothing is sent without a connection, and this handler shows no alert of its own
                // at this point.
                if (!AppUtils.isOnline(context)) return;

                if (!playerEmail.contentEquals(GameData.currentPlayer.getEmail()) && GameData.currentPlayer.isActivatedEmail()) {
                    AppUtils.showAlert(context, "ایمیل شما قبلاً تایید شده است و نمی\u200cتوانید آن را تغییر دهید.");
                    return;
                }
                // The once-a-year rule from populateFields is checked again against the typed
                // name, using the same day arithmetic.
                String currentPlayerName = ((EditText) EditProfileActivity.this.findViewById(R.id.editUsernameCurrent)).getText().toString().trim();
                if (!playerName.contentEquals(currentPlayerName) &&
                        GameData.currentPlayer.getLastUsernameUpdate() != null) {
                    int timeSpanDays = (int) ((GameData.lastSyncDate.getTime() - AppUtils.parseDate(GameData.currentPlayer.getLastUsernameUpdate()).getTime()) / 1000
                            / 60 / 60 / 24);
                    if (timeSpanDays < 365) {
                        AppUtils.showAlert(context, "تغییر نام کاربری فقط سالی یک بار می تواند انجام شود. "
                                + String.valueOf(365 - timeSpanDays) + " روز مانده تا تغییر مجدد");
                        return;
                    }
                }

                // A changed username needs an extra confirmation dialog, while an unchanged one
                // starts the save at once. Both paths disable the confirm button to block a second
                // save until showResult re-enables it on failure.
                if (!playerName.contentEquals(currentPlayerName)) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_confirm);

                    ((TextView) dialog.findViewById(R.id.txtMessage)).setText(
                            "تغییر نام کاربری فقط سالی یک بار می تواند انجام شود. آیا از تغییر مطمئن هستید؟");

                    ((ImageButton) dialog.findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmButton.setEnabled(false);
                            showProgress();

                            // The -1 sentinel is replaced with the current photo id, so the server
                            // always receives a photo id. The field keeps that value for later
                            // saves.
                            if (selectedPhotoId < 0)
                                selectedPhotoId = GameData.currentPlayer.getPhotoId();

                            // The argument order must match the indexes 0 to 7 read in
                            // updateInBackground.
                            new UpdateProfileTask().execute(new String[]{playerName, playerEmail, playerPassword,
                                    String.valueOf(selectedPhotoId), String.valueOf(cityId), String.valueOf(iranianClubId), String.valueOf(foreignClubId), String.valueOf(nationalTeamId)});
                            dialog.dismiss();
                        }
                    });
                    ((ImageButton) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
                    dialog.show();
                } else {
                    confirmButton.setEnabled(false);
                    showProgress();

                    if (selectedPhotoId < 0)
                        selectedPhotoId = GameData.currentPlayer.getPhotoId();

                    new UpdateProfileTask().execute(new String[]{playerName, playerEmail, playerPassword,
                            String.valueOf(selectedPhotoId), String.valueOf(cityId), String.valueOf(iranianClubId), String.valueOf(foreignClubId), String.valueOf(nationalTeamId)});
                }
            }
        });

        ((ImageButton) findViewById(R.id.btnEditPhoto)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditPhotoActivity.class);
                // The picker's result comes back through onActivityResult under photoRequestCode.
                startActivityForResult(intent, photoRequestCode);
            }
        });

        ((ImageButton) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Raw AsyncTask. doInBackground runs updateInBackground off the UI thread, and onPostExecute
     * hands the code to showResult on the UI thread, where views may be touched.
     */
    private class UpdateProfileTask extends AsyncTask {
        protected void showResult(Integer result) {
            // Success returns RESULT_OK with an email extra that tells the caller whether the
            // address changed. Failure re-enables the confirm button and shows the alert for -1 or
            // -2.
            if (result > 0) {
                hideProgress();
                EditProfileActivity.this.setResult(RESULT_OK,
                        (EditProfileActivity.this.getIntent()).putExtra("email", emailChanged));
                EditProfileActivity.this.finish();
            } else {
                hideProgress();
                confirmButton.setEnabled(true);
                if (result == -1)
                    AppUtils.showAlert(context, "مشکلی در ویرایش پروفایل پیش آمد!");
                else if (result == -2)
                    AppUtils.showAlert(context, "نام کاربری قبلاً انتخاب شده است.");
            }
        }

        protected Integer updateInBackground(String... strings) {
            try {
                // The strings follow the order built in the confirm handler: name, email,
                // password, photo id, city, Iranian club, foreign club, national team.
                return updateProfile(strings[0], strings[1], strings[2], strings[3], strings[4], strings[5]
                        , strings[6], strings[7]);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[] as its varargs array, so params is that same array and
            // the cast holds.
            return updateInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer) result);
        }
    }
}
