/*
 * Lets the user review pending questions of one type, one at a time, marking each as verified,
 * rejected, duplicate or skipped, with a cap on how many count per day. onCreate reads the type,
 * opens per-player preferences and builds the views; if today's count is under the limit, it
 * starts LoadQuestionsTask to fetch one question. loadCurrentQuestion then shows that question, or
 * first downloads its missing images through ImageDownloadTask. After each load, answering is
 * locked for answerDelayMs. A button press then runs VerifyAnswerTask, which adds to the stored
 * per-type day counter unless the action was a skip, and then either fetches the next question or
 * finishes. The tasks and click handlers share currentQuestion, canAnswer and the preferences
 * counter.
 */
package ir.weldetor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import ir.weldetor.objects.NamedCount;
import ir.weldetor.objects.Question;
import ir.weldetor.objects.QuestionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The question under review, the answer lock and the delay settings are held per activity
 * instance; every view update runs on the main thread, either in AsyncTask callbacks or in click
 * handlers.
 */
public class CheckQuestionActivity extends BaseActivity {

    // current question
    Question currentQuestion;

    // question type
    int questionType;

    // views
    TextView questionCountText;
    TextView questionText;
    /**
     * These two images appear side by side only for special-type questions; normal questions show
     * questionText instead.
     */
    ImageView questionImage, originalQuestionImage;
    /**
     * The answer buttons are display-only here: showQuestion labels them and marks the correct
     * one, and no click listener is attached to them.
     */
    Button answer1Button, answer2Button, answer3Button, answer4Button;
    /**
     * All four buttons share one listener, which maps each button to a numeric verification type
     * sent to the server.
     */
    ImageButton verifyButton, duplicateButton, rejectButton, skipButton;
    TextView guideText;

    // shared preferences
    SecurePreferences securePrefs;

    // user can answer once the delay has passed
    boolean canAnswer;

    // first run
    boolean firstRun = true;

    // early click count and answer delays
    int earlyClickCount = 0, maxEarlyClicks = 5, answerDelayMs = 5 * 1000, longAnswerDelayMs = 10 * 1000;

