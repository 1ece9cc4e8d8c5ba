/*
 * Provides the form for creating or editing a quiz question of five kinds: foreign and domestic
 * text questions, guess-the-player and guess-the-ball image questions, and transfer questions. The
 * type spinner shows and hides sections of the layout. The save handler checks and normalizes the
 * fields for the chosen type, shuffles text options, and starts QuestionSubmitTask. That task
 * uploads any images and posts a JSON record to the add or update endpoint. Bitmaps are shared
 * with ImageQuestionActivity through its static fields, and the question being edited comes from
 * QuestionAdapter.currentQuestion. For transfer questions, NamesLoadTask loads the name lists into
 * static arrays once and later selections reuse them.
 */
package ir.weldetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import ir.weldetor.adapters.QuestionAdapter;
import ir.weldetor.adapters.SpinnerAdapter;
import ir.weldetor.objects.Question;
import ir.weldetor.objects.QuestionType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewQuestionActivity extends BaseActivity {
    /**
     * Runs submitQuestion off the UI thread and turns its result code into UI actions: 1 means
     * saved, -1 means a duplicate transfer question, and -2 means any failure.
     */
    private class QuestionSubmitTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The argument order must match the execute call in the save handler: type value,
                // question text, four options, answer id, then hint.
                return submitQuestion(params[0], params[1], params[2], params[3],
                        params[4], params[5], params[6], params[7]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the activity returns RESULT_OK with an "edit" extra, so the caller can
            // tell an update from an add.
            if (result > 0) {
                hideProgress();
                setResult(Activity.RESULT_OK, getIntent().putExtra("edit", editMode));
                // The shared bitmaps are cleared so that a later new question does not start with
                // these images already set and pass the image check.
                ImageQuestionActivity.originalBitmap = null;
                ImageQuestionActivity.resultBitmap = null;
                finish();
            } else if (result < 0) {
                hideProgress();
                saveButton.setEnabled(true); //Enable resubmition since it was failed

                // -2 covers failed image uploads, a response that is not ok, and any exception. -1
                // is returned only for a duplicate transfer question.
                if (result == -2)
                    AppUtils.showAlert(context, "مشکلی در ذخیره سوال پیش آمد!");
                else if (result == -1)
                    AppUtils.showAlert(context, "سوال تکراری است!");
            }
        }
    }

    /**
     * Downloads a question's result image and original image when editing and either one is
     * missing locally. It is started from initViews with the list [imageId, originalImageId].
     */
    private class ImageLoadTask extends AsyncTask<List<Integer>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Integer>... params) {
            try {
                return TwoPlayerGameInfoFragment.downloadImages(params[0], false);
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(Boolean result) {

            if (result) {
                // The download call only reports success. The bitmaps are then read back from the
                // ProfileImages store and set on both the shared statics and editingQuestion, so
                // the image check in the save handler finds them.
                ImageQuestionActivity.resultBitmap = ProfileImages.loadProfileImage(editingQuestion.getImageId(), false);
                ImageQuestionActivity.originalBitmap = ProfileImages.loadProfileImage(editingQuestion.getOriginalImageId(), false);

                questionImageView.setImageBitmap(ImageQuestionActivity.resultBitmap);
                originalImageView.setImageBitmap(ImageQuestionActivity.originalBitmap);
                editingQuestion.setImage(ImageQuestionActivity.resultBitmap);
                editingQuestion.setOriginalImage(ImageQuestionActivity.originalBitmap);
            } else
                AppUtils.showAlert(context, "مشکلی در دانلود تصاویر پیش آمد!");

            // Progress is hidden on both outcomes, which pairs it with the showProgress call made
            // before this task starts.
            hideProgress();
        }
    }

    /**
     * Fetches the team, player and manager name lists for the transfer autocomplete fields. The
     * single integer argument becomes the path suffix in loadNames.
     */
    private class NamesLoadTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... args) {
            try {
                return loadNames(args[0]);
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(Boolean result) {
            // The null check is needed because loadNames returns null when the server result is
            // not ok, and this task returns null on IOException. Adapters are applied only on
            // true.
            if (result != null && result)
                applyNameAdapters();

            hideProgress();
        }
    }

    /**
     * Posts to items/getnames/{nameType} and sorts each returned entry into one of three id-keyed
     * maps by its name_type. Each map is then flattened into a static name array. Returns true on
     * an ok response, null when main_result is anything else, and false when parsing throws.
     */
    private Boolean loadNames(int nameType) throws IOException {
        try {
            String response = ApiClient.postWithToken("items/getnames/" + nameType, null);
            JSONObject responseJSON = new JSONObject(response);
            String mainResult = responseJSON.getString("main_result");

            // The comparison ignores case, so "OK", "Ok" and "ok" all pass.
            if (mainResult.toLowerCase().contentEquals("ok")) {
                JSONArray names = responseJSON.getJSONArray("main_message");
                // Fresh maps are created on every call, so a reload replaces earlier names instead
                // of merging with them. An id that repeats within one type keeps the last name,
                // because put overwrites.
                teamsById = new SparseArray<>();
                playersById = new SparseArray<>();
                managersById = new SparseArray<>();

                for (int i = 0; i < names.length(); i++) {
                    JSONObject name = names.getJSONObject(i);
                    int nameId = name.getInt("id");
                    int entryType = name.getInt("name_type");
                    String nameText = name.getString("name");
                    SparseArray<String> target = null;

                    // 0: team, 1: player, 2: manager
                    if (entryType == 0) target = teamsById;
                    else if (entryType == 1) target = playersById;
                    else if (entryType == 2) target = managersById;
                    else continue;

                    // Entries with any other name_type have already been skipped by the continue
                    // above, so target is never null here.
                    target.put(nameId, nameText);
                }

                // SparseArray keeps its keys in ascending order, so each array is ordered by id,
                // not by server order. For example, ids 7 then 3 produce the name for 3 first.
                teamNames = new String[teamsById.size()];

                for (int i = 0; i < teamsById.size(); i++) {
                    int key = teamsById.keyAt(i);
                    teamNames[i] = teamsById.get(key);
                }

                playerNames = new String[playersById.size()];

                for (int i = 0; i < playersById.size(); i++) {
                    int key = playersById.keyAt(i);
                    playerNames[i] = playersById.get(key);
                }

                managerNames = new String[managersById.size()];

                for (int i = 0; i < managersById.size(); i++) {
                    int key = managersById.keyAt(i);
                    managerNames[i] = managersById.get(key);
                }

                // The static arrays outlive this activity, so later transfer selections skip the
                // network load (see the check in onItemSelected).
                return true;
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    EditText questionEdit;
    EditText answer1Edit;
    EditText answer2Edit;
    EditText answer3Edit;
    EditText answer4Edit;
    EditText hintEdit;

    /**
     * Stays null until a type is chosen in the spinner or restored in edit mode. Visibility,
     * validation and image upload all branch on it.
     */
    QuestionType questionType;

    Spinner typeSpinner;
    Spinner answerSpinner;
    /**
     * Index 0 is a prompt entry, so spinner positions 1–4 map directly to option numbers 1–4 and
     * position 0 means no answer was picked.
     */
    List<String> numberedOptions;
    /**
     * Holds the labels A–D for new ball questions, but is replaced by the stored option names in
     * edit mode. The save handler takes positions 1–4 as the ball question's option texts.
     */
    List<String> letterOptions;

    ImageView questionImageView;
    ImageView originalImageView;
    ImageButton saveButton;

    /**
     * Set only when QuestionAdapter.currentQuestion is non-null. editMode then selects the update
     * endpoint and leaves coin_count out of the request.
     */
    Question editingQuestion;
    boolean editMode;

    /**
     * Filled by loadNames; keys are the server ids.
     */
    SparseArray<String> teamsById;
    SparseArray<String> playersById;
    SparseArray<String> managersById;

    AutoCompleteTextView playerAutoComplete;
    AutoCompleteTextView managerAutoComplete;
    AutoCompleteTextView team1AutoComplete;
    AutoCompleteTextView team2AutoComplete;
    AutoCompleteTextView team3AutoComplete;
    AutoCompleteTextView team4AutoComplete;

    /**
     * Used to recognise the ImageQuestionActivity result in onActivityResult.
     */
    private int imagePickRequestCode = 170;

    /**
     * Static and shared by all instances; null until the first successful name load.
     */
    public static String[] teamNames;
    public static String[] playerNames;
    public static String[] managerNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newquestion);
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        // Views and option lists must exist before the listeners below read them.
        initViews();

        saveButton = (ImageButton) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The values are trimmed and newlines become spaces, so each field is sent as a
                // single line.
                String question = questionEdit.getText().toString().trim();
                String answer1 = answer1Edit.getText().toString().trim();
                String answer2 = answer2Edit.getText().toString().trim();
                String answer3 = answer3Edit.getText().toString().trim();
                String answer4 = answer4Edit.getText().toString().trim();
                String hint = hintEdit.getText().toString().trim();

                question = question.replace("\n", " ");
                answer1 = answer1.replace("\n", " ");
                answer2 = answer2.replace("\n", " ");
                answer3 = answer3.replace("\n", " ");
                answer4 = answer4.replace("\n", " ");
                hint = hint.replace("\n", " ");

                // Image types get fixed question text. Ball questions take their options from
                // letterOptions 1–4 (A–D when new, the stored names when editing) because their
                // answer rows are hidden.
                if (questionType == QuestionType.GuessThePlayer || questionType == QuestionType.Transfer) {
                    question = "این کیه؟";
                } else if (questionType == QuestionType.GuessTheBall) {
                    question = "توپ کدومه؟";
                    answer1 = letterOptions.get(1);
                    answer2 = letterOptions.get(2);
                    answer3 = letterOptions.get(3);
                    answer4 = letterOptions.get(4);
                }

                // This is the answer spinner position; 0 is the prompt entry.
                int answerId = answerSpinner.getSelectedItemPosition();

                // Checks run in this order: type, text, images, options, hint, answer. The first
                // failure shows an alert and returns, leaving the save button enabled.
                if (questionType == null) {
                    AppUtils.showAlert(context, "نوع سوال را انتخاب کنید");
                    return;
                }

                // Only text types need typed text, since the other types overwrite it above or
                // below.
                if (question.isEmpty() && (questionType == QuestionType.Domestic || questionType == QuestionType.Foreign)) {
                    AppUtils.showAlert(context, "متن سوال را وارد کنید");
                    return;
                }

                if ((questionType == QuestionType.GuessThePlayer || questionType == QuestionType.GuessTheBall) &&
                        (ImageQuestionActivity.originalBitmap == null || ImageQuestionActivity.resultBitmap == null)){
                    AppUtils.showAlert(context, "تصاویر را درست کنید");
                    return;
                }

                // Transfer is skipped here because its options come from the team fields, which
                // are checked later.
                if ((answer1.isEmpty() || answer2.isEmpty() || answer3.isEmpty() || answer4.isEmpty()) && questionType != QuestionType.Transfer) {
                    AppUtils.showAlert(context, "همه گزینه ها را وارد کنید");
                    return;
                }

                // Ball and transfer questions have no hint field; transfer gets its hint set
                // later.
                if (hint.isEmpty() && questionType != QuestionType.GuessTheBall && questionType != QuestionType.Transfer) {
                    AppUtils.showAlert(context, "متن راهنمایی را وارد کنید");
                    return;
                }

                if (answerId == 0 && questionType != QuestionType.Transfer) {
                    AppUtils.showAlert(context, "گزینه درست را انتخاب کنید");
                    return;
                }

                // When offline, the handler stops before disabling the button or submitting.
                if (!AppUtils.isOnline(context))
                    return;

                // Maps the chosen position through the labels set by the image editor to an index
                // in letterOptions. For example, position 2 with choiceLabels[1] = "C" gives
                // indexOf("C") = 3.
                if (questionType == QuestionType.GuessTheBall) {
                    String label = ImageQuestionActivity.choiceLabels[answerId - 1];
                    answerId = letterOptions.indexOf(label);
                } else if (questionType == QuestionType.Transfer) {
                    // For transfer, the question text is the player or manager name, chosen by the
                    // radio button. The hint is the role word, and the fourth team may stay empty.
                    RadioButton playerRadioButton = (RadioButton) findViewById(R.id.radioPlayer);
                    String playerText = "بازیکن";

                    if (playerRadioButton.isChecked()) {
                        question = playerAutoComplete.getText().toString().trim();
                    } else {
                        question = managerAutoComplete.getText().toString().trim();
                        playerText = "مربی";
                    }

                    answer1 = team1AutoComplete.getText().toString().trim();
                    answer2 = team2AutoComplete.getText().toString().trim();
                    answer3 = team3AutoComplete.getText().toString().trim();
                    answer4 = team4AutoComplete.getText().toString().trim();

                    question = question.replace("\n", " ");
                    answer1 = answer1.replace("\n", " ");
                    answer2 = answer2.replace("\n", " ");
                    answer3 = answer3.replace("\n", " ");
                    answer4 = answer4.replace("\n", " ");
                    // The role word stored as the hint is read back in initViews to restore the
                    // radio button when editing.
                    hint = playerText.replace("\n", " ");

                    if (question.isEmpty()) {
                        AppUtils.showAlert(context, "نام بازیکن یا مربی را وارد کنید");
                        return;
                    } else if (question.replace(" ", "").replace("\u200C", "").length() > 20) {
                        AppUtils.showAlert(context, "نام بازیکن یا مربی حداکثر 20 کاراکتر می\u200cتواند باشد");
                        return;
                    } else if (question.split(" ").length > 2) {
                        AppUtils.showAlert(context, "نام بازیکن یا مربی حداکثر شامل \u06f2 قسمت می\u200cتواند باشد");
                        return;
                    } else if (question.split(" ")[0].replace("\u200C", "").length() > 10 ||
                            (question.split(" ").length == 2 && question.split(" ")[1].replace("\u200C", "").length() > 10)) {
                        AppUtils.showAlert(context, "هر قسمت از نام بازیکن یا مربی حداکثر 10 کاراکتر می\u200cتواند باشد");
                        return;
                    } else if (answer1.isEmpty() || answer2.isEmpty() || answer3.isEmpty()) {
                        AppUtils.showAlert(context, "حداقل باید سه تیم برای بازیکن یا مربی مورد نظر وارد کنید");
                        return;
                    } else {
                        // The correct answer is always option 1 and the team order is kept, so
                        // transfer options are never shuffled.
                        answerId = 1;
                    }
                } else {
                    // Text and player questions pass the hint through sanitizeHint, which may
                    // return an empty string; that value is sent as is.
                    hint = sanitizeHint(hint);

                    // If the hint or any option contains one of these words, the empty branch
                    // skips the shuffle and the options keep their entered order.
                    if (hint.contains("گزینه") || hint.contains("مورد") || hint.contains("موارد") || answer1.contains("گزینه") || answer1.contains("مورد") ||
                            answer2.contains("گزینه") || answer2.contains("مورد") || answer3.contains("گزینه") || answer3.contains("مورد") ||
                            answer4.contains("گزینه") || answer4.contains("مورد")) {
                    } else {
                        String answerText = "";

                        // The correct option's text is captured so its new position can be found
                        // after shuffling.
                        if (answerId == 1)
                            answerText = answer1;
                        else if (answerId == 2)
                            answerText = answer2;
                        else if (answerId == 3)
                            answerText = answer3;
                        else if (answerId == 4)
                            answerText = answer4;

                        // Shuffle the options and follow the correct one to its new position
                        Random r = new Random();
                        List<String> remaining = new ArrayList<String>();
                        remaining.add(answer1);
                        remaining.add(answer2);
                        remaining.add(answer3);
                        remaining.add(answer4);
                        List<String> shuffledList = new ArrayList<String>();

                        // Draws without replacement: each step takes a random element from
                        // remaining and records its position when the text matches. For example,
                        // with remaining [w,x,y,z] and answer y, drawing index 2 first puts y at
                        // position 1, so answerId becomes 1. When several options have the same
                        // text, the last one drawn sets answerId.
                        for (int i = 1; i <= 4; i++) {
                            int n = r.nextInt(remaining.size());
                            shuffledList.add(remaining.get(n));
                            if (remaining.get(n).contentEquals(answerText))
                                answerId = i;
                            remaining.remove(n);
                        }

                        answer1 = shuffledList.get(0);
                        answer2 = shuffledList.get(1);
                        answer3 = shuffledList.get(2);
                        answer4 = shuffledList.get(3);
                    }
                }

                saveButton.setEnabled(false); //Disable button to avoid multiple clicks
                showProgress();
                // Every value is sent as a string; the type is sent as its numeric value.
                new QuestionSubmitTask().execute(questionType.getValue() + "", question, answer1, answer2, answer3, answer4, answerId + "", hint);
            }
        });

        ImageButton cancelButton = (ImageButton) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishes without setting a result, so the caller receives the default
                // RESULT_CANCELED.
                finish();
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The positions follow the item order built in initViews; position 0 is the prompt
                // entry and clears the type.
                int selected = typeSpinner.getSelectedItemPosition();

                switch (selected) {
                    case 1:
                        questionType = QuestionType.Foreign;
                        break;
                    case 2:
                        questionType = QuestionType.Domestic;
                        break;
                    case 3:
                        questionType = QuestionType.GuessThePlayer;
                        break;
                    case 4:
                        questionType = QuestionType.GuessTheBall;
                        break;
                    case 5:
                        questionType = QuestionType.Transfer;
                        break;
                    default:
                        questionType = null;
                }

                // There are three layouts: image types show linearImage, transfer shows
                // linearTransfer without the answer spinner, and text types show linearText.
                if (questionType == QuestionType.GuessThePlayer || questionType == QuestionType.GuessTheBall) {
                    findViewById(R.id.linearText).setVisibility(View.GONE);
                    findViewById(R.id.linearTransfer).setVisibility(View.GONE);
                    findViewById(R.id.linearImage).setVisibility(View.VISIBLE);
                    answerSpinner.setVisibility(View.VISIBLE);
                } else {
                    if (questionType == QuestionType.Transfer) {
                        findViewById(R.id.linearText).setVisibility(View.GONE);
                        findViewById(R.id.linearTransfer).setVisibility(View.VISIBLE);
                        answerSpinner.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.linearText).setVisibility(View.VISIBLE);
                        findViewById(R.id.linearTransfer).setVisibility(View.GONE);
                        answerSpinner.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.linearImage).setVisibility(View.GONE);
                }

                // Ball questions hide the hint and all four answer rows and switch the answer
                // spinner to the letter list. Text and player types use the numbered list.
                if (questionType == QuestionType.GuessTheBall) {
                    findViewById(R.id.linearHint).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer1).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer2).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer3).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer4).setVisibility(View.GONE);

                    answerSpinner.setAdapter(new SpinnerAdapter(context, letterOptions.toArray(new String[0])));

                    // In edit mode the stored answer is selected again once the adapter has been
                    // replaced.
                    if (editMode)
                        answerSpinner.setSelection(editingQuestion.getAnswerId());
                } else if (questionType == QuestionType.Transfer) {
                    findViewById(R.id.linearHint).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer1).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer2).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer3).setVisibility(View.GONE);
                    findViewById(R.id.linearAnswer4).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.linearHint).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearAnswer1).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearAnswer2).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearAnswer3).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearAnswer4).setVisibility(View.VISIBLE);

                    answerSpinner.setAdapter(new SpinnerAdapter(context, numberedOptions.toArray(new String[0])));

                    if (editMode)
                        answerSpinner.setSelection(editingQuestion.getAnswerId());
                }

                // Names are fetched only while any of the static arrays is still null; otherwise
                // the adapters are applied right away.
                if (questionType == QuestionType.Transfer && (teamNames == null || playerNames == null || managerNames == null)) {
                    showProgress();
                    new NamesLoadTask().execute(0);
                }
                else if (questionType == QuestionType.Transfer)
                    applyNameAdapters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ImageButton selectImageButton = (ImageButton) findViewById(R.id.btnSelectImage);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            // The image editor gets the edit flag and the type. Its bitmaps come back through
            // ImageQuestionActivity's static fields, not through the result intent.
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageQuestionActivity.class);
                intent.putExtra("Edit", editMode);
                intent.putExtra("Type", questionType);
                startActivityForResult(intent, imagePickRequestCode);
            }
        });
    }

    private void initViews() {
        // The header height is screen width divided by 7.94, cut to an int; for example, a width
        // of 1080 gives 136.
        int height = (int) (screenWidth / 7.94);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.relativeHeader);
        headerLayout.getLayoutParams().height = height;

        questionEdit = (EditText) findViewById(R.id.editText);
        answer1Edit = (EditText) findViewById(R.id.editAnswer1);
        answer2Edit = (EditText) findViewById(R.id.editAnswer2);
        answer3Edit = (EditText) findViewById(R.id.editAnswer3);
        answer4Edit = (EditText) findViewById(R.id.editAnswer4);
        hintEdit = (EditText) findViewById(R.id.editHint);

        questionEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        questionEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        hintEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        hintEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        // The item order sets spinner positions 1 foreign, 2 domestic, 3 player, 4 ball and 5
        // transfer. Both onItemSelected and the edit-mode mapping rely on this order.
        List<String> items = new ArrayList<String>();
        items.add("نوع سوال");
        items.add("سوال خارجی (8 سکه)");
        items.add("سوال داخلی (8 سکه)");
        items.add("حدس بازیکن (12 سکه)");
        items.add("حدس توپ (12 سکه)");
        items.add("نقل و انتقال (12 سکه)");
        typeSpinner.setAdapter(new SpinnerAdapter(context, items.toArray(new String[0])));

        answerSpinner = (Spinner) findViewById(R.id.spinnerAnswer);

        numberedOptions = new ArrayList<String>();
        numberedOptions.add("گزینه صحیح");
        numberedOptions.add("1");
        numberedOptions.add("2");
        numberedOptions.add("3");
        numberedOptions.add("4");

        letterOptions = new ArrayList<String>();
        letterOptions.add("گزینه صحیح");
        letterOptions.add("A");
        letterOptions.add("B");
        letterOptions.add("C");
        letterOptions.add("D");

        // The numbered list is the default until a type is chosen.
        answerSpinner.setAdapter(new SpinnerAdapter(context, numberedOptions.toArray(new String[0])));

        questionImageView = (ImageView) findViewById(R.id.imgQuestion);
        originalImageView = (ImageView) findViewById(R.id.imgQuestionOriginal);
        playerAutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtPlayer);
        managerAutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtManager);
        team1AutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtTeam1);
        team2AutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtTeam2);
        team3AutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtTeam3);
        team4AutoComplete = (AutoCompleteTextView) findViewById(R.id.autotxtTeam4);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Switches which name field is visible. The save handler decides the role from
        // radioPlayer's checked state.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radioPlayer:
                        playerAutoComplete.setVisibility(View.VISIBLE);
                        managerAutoComplete.setVisibility(View.GONE);
                        break;
                    case R.id.radioManager:
                        playerAutoComplete.setVisibility(View.GONE);
                        managerAutoComplete.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Edit mode depends only on whether QuestionAdapter.currentQuestion is set when the
        // activity starts.
        if (QuestionAdapter.currentQuestion != null) {
            editingQuestion = QuestionAdapter.currentQuestion;
            editMode = true;

            // Rebuilt from the stored option names so that an edited ball question resubmits the
            // same four texts.
            letterOptions = new ArrayList<String>();
            letterOptions.add("گزینه صحیح");
            letterOptions.add(editingQuestion.getOptions().get(0).getName());
            letterOptions.add(editingQuestion.getOptions().get(1).getName());
            letterOptions.add(editingQuestion.getOptions().get(2).getName());
            letterOptions.add(editingQuestion.getOptions().get(3).getName());

            questionEdit.setText(editingQuestion.getText());
            answer1Edit.setText(editingQuestion.getOptions().get(0).getName());
            answer2Edit.setText(editingQuestion.getOptions().get(1).getName());
            answer3Edit.setText(editingQuestion.getOptions().get(2).getName());
            answer4Edit.setText(editingQuestion.getOptions().get(3).getName());
            hintEdit.setText(editingQuestion.getHint());

            // The server type codes differ from spinner positions: 1 domestic→2, 2 ball→4, 3
            // player→3, 4 foreign→1, 5 transfer→5. Any other code leaves questionType null.
            switch (editingQuestion.getQuestionType()) {
                case 1:
                    questionType = QuestionType.Domestic;
                    typeSpinner.setSelection(2);
                    break;
                case 2:
                    questionType = QuestionType.GuessTheBall;
                    typeSpinner.setSelection(4);
                    break;
                case 3:
                    questionType = QuestionType.GuessThePlayer;
                    typeSpinner.setSelection(3);
                    break;
                case 4:
                    questionType = QuestionType.Foreign;
                    typeSpinner.setSelection(1);
                    break;
                case 5:
                    questionType = QuestionType.Transfer;
                    typeSpinner.setSelection(5);
            }

            // The stored answer id is used directly as the spinner position, because position n is
            // option n.
            answerSpinner.setSelection(editingQuestion.getAnswerId());

            // Image questions first try the locally stored bitmaps and start a download only when
            // either one is missing.
            if (questionType == QuestionType.GuessThePlayer || questionType == QuestionType.GuessTheBall) {
                ImageQuestionActivity.resultBitmap = ProfileImages.loadProfileImage(editingQuestion.getImageId(), false);
                ImageQuestionActivity.originalBitmap = ProfileImages.loadProfileImage(editingQuestion.getOriginalImageId(), false);
                // Until the editor is reopened, the stored image is the answer image and its labels keep their order.
                ImageQuestionActivity.answerBitmap = null;
                // The labels equal letterOptions 1–4, so the mapping in the save handler is
                // identity: position k finds its own name at index k.
                ImageQuestionActivity.choiceLabels = letterOptions.subList(1, 5).toArray(new String[0]);

                if (ImageQuestionActivity.resultBitmap == null || ImageQuestionActivity.originalBitmap == null) {
                    List<Integer> imageIds = new ArrayList<Integer>();
                    imageIds.add(editingQuestion.getImageId());
                    imageIds.add(editingQuestion.getOriginalImageId());

                    showProgress();
                    new ImageLoadTask().execute(imageIds);
                } else {
                    questionImageView.setImageBitmap(ImageQuestionActivity.resultBitmap);
                    originalImageView.setImageBitmap(ImageQuestionActivity.originalBitmap);
                    // Image questions have no transfer fields to restore.
                    return;
                }
            }

            if (questionType != QuestionType.Transfer)
                return;

            // The role is recovered from the hint word that the save handler wrote for transfer
            // questions.
            if (editingQuestion.getHint().contentEquals("بازیکن")) {
                RadioButton playerRadioButton = (RadioButton) findViewById(R.id.radioPlayer);
                playerRadioButton.setChecked(true);
                playerAutoComplete.setText(editingQuestion.getText());
            }
            else if (editingQuestion.getHint().contentEquals("مربی")) {
                RadioButton managerRadioButton = (RadioButton) findViewById(R.id.radioManager);
                managerRadioButton.setChecked(true);
                managerAutoComplete.setText(editingQuestion.getText());
            }

            team1AutoComplete.setText(editingQuestion.getOptions().get(0).getName());
            team2AutoComplete.setText(editingQuestion.getOptions().get(1).getName());
            team3AutoComplete.setText(editingQuestion.getOptions().get(2).getName());
            team4AutoComplete.setText(editingQuestion.getOptions().get(3).getName());
        } else {
            // A new question starts with no shared bitmaps, so leftovers from an earlier session
            // cannot satisfy the image check.
            ImageQuestionActivity.resultBitmap = null;
            ImageQuestionActivity.originalBitmap = null;
        }
    }

    /**
     * Does nothing until all three arrays are loaded. The four team fields share one adapter.
     */
    private void applyNameAdapters() {
        if (teamNames == null || playerNames == null || managerNames == null)
            return;

        SpinnerAdapter teamAdapter = new SpinnerAdapter(context, teamNames);

        team1AutoComplete.setAdapter(teamAdapter);
        team2AutoComplete.setAdapter(teamAdapter);
        team3AutoComplete.setAdapter(teamAdapter);
        team4AutoComplete.setAdapter(teamAdapter);

        SpinnerAdapter playerAdapter = new SpinnerAdapter(context, playerNames);

        playerAutoComplete.setAdapter(playerAdapter);

        SpinnerAdapter managerAdapter = new SpinnerAdapter(context, managerNames);

        managerAutoComplete.setAdapter(managerAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the image editor refreshes the previews, which are read from the
        // shared statics.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == imagePickRequestCode) {
            questionImageView.setImageBitmap(ImageQuestionActivity.resultBitmap);
            originalImageView.setImageBitmap(ImageQuestionActivity.originalBitmap);
        }
    }

    /**
     * Sends one bitmap as a multipart POST and returns the server's image id, or 0 on any failure.
     * With profileImage set it uses PNG at quality 100 and the profile endpoint; otherwise JPEG at
     * quality 80. On success the bitmap is stored locally under the returned id.
     */
    public static Integer uploadImage(Bitmap image, boolean profileImage) {
        try {
            String filename = "bitmap.jpg";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            // The request carries two credentials: a bearer token from createToken and the stored
            // token in a separate header.
            String token = ApiClient.createToken(null);

            if (profileImage)
                filename = "bitmap.png";

            URL url = new URL(GameData.baseUrl + "image/uploadimage/");

            if (profileImage)
                url = new URL(GameData.baseUrl + "image/uploaduserprofileimage/");

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);

            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            con.addRequestProperty("Authorization", "Bearer " + token);
            con.addRequestProperty("token", CredentialStore.getToken());

            DataOutputStream request = new DataOutputStream(con.getOutputStream());

            // The body is the boundary line, a disposition header naming the file, a blank line,
            // the image bytes, CRLF, then the closing boundary with its trailing dashes.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; filename=\"" + filename + "\"" + lineEnd);
            request.writeBytes(lineEnd);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (profileImage) //Use PNG for profile images
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            else
                image.compress(Bitmap.CompressFormat.JPEG, 80, stream);

            request.write(stream.toByteArray());
            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            request.flush();
            request.close();

            InputStream responseStream =
                    new BufferedInputStream(con.getInputStream());

            BufferedReader responseStreamReader =
                    new BufferedReader(new InputStreamReader(responseStream));

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();

            // readLine strips line endings, so each line gets "\n" appended before decryption.
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            responseStreamReader.close();

            String response = stringBuilder.toString();
            // The response body is Base64 AES data and must be decrypted before it can be parsed
            // as JSON.
            response = AesDecryptor.decryptBase64(response, "RESPONSE_KEY_PLACEHOLDER");
            responseStream.close();
            con.disconnect();

            JSONObject responseJSON = new JSONObject(response);
            String mainResult = responseJSON.getString("main_result");

            if (mainResult.toLowerCase().contentEquals("ok")) {
                JSONObject json = responseJSON.getJSONObject("main_message");
                String imageId = json.getString("image_id");
                int intId = Integer.parseInt(imageId);
                // Storing under the returned id lets loadProfileImage(id) find the image later
                // without a download.
                ProfileImages.saveProfileImage(intId, image, profileImage);

                return intId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * For image types, uploads the original bitmap and the displayed or answer bitmap first, then
     * builds question_info and posts it to the add or update endpoint. Returns 1 on success, -1
     * for a duplicate transfer, and -2 on upload failure, a response that is not ok, or any
     * exception.
     */
    private Integer submitQuestion(String type, String question, String answer1, String answer2,
                                   String answer3, String answer4, String answerId, String hint) throws IOException {
        try {
            int imageId = 0;
            int originalImageId = 0;
            if (questionType == QuestionType.GuessThePlayer || questionType == QuestionType.GuessTheBall) {
                originalImageId = NewQuestionActivity.uploadImage(ImageQuestionActivity.originalBitmap, false);

                // For ball questions a non-null answerBitmap is uploaded instead of resultBitmap.
                // initViews clears it in edit mode, so the stored image is sent again unless the
                // editor sets it.
                if (questionType == QuestionType.GuessTheBall && ImageQuestionActivity.answerBitmap != null)
                    imageId = NewQuestionActivity.uploadImage(ImageQuestionActivity.answerBitmap, false);
                else
                    imageId = NewQuestionActivity.uploadImage(ImageQuestionActivity.resultBitmap, false);

                // A 0 from either upload stops the submit before anything is posted.
                if (originalImageId == 0 || imageId == 0)
                    return -2;
            }

            JSONObject questionInfo = new JSONObject();
            questionInfo.put("question_type", type);
            questionInfo.put("text", question);

            // Image ids are added only when positive, so text and transfer questions carry none.
            if (imageId > 0)
                questionInfo.put("image_id", imageId);

            if (originalImageId > 0)
                questionInfo.put("original_image_id", originalImageId);

            questionInfo.put("option1", answer1);
            questionInfo.put("option2", answer2);
            questionInfo.put("option3", answer3);
            questionInfo.put("option4", answer4);
            questionInfo.put("answer_id", answerId);
            questionInfo.put("hint", hint);
            // Every submission, updates included, is marked as unverified.
            questionInfo.put("is_verified", "0");

            // coin_count is sent only when adding, with the amount for each type taken from
            // GameData.
            if (!editMode) {
                if (questionType == QuestionType.Foreign) {
                    questionInfo.put("coin_count", GameData.foreignQuestionCoins);
                } else if (questionType == QuestionType.Domestic) {
                    questionInfo.put("coin_count", GameData.domesticQuestionCoins);
                } else if (questionType == QuestionType.GuessThePlayer) {
                    questionInfo.put("coin_count", GameData.guessThePlayerQuestionCoins);
                } else if (questionType == QuestionType.GuessTheBall) {
                    questionInfo.put("coin_count", GameData.guessTheBallQuestionCoins);
                } else if (questionType == QuestionType.Transfer) {
                    questionInfo.put("coin_count", GameData.transferQuestionCoins);
                }
            }

            JSONObject parameters = new JSONObject();
            parameters.put("question_info", questionInfo);
            String methodName = "question/add/";

            // An update posts to a path that ends with the edited question's id.
            if (editMode)
                methodName = "question/update/" + editingQuestion.getId();

            String response = ApiClient.postWithToken(methodName, parameters.toString());
            JSONObject responseJSON = new JSONObject(response);
            String mainResult = responseJSON.getString("main_result");

            if (mainResult.toLowerCase().contentEquals("ok")) {
                String mainMessage = responseJSON.getString("main_message");

                // A "duplicate" message counts only for transfer questions; other types return 1
                // even with that message.
                if (Integer.parseInt(type) == QuestionType.Transfer.getValue() && mainMessage.contentEquals("duplicate"))
                    return -1;

                return 1;
            }
        } catch (Exception e) {
            return -2;
        }

        return -2;
    }

    /**
     * Returns an empty string for low-content hints and the hint unchanged otherwise. Low-content
     * means empty, at most two characters, made only of '.', '?' and '؟', one character repeated,
     * or matching the filler list. For example, "ab", "?.؟" and "aaaa" all become "".
     */
    private String sanitizeHint(String hint) {
        if (hint == null || hint.length() == 0)
            return "";

        if (hint.length() <= 2)
            return "";

        boolean allPunctuation = true;

        for (int i = 0; i < hint.length(); i++) {
            // Any character other than these three ends the loop, so "?a" counts as real text.
            if (hint.charAt(i) != '.' && hint.charAt(i) != '?' && hint.charAt(i) != '؟') {
                allPunctuation = false;
                break;
            }
        }

        if (allPunctuation)
            return "";

        boolean allEqual = true;
        char first = hint.charAt(0);

        // Compares every character with the first one, so "---" is rejected while "-+-" passes on
        // to the word checks.
        for (int i = 0; i < hint.length(); i++) {
            if (hint.charAt(i) != first) {
                allEqual = false;
                break;
            }
        }

        if (allEqual)
            return "";

        // contentEquals needs the whole hint to match exactly, while contains matches anywhere, so
        // a longer hint holding one of the contains phrases is also blanked.
        if (hint.contentEquals("ندارد") || hint.contains("راهنمایی") || hint.contains("فکر کن") || //"there is no hint" etc
                hint.contentEquals("حدس") || hint.contentEquals("بازیکن") || hint.contentEquals("هیچی") || hint.contentEquals("این کیه") || //"who is this type of hints"
                hint.contentEquals("این کیه؟") || hint.contentEquals("این عکس کیه") || hint.contentEquals("این عکس کیه؟") || hint.contentEquals("نمیدونم") || hint.contentEquals("نمیدانم") ||
                hint.contentEquals("کدوم بازیکن است") || hint.contains("این کیست") || hint.contains("این بازیکن کیست") || hint.contains("بازیکن مدنظر کیست") || hint.contains("این شخص کیست") ||
                hint.contentEquals("سلام") || hint.contentEquals("ندارم") || hint.contentEquals("نداریم") ||
                hint.contains("سوال خارجی") || //"foreign question" hints
                hint.contentEquals("درست") || hint.contains("سعی کنید") || hint.contentEquals("آسان") || hint.contentEquals("خیلی اسان") ||
                hint.contentEquals("آسون") || hint.contentEquals("خیلی اسون") || hint.contentEquals("خیلی آسان") ||
                hint.contentEquals("خیلی آسون") || hint.contentEquals("آسونه") || hint.contentEquals("اسونه") || hint.contentEquals("راحته") || hint.contentEquals("خیلی راحته") || //all the "easy question" hints
                hint.contains(" طراح سوال") //junk
        )
            return "";

        return hint;
    }
}
