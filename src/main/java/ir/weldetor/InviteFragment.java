/*
 * Shows the player's referral code and offers two ways to share: a text message carrying the code,
 * and the installed package file itself. The code is cached in SharedPreferences named "data" plus
 * the current player's id. onCreateView shows a cached code directly; when none is cached, it
 * shows progress and starts FetchCodeTask, whose onPostExecute displays and stores the fetched
 * code. setupButtons has to run after rootView is inflated, because it finds the buttons there.
 */
package ir.weldetor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class InviteFragment extends BaseFragment {

    View rootView;
    /**
     * Read when the share button is clicked, so a share before FetchCodeTask finishes carries an
     * empty code.
     */
    String inviteCode;
    /**
     * One preferences file per player id, so each player keeps a separate cached code.
     */
    SharedPreferences prefs;

    private void setupButtons() {
        ImageButton btnInvite = (ImageButton) rootView.findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Weldetor");
                // The text is built as the install line, then the invite prompt, then the code on
                // its own line.
                String shareText =
                        "بازی Weldetor رو نصب کن:\n" +
                                "https://play.google.com/store/apps/details?id=ir.weldetor";
                shareText += "\nبعد نصب کد دعوت من رو وارد کن:\n";
                shareText += (inviteCode + "\n");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, "ارسال کد دعوت توسط"));
                com.flurry.android.FlurryAgent.logEvent("Share_Invite");
            }
        });

        ImageButton btnSend = (ImageButton) rootView.findViewById(R.id.btnSendAPK);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "فایل بازی را برای دیگران ارسال کنید", Toast.LENGTH_SHORT).show();

                try {
                    // Shares the app's own installed package file, found through
                    // ApplicationInfo.publicSourceDir, as a file Uri in a one-item list, as
                    // ACTION_SEND_MULTIPLE expects.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("application/vnd.android.package-archive");
                    ArrayList<Uri> files = new ArrayList<Uri>();

                    File file = new File(getActivity().getApplicationInfo().publicSourceDir);
                    files.add(Uri.fromFile(file));

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ارسال بازی توسط");
                    startActivity(Intent.createChooser(shareIntent, "ارسال بازی توسط"));
                }
                catch (Exception ex) {
                    // After any exception in the first attempt, the same file is offered again as
                    // a zip without a subject. If that fails too, the user is told.
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/zip");
                        ArrayList<Uri> files = new ArrayList<Uri>();

                        File file = new File(getActivity().getApplicationInfo().publicSourceDir);
                        files.add(Uri.fromFile(file));

                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        startActivity(Intent.createChooser(shareIntent, "ارسال بازی توسط"));
                    }
                    catch (Exception e) {
                        AppUtils.showAlert(context, "اشکالی در ارسال پیش آمد!");
                    }
                }

                // Logged after either attempt, whether or not sharing worked.
                com.flurry.android.FlurryAgent.logEvent("Share_File");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        rootView = inflater.inflate(R.layout.fragment_invite, container, false);

        setupButtons();

        // GameData.currentPlayer has to be set before this view is created, since its id names the
        // preferences file.
        prefs = context.getSharedPreferences("data" + GameData.currentPlayer.getId(), Context.MODE_PRIVATE);
        inviteCode = prefs.getString("inviteCode", "");

        // An empty string means no code has been stored yet for this player.
        if (inviteCode.length() == 0) {
            showProgress();
            new FetchCodeTask().execute();
        }
        else {
            ((TextView)rootView.findViewById(R.id.txtInviteCode)).setText(inviteCode);
        }

        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        return rootView;
    }

    /**
     * Posts to intro/getcode/ and returns main_message only when the lowercased main_result is ok;
     * any other result or any exception leads to null.
     */
    public String fetchInviteCode() throws IOException { // Return code string or null

        try {
            String api = "intro/getcode/";
            String resultStr = ApiClient.postWithToken(api, null);
            JSONObject jsonRoot = new JSONObject(resultStr);
            String result = jsonRoot.getString("main_result").toLowerCase();

            if (result.contentEquals("ok")) {
                return jsonRoot.getString("main_message");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private class FetchCodeTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            try {
                return fetchInviteCode();
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(String result) {
            // On failure, result is null and an empty code is kept, so the next visit fetches
            // again.
            inviteCode = result == null ? "" : result;
            ((TextView)rootView.findViewById(R.id.txtInviteCode)).setText(inviteCode);
            prefs.edit().putString("inviteCode", inviteCode).apply();
            hideProgress();
        }
    }
}