    // download questions
    private List<Question> fetchQuestions(int questionType, int count) throws IOException {

        // Every exception is caught below, so the declared IOException never escapes. Callers get
        // null when the server's main_result is not ok, or a list that is empty when any step
        // failed; LoadQuestionsTask treats null and empty the same way.
        try {

            JSONObject verificationInfo = new JSONObject();
            verificationInfo.put("question_type", questionType);
            verificationInfo.put("count", count);

            JSONObject parameters = new JSONObject();
            parameters.put("verification_info", verificationInfo);

            String response = ApiClient.postWithToken("question_verification/getquestions/", parameters.toString());

            JSONObject jResponse = new JSONObject(response);

            String result = jResponse.getString("main_result");

            // The comparison ignores case, so both "OK" and "ok" count as success.
            if (!result.toLowerCase().contentEquals("ok")) {
                return null;
            }

            JSONArray jQuestionList = jResponse.getJSONArray("main_message");

            List<Question> questions = new ArrayList<Question>();

            // A single element that fails Question.fromJson throws into the catch, so the whole
            // batch becomes an empty list.
            for (int i = 0; i < jQuestionList.length(); i++) {
                questions.add(Question.fromJson(jQuestionList.getJSONObject(i)));
            }

            return questions;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<Question>();

    }

    // check daily limit
    private boolean checkDailyLimit(boolean showAlert) {

        // Passes while today's count for this question type is below the limit. For example, with
        // a limit of 20, a count of 19 returns true and a count of 20 does not.
        if (getAnsweredCount() < GameData.dailyQuestionLimit) {
            return true;
        }

        // The silent mode is used after each verification, where the activity finishes without an
        // alert.
        if (!showAlert) {
            return false;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);
        // The dialog cannot be cancelled, so its close button is the only exit, and that button
        // also finishes the activity.
        dialog.setCancelable(false);

        // apply font
        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setText("سهمیه بررسی سوال این گروه برای امروز تمام شده است!");

        ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();

        return false;

    }

    // verify answer
    private boolean submitVerification(int questionId, int verificationType) throws IOException {

        // Sends a one-element "verifications" array holding the question id, the verification type
        // and a coin_count chosen by question type; for any other question type, coin_count is
        // left out.
        try {

            JSONArray verifications = new JSONArray();

            JSONObject verification = new JSONObject();
            verification.put("question_id", questionId);
            verification.put("verification_type", verificationType);
            if (questionType == QuestionType.Foreign.getValue()) {
                verification.put("coin_count", GameData.foreignCheckCoins);
            } else if (questionType == QuestionType.Domestic.getValue()) {
                verification.put("coin_count", GameData.domesticCheckCoins);
            } else if (questionType == QuestionType.GuessThePlayer.getValue()) {
                verification.put("coin_count", GameData.guessThePlayerCheckCoins);
            } else if (questionType == QuestionType.GuessTheBall.getValue()) {
                verification.put("coin_count", GameData.guessTheBallCheckCoins);
            }

            verifications.put(verification);

            JSONObject parameters = new JSONObject();
            parameters.put("verifications", verifications);

            String response = ApiClient.postWithToken("question_verification/add/", parameters.toString());

            JSONObject jResponse = new JSONObject(response);

            String result = jResponse.getString("main_result");

            // Both main_result and main_message must be ok, compared without regard to case, for
            // the submission to count.
            if (!result.toLowerCase().contentEquals("ok")) {
                return false;
            }

            String message = jResponse.getString("main_message");
            if (!message.toLowerCase().contentEquals("ok")) {
                return false;
            }

        } catch (Exception e) {
            // Any failure returns false, so a failed submission never adds to the daily counter.
            e.printStackTrace();
            return false;
        }

        // The result means "counts toward the limit", not "succeeded". For example, a successful
        // reject (type 1) returns true, while a successful skip (type 4) returns false.
        if (verificationType == 4) { // skip: does not count toward the daily limit

            return false;

        } else { // verify, duplicate or reject

            // counts toward the daily limit
            return true;

        }

    }

    /**
     * Sizes are derived from the screen. For example, a width of 1080 gives a header of (int)(1080
     * / 7.94) = 136 px, and a height of 1920 gives a question area of 640 px.
     */
    private void setupViews() {

        // header height
        int headerHeight = (int) (screenWidth / 7.94);
        RelativeLayout relativeHeader = (RelativeLayout) findViewById(R.id.relativeHeader);
        relativeHeader.getLayoutParams().height = headerHeight;

        // question area
        int questionHeight = (int) (screenHeight / 3.0);
        RelativeLayout relativeQuestion = (RelativeLayout) findViewById(R.id.relativeQuestion);
        relativeQuestion.getLayoutParams().height = questionHeight;

        // hide areas
        findViewById(R.id.relativeQuestion).setVisibility(View.GONE);
        findViewById(R.id.linearGuide).setVisibility(View.GONE);
        findViewById(R.id.relativeButtons).setVisibility(View.GONE);
        findViewById(R.id.relativeGuide).setVisibility(View.GONE);

        // guide
        final ImageView guideImage = (ImageView) findViewById(R.id.imgGuide);

        // Each question type gets its own guide picture; any other type leaves the image unset.
        if (questionType == QuestionType.Domestic.getValue() || questionType == QuestionType.Foreign.getValue()) {

            guideImage.setImageResource(R.drawable.check_question_guide_foreign_domestic);

        } else if (questionType == QuestionType.GuessTheBall.getValue()) {

            guideImage.setImageResource(R.drawable.check_question_guide_guessball);

        } else if (questionType == QuestionType.GuessThePlayer.getValue()) {

            guideImage.setImageResource(R.drawable.check_question_guide_guessplayer);

        }

        ((ImageButton) findViewById(R.id.btnConfirmGuide)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirming the guide reveals the question, hint and buttons; setting resource 0
                // clears the guide picture from the view.
                findViewById(R.id.relativeQuestion).setVisibility(View.VISIBLE);
                findViewById(R.id.linearGuide).setVisibility(View.VISIBLE);
                findViewById(R.id.relativeButtons).setVisibility(View.VISIBLE);
                findViewById(R.id.relativeGuide).setVisibility(View.GONE);
                guideImage.setImageResource(0);

            }

        });

