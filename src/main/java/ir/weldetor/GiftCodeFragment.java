/*
 * Shows a list of codes fetched from the server and lets the user submit a new one, in one of two
 * modes chosen by the "isGiftCode" argument. Gift mode uses the gift/ endpoints and
 * Invitation.fromJsonCode; the other mode uses the intro/ endpoints and Invitation.fromJsonUser.
 * onCreateView builds the RecyclerView over the shared codes list, starts LoadCodesTask and wires
 * the submit button to SubmitCodeTask. The network calls run in each task's doInBackground through
 * loadCodeList or submitCode. Their results return in onPostExecute on the UI thread, which
 * changes codes, notifies the adapter and hides the progress shown before the task started.
 */
package ir.weldetor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.weldetor.adapters.InviteAdapter;
import ir.weldetor.objects.Invitation;

public class GiftCodeFragment extends BaseFragment {

    View rootView;
    InviteAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter; it is changed in place rather than replaced so the
     * adapter keeps the same instance, and each change is followed by notifyDataSetChanged.
     */
    List<Invitation> codes;
    /**
     * True for gift codes, false for referral codes; read once in onCreateView and then used to
     * pick endpoints, parsers, hints and messages.
     */
    boolean giftMode;
    ImageView submitButton;
    EditText codeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        // getArguments is dereferenced directly, so the fragment needs an arguments Bundle; a
        // missing key falls back to referral mode.
        Bundle args = getArguments();
        giftMode = args.getBoolean("isGiftCode", false);

        rootView = inflater.inflate(R.layout.fragment_giftcode, container, false);

