/*
 * Shows the current player's own questions in three tabs: under design, under confirmation and
 * confirmed. A background task loads them from the server and they are sorted by status.
 * onCreateView inflates the view, wires the tabs and three RecyclerViews over lists that each load
 * clears and refills, and starts the first load behind a progress indicator. The new-question
 * button checks a per-day count kept in SecurePreferences before opening NewQuestionActivity; a
 * successful result counts new questions, logs an analytics event and reloads. onDestroy releases
 * bitmaps and choice data held in static fields of ImageQuestionActivity.
 */
package ir.weldetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;
import com.flurry.android.FlurryAgent;

import ir.weldetor.adapters.QuestionAdapter;
import ir.weldetor.objects.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQuestionsFragment extends BaseFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each static bitmap is recycled to free its pixel memory and then nulled, so later null
        // checks skip it instead of reaching a recycled bitmap.
        if (ImageQuestionActivity.resultBitmap != null)
            ImageQuestionActivity.resultBitmap.recycle();
        if (ImageQuestionActivity.answerBitmap != null)
            ImageQuestionActivity.answerBitmap.recycle();
        if (ImageQuestionActivity.originalBitmap != null)
            ImageQuestionActivity.originalBitmap.recycle();

        ImageQuestionActivity.resultBitmap = null;
        ImageQuestionActivity.answerBitmap = null;
        ImageQuestionActivity.originalBitmap = null;
        ImageQuestionActivity.choicePoints = null;
        ImageQuestionActivity.choiceLabels = null;
    }

    /**
     * confirmedCoins is summed from confirmed questions on each load. designCoins and verifyCoins
     * come from the server response and are overwritten only when a response is read that far.
     */
    int confirmedCoins;
    int designCoins;
    int verifyCoins;


    /**
     * Handed to the adapters at creation and refilled in place by showQuestions, followed by
     * notifyDataSetChanged.
     */
    List<Question> underDesignQuestions;
    List<Question> underConfirmQuestions;
    List<Question> confirmedQuestions;
    QuestionAdapter adapterUnderDesign;
    QuestionAdapter adapterUnderConfirm;
    QuestionAdapter adapterConfirmed;

    /**
     * Matched in onActivityResult to recognise the result from NewQuestionActivity.
     */
    public static int REQUEST_NEW_QUESTION = 382;

    ImageButton newQuestionButton;
    View rootView;
    /**
     * Per-player store for the daily question count. It stays null when there is no current
     * player; then the limit check reads 0 and nothing is counted.
     */
    SecurePreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_myquestions, container, false);

        // Needs rootView, so it must come after the inflate.
        setupTabs();


        // Created before the adapters that receive them.
        underDesignQuestions = new ArrayList<>();
        underConfirmQuestions = new ArrayList<>();
        confirmedQuestions = new ArrayList<>();

        RecyclerView recyclerView;

        recyclerView =  rootView.findViewById(R.id.recyclerUnderDesign);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapterUnderDesign = new QuestionAdapter(context, underDesignQuestions);
        recyclerView.setAdapter(adapterUnderDesign);

        recyclerView = rootView.findViewById(R.id.recyclerUnderConfirm);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapterUnderConfirm = new QuestionAdapter(context, underConfirmQuestions);
        recyclerView.setAdapter(adapterUnderConfirm);

        recyclerView =  rootView.findViewById(R.id.recyclerConfirmed);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapterConfirmed = new QuestionAdapter(context, confirmedQuestions);
        recyclerView.setAdapter(adapterConfirmed);

        // One decoration instance is added to all three lists.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable verticalDivider = ContextCompat.getDrawable(context, R.drawable.vertical_divider);

        dividerItemDecoration.setDrawable(verticalDivider);

        ((RecyclerView) rootView.findViewById(R.id.recyclerUnderDesign)).addItemDecoration(dividerItemDecoration);
        ((RecyclerView) rootView.findViewById(R.id.recyclerUnderConfirm)).addItemDecoration(dividerItemDecoration);
        ((RecyclerView) rootView.findViewById(R.id.recyclerConfirmed)).addItemDecoration(dividerItemDecoration);

        // The progress shown here is hidden at the end of showQuestions, which runs whether or not
        // the fetch succeeded.
        showProgress();
        (new LoadQuestionsTask()).execute(new String[0]);
        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        newQuestionButton = (ImageButton) rootView.findViewById(R.id.btnNewQuestion);
        newQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a limit of 3 and a stored count of 3, the alert is shown and the activity
                // is not opened. The count rises only in onActivityResult, after a successful
                // non-edit result.
                if (getDailyCount() >= GameData.dailyNewQuestionLimit) {
                    AppUtils.showAlert(context, "نمی توانید بیشتر از " + String.valueOf(GameData.dailyNewQuestionLimit) + " سوال در روز طرح کنید!");
                    return;
                }
                Intent intent = new Intent(context, NewQuestionActivity.class);
                QuestionAdapter.currentQuestion = null;
                // Started through the hosting activity, so Android delivers the result to that
                // activity's onActivityResult with this request code.
                getActivity().startActivityForResult(intent, REQUEST_NEW_QUESTION);
            }
        });

        // The store name ends with the player id, giving each player a separate counter.
        if (GameData.currentPlayer != null)
            prefs = new SecurePreferences(context, "SECURE_PREFS_PASSWORD", "dailyquestionlimit" + GameData.currentPlayer.getId());

        return rootView;
    }

    /**
     * Keys are per day. When today's key is absent, the whole store is cleared first, so only
     * today's count survives: a store holding yesterday's count of 2 is wiped, and today's count
     * becomes 1.
     */
    private void incrementDailyCount() {
        if (prefs == null) return;

        String key = "DailyQuestions_" + MainActivity.todayKey();
        if (!prefs.contains(key)) {
            prefs.edit().clear().apply();
        }

        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();
    }

    private int getDailyCount() {
        if (prefs == null) return 0;

        String key = "DailyQuestions_" + MainActivity.todayKey();
        // A missing key reads as 0, e.g. on the first check of a new day.
        return prefs.getInt(key, 0);
    }

    private void setupTabs() {
        // Each tab is 28% of screenWidth, e.g. 302 px on a 1080 px wide screen after truncation.
        final int width = (int) (0.28f * screenWidth);
        final ImageButton btnUnderDesign = (ImageButton) rootView.findViewById(R.id.btnQuestionsUnderDesign);
        btnUnderDesign.getLayoutParams().width = width;

        final ImageButton btnUnderConfirm = (ImageButton) rootView.findViewById(R.id.btnQuestionsUnderConfirm);
        btnUnderConfirm.getLayoutParams().width = width;

        final ImageButton btnConfirmed = (ImageButton) rootView.findViewById(R.id.btnQuestionsConfirmed);
        btnConfirmed.getLayoutParams().width = width;


        // Each tab shows its own container, hides the other two and gives only itself the active
        // image.
        btnUnderDesign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.linearQuestionsUnderDesign).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.linearQuestionsUnderConfirm).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearQuestionsConfirmed).setVisibility(View.GONE);

                btnUnderDesign.setImageResource(R.drawable.btn_tab_questions_underdesign);
                btnUnderConfirm.setImageResource(R.drawable.btn_tab_questions_underconfirm_disabled);
                btnConfirmed.setImageResource(R.drawable.btn_tab_questions_confirmed_disabled);
            }
        });

        btnUnderConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.linearQuestionsUnderDesign).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearQuestionsUnderConfirm).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.linearQuestionsConfirmed).setVisibility(View.GONE);

                btnUnderDesign.setImageResource(R.drawable.btn_tab_questions_underdesign_disabled);
                btnUnderConfirm.setImageResource(R.drawable.btn_tab_questions_underconfirm);
                btnConfirmed.setImageResource(R.drawable.btn_tab_questions_confirmed_disabled);
            }
        });

        btnConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.linearQuestionsUnderDesign).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearQuestionsUnderConfirm).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearQuestionsConfirmed).setVisibility(View.VISIBLE);

                btnUnderDesign.setImageResource(R.drawable.btn_tab_questions_underdesign_disabled);
                btnUnderConfirm.setImageResource(R.drawable.btn_tab_questions_underconfirm_disabled);
                btnConfirmed.setImageResource(R.drawable.btn_tab_questions_confirmed);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for this request code are handled.
        if (requestCode == REQUEST_NEW_QUESTION && resultCode == Activity.RESULT_OK) {
            String eventName;
            // A missing intent or missing "edit" extra counts as a new question. Edits show a
            // different message and do not add to the daily count.
            if (data != null ? data.getBooleanExtra("edit", false) : false) {
                AppUtils.showAlert(context, "سوال ویرایش شد.");
                eventName = "Edit_Question";
            } else {
                incrementDailyCount();
                AppUtils.showAlert(context, "سوال جدید افزوده شد.");
                eventName = "New_Question";
            }
            FlurryAgent.logEvent(eventName);
            // Reloads so the edited or new question appears in its tab.
            showProgress();
            (new LoadQuestionsTask()).execute(new String[0]);
        }
    }

    /**
     * doInBackground runs the network fetch off the main thread. onPostExecute runs on the main
     * thread, where the lists, adapters and views can be touched.
     */
    private class LoadQuestionsTask extends AsyncTask<String, Void, List<Question>> {

        @Override
        protected List<Question> doInBackground(String... params) {
            return loadQuestions(params);
        }

        @Override
        protected void onPostExecute(List<Question> questions) {
            showQuestions(questions);
        }

        protected List<Question> loadQuestions(String... params) {
            try {
                // fetchQuestions returns null for a non-ok server result and an empty list on any
                // exception; showQuestions treats both as empty tabs.
                return fetchQuestions();
            } catch (IOException e) {
                return null;
            }
        }
        
        protected void showQuestions(List<Question> questions) {
            // Cleared before the null check, so a failed load empties all three tabs and shows
            // their placeholders.
            underDesignQuestions.clear();
            underConfirmQuestions.clear();
            confirmedQuestions.clear();
            confirmedCoins = 0;

            if (questions != null) {
                for (Question q : questions) {
                    // Order matters: a question for which updateRemaining returns true goes to
                    // under design even if verified. Otherwise, verified questions or reject type
                    // 4 or 5 count as confirmed, and everything else waits for confirmation.
                    // Example: confirmed coin counts of 5 and 3 give confirmedCoins 8.
                    if (q.updateRemaining())
                        underDesignQuestions.add(q);
                    else if (q.isVerified() || q.getRejectType() == 4 || q.getRejectType() == 5) {
                        confirmedQuestions.add(q);
                        confirmedCoins += q.getCoinCount();
                    } else {
                        underConfirmQuestions.add(q);
                    }
                }
            }

            adapterUnderDesign.notifyDataSetChanged();
            adapterUnderConfirm.notifyDataSetChanged();
            adapterConfirmed.notifyDataSetChanged();

            ((TextView) rootView.findViewById(R.id.txtQuestionCoins)).setText(String.valueOf(designCoins));

            // The coins label set above shows designCoins from the most recent response. Each tab
            // then switches between its placeholder text and its list, depending on whether it has
            // any questions.
            if (underDesignQuestions.size() == 0) {
                rootView.findViewById(R.id.txtNoQuestionsUnderDesign).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.recyclerUnderDesign).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.txtNoQuestionsUnderDesign).setVisibility(View.GONE);
                rootView.findViewById(R.id.recyclerUnderDesign).setVisibility(View.VISIBLE);
            }

            if (underConfirmQuestions.size() == 0) {
                rootView.findViewById(R.id.txtNoQuestionsUnderConfirm).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.recyclerUnderConfirm).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.txtNoQuestionsUnderConfirm).setVisibility(View.GONE);
                rootView.findViewById(R.id.recyclerUnderConfirm).setVisibility(View.VISIBLE);
            }

            if (confirmedQuestions.size() == 0) {
                rootView.findViewById(R.id.txtNoQuestionsConfirmed).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.recyclerConfirmed).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.txtNoQuestionsConfirmed).setVisibility(View.GONE);
                rootView.findViewById(R.id.recyclerConfirmed).setVisibility(View.VISIBLE);
            }

            // Pairs with the showProgress call made before each task starts.
            hideProgress();
        }
    }


    /**
     * Posts to question/getquestions/0 with no body through ApiClient. It expects main_result,
     * plus main_message holding coin_for_design, coin_for_verify and a questions array.
     */
    private List<Question> fetchQuestions() throws IOException {
        try {
            String result = ApiClient.postWithToken("question/getquestions/0", null);
            JSONObject resultObj = new JSONObject(result);

            List<Question> questions;

            // Case-insensitive check, so "OK" and "ok" both pass; anything else returns null
            // before any field is read.
            if (resultObj.getString("main_result").toLowerCase().compareTo("ok") != 0)
                return null;

            resultObj = resultObj.getJSONObject("main_message");

            // Both coin values are stored before the questions are parsed, so they keep the new
            // values even if a later question fails.
            designCoins = resultObj.getInt("coin_for_design");
            verifyCoins = resultObj.getInt("coin_for_verify");

            JSONArray jQuestions = resultObj.getJSONArray("questions");

            questions = new ArrayList<>();
            // A single question that Question.fromJson cannot parse throws out of the loop, and
            // the catch below discards the whole list.
            for (int i = 0; i < jQuestions.length(); i++) {
                questions.add(Question.fromJson(jQuestions.getJSONObject(i)));
            }
            return questions;
        } catch (Exception ex) {
            ex.printStackTrace();

            // Network, JSON and parsing errors all yield an empty list rather than null.
            return new ArrayList<>();
        }
    }
}