        // question count
        questionCountText = (TextView) findViewById(R.id.txtQuestionCount);

        // question text
        questionText = (TextView) findViewById(R.id.txtQuestion);

        // question image
        questionImage = (ImageView) findViewById(R.id.imgQuestion);
        originalQuestionImage = (ImageView) findViewById(R.id.imgQuestionOriginal);

        // guide
        guideText = (TextView) findViewById(R.id.txtGuide);

        // answers
        answer1Button = (Button) findViewById(R.id.btnAnswer1);
        answer2Button = (Button) findViewById(R.id.btnAnswer2);
        answer3Button = (Button) findViewById(R.id.btnAnswer3);
        answer4Button = (Button) findViewById(R.id.btnAnswer4);

        // buttons
        verifyButton = (ImageButton) findViewById(R.id.btnQuestionVerify);
        duplicateButton = (ImageButton) findViewById(R.id.btnQuestionDuplicate);
        rejectButton = (ImageButton) findViewById(R.id.btnQuestionReject);
        skipButton = (ImageButton) findViewById(R.id.btnQuestionSkip);

        // listeners
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Before the delay ends, a press only shows an alert and counts toward the
                // penalty; nothing is sent.
                if (!canAnswer) {
                    AppUtils.showAlert(context, "اصلا سوال رو خوندی؟");
                    earlyClickCount++;
                    // On the sixth early click (over maxEarlyClicks = 5), the delay rises from 5000
                    // to 10000 ms. It applies from the next loaded question on and is never
                    // lowered again while this activity lives.
                    if (earlyClickCount > maxEarlyClicks) {
                        answerDelayMs = longAnswerDelayMs;
                    }
                    return;
                }

                // play sound!
                SoundManager.playSound(SoundManager.Sound.Report);

                // The progress indicator stays up until a later task hides it, either after the
                // next question loads or when the activity finishes.
                showProgress();

                // verify question
                String event = "";

                // The verification codes are verify = 0, reject = 1, duplicate = 2 and skip = 4;
                // submitVerification relies on 4 meaning skip.
                switch (v.getId()) {
                    case R.id.btnQuestionVerify:
                        new VerifyAnswerTask().execute(currentQuestion.getId(), 0);
                        event = "CheckQuestion_Verify";
                        break;
                    case R.id.btnQuestionDuplicate:
                        new VerifyAnswerTask().execute(currentQuestion.getId(), 2);
                        event = "CheckQuestion_Duplicate";
                        break;
                    case R.id.btnQuestionReject:
                        new VerifyAnswerTask().execute(currentQuestion.getId(), 1);
                        event = "CheckQuestion_Reject";
                        break;
                    case R.id.btnQuestionSkip:
                        new VerifyAnswerTask().execute(currentQuestion.getId(), 4);
                        event = "CheckQuestion_Skip";
                        break;
                    default:
                        return;
                }