        // Must exist before the adapter is built, since InviteAdapter receives this same instance.
        codes = new ArrayList<>();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerGiftCode);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new InviteAdapter(context, codes);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.vertical_divider));
        recyclerView.addItemDecoration(itemDecoration);

        // LoadCodesTask.onPostExecute hides this progress on every outcome.
        showProgress();
        new LoadCodesTask().execute();

        submitButton = (ImageView) rootView.findViewById(R.id.btnGiftCode);
        codeInput = (EditText) rootView.findViewById(R.id.editGiftCode);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();

                // A blank or whitespace-only entry gets a mode-specific alert and sends no
                // request.
                if (code.isEmpty()) {
                    String msg = giftMode ? "کد هدیه را وارد کنید" : "کد معرف را وارد کنید";
                    AppUtils.showAlert(context, msg);
                    return;
                }

                // With no connection the click returns before disabling the button or showing
                // progress.
                if (!AppUtils.isOnline(context)) {
                    return;
                }

                // Stays disabled until SubmitCodeTask.onPostExecute re-enables it, so repeated
                // taps cannot start overlapping submissions.
                submitButton.setEnabled(false);

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                showProgress();
                new SubmitCodeTask().execute(code);
            }
        });

        // Runs after codeInput is looked up, because setupHints sets its hint and filters.
        setupHints();
        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        return rootView;
    }

    /**
     * Only referral mode overrides the layout defaults: header text, hint, tab image, and an
     * all-caps filter so typed codes come out uppercase.
     */
    private void setupHints() {

        if (!giftMode)  // Invite mode
        {
            ((TextView)rootView.findViewById(R.id.txtCodeHeader)).setText("کد معرف خود را وارد کنید و به او سکه بدهید:");
            codeInput.setHint("کد معرف");

            ((ImageView) rootView.findViewById(R.id.imgTabHeader)).setImageResource(R.drawable.btn_tab_invitedplayers);

            codeInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }
    }

    public String submitCode(String code) throws IOException { // Return result string or null

        try {
            // The code is appended to the mode's add path, so code ABC in gift mode posts to
            // gift/add/ABC. main_result is lowercased before the comparison, so OK and ok both
            // count.
            String api;
            if (giftMode)
                api = "gift/add/" + code;
            else
                api = "intro/add/" + code;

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

    private List<Invitation> loadCodeList() throws IOException { // Return list of codes, null if the server refused, empty on error

        try {
            // On ok, main_message must be a JSON array, and each element is parsed in order by the
            // mode's Invitation factory. Any other result gives null. An exception during the
            // request or parsing gives an empty list, so a partly parsed array is dropped.
            String api;
            if (giftMode)
                api = "gift/getlist/";
            else
                api = "intro/getlist/";

            String resultStr = ApiClient.postWithToken(api, null);
            JSONObject jsonRoot = new JSONObject(resultStr);
            String result = jsonRoot.getString("main_result").toLowerCase();

            if (result.contentEquals("ok")) {
                JSONArray array = jsonRoot.getJSONArray("main_message");

                List<Invitation> list = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Invitation invitation;
                    if (giftMode)
                        invitation = Invitation.fromJsonCode(object);
                    else
                        invitation = Invitation.fromJsonUser(object);
                    list.add(invitation);
                }

                return list;
            }

            return null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    private class SubmitCodeTask extends AsyncTask<String, Void, String> {

        /**
         * An IOException is mapped to null, which onPostExecute handles like a refused request.
         */
        protected String doInBackground(String... args) {
            try {
                return submitCode(args[0]);
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(String result) {
            if (result == null)  // Request failed, show the generic error
                result = "";

            // Both modes compare the reply case-insensitively with fixed status words. ok adds an
            // entry, clears the input and refreshes the list. Each known failure word has its own
            // alert, and anything else, including the empty string from a null result, gets the
            // last message.
            if (giftMode) {
                if (result.equalsIgnoreCase("ok")) {        // OK
                    // Uses the current input text rather than the trimmed code that was sent, and
                    // must run before the clear on the next line.
                    codes.add(new Invitation(codeInput.getText().toString()));
                    codeInput.setText("");
                    adapter.notifyDataSetChanged();

                    AppUtils.showBlueAlert(context, "کد هدیه با موفقیت اعمال شد!");
                    com.flurry.android.FlurryAgent.logEvent("GiftCode");
                } else {      // Failed
                    String msg = "";
                    if (result.equalsIgnoreCase("used"))
                        msg = "کد هدیه قبلاً استفاده شده است!";
                    else if (result.equalsIgnoreCase("invalid"))
                        msg = "کد هدیه نامعتبر است!";
                    else if (result.equalsIgnoreCase("expired"))
                        msg = "کد هدیه منقضی شده است!";
                    else
                        msg = "اشکالی در ثبت کد هدیه به وجود آمد!";
                    AppUtils.showAlert(context, msg);
                }
            }
            else {
                if (result.equalsIgnoreCase("ok")) {        // OK
                    codes.add(new Invitation(codeInput.getText().toString()));
                    codeInput.setText("");
                    adapter.notifyDataSetChanged();

                    AppUtils.showBlueAlert(context, "کد معرف با موفقیت ثبت شد!");
                    com.flurry.android.FlurryAgent.logEvent("InviteCode");
                } else {      // Failed
                    String msg = "";
                    if (result.equalsIgnoreCase("same"))
                        msg = "نمی توانید کد خودتان را استفاده کنید!";
                    else if (result.equalsIgnoreCase("invalid"))
                        msg = "کد معرف نامعتبر است!";
                    else if (result.equalsIgnoreCase("exist"))
                        msg = "کد معرف قبلاً استفاده شده است!";
                    else
                        msg = "کد معرف وجود ندارد!";
                    AppUtils.showAlert(context, msg);
                }
            }

            // Runs on every outcome, undoing the disable and showProgress from the click handler.
            submitButton.setEnabled(true);
            hideProgress();
        }
    }

    private class LoadCodesTask extends AsyncTask<String, Void, List<Invitation>> {

        protected List<Invitation> doInBackground(String... args) {
            try {
                // Any IOException becomes null, which onPostExecute treats the same as a refused
                // list.
                return loadCodeList();
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(List<Invitation> result) {
            // The contents are replaced here, on the UI thread, so a refused result leaves the list
            // empty rather than stale.
            codes.clear();
            if (result != null) {
                codes.addAll(result);
            }
            adapter.notifyDataSetChanged();
            hideProgress();
        }
    }
}