                // The analytics event, named after the action, is logged only after a task has
                // started.
                com.flurry.android.FlurryAgent.logEvent(event);

            }
        };

        verifyButton.setOnClickListener(onClickListener);
        duplicateButton.setOnClickListener(onClickListener);
        rejectButton.setOnClickListener(onClickListener);
        skipButton.setOnClickListener(onClickListener);

    }

    // load current question
    private void loadCurrentQuestion() {

        // Does nothing while no question is loaded, for example after an empty fetch.
        if (currentQuestion == null) {
            return;
        }

        List<Integer> images = new ArrayList<Integer>();

        // load images
        if (currentQuestion.isSpecialType()) {

            // Only special questions need images. Bitmaps already available from ProfileImages are
            // attached to the question, and missing ids are queued for download.
            Bitmap b = ProfileImages.loadProfileImage(currentQuestion.getImageId(), false);

            if (b != null) {
                currentQuestion.setImage(b);
            } else {
                images.add(currentQuestion.getImageId());
            }

            b = ProfileImages.loadProfileImage(currentQuestion.getOriginalImageId(), false);

            if (b != null) {
                currentQuestion.setOriginalImage(b);
            } else {
                images.add(currentQuestion.getOriginalImageId());
            }

        }

        // When downloads are needed, ImageDownloadTask later shows the question and hides the
        // progress indicator; otherwise both happen right away.
        if (images.size() > 0) {
            new ImageDownloadTask().execute(images);
        } else {
            showQuestion();
            hideProgress();
        }

        // user can answer only after the answer delay
        canAnswer = false;
        // The lock restarts on every load and is lifted by a runnable posted to this thread's
        // looper after answerDelayMs, which is 5000 ms, or 10000 ms after the penalty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canAnswer = true;
            }
        }, answerDelayMs);

    }

    // show question
    private void showQuestion() {

        if (currentQuestion == null) {
            return;
        }

        // question count
        questionCountText.setText("سوال " + String.valueOf(getAnsweredCount() + 1) + " از " + String.valueOf(GameData.dailyQuestionLimit));

        // The bitmaps are read again from ProfileImages by id rather than from the question
        // object, so downloaded images are picked up too.
        if (currentQuestion.isSpecialType()) { // special question, contains images

            originalQuestionImage.setImageBitmap(ProfileImages.loadProfileImage(currentQuestion.getOriginalImageId(), false));
            questionImage.setImageBitmap(ProfileImages.loadProfileImage(currentQuestion.getImageId(), false));
            originalQuestionImage.setVisibility(View.VISIBLE);
            questionImage.setVisibility(View.VISIBLE);
            questionText.setVisibility(View.GONE);

        } else { // normal question

            questionText.setText(currentQuestion.getText());
            originalQuestionImage.setVisibility(View.GONE);
            questionImage.setVisibility(View.GONE);
            questionText.setVisibility(View.VISIBLE);

        }

        // question guide
        guideText.setText((currentQuestion.getHint().length() > 0) ? currentQuestion.getHint() : "-");

        // answers
        List<NamedCount> options = currentQuestion.getOptions();

        // The options list is read at indexes 0 to 3, so a question needs at least four options.
        answer1Button.setText(options.get(0).getName());
        answer2Button.setText(options.get(1).getName());
        answer3Button.setText(options.get(2).getName());
        answer4Button.setText(options.get(3).getName());

        // default background
        answer1Button.setBackgroundResource(R.drawable.bg_answer);
        answer2Button.setBackgroundResource(R.drawable.bg_answer);
        answer3Button.setBackgroundResource(R.drawable.bg_answer);
        answer4Button.setBackgroundResource(R.drawable.bg_answer);

        // The first option whose id equals the answer id is marked; if none matches, all four keep
        // the default background.
        if (options.get(0).getId() == currentQuestion.getAnswerId()) {
            answer1Button.setBackgroundResource(R.drawable.bg_answer_correct);
        } else if (options.get(1).getId() == currentQuestion.getAnswerId()) {
            answer2Button.setBackgroundResource(R.drawable.bg_answer_correct);
        } else if (options.get(2).getId() == currentQuestion.getAnswerId()) {
            answer3Button.setBackgroundResource(R.drawable.bg_answer_correct);
        } else if (options.get(3).getId() == currentQuestion.getAnswerId()) {
            answer4Button.setBackgroundResource(R.drawable.bg_answer_correct);
        }

        // show guide
        if (firstRun) {
            // The guide overlay appears once per activity instance, over the first question shown.
            findViewById(R.id.relativeGuide).setVisibility(View.VISIBLE);
            firstRun = false;
        }

    }

    // record answered
    private void recordAnswered() {

        // Without a current player there are no preferences, so nothing is recorded and
        // getAnsweredCount reports 0.
        if (securePrefs == null) {
            return;
        }

        // check daily questions
        String key = "CheckQuestions_" + MainActivity.todayKey();

        // The first record on a new day clears every stored key, including earlier days' counters
        // for all types, and then writes today's marker; later records on the same day skip this
        // step.
        if (!securePrefs.contains(key)) {
            securePrefs.edit().clear().apply(); // clear previous days keys
            securePrefs.edit().putBoolean(key, true).apply();
        }

        // The counter is per type and per day. For example, type 2 uses "CheckQuestions_2_" plus
        // todayKey, and a stored 3 becomes 4.
        key = "CheckQuestions_" + String.valueOf(questionType) + "_" + MainActivity.todayKey();

        // answered count
        int count = securePrefs.getInt(key, 0) + 1;

        securePrefs.edit().putInt(key, count).apply();

    }

    // get answered count
    private int getAnsweredCount() {

        // With no preferences the count is 0, so the daily limit check always passes.
        if (securePrefs == null) {
            return 0;
        }

        // Uses the same key format as recordAnswered; a missing key reads as 0.
        String key = "CheckQuestions_" + String.valueOf(questionType) + "_" + MainActivity.todayKey();

        return securePrefs.getInt(key, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkquestion);

        // question type
        questionType = getIntent().getIntExtra("questionType", 0);

        if (GameData.currentPlayer != null) {
            // The preferences file name includes the player id, so each player has separate
            // counters.
            securePrefs = new SecurePreferences(context, "YOUR_PREFS_PASSWORD", "checkquestionlimit" + GameData.currentPlayer.getId());
        }

        // The views must exist before any task callback or the limit dialog refers to them.
        setupViews();

        // check daily limits
        if (checkDailyLimit(true)) {

            showProgress();

            // Fetches one question per round trip; each verification fetches the next one.
            new LoadQuestionsTask().execute(questionType, 1);

        }

        // setup views
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

    }

    private class LoadQuestionsTask extends AsyncTask<Integer, Void, List<Question>> {

        @Override
        protected List<Question> doInBackground(Integer... params) {

            try {
                return fetchQuestions(params[0], params[1]);
            } catch (IOException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(List<Question> questions) {

            // A null result and an empty list both lead to the same alert, whose close button
            // finishes the activity.
            if (!(questions == null || questions.size() == 0)) {

                // Only the first question is used, which matches the count of 1 requested.
                currentQuestion = questions.get(0);

                loadCurrentQuestion();

            } else {

                currentQuestion = null;

                hideProgress();

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_alert);
                dialog.setCancelable(false);

                // apply font
                AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));

                TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
                txtMessage.setText("سوالی برای بررسی وجود ندارد!");

                ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.show();

            }

        }
    }

    private class VerifyAnswerTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {

            try {
                return submitVerification(params[0], params[1]);
            } catch (IOException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean counted) {

            // Only successful actions other than skip add to today's count.
            if (counted) {
                recordAnswered();
            }

            // The limit is checked again after recording. For example, with a limit of 20, the
            // 20th counted action finishes the activity with no alert; otherwise the progress
            // indicator stays up through the next fetch.
            if (checkDailyLimit(false)) {

                // fetch new question
                new LoadQuestionsTask().execute(questionType, 1);

            } else {

                hideProgress();

                // daily limit reached
                finish();

            }

        }

    }

    private class ImageDownloadTask extends AsyncTask<List<Integer>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Integer>... params) {

            try {
                // The ids are downloaded through a shared static helper; showQuestion then reads
                // the images back through ProfileImages.
                return TwoPlayerGameInfoFragment.downloadImages(params[0], false);
            } catch (IOException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean downloaded) {

            if (downloaded) { // success

                // update views
                showQuestion();

            } else {

                // On failure the question is not displayed, and only an alert is shown.
                AppUtils.showAlert(context, "مشکلی در دانلود تصاویر پیش آمد!");

            }

            // The progress indicator is hidden on both success and failure.
            hideProgress();

        }

    }

}
