/*
 * Runs one turn of a quiz game on Android. It loads the current game's questions, either those
 * whose type code equals the round or, in league mode, rounds 1 to 4 in that order, and shows them
 * one at a time with a countdown. Each answer is scored, and at the end all answers, spent coins
 * and reports are posted to the server. Progress is written to the player's preference store as
 * play goes: the question index, each answer, spent coins and league time. That lets loadQuestions
 * resume an interrupted turn and replay earlier results. Transfer-type questions use a letter-tile
 * spelling board built by setupLevel5Word.
 */
package ir.weldetor;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.client.ads.EventType;
import com.client.ads.EventLogger;
import com.eralp.circleprogressview.CircleProgressView;

import ir.talriza.client.Adad;
import ir.talriza.client.Banner;
import ir.weldetor.objects.Answer;
import ir.weldetor.objects.Game;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameInfoGeneralInfo;
import ir.weldetor.objects.GameMode;
import ir.weldetor.objects.NamedCount;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.Question;
import ir.weldetor.objects.QuestionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The four answer buttons use this activity's own onClick, while every other control gets an
 * anonymous listener. onCreate must call setupViews before loadQuestions, because loadQuestions
 * relies on the league flag, the answer buttons, the state images and the hint prices that
 * setupViews sets.
 */
public class GameActivity extends BaseActivity implements View.OnClickListener {
    Game currentGame;
    /**
     * Position in questions of the question on screen. After the last answer, the next button
     * keeps incrementing it past the end, and that is what sends the turn off for submission.
     */
    int currentQuestionIndex;
    TextView txtCoins;
    /**
     * Coins left to spend in this turn: the player's balance minus usedCoins. Every paid hint
     * lowers it by the hint's price.
     */
    int coins;
    /**
     * Coins spent on hints that the server has not yet been told about. It is saved after each
     * hint so a restarted turn still deducts them, and it is cleared only after a successful
     * submit.
     */
    int usedCoins;
    ImageButton btnShowImage;
    ImageButton btnNextQuestion;
    LinearLayout linearReport;
    ImageButton btnReportLike;
    ImageButton btnReportDislike;
    ImageButton btnReportWrong;
    List<Question> questions;
    /**
     * Holds one entry per scored question, in the same order as questions, and sendAnswers reads
     * it by the same index. The value -1 marks a timeout or a question left without a saved
     * answer.
     */
    List<Integer> answerIds;
    /**
     * Maps a question id to the report string set by the like, dislike and wrong buttons. A later
     * report for the same question replaces the earlier one.
     */
    SparseArray questionReports;

    List<Button> answerButtons;
    List<ImageView> answerStateImages;
    ImageButton btnHintGuide;
    ImageButton btnHintPercent;
    ImageButton btnHintRemove;
    ImageButton btnHintTime;
    CircleProgressView progressCircle;
    TextView txtSeconds;
    /**
     * Seconds counted by the countdown for the current question. On each answer they are also
     * added to the league time.
     */
    int elapsedSeconds;
    /**
     * Current time limit for the question. showQuestion resets it to defaultSeconds, and each time
     * hint adds defaultSeconds on top.
     */
    int maxSeconds = 12;
    int defaultSeconds = 12;
    /**
     * Null whenever no countdown runs. The UI-thread tick checks it so that ticks arriving after
     * cancellation are dropped.
     */
    Timer countdownTimer;
    TextView txtHintGuide;
    TextView txtHintPercent;
    TextView txtHintRemove;
    TextView txtHintTime;
    RelativeLayout relativeHintGuide;
    RelativeLayout relativeHintPercent;
    RelativeLayout relativeHintRemove;
    RelativeLayout relativeHintTime;
    int guideCost;
    int percentCost;
    int removeCost;
    int timeCost;
    TextView percentText1;
    TextView percentText2;
    TextView percentText3;
    TextView percentText4;
    /**
     * Set once the guide hint has been paid for on the current question. Pressing the hint again
     * then shows it without another charge; showQuestion resets the flag.
     */
    boolean guideHintUsed;

    com.securepreferences.SecurePreferences securePrefs;

    boolean adsEnabled = false;
    RelativeLayout adContainer;

    // LEVEL 5 DATA
    int imageHintCost = 5;
    /**
     * Price of revealing the full answer text after a partial or failed attempt at a Transfer
     * question.
     */
    int answerCost = 20;
    /**
     * Replaced by GameData.levelFiveSeconds each time showQuestion shows a Transfer question.
     */
    int level5Seconds = 40;
    int level5GuideCost;
    int level5ShowCost;
    int level5RemoveCost;
    int level5TimeCost;

    /**
     * Set by loadQuestions when every question was already answered before a restart. showQuestion
     * then returns before starting a countdown.
     */
    boolean allQuestionsDone;
    TextView questionCountText;
    /**
     * Used in league mode only: the total seconds spent over all answered questions. It is
     * restored from storage on resume and sent to the server as answer_time_second.
     */
    int answerTimeSeconds;
    boolean isLeagueMode;
    /**
     * Used in league mode only: the M in the question-count label. setupViews computes it.
     */
    int totalQuestionCount;
    int level5SetupCount;

    /**
     * Stores which question is on screen. Outside league mode the key carries the round, so game
     * 42 in round 3 uses game_42_3; in league mode a single key, game_42, covers the whole run.
     */
    private void saveQuestionIndex(int gameId, int round, int index) {
        (!isLeagueMode
                ? securePrefs.edit().putInt("game_" + String.valueOf(gameId) + "_" + String.valueOf(round), index)
                : securePrefs.edit().putInt("game_" + String.valueOf(gameId), index)).commit();
    }

    /**
     * Returns -1 when nothing is saved. loadQuestions reads -1 as a fresh start at question 0.
     */
    private int getSavedQuestionIndex(int gameId, int round) {
        return !isLeagueMode
                ? securePrefs.getInt("game_" + String.valueOf(gameId) + "_" + String.valueOf(round), -1)
                : securePrefs.getInt("game_" + String.valueOf(gameId), -1);
    }

    /**
     * Called after a successful submit. It removes the round-suffixed index keys for rounds 1 to 4
     * and, in league mode, also the unsuffixed key.
     */
    private void clearQuestionIndexes(int gameId) {
        securePrefs.edit().remove("game_" + String.valueOf(gameId) + "_1").apply();
        securePrefs.edit().remove("game_" + String.valueOf(gameId) + "_2").apply();
        securePrefs.edit().remove("game_" + String.valueOf(gameId) + "_3").apply();
        securePrefs.edit().remove("game_" + String.valueOf(gameId) + "_4").apply();
        if (isLeagueMode)
            securePrefs.edit().remove("game_" + String.valueOf(gameId)).apply();
    }

    /**
     * Answer keys follow the same pattern as the index keys but use the question id:
     * question_<id>_<round>, or question_<id> in league mode. The stored value is the option id,
     * or the 0/1/2 result for Transfer questions.
     */
    private void saveQuestionAnswer(int questionId, int round, int answer) {
        (!isLeagueMode
                ? securePrefs.edit().putInt("question_" + String.valueOf(questionId) + "_" + String.valueOf(round), answer)
                : securePrefs.edit().putInt("question_" + String.valueOf(questionId), answer)).commit();
    }

    private void clearQuestionAnswer(int questionId, int round) {
        (!isLeagueMode
                ? securePrefs.edit().remove("question_" + String.valueOf(questionId) + "_" + String.valueOf(round))
                : securePrefs.edit().remove("question_" + String.valueOf(questionId))).apply();
    }

    /**
     * Returns -1 when nothing is saved, and loadQuestions then scores that question as not
     * answered.
     */
    private int getSavedQuestionAnswer(int questionId, int round) {
        return !isLeagueMode
                ? securePrefs.getInt("question_" + String.valueOf(questionId) + "_" + String.valueOf(round), -1)
                : securePrefs.getInt("question_" + String.valueOf(questionId), -1);
    }

    /**
     * Keeps the league time per game. getLeagueTime defaults to 0, so a fresh league turn counts
     * from zero.
     */
    private void saveLeagueTime(int gameId, int time) {
        securePrefs.edit().putInt("leaguetime_" + String.valueOf(gameId), time).commit();
    }

    private int getLeagueTime(int gameId) {
        return securePrefs.getInt("leaguetime_" + String.valueOf(gameId), 0);
    }

    private void clearLeagueTime(int gameId) {
        securePrefs.edit().remove("leaguetime_" + String.valueOf(gameId)).apply();
    }

    /**
     * UsedCoins is one key for the whole preference store, not one per game. onCreate subtracts it
     * from the player's coins.
     */
    private void saveUsedCoins(int coins) {
        securePrefs.edit().putInt("UsedCoins", coins).commit();
    }

    private int getUsedCoins() {
        return securePrefs.getInt("UsedCoins", 0);
    }

    private void clearUsedCoins() {
        securePrefs.edit().remove("UsedCoins").apply();
    }

    // LEVEL 5 VIEWS
    ArrayList<TextView> wordTileViews;
    /**
     * All letter buttons in slot order: slots 0 to 9 are in the first row and 10 to 19 in the
     * second. A button's position in this list is the slot key used by letterSlotIndexes,
     * letterValues and removedSlots.
     */
    ArrayList<Button> letterButtons;
    int letterButtonSize;
    int wordTileSize;
    /**
     * One entry per letter of the space-free word; null means the tile is empty. Letter taps and
     * reveals fill it, while tile taps and removing a letter that is in use clear it.
     */
    String[] typedLetters;
    int letterTextSize;
    public int lettersPerRow = 10;
    /**
     * Computed once, when the object is built, from lettersPerRow's initial value of 10, which
     * gives 20. Later changes to lettersPerRow do not change it.
     */
    int totalLetterSlots = lettersPerRow * 2;
    /**
     * The answer with right-to-left marks, zero-width non-joiners and spaces removed. Each
     * remaining char gets one tile.
     */
    String currentWord;
    /**
     * The unmodified question text, shown as the answer label once the answer is revealed.
     */
    String currentAnswerText;
    int currentWordLength;
    int initialLetterSlots = totalLetterSlots;
    /**
     * Both flags are set by checkWordComplete and read by onAnswerSelected to choose the 2, 1 or 0
     * result.
     */
    boolean level5Solved;
    boolean level5PartiallySolved;
    int removedLetterCount;
    /**
     * Maps a slot key to a word position, or to -1 for a filler letter. Each word position appears
     * exactly once, so indexOfValue finds the single slot that carries it.
     */
    SparseArray letterSlotIndexes;
    /**
     * Keyed by word position; true once a hint or an initial reveal has placed the correct letter
     * there.
     */
    SparseArray revealedSlots;
    /**
     * Keyed by slot; true once the remove hint has hidden that letter button.
     */
    SparseArray removedSlots;
    /**
     * Maps a slot key to its letter, read when a tap fills a tile.
     */
    SparseArray letterValues;

    /**
     * Builds a Transfer question's board: word tiles in up to two rows, twenty letter buttons
     * holding the answer's letters in random slots among random fillers, and the level 5 hint
     * buttons. It then pre-reveals a few letters. showQuestion calls it for each Transfer
     * question, and all per-word state is rebuilt here.
     */
    private void setupLevel5Word() {
        // Buttons are sized so that lettersPerRow plus two fit across the screen width: a
        // 1080-pixel screen gives 1080 / 12 = 90 pixels.
        letterButtonSize = screenWidth / (lettersPerRow + 2);
        wordTileSize = letterButtonSize;
        letterTextSize = 16;
        revealedSlots = new SparseArray();
        removedSlots = new SparseArray();
        letterValues = new SparseArray();
        removedLetterCount = 0;

        currentWord = questions.get(currentQuestionIndex).getText();
        currentAnswerText = questions.get(currentQuestionIndex).getText();
        currentWordLength = currentWord.length();
        String[] parts = currentWord.split(" ");
        // A first or second word longer than 9 characters shrinks the tiles to 85%, for example
        // from 90 to 76 pixels.
        if (parts[0].length() > 9 || (parts.length > 1 && parts[1].length() > 9))
            wordTileSize = (int) (wordTileSize * 0.85f);

        // strip right-to-left marks and zero-width non-joiners from the answer
        while (currentWord.contains("\u200f")) {
            currentWord = currentWord.replaceFirst("\u200f", "");
            currentWordLength--;
        }
        while (currentWord.contains("\u200c")) {
            currentWord = currentWord.replaceFirst("\u200c", "");
            currentWordLength--;
        }
        // spaceIndex ends as the index, in the space-free word, of the last letter of the first
        // word. For "ab cd", indexOf gives 2, so spaceIndex is 1 and the word becomes "abcd" with
        // length 4. Only the first space counts; any later space is removed without its own row
        // break.
        int spaceIndex = -1;
        if (currentWord.contains(" ")) {
            spaceIndex = currentWord.indexOf(" ");
            spaceIndex--;
            currentWord = currentWord.replace(" ", "");
            currentWordLength = currentWord.length();
        }
        // Sized after all stripping, so that positions line up with currentWord's chars.
        typedLetters = new String[currentWordLength];

        wordTileViews = new ArrayList<TextView>();
        LinearLayout linearWords = (LinearLayout) findViewById(R.id.linearWord1);
        LinearLayout linearWords2 = (LinearLayout) findViewById(R.id.linearWord2);
        linearWords.removeAllViews();
        linearWords2.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (4 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.leftMargin = 0;
        // Each tile gets a click listener that can take its letter back off the board, before it
        // is placed in a row.
        LinearLayout currentLinear = linearWords;
        for (int i = 0; i < currentWordLength; i++) {
            final TextView tile = new TextView(GameActivity.this);
            tile.setBackgroundResource(R.drawable.word);
            tile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, letterTextSize);
            tile.setPadding(0, 0, 0, 0);
            tile.setGravity(Gravity.CENTER);
            tile.setTextColor(Color.WHITE);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A tile's tag is the key of the letter button that filled it, or -1 for a
                        // revealed letter, which therefore cannot be removed. On a tile that was
                        // never filled, the cast of the missing tag throws and the empty catch
                        // ignores it.
                        int selectedButtonIndex = (int) tile.getTag();
                        if (selectedButtonIndex >= 0 && tile.getText().length() > 0) {
                            tile.setText("");
                            Button b = letterButtons.get(selectedButtonIndex);
                            b.setBackgroundResource(R.drawable.letter);
                            b.setEnabled(true);

                            // The button's tag holds the word position it filled, so that entry of
                            // typedLetters is freed. checkWordComplete then recomputes both flags.
                            int selectedOriginalIndex = (int) b.getTag();
                            typedLetters[selectedOriginalIndex] = null;
                            checkWordComplete(false);
                            SoundManager.playSound(SoundManager.Sound.LetterRemove);

                        }
                    } catch (Exception ex) {
                    }
                }
            });
            // Tiles go into the first row until index spaceIndex + 1, where the loop switches to
            // the second row. With no space, spaceIndex stays -1, so the switch happens at tile 0
            // and the whole word sits in the second row.
            if (i == spaceIndex + 1)
                currentLinear = linearWords2;
            // The tile that ends each row gets no left margin, and every other tile gets a 4 dp
            // left margin.
            if ((i == spaceIndex || i == currentWordLength - 1))
                currentLinear.addView(tile, layoutParams2);
            else
                currentLinear.addView(tile, layoutParams);
            wordTileViews.add(tile);
            tile.getLayoutParams().width = wordTileSize;
            tile.getLayoutParams().height = wordTileSize;
        }

        String[] alphabets = new String[]{"\u0636", "\u0635", "\u062b", "\u0642", "\u0641", "\u063a", "\u0639", "\u0647", "\u062e",
                "\u062d", "\u062c", "\u0686", "\u0634", "\u0633", "\u06cc", "\u0628", "\u0644", "\u0627", "\u0622",
                "\u062a", "\u0646", "\u0645", "\u06a9", "\u06af", "\u0638", "\u0637", "\u0632", "\u0698", "\u0631",
                "\u0630", "\u062f", "\u0626", "\u0648", "\u067e"};
        Random random = new Random();
        String[] allLetters = new String[totalLetterSlots];
        letterSlotIndexes = new SparseArray();
        // allLetters is created just above, so this block builds a new random layout on every
        // call.
        if (allLetters[0] == null) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < totalLetterSlots; i++)
                indexes.add(i);
            // Each word letter takes a distinct random slot, drawn from indexes without repeats,
            // and letterSlotIndexes records the slot-to-position link. The word must fit in
            // totalLetterSlots: once indexes is empty, nextInt(0) throws IllegalArgumentException.
            for (int i = 0; i < currentWordLength; ) {
                int randomIndex = random.nextInt(indexes.size());
                int index = indexes.get(randomIndex);
                allLetters[index] = currentWord.substring(i, i + 1);
                indexes.remove(randomIndex);
                letterSlotIndexes.put(index, i);
                i++;
            }
            // Each remaining slot gets a random letter from alphabets and maps to -1. The remove
            // hint uses -1 to tell fillers from word letters.
            for (int i = 0; i < totalLetterSlots; i++) {
                if (allLetters[i] == null) {
                    allLetters[i] = alphabets[random.nextInt(alphabets.length)];
                    letterSlotIndexes.put(i, -1);
                }
            }
        }

        letterButtons = new ArrayList<Button>();

        // Slots 0 to 9 go to the first letter row and slots 10 to 19 to the second.
        String[] letters1 = new String[lettersPerRow];
        String[] letters2 = new String[lettersPerRow];
        for (int i = 0; i < lettersPerRow; i++) {
            letters1[i] = allLetters[i];
            letters2[i] = allLetters[lettersPerRow + i];
        }
        LinearLayout linearLetters1 = (LinearLayout) findViewById(R.id.linearLetters1);
        LinearLayout linearLetters2 = (LinearLayout) findViewById(R.id.linearLetters2);

        linearLetters1.removeAllViews();
        linearLetters2.removeAllViews();

        addLetterButtons(linearLetters1, letters1);
        addLetterButtons(linearLetters2, letters2);

        // level5SetupCount counts calls. The first call comes from loadQuestions, which passes the whole
        // root layout to setupLayout afterwards. Later calls rebuild these rows and pass them on
        // themselves.
        if (level5SetupCount > 0) {
            setupLayout(linearWords);
            setupLayout(linearWords2);
            setupLayout(linearLetters1);
            setupLayout(linearLetters2);
        }
        level5SetupCount++;

        ImageButton btnHintRemoveLevel5 = (ImageButton) findViewById(R.id.level5Buttons).findViewById(R.id.btnHintRemove);
        btnHintRemoveLevel5.setEnabled(true);
        btnHintRemoveLevel5.setImageResource(R.drawable.selector_btn_hint_level5_remove);
        // The remove hint is offered only while more slots remain than the word has letters. With
        // 20 slots and a 6-letter word it can be bought 14 times before it disables itself.
        if (totalLetterSlots - removedLetterCount <= currentWordLength) {
            btnHintRemoveLevel5.setEnabled(false);
            btnHintRemoveLevel5.setImageResource(R.drawable.btn_hint_level5_remove_disabled);
        }
        btnHintRemoveLevel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (totalLetterSlots - removedLetterCount <= currentWordLength) {
                    AppUtils.showAlert(context, "نمی توانید از این راهنمایی استفاده کنید!");
                    return;
                }
                if (coins < level5RemoveCost) {
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);


                Random random = new Random();
                boolean removed = false;
                // Keeps drawing random slots until it hits a filler that has not been removed yet,
                // so word letters are never hidden.
                while (!removed) {
                    int letterIndex = random.nextInt(totalLetterSlots);
                    if ((Integer) letterSlotIndexes.get(letterIndex) >= 0)
                        continue;
                    if (removedSlots.get(letterIndex) != null && (boolean) removedSlots.get(letterIndex))
                        continue;

                    letterButtons.get(letterIndex).setVisibility(View.INVISIBLE);
                    removedLetterCount++;
                    // A disabled button is in use on a tile, so that tile and its typedLetters
                    // entry are cleared as well.
                    if (!letterButtons.get(letterIndex).isEnabled()) {
                        int wordIndex = (int) letterButtons.get(letterIndex).getTag();
                        wordTileViews.get(wordIndex).setText("");
                        typedLetters[wordIndex] = null;
                    }
                    removedSlots.put(letterIndex, true);

                    removed = true;
                }
                // Every hint charges the same way: coins drop by the price, usedCoins rises by it
                // and is saved at once, and the label is refreshed.
                coins -= level5RemoveCost;

                usedCoins += level5RemoveCost;
                saveUsedCoins(usedCoins);
                txtCoins.setText(String.valueOf(coins));
                // Disables the button once only word letters are left, matching the check made
                // when the board was built.
                if (totalLetterSlots - removedLetterCount <= currentWordLength) {
                    view.setEnabled(false);
                    ((ImageButton) view).setImageResource(R.drawable.btn_hint_level5_remove_disabled);
                }

                com.flurry.android.FlurryAgent.logEvent("Hint_Level5_Remove");
            }
        });
        ImageButton btnLevel5Show = (ImageButton) findViewById(R.id.level5Buttons).findViewById(R.id.btnHintShow);
        btnLevel5Show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coins < level5ShowCost) {
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);

                Random random = new Random();
                boolean selected = false;
                // Picks a random word position not yet revealed and places its correct letter
                // there, using the same steps as revealLetter.
                while (!selected) {
                    int index = random.nextInt(currentWordLength);

                    if (revealedSlots.get(index) != null && (boolean) revealedSlots.get(index))
                        continue;

                    // indexOfValue finds the slot whose letter belongs at this position, and keyAt
                    // turns that into the button index.
                    int originalIndex = letterSlotIndexes.keyAt(letterSlotIndexes.indexOfValue(index));
                    String letter = currentWord.substring(index, index + 1);
                    TextView textView = wordTileViews.get(index);
                    // If another letter already sits on the tile, its button is released back to
                    // the pool.
                    if (textView.getText().length() > 0) {
                        int letterIndex = (int) textView.getTag();
                        Button button = letterButtons.get(letterIndex);
                        button.setEnabled(true);
                        button.setBackgroundResource(R.drawable.letter);
                    }
                    textView.setText(letter);
                    typedLetters[index] = letter;
                    Button b = letterButtons.get(originalIndex);
                    // If the correct letter's button is already in use on another tile, that tile
                    // is emptied so the letter can move here.
                    if (!b.isEnabled()) {
                        int wordIndex = (int) b.getTag();
                        wordTileViews.get(wordIndex).setText("");
                        typedLetters[wordIndex] = null;
                    }

                    b.setEnabled(false);
                    b.setBackgroundResource(R.drawable.letter_selected);
                    // Cross-links the two views: the button points at its tile, and tag -1 locks
                    // the tile against tile taps.
                    b.setTag(index);
                    textView.setTag(-1);

                    checkWordComplete(false);

                    revealedSlots.put(index, true);

                    selected = true;
                }
                coins -= level5ShowCost;

                usedCoins += level5ShowCost;
                saveUsedCoins(usedCoins);
                txtCoins.setText(String.valueOf(coins));

                com.flurry.android.FlurryAgent.logEvent("Hint_Level5_Show");
            }
        });
        ImageButton btnHintGuideLevel5 = (ImageButton) findViewById(R.id.level5Buttons).findViewById(R.id.btnHintGuide);
        btnHintGuideLevel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The level 5 guide and time hints reuse the handlers of the main hint buttons.
                // The level 5 price is written into guideCost or timeCost, where it stays
                // afterwards, and performClick then runs the main handler with its coin check and
                // charge.
                guideCost = level5GuideCost;
                btnHintGuide.performClick();
            }
        });
        ImageButton btnLevel5Time = (ImageButton) findViewById(R.id.level5Buttons).findViewById(R.id.btnHintTime);
        btnLevel5Time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeCost = level5TimeCost;
                btnHintTime.performClick();
            }
        });

        // With two words, the starting letters are at positions 0, spaceIndex / 2, the first
        // letter of the second word, and the last letter when the word has 8 or more letters. For
        // "ab cd", spaceIndex is 1, giving positions 0, 0 and 2; the second reveal of 0 does
        // nothing. A one-letter first word gives spaceIndex 0 and takes the single-word branch.
        if (spaceIndex > 0) {
            revealLetter(0);
            revealLetter(spaceIndex / 2);
            revealLetter((spaceIndex + 1));
            if (currentWordLength >= 8)
                revealLetter((currentWordLength - 1));
        } else {
            // For a single word, the first and middle letters are revealed, plus the last one from
            // 8 letters on. A 6-letter word gets positions 0 and 3.
            revealLetter(0);
            revealLetter(currentWordLength / 2);
            if (currentWordLength >= 8)
                revealLetter((currentWordLength - 1));
        }

        TextView txtLevel5Answer = (TextView) findViewById(R.id.txtLevel5Answer);
        txtLevel5Answer.setText(currentAnswerText);
        // The paid answer button is made visible by onAnswerSelected only after a partial or
        // failed result.
        findViewById(R.id.btnLevel5ShowAnswer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coins < answerCost) {
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                    return;
                }
                findViewById(R.id.btnLevel5ShowAnswer).setVisibility(View.INVISIBLE);
                findViewById(R.id.txtLevel5Answer).setVisibility(View.VISIBLE);

                coins -= answerCost;

                usedCoins += answerCost;
                saveUsedCoins(usedCoins);
                txtCoins.setText(String.valueOf(coins));

                SoundManager.playSound(SoundManager.Sound.Hint);

                com.flurry.android.FlurryAgent.logEvent("Hint_Level5_ShowAnswer");
            }
        });
    }

    /**
     * Places the correct letter at a word position and locks it, skipping positions already
     * revealed. The tile's previous letter, if any, goes back to its button, and the correct
     * button is pulled off any tile it had filled. It calls checkWordComplete, so revealing the
     * last missing letter scores the question as solved.
     */
    private void revealLetter(int index) {
        if (revealedSlots.get(index) != null && (boolean) revealedSlots.get(index))
            return;
        int originalIndex = letterSlotIndexes.keyAt(letterSlotIndexes.indexOfValue(index));
        String letter = currentWord.substring(index, index + 1);
        TextView textView = wordTileViews.get(index);
        if (textView.getText().length() > 0) {
            int letterIndex = (int) textView.getTag();
            Button button = letterButtons.get(letterIndex);
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.letter);
        }
        textView.setText(letter);
        typedLetters[index] = letter;
        Button b = letterButtons.get(originalIndex);
        if (!b.isEnabled()) {
            int wordIndex = (int) b.getTag();
            wordTileViews.get(wordIndex).setText("");
            typedLetters[wordIndex] = null;
        }

        b.setEnabled(false);
        b.setBackgroundResource(R.drawable.letter_selected);
        b.setTag(index);
        textView.setTag(-1);

        checkWordComplete(false);

        revealedSlots.put(index, true);
    }

    /**
     * Appends one button per letter to the given row. key continues from the buttons already
     * built, so the second row's keys start at 10 and match the slot indexes of allLetters.
     */
    private void addLetterButtons(final LinearLayout linearLayout, String[] alphabets) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = (int) (4 * getResources().getDisplayMetrics().density);
        int letterCount = 0;
        if (letterButtons.size() != 0)
            letterCount = letterButtons.size();
        for (int i = 0; i < alphabets.length; i++) {
            final int key = i + letterCount;
            final Button b = new Button(GameActivity.this);
            b.setBackgroundResource(R.drawable.letter);
            b.setText(alphabets[i]);
            letterValues.put(key, alphabets[i]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap fills the leftmost empty position in typedLetters. With no empty
                    // position nothing is placed, but the word is still rechecked.
                    int index = -1;
                    for (int i = 0; i < currentWordLength; i++) {
                        if (typedLetters[i] == null) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        TextView textView = wordTileViews.get(index);
                        textView.setText(b.getText());
                        // typedLetters gets the letter stored for this key. The tags then
                        // cross-link button and tile so that a tile tap can undo the move.
                        typedLetters[index] = (String) letterValues.get(key);
                        b.setEnabled(false);
                        b.setBackgroundResource(R.drawable.letter_selected);
                        b.setTag(index);
                        textView.setTag(key);

                        SoundManager.playSound(SoundManager.Sound.LetterAdd);
                    }
                    checkWordComplete(false);
                }
            });

            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, letterTextSize);
            b.setPadding(0, 0, 0, 0);
            linearLayout.addView(b, layoutParams);
            letterButtons.add(b);
            // The size is written after addView, through the params that addView attached to the
            // button.
            b.getLayoutParams().width = letterButtonSize;
            b.getLayoutParams().height = letterButtonSize;
        }
    }

    /**
     * Resets both flags and rescores the typed word position by position. It is solved when every
     * position matches, or when fromAnswer is set. Partial credit needs at least half the
     * positions, using integer division: a 7-letter word needs 3. A solve reports option 1 to
     * onAnswerSelected. A question already answered is left as scored.
     */
    private boolean checkWordComplete(boolean fromAnswer) {
        // answerIds gains one entry per scored question, so a size above currentQuestionIndex
        // means this question is already scored. Letter taps or reveals after a timeout then
        // change nothing.
        if (answerIds.size() > currentQuestionIndex)
            return false;
        level5PartiallySolved = false;
        level5Solved = false;
        boolean complete = true;
        int correctTimes = 0;
        for (int i = 0; i < currentWordLength; i++) {
            if (typedLetters[i] != null && typedLetters[i].contentEquals(currentWord.substring(i, i + 1)))
                correctTimes++;
            else
                complete = false;
        }
        // fromAnswer skips the letter comparison, so a caller can force a solve regardless of what
        // was typed.
        if (complete || fromAnswer) {
            level5Solved = true;
            onAnswerSelected(questions.get(currentQuestionIndex), 1);
            return true;
        } else {
            if (correctTimes >= currentWordLength / 2)
                level5PartiallySolved = true;

            return false;
        }
    }

    /**
     * Limits the help overlay to once per activity, which also covers the second loadQuestions
     * call made by the help's confirm button.
     */
    boolean level5HelpShown = false;

    /**
     * Shows the level 5 help at most once per activity and at most three times for the player. The
     * count is kept under level5help2 in the player's preference store, and a call that returns
     * true raises it by one.
     */
    private boolean shouldShowLevel5Help() {
        if (level5HelpShown)
            return false;

        int help_count = securePrefs.getInt("level5help2", 0);
        if (help_count < 3) {
            securePrefs.edit().putInt("level5help2", help_count + 1).commit();
            if (!level5HelpShown) {
                level5HelpShown = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the questions, attaches the ad banner, restores saved progress and shows the next
     * question to play. With a saved index, every question up to and including it counts as done:
     * its saved answer, or -1 when none exists, goes into answerIds and its state image is
     * restored. Play then resumes at the following index, so a question left on screen is counted
     * as unanswered.
     */
    private void loadQuestions() {
        if (currentGame == null)
            return;

        questions = new ArrayList<Question>();
        answerIds = new ArrayList<Integer>();
        questionReports = new SparseArray();

        // Outside league mode, only questions whose type code equals the current round are played.
        // League mode plays rounds 1 to 4 in that order.
        int currenRound = currentGame.getGameInfo().getRound();
        if (!isLeagueMode) {
            for (Question question : currentGame.getQuestions()) {
                if (question.getTypeCode() == currenRound)
                    questions.add(question);
            }
            // The first question decides the layout. A special-type first question shows the image
            // area and places the ad in relativeAdad1; otherwise the ad goes in relativeAdad2.
            if (!questions.get(0).isSpecialType()) {
                setQuestionImageVisible(false);
                adContainer = (RelativeLayout) findViewById(R.id.relativeAdad2);
            } else {
                setQuestionImageVisible(true);
                adContainer = (RelativeLayout) findViewById(R.id.relativeAdad1);
            }
        } else {
            for (int round = 1; round <= 4; round++) {
                for (Question question : currentGame.getQuestions()) {
                    if (question.getTypeCode() == round)
                        questions.add(question);
                }
            }
            adContainer = (RelativeLayout) findViewById(R.id.relativeAdad1);
        }

        // The banner stays invisible while a question is open, and onAnswerSelected shows it.
        if (adsEnabled) {
            Banner banner = new Banner(GameActivity.this.context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adContainer.addView(banner, layoutParams);
            adContainer.setVisibility(View.INVISIBLE);
        }

        currentQuestionIndex = getSavedQuestionIndex(currentGame.getGameId(), currenRound);
        if (currentQuestionIndex >= 0) {
            for (int i = 0; i <= currentQuestionIndex; i++) {
                // Guards against a saved index beyond the current question list.
                if (i >= questions.size())
                    break;
                Question question = questions.get(i);
                int answer = getSavedQuestionAnswer(question.getId(), currenRound);

                answerIds.add(answer);
                // Saved Transfer results are 2, 1 or 0 and fill two state images. Other league
                // questions update no image, and plain questions compare the saved option with the
                // answer id.
                if (isLeagueMode || question.getQuestionType() == QuestionType.Transfer.getValue()) {
                    if (question.getQuestionType() == QuestionType.Transfer.getValue()) {
                        // a transfer question fills two state images
                        int saveIndex;
                        int correctResId = R.drawable.game_answer_correct_3;
                        int secondCorrectResId = R.drawable.game_answer_correct_2;
                        int incorrectResId = R.drawable.game_answer_incorrect_3;
                        int secondIncorrectResId = R.drawable.game_answer_incorrect_4;
                        // The Transfer question at index 1 fills images 2 and 3; any other index
                        // fills images 0 and 1.
                        if (i == 1) {
                            saveIndex = 2;
                            secondCorrectResId = R.drawable.game_answer_correct_4;
                        } else {
                            saveIndex = 0;
                            secondIncorrectResId = R.drawable.game_answer_incorrect_2;
                            incorrectResId = R.drawable.game_answer_incorrect_1;
                            correctResId = R.drawable.game_answer_correct_1;
                        }
                        if (answer == 2) {
                            answerStateImages.get(saveIndex).setImageResource(correctResId);
                            answerStateImages.get(saveIndex + 1).setImageResource(secondCorrectResId);
                            level5Solved = true;
                            level5PartiallySolved = false;
                        } else if (answer == 1) {
                            answerStateImages.get(saveIndex).setImageResource(correctResId);
                            answerStateImages.get(saveIndex + 1).setImageResource(secondIncorrectResId);
                            level5Solved = false;
                            level5PartiallySolved = true;
                        } else {
                            answerStateImages.get(saveIndex).setImageResource(incorrectResId);
                            answerStateImages.get(saveIndex + 1).setImageResource(secondIncorrectResId);
                            level5Solved = false;
                            level5PartiallySolved = false;
                        }
                    }
                } else {
                    if (answer == question.getAnswerId()) {
                        if (i == 0)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_correct_1);
                        else if (i == 1)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_correct_2);
                        else if (i == 2)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_correct_3);
                        else if (i == 3)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_correct_4);
                    } else {
                        if (i == 0)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_incorrect_1);
                        else if (i == 1)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_incorrect_2);
                        else if (i == 2)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_incorrect_3);
                        else if (i == 3)
                            answerStateImages.get(i).setImageResource(R.drawable.game_answer_incorrect_4);
                    }
                }
            }
            if (isLeagueMode)
                questionCountText.setText("سوال " + String.valueOf(currentQuestionIndex) + " از " + String.valueOf(totalQuestionCount));

            // Resumes at the question after the saved one, and league time continues from its
            // saved total.
            currentQuestionIndex++;
            answerTimeSeconds = getLeagueTime(currentGame.getGameId());
        } else
            currentQuestionIndex = 0;

        // The help overlay appears before anything is played. Its confirm button hides it and
        // calls loadQuestions again, which rebuilds the lists and the resume state from storage.
        if (questions.get(0).getQuestionType() == QuestionType.Transfer.getValue() && shouldShowLevel5Help()) {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLevel5Help);
            layout.setVisibility(View.VISIBLE);
            final ImageView helpImage = (ImageView) layout.findViewById(R.id.imgLevel5Help);
            helpImage.setImageResource(R.drawable.help_level5);
            layout.findViewById(R.id.btnConfirmLevel5Help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layout.setVisibility(View.GONE);
                    helpImage.setImageResource(0);
                    loadQuestions();
                }
            });
            return;
        }

        // If every question is already done, the last one is shown again and onAnswerSelected
        // replays its saved answer to restore the post-answer screen with the end button.
        // allQuestionsDone stops showQuestion from starting a timer.
        if (currentQuestionIndex < questions.size()) {
            showQuestion(questions.get(currentQuestionIndex));
        } else {
            allQuestionsDone = true;
            currentQuestionIndex = questions.size() - 1;
            showQuestion(questions.get(questions.size() - 1));
            int answer = getSavedQuestionAnswer(questions.get(questions.size() - 1).getId(), currenRound);
            onAnswerSelected(questions.get(questions.size() - 1), answer);
        }

        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
    }

    /**
     * Switches between an image question, where the image is shown and the text is gone, and a
     * text question, where the text fills its parent over a background image.
     */
    private void setQuestionImageVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.imgQuestion).setVisibility(View.VISIBLE);
            findViewById(R.id.imgQuestionBackground).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtQuestion).setVisibility(View.GONE);
        } else {
            findViewById(R.id.imgQuestion).setVisibility(View.GONE);
            findViewById(R.id.imgQuestionBackground).setVisibility(View.VISIBLE);
            findViewById(R.id.txtQuestion).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            findViewById(R.id.txtQuestion).setLayoutParams(params);
        }
    }

    /**
     * Back presses are ignored during a turn.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Resets the screen for one question and starts its countdown. The index is saved first, so a
     * restart resumes past this question even if it is never answered. Transfer questions switch
     * to the spelling board and take GameData.levelFiveSeconds as their limit.
     */
    private void showQuestion(final Question question) {

        saveQuestionIndex(currentGame.getGameId(), question.getTypeCode(), currentQuestionIndex);

        if (question == null)
            return;

        if (!question.isSpecialType())
            setQuestionImageVisible(false);
        else
            setQuestionImageVisible(true);

        ((TextView) findViewById(R.id.txtQuestion)).setText(question.getText());
        if (question.getUsername() != null)
            ((TextView) findViewById(R.id.txtUsername)).setText(question.getUsername().length() > 0 ? question.getUsername() : "Weldetor");

        ((ImageView) findViewById(R.id.imgQuestion)).setImageBitmap(question.getImage());

        guideHintUsed = false;
        btnHintGuide.setImageResource(R.drawable.selector_btn_hint_guide);
        btnHintPercent.setImageResource(R.drawable.selector_btn_hint_percent);
        btnHintRemove.setImageResource(R.drawable.selector_btn_hint_remove);
        btnHintGuide.setEnabled(true);
        btnHintPercent.setEnabled(true);
        btnHintRemove.setEnabled(true);

        // An empty hint text disables the guide hint for this question.
        if (question.getHint().length() == 0) {
            btnHintGuide.setEnabled(false);
            btnHintGuide.setImageResource(R.drawable.btn_hint_guide_disabled);
        }

        findViewById(R.id.linearHintButtons).setVisibility(View.VISIBLE);
        percentText1.setVisibility(View.GONE);
        percentText2.setVisibility(View.GONE);
        percentText3.setVisibility(View.GONE);
        percentText4.setVisibility(View.GONE);

        if (adsEnabled)
            adContainer.setVisibility(View.INVISIBLE);
        btnShowImage.setVisibility(View.INVISIBLE);
        btnNextQuestion.setVisibility(View.INVISIBLE);
        linearReport.setVisibility(View.INVISIBLE);

        findViewById(R.id.btnLevel5ShowAnswer).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtLevel5Answer).setVisibility(View.INVISIBLE);

        // Button i shows option i, so options must hold at least as many entries as there are
        // buttons, which is four.
        for (int i = 0; i < answerButtons.size(); i++) {
            answerButtons.get(i).setText(question.getOptions().get(i).getName());
            answerButtons.get(i).setVisibility(View.VISIBLE);
            answerButtons.get(i).setEnabled(true);
            answerButtons.get(i).setBackgroundResource(R.drawable.bg_answer);
        }

        if (isLeagueMode)
            questionCountText.setText("سوال " + String.valueOf(currentQuestionIndex + 1) + " از " + String.valueOf(totalQuestionCount));

        if (question.getQuestionType() == QuestionType.Transfer.getValue()) {
            findViewById(R.id.linearQuestion).setVisibility(View.GONE);
            findViewById(R.id.relativeButtons).setVisibility(View.GONE);
            View level5Layout = findViewById(R.id.level5Question);
            level5Layout.setVisibility(View.VISIBLE);
            ((TextView) level5Layout.findViewById(R.id.txtQuestion)).setText("این کدوم بازیکنه؟");
            ((TextView) level5Layout.findViewById(R.id.txtTeam1)).setText(question.getOptions().get(0).getName());
            ((TextView) level5Layout.findViewById(R.id.txtTeam2)).setText(question.getOptions().get(1).getName());
            ((TextView) level5Layout.findViewById(R.id.txtTeam3)).setText(question.getOptions().get(2).getName());
            ((TextView) level5Layout.findViewById(R.id.txtTeam4)).setText(question.getOptions().get(3).getName());

            // An empty fourth option name hides the last label and its arrow, leaving three labels
            // in the chain.
            if (question.getOptions().get(3).getName().length() > 0) {
                level5Layout.findViewById(R.id.imgArrow3).setVisibility(View.VISIBLE);
                level5Layout.findViewById(R.id.txtTeam4).setVisibility(View.VISIBLE);
            } else {
                level5Layout.findViewById(R.id.imgArrow3).setVisibility(View.GONE);
                level5Layout.findViewById(R.id.txtTeam4).setVisibility(View.GONE);
            }

            View level5HintLayout = findViewById(R.id.level5Buttons);
            level5HintLayout.setVisibility(View.VISIBLE);
            LinearLayout linearButtons = (LinearLayout) level5HintLayout.findViewById(R.id.linearHintButtons);
            // The level 5 hint row is a seventh of the screen width high.
            int length = screenWidth / 7;
            linearButtons.getLayoutParams().height = length;

            setupLevel5Word();
            // The level 5 limit replaces both maxSeconds and defaultSeconds, so a time hint on
            // this question adds the full level 5 limit.
            level5Seconds = GameData.levelFiveSeconds;
            maxSeconds = level5Seconds;
            defaultSeconds = level5Seconds;
            TextView txtHintGuide = (TextView) level5HintLayout.findViewById(R.id.txtHintGuide);
            TextView txtHintShow = (TextView) level5HintLayout.findViewById(R.id.txtHintShow);
            TextView txtHintRemove = (TextView) level5HintLayout.findViewById(R.id.txtHintRemove);
            TextView txtHintTime = (TextView) level5HintLayout.findViewById(R.id.txtHintTime);

            txtHintGuide.setText(String.valueOf(level5GuideCost) + " سکه");
            txtHintShow.setText(String.valueOf(level5ShowCost) + " سکه");
            txtHintRemove.setText(String.valueOf(level5RemoveCost) + " سکه");
            txtHintTime.setText(String.valueOf(level5TimeCost) + " سکه");
        }

        if (allQuestionsDone)
            return;

        // Stops any countdown left over from the previous question before a new one begins.
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.purge();
                countdownTimer = null;
            }
        } catch (Exception ex) {
        }
        maxSeconds = defaultSeconds;
        txtSeconds.setText(String.valueOf(maxSeconds));
        elapsedSeconds = 0;

        // The timer starts after a one-second delay, then ticks every second on a timer thread and
        // posts each tick to the UI thread. With a 12-second limit, the ticks at 1 to 12 seconds
        // count elapsedSeconds up to 12 and the label down to 0. The tick at 13 seconds finds
        // elapsed equal to the limit and scores the question with option -1.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownTimer = new Timer();
                countdownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // a tick still queued after the answer or the timeout counts no more
                                if (countdownTimer == null)
                                    return;
                                // A time hint bought mid-countdown raises maxSeconds, so this
                                // equality is reached later.
                                if (elapsedSeconds == maxSeconds) {

                                    try {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                    } catch (Exception ex) {
                                    }

                                    onAnswerSelected(question, -1);

                                    return;
                                }

                                elapsedSeconds++;

                                // The product is divided as integers before the float conversion:
                                // 5 of 12 seconds gives 500 / 12 = 41. The label shows the seconds
                                // left.
                                float p = (elapsedSeconds * 100) / maxSeconds;
                                progressCircle.setProgressWithAnimation(p, 1000);
                                txtSeconds.setText(String.valueOf(maxSeconds - elapsedSeconds));
                            }
                        });
                    }
                }, 0, 1000);
            }
        }, 1000);
    }

    /**
     * Scores a question and switches to the post-answer screen. optionId is an option id from a
     * tap, -1 from a timeout, 1 from a solved word, or a saved value on resume. For Transfer
     * questions it is replaced by the 2/1/0 result before saving, so storage and answerIds hold
     * that result.
     */
    public void onAnswerSelected(Question question, int optionId) {
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.purge();
                countdownTimer = null;
            }
        } catch (Exception ex) {
        }

        // League time grows by this question's elapsed seconds and is saved right away.
        if (isLeagueMode) {
            answerTimeSeconds += elapsedSeconds;
            saveLeagueTime(currentGame.getGameId(), answerTimeSeconds);
        }

        if (question.getQuestionType() == QuestionType.Transfer.getValue() || isLeagueMode) {
            if (question.getQuestionType() == QuestionType.Transfer.getValue()) {
                // 2 = word solved, 1 = at least half of the letters right, 0 = failed
                int result = 2;
                // Uses the same slot choice as loadQuestions: index 1 fills images 2 and 3, and
                // any other index fills 0 and 1.
                int saveIndex;
                int correctResId = R.drawable.game_answer_correct_3;
                int secondCorrectResId = R.drawable.game_answer_correct_4;
                int incorrectResId = R.drawable.game_answer_incorrect_3;
                int secondIncorrectResId = R.drawable.game_answer_incorrect_2;
                if (currentQuestionIndex == 1) {
                    saveIndex = 2;
                    secondIncorrectResId = R.drawable.game_answer_incorrect_4;
                } else {
                    saveIndex = 0;
                    incorrectResId = R.drawable.game_answer_incorrect_1;
                    secondCorrectResId = R.drawable.game_answer_correct_2;
                    correctResId = R.drawable.game_answer_correct_1;
                }
                // A solved word marks both images correct and shows the answer text. A partial
                // word, with at least half its letters right, gets one correct and one wrong image
                // and offers the paid answer. Anything else, including a timeout with fewer than
                // half the letters, gets two wrong images.
                if (optionId >= 1 && level5Solved) {
                    answerStateImages.get(saveIndex).setImageResource(correctResId);
                    answerStateImages.get(saveIndex + 1).setImageResource(secondCorrectResId);
                    findViewById(R.id.btnLevel5ShowAnswer).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txtLevel5Answer).setVisibility(View.VISIBLE);

                    SoundManager.playSound(SoundManager.Sound.Correct);
                } else if (level5PartiallySolved) {
                    answerStateImages.get(saveIndex).setImageResource(correctResId);
                    answerStateImages.get(saveIndex + 1).setImageResource(secondIncorrectResId);
                    findViewById(R.id.btnLevel5ShowAnswer).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtLevel5Answer).setVisibility(View.INVISIBLE);

                    SoundManager.playSound(SoundManager.Sound.Incorrect);
                    result = 1;
                } else {
                    answerStateImages.get(saveIndex).setImageResource(incorrectResId);
                    answerStateImages.get(saveIndex + 1).setImageResource(secondIncorrectResId);
                    findViewById(R.id.btnLevel5ShowAnswer).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtLevel5Answer).setVisibility(View.INVISIBLE);

                    SoundManager.playSound(SoundManager.Sound.Incorrect);
                    result = 0;
                }
                // Hides the level 5 hint row and brings back the container that holds the next and
                // report buttons.
                findViewById(R.id.level5Buttons).setVisibility(View.GONE);
                findViewById(R.id.relativeButtons).setVisibility(View.VISIBLE);
                optionId = result;
            }
        } else {
            // For a plain question, the image at the question's index turns correct or incorrect;
            // an index above 3 changes no image.
            if (optionId == question.getAnswerId()) {
                if (currentQuestionIndex == 0)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_correct_1);
                else if (currentQuestionIndex == 1)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_correct_2);
                else if (currentQuestionIndex == 2)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_correct_3);
                else if (currentQuestionIndex == 3)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_correct_4);
            } else {
                if (currentQuestionIndex == 0)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_incorrect_1);
                else if (currentQuestionIndex == 1)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_incorrect_2);
                else if (currentQuestionIndex == 2)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_incorrect_3);
                else if (currentQuestionIndex == 3)
                    answerStateImages.get(currentQuestionIndex).setImageResource(R.drawable.game_answer_incorrect_4);
            }
        }

        // Saved under the question's own type code as the round, so resume and cleanup find it
        // with the same key.
        saveQuestionAnswer(question.getId(), question.getTypeCode(), optionId);
        answerIds.add(optionId);

        for (int i = 0; i < answerButtons.size(); i++)
            answerButtons.get(i).setVisibility(View.INVISIBLE);

        percentText1.setVisibility(View.GONE);
        percentText2.setVisibility(View.GONE);
        percentText3.setVisibility(View.GONE);
        percentText4.setVisibility(View.GONE);

        findViewById(R.id.linearHintButtons).setVisibility(View.INVISIBLE);
        // For a special-type question, a correct answer reveals the original image. A wrong answer
        // or a timeout instead offers btnShowImage for imageHintCost coins.
        if (question.isSpecialType()) {
            if (optionId == question.getAnswerId()) {
                ((ImageView) findViewById(R.id.imgQuestion)).setImageBitmap(question.getOriginalImage());
            } else
                btnShowImage.setVisibility(View.VISIBLE);
        }

        if (adsEnabled)
            adContainer.setVisibility(View.VISIBLE);
        // On the last question the next button switches to its end image, and pressing it then
        // submits the turn.
        if (currentQuestionIndex + 1 >= questions.size())
            btnNextQuestion.setImageResource(R.drawable.selector_btn_end_question);
        btnNextQuestion.setVisibility(View.VISIBLE);
        linearReport.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the four answer buttons, each of whose tags is a string holding its option id. The
     * choice is colored at once, the correct button is also marked unless the question is special
     * type, and all buttons are disabled. Scoring runs 1.5 seconds later through a Handler.
     */
    @Override
    public void onClick(View view) {
        // The countdown stops at the tap, so the 1.5-second delay cannot trigger a timeout.
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.purge();
                countdownTimer = null;
            }
        } catch (Exception ex) {
        }

        Button btn = (Button) view;
        final int clickedId = Integer.valueOf((String) btn.getTag());
        final Question question = questions.get(currentQuestionIndex);

        if (clickedId == question.getAnswerId()) {
            btn.setBackgroundResource(R.drawable.bg_answer_correct);
            SoundManager.playSound(SoundManager.Sound.Correct);
        } else {
            btn.setBackgroundResource(R.drawable.bg_answer_incorrect);
            SoundManager.playSound(SoundManager.Sound.Incorrect);
        }

        for (int i = 0; i < answerButtons.size(); i++) {
            answerButtons.get(i).setEnabled(false);

            if (!question.isSpecialType() && Integer.valueOf((String) answerButtons.get(i).getTag()) == question.getAnswerId()) {
                answerButtons.get(i).setBackgroundResource(R.drawable.bg_answer_correct);
            }
        }

        findViewById(R.id.linearHintButtons).setVisibility(View.INVISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAnswerSelected(question, clickedId);
            }
        }, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance or a missing player closes the activity at once, because all game
        // state comes from GameData's static fields rather than from the saved bundle.
        if (savedInstanceState != null || GameData.currentPlayer == null) {
            finish();
            return;
        }

        if (adsEnabled)
            Adad.initialize(getApplicationContext());

        setContentView(R.layout.activity_game);

        // The store's name includes the player's key, so each player's saved progress and used
        // coins stay separate.
        securePrefs = new com.securepreferences.SecurePreferences(context, "PREFS_PASSWORD_PLACEHOLDER", ("gamestwoplayer") + GameData.currentPlayer.getKey());

        currentGame = GameData.currentGame;
        GameData.isGameChanged = true;

        usedCoins = getUsedCoins();
        // Coins spent in an unsubmitted turn stay deducted: a balance of 100 with 15 saved as used
        // shows 85.
        coins = GameData.currentPlayer.getCoins() - usedCoins;
        txtCoins = (TextView) findViewById(R.id.txtCoins);
        txtCoins.setText(String.valueOf(coins));

        btnShowImage = (ImageButton) findViewById(R.id.btnShowAnswer);
        btnShowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the press once currentQuestionIndex has moved past the last question.
                if (questions.size() <= currentQuestionIndex)
                    return;

                if (coins < imageHintCost) {
                    AppUtils.showAlert(GameActivity.this.context, "سکه کافی ندارید!");
                    return;
                }
                Question question = questions.get(currentQuestionIndex);
                ((ImageView) findViewById(R.id.imgQuestion)).setImageBitmap(question.getOriginalImage());
                btnShowImage.setVisibility(View.INVISIBLE);

                coins -= imageHintCost;

                usedCoins += imageHintCost;
                saveUsedCoins(usedCoins);
                txtCoins.setText(String.valueOf(coins));

                SoundManager.playSound(SoundManager.Sound.Hint);

                com.flurry.android.FlurryAgent.logEvent("Hint_ShowImage");
            }
        });
        btnNextQuestion = (ImageButton) findViewById(R.id.btnNextQuestion);
        btnNextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to the next question. Past the last one it plays the end sound,
                // disables the button until the task reports back, shows a progress view and
                // starts SubmitAnswersTask.
                progressCircle.setProgressWithAnimation(0, 100);

                currentQuestionIndex++;
                if (questions.size() > currentQuestionIndex) {
                    showQuestion(questions.get(currentQuestionIndex));
                    SoundManager.playSound(SoundManager.Sound.Buttons);
                } else {
                    SoundManager.playSound(SoundManager.Sound.End);
                    btnNextQuestion.setEnabled(false);
                    linearReport.setVisibility(View.INVISIBLE);
                    showProgress();
                    new SubmitAnswersTask().execute();
                }
            }
        });

        linearReport = (LinearLayout) findViewById(R.id.linearReport);
        btnReportLike = (ImageButton) findViewById(R.id.btnReportLike);
        btnReportDislike = (ImageButton) findViewById(R.id.btnReportDislike);
        btnReportWrong = (ImageButton) findViewById(R.id.btnReportWrong);
        // Each report stores a string for the current question id, logs an analytics event and
        // then presses the next button, so reporting also moves on.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playSound(SoundManager.Sound.Report);

                switch (view.getId()) {
                    case R.id.btnReportLike:
                        questionReports.put(questions.get(currentQuestionIndex).getId(), "like");
                        com.flurry.android.FlurryAgent.logEvent("Report_Like");
                        break;
                    case R.id.btnReportDislike:
                        questionReports.put(questions.get(currentQuestionIndex).getId(), "dislike");
                        com.flurry.android.FlurryAgent.logEvent("Report_Duplicate");
                        break;
                    case R.id.btnReportWrong:
                        questionReports.put(questions.get(currentQuestionIndex).getId(), "wrong");
                        com.flurry.android.FlurryAgent.logEvent("Report_Wrong");
                        break;
                }

                btnNextQuestion.performClick();
            }
        };
        btnReportLike.setOnClickListener(listener);
        btnReportDislike.setOnClickListener(listener);
        btnReportWrong.setOnClickListener(listener);
        btnHintGuide = (ImageButton) findViewById(R.id.btnHintGuide);
        btnHintGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coin check is skipped once the guide has been paid for this question. In
                // that case the hint is shown again and the method returns before any second
                // charge.
                if (!guideHintUsed && coins < guideCost) {
                    AppUtils.showAlert(GameActivity.this.context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);

                AppUtils.showBlueAlert(context, questions.get(currentQuestionIndex).getHint());
                if (guideHintUsed)
                    return;
                coins -= guideCost;

                usedCoins += guideCost;
                saveUsedCoins(usedCoins);

                guideHintUsed = true;
                txtCoins.setText(String.valueOf(coins));

                com.flurry.android.FlurryAgent.logEvent("Hint_Guide");
            }
        });
        btnHintPercent = (ImageButton) findViewById(R.id.btnHintPercent);
        btnHintPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coins < percentCost) {
                    AppUtils.showAlert(GameActivity.this.context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);

                Question currentQuestion = questions.get(currentQuestionIndex);
                // Each option's percentage is its count over the total, using integer division:
                // counts 3, 1, 0, 0 give 75, 25, 0, 0. With a total of 0 every option shows 0%.
                // The first four options are read, so a question needs at least four.
                int total = 0;
                for (NamedCount count : currentQuestion.getOptions())
                    total += count.getCount();
                int percent1 = 0;
                int percent2 = 0;
                int percent3 = 0;
                int percent4 = 0;
                if (total > 0) {
                    percent1 = (currentQuestion.getOptions().get(0).getCount() * 100) / total;
                    percent2 = (currentQuestion.getOptions().get(1).getCount() * 100) / total;
                    percent3 = (currentQuestion.getOptions().get(2).getCount() * 100) / total;
                    percent4 = (currentQuestion.getOptions().get(3).getCount() * 100) / total;
                }
                percentText1.setText(String.valueOf(percent1) + "%");
                percentText2.setText(String.valueOf(percent2) + "%");
                percentText3.setText(String.valueOf(percent3) + "%");
                percentText4.setText(String.valueOf(percent4) + "%");

                percentText1.setVisibility(View.VISIBLE);
                percentText2.setVisibility(View.VISIBLE);
                percentText3.setVisibility(View.VISIBLE);
                percentText4.setVisibility(View.VISIBLE);

                // Labels over options already hidden by the remove hint stay invisible.
                if (answerButtons.get(0).getVisibility() == View.INVISIBLE)
                    percentText1.setVisibility(View.INVISIBLE);
                if (answerButtons.get(1).getVisibility() == View.INVISIBLE)
                    percentText2.setVisibility(View.INVISIBLE);
                if (answerButtons.get(2).getVisibility() == View.INVISIBLE)
                    percentText3.setVisibility(View.INVISIBLE);
                if (answerButtons.get(3).getVisibility() == View.INVISIBLE)
                    percentText4.setVisibility(View.INVISIBLE);

                coins -= percentCost;

                usedCoins += percentCost;
                saveUsedCoins(usedCoins);

                // Usable once per question; showQuestion enables it again for the next question.
                btnHintPercent.setEnabled(false);
                btnHintPercent.setImageResource(R.drawable.btn_hint_percent_disabled);
                txtCoins.setText(String.valueOf(coins));

                com.flurry.android.FlurryAgent.logEvent("Hint_Percent");
            }
        });
        btnHintRemove = (ImageButton) findViewById(R.id.btnHintRemove);
        btnHintRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coins < removeCost) {
                    AppUtils.showAlert(GameActivity.this.context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);

                Question currentQuestion = questions.get(currentQuestionIndex);
                Random random = new Random();
                ArrayList<Integer> indexes = new ArrayList<Integer>();
                // Collects the ids of the wrong options and hides two of them at random, never the
                // correct one. The button index is the option id minus 1, so ids must run from 1
                // to 4 in button order, and at least two wrong options are needed.
                for (NamedCount count : currentQuestion.getOptions()) {
                    if (currentQuestion.getAnswerId() != count.getId())
                        indexes.add(count.getId());
                }

                int randomIndex = random.nextInt(indexes.size());
                answerButtons.get(indexes.get(randomIndex) - 1).setVisibility(View.INVISIBLE);
                indexes.remove(randomIndex);
                randomIndex = random.nextInt(indexes.size());
                answerButtons.get(indexes.get(randomIndex) - 1).setVisibility(View.INVISIBLE);

                // Any percent label already shown over a now-hidden option is hidden as well.
                if (answerButtons.get(0).getVisibility() == View.INVISIBLE)
                    percentText1.setVisibility(View.INVISIBLE);
                if (answerButtons.get(1).getVisibility() == View.INVISIBLE)
                    percentText2.setVisibility(View.INVISIBLE);
                if (answerButtons.get(2).getVisibility() == View.INVISIBLE)
                    percentText3.setVisibility(View.INVISIBLE);
                if (answerButtons.get(3).getVisibility() == View.INVISIBLE)
                    percentText4.setVisibility(View.INVISIBLE);

                coins -= removeCost;

                usedCoins += removeCost;
                saveUsedCoins(usedCoins);

                btnHintRemove.setEnabled(false);
                btnHintRemove.setImageResource(R.drawable.btn_hint_remove_disabled);
                txtCoins.setText(String.valueOf(coins));

                com.flurry.android.FlurryAgent.logEvent("Hint_Remove");
            }
        });
        btnHintTime = (ImageButton) findViewById(R.id.btnHintTime);
        btnHintTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (coins < timeCost) {
                    AppUtils.showAlert(GameActivity.this.context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Hint);

                // Adds defaultSeconds to the limit each time it is bought. With a 12-second limit
                // and 5 seconds gone, the limit becomes 24, the progress 500 / 24 = 20, and the
                // label shows 19.
                maxSeconds = maxSeconds + defaultSeconds;

                float p = (elapsedSeconds * 100) / maxSeconds;

                progressCircle.setProgressWithAnimation(p, 200);
                txtSeconds.setText(String.valueOf(maxSeconds - elapsedSeconds));

                coins -= timeCost;

                usedCoins += timeCost;
                saveUsedCoins(usedCoins);

                txtCoins.setText(String.valueOf(coins));

                com.flurry.android.FlurryAgent.logEvent("Hint_Time");
            }
        });

        relativeHintGuide = (RelativeLayout) findViewById(R.id.relativeHintGuide);
        relativeHintPercent = (RelativeLayout) findViewById(R.id.relativeHintPercent);
        relativeHintRemove = (RelativeLayout) findViewById(R.id.relativeHintRemove);
        relativeHintTime = (RelativeLayout) findViewById(R.id.relativeHintTime);
        txtHintGuide = (TextView) findViewById(R.id.txtHintGuide);
        txtHintPercent = (TextView) findViewById(R.id.txtHintPercent);
        txtHintRemove = (TextView) findViewById(R.id.txtHintRemove);
        txtHintTime = (TextView) findViewById(R.id.txtHintTime);

        // setupViews must run first: it sets isLeagueMode, answerButtons, answerStateImages and
        // the hint prices that loadQuestions and showQuestion use.
        setupViews();
        loadQuestions();

        if (GameData.isMusicOn) {
            MusicPlayer.stopMusic();
            MusicPlayer.playGameSound();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isInGame is set again on every resume and cleared only after a successful submit.
        GameData.isInGame = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameData.isInGame = true;
    }

    /**
     * Sizes views from the screen, detects league mode, wires the answer buttons and reads the
     * hint prices. size_base is width / 7.94, so a 1080-pixel screen gives 136: state images of 68
     * pixels and a timer of 115 pixels square.
     */
    private void setupViews() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        int size_base = (int) (width / 7.94);
        if (currentGame.getGameInfo().isLeague())
            isLeagueMode = true;

        if (!isLeagueMode) {
            final int state_size = size_base / 2;
            ImageView imgStateQuestion1 = (ImageView) findViewById(R.id.imgStateQuestion1);
            ImageView imgStateQuestion2 = (ImageView) findViewById(R.id.imgStateQuestion2);
            ImageView imgStateQuestion3 = (ImageView) findViewById(R.id.imgStateQuestion3);
            ImageView imgStateQuestion4 = (ImageView) findViewById(R.id.imgStateQuestion4);
            imgStateQuestion1.getLayoutParams().width = state_size;
            imgStateQuestion1.getLayoutParams().height = state_size;
            imgStateQuestion2.getLayoutParams().width = state_size;
            imgStateQuestion2.getLayoutParams().height = state_size;
            imgStateQuestion3.getLayoutParams().width = state_size;
            imgStateQuestion3.getLayoutParams().height = state_size;
            imgStateQuestion4.getLayoutParams().width = state_size;
            imgStateQuestion4.getLayoutParams().height = state_size;

            answerStateImages = new ArrayList<ImageView>();
            answerStateImages.add(imgStateQuestion1);
            answerStateImages.add(imgStateQuestion2);
            answerStateImages.add(imgStateQuestion3);
            answerStateImages.add(imgStateQuestion4);

            // Rounds are 1-based. State images past the round's question count are hidden, and that
            // count is doubled for round 5.
            int questionNumber = currentGame.getGameInfo().getRound() - 1;
            // Round 5 doubles the count because each Transfer question fills two state images.
            int count = GameData.questionsPerLevel[questionNumber];
            if (questionNumber == 4)
                count = GameData.questionsPerLevel[questionNumber] * 2;

            // Hides every state image at an index of count or above. A count of 3 hides only the
            // image at index 3, and a count of 4 or more hides none.
            for (int i = answerStateImages.size() - 1; i >= 0; i--)
                if (i >= count)
                    answerStateImages.get(i).setVisibility(View.GONE);
        } else {
            // The league total sums every level's count except the last.
            for (int i = 0; i < GameData.questionsPerLevel.length - 1; i++)
                totalQuestionCount += GameData.questionsPerLevel[i];
            // League mode replaces the state images with the question-count label.
            findViewById(R.id.linearStates).setVisibility(View.GONE);
            questionCountText = (TextView) findViewById(R.id.txtQuestionCount);
            questionCountText.setVisibility(View.VISIBLE);
        }

        // The question area takes the screen height divided by 2.2, so 1920 pixels give 872.
        int questionHeight = (int) (height / 2.2);
        RelativeLayout relativeQuestion = (RelativeLayout) findViewById(R.id.relativeQuestion);
        relativeQuestion.getLayoutParams().height = questionHeight;

        int hintsMinMargin = width / 6;
        int hintsHeight = width / 7;

        LinearLayout linearHintButtons = (LinearLayout) findViewById(R.id.linearHintButtons);
        linearHintButtons.getLayoutParams().height = hintsHeight;

        Button btnAnswer1 = (Button) findViewById(R.id.btnAnswer1);
        Button btnAnswer2 = (Button) findViewById(R.id.btnAnswer2);
        Button btnAnswer3 = (Button) findViewById(R.id.btnAnswer3);
        Button btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);
        btnAnswer1.setOnClickListener(this);
        btnAnswer2.setOnClickListener(this);
        btnAnswer3.setOnClickListener(this);
        btnAnswer4.setOnClickListener(this);
        answerButtons = new ArrayList<Button>();
        answerButtons.add(btnAnswer1);
        answerButtons.add(btnAnswer2);
        answerButtons.add(btnAnswer3);
        answerButtons.add(btnAnswer4);

        RelativeLayout relativeTime = (RelativeLayout) findViewById(R.id.relativeTime);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeTime.getLayoutParams();
        // The timer sits one hint-row height from the right edge and is 85% of size_base square.
        params.setMargins(0, 0, hintsHeight, 0);
        params.height = params.width = (int) (size_base * 0.85);
        relativeTime.setLayoutParams(params);

        ImageView imgCoins = (ImageView) findViewById(R.id.imgCoins);
        imgCoins.getLayoutParams().width = screenWidth / 10;

        txtSeconds = (TextView) findViewById(R.id.txtSeconds);
        txtSeconds.setText(String.valueOf(maxSeconds));
        progressCircle = (CircleProgressView) findViewById(R.id.progressTime);
        progressCircle.setTextEnabled(false);
        progressCircle.setTextPrefix(String.valueOf(maxSeconds));
        progressCircle.setInterpolator(new AccelerateDecelerateInterpolator());
        progressCircle.setStartAngle(270);

        percentText1 = (TextView) findViewById(R.id.txtPercent1);
        percentText2 = (TextView) findViewById(R.id.txtPercent2);
        percentText3 = (TextView) findViewById(R.id.txtPercent3);
        percentText4 = (TextView) findViewById(R.id.txtPercent4);
        percentText1.getLayoutParams().width = percentText1.getLayoutParams().height = width / 9;
        percentText2.getLayoutParams().width = percentText2.getLayoutParams().height = width / 9;
        percentText3.getLayoutParams().width = percentText3.getLayoutParams().height = width / 9;
        percentText4.getLayoutParams().width = percentText4.getLayoutParams().height = width / 9;

        // From Lollipop on, elevation lifts the percent labels above the answer buttons.
        // bringToFront and invalidate then set the drawing order inside each answer container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            percentText1.setZ(10);
            percentText2.setZ(10);
            percentText3.setZ(10);
            percentText4.setZ(10);

            findViewById(R.id.btnAnswer1).setZ(0);
            findViewById(R.id.btnAnswer2).setZ(0);
            findViewById(R.id.btnAnswer3).setZ(0);
            findViewById(R.id.btnAnswer4).setZ(0);
        }

        percentText1.bringToFront();
        percentText2.bringToFront();
        percentText3.bringToFront();
        percentText4.bringToFront();

        findViewById(R.id.relativeAnswer1).invalidate();
        findViewById(R.id.relativeAnswer2).invalidate();
        findViewById(R.id.relativeAnswer3).invalidate();
        findViewById(R.id.relativeAnswer4).invalidate();

        // The game type is used as an ordinal of GameMode, which supplies both the regular and the
        // level 5 hint prices.
        int gameType = currentGame.getGameInfo().getGameType();
        GameMode mode = GameMode.values()[gameType];
        guideCost = mode.getHintGuideCoins();
        percentCost = mode.getHintPercentCoins();
        removeCost = mode.getHintRemoveCoins();
        timeCost = mode.getHintTimeCoins();

        txtHintGuide.setText(String.valueOf(guideCost) + " سکه");
        txtHintPercent.setText(String.valueOf(percentCost) + " سکه");
        txtHintRemove.setText(String.valueOf(removeCost) + " سکه");
        txtHintTime.setText(String.valueOf(timeCost) + " سکه");

        level5GuideCost = mode.getLevel5HintGuideCoins();
        level5ShowCost = mode.getLevel5HintShowCoins();
        level5RemoveCost = mode.getLevel5HintRemoveCoins();
        level5TimeCost = mode.getLevel5HintTimeCoins();
    }

    /**
     * Fetches the game from the server and parses it. Any failure, including a main_result other
     * than exactly OK, returns null.
     */
    private Game fetchGame() throws IOException {
        try {
            String url = "game/getgame/" + currentGame.getGameId();
            String result = ApiClient.postWithToken(url, null);
            JSONObject jsonObject = new JSONObject(result);
            boolean isOk = jsonObject.getString("main_result").contentEquals("OK");
            if (isOk) {
                return Game.fromJson(jsonObject.getJSONObject("main_message"));
            }

            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Posts the answers to update/, together with spent coins and reports on a full submit.
     * answeredQuestions lists questions the server already has, and null means send everything. It
     * returns true only when main_result reads ok in any letter case and the update is applied;
     * any exception returns false.
     */
    private boolean sendAnswers(List<Question> answeredQuestions) throws IOException {
        try {
            JSONObject jsonGame = new JSONObject();
            jsonGame.put("game_id", currentGame.getGameId());

            JSONArray jsonArray = new JSONArray();
            // Each question not in answeredQuestions is sent with the answerIds entry at the same
            // index; -1 goes out as the string "null".
            for (int i = 0; i < questions.size(); i++) {
                boolean isAnswered = false;
                if (answeredQuestions != null && answeredQuestions.size() > 0)
                    for (Question question : answeredQuestions) {
                        if (question.getId() == questions.get(i).getId()) {
                            isAnswered = true;
                            break;
                        }
                    }
                if (!isAnswered) {
                    JSONObject jsonAnswer = new JSONObject();
                    jsonAnswer.put("question_id", questions.get(i).getId());
                    Object answerId = answerIds.get(i);
                    if ((int) answerId == -1)
                        answerId = "null";
                    jsonAnswer.put("answer_id", answerId);
                    jsonArray.put(jsonAnswer);
                }
            }

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("answers", jsonArray);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("game_id", currentGame.getGameId());
            jsonObject.put("answers", jsonArray);
            usedCoins = getUsedCoins();
            // Coins and reports go only with a full submit, where answeredQuestions is null. A
            // partial retry sends neither.
            if (usedCoins > 0 && answeredQuestions == null)
                jsonObject.put("coin_count", usedCoins);
            if (questionReports != null && questionReports.size() > 0 && answeredQuestions == null) {
                JSONArray jsonReports = new JSONArray();
                for (int i = 0; i < questionReports.size(); i++) {
                    int key = questionReports.keyAt(i);
                    String reportType = (String) questionReports.get(key);

                    JSONObject jsonReport = new JSONObject();
                    jsonReport.put("question_id", key);
                    jsonReport.put("report_type", reportType);
                    jsonReports.put(jsonReport);
                }
                jsonObject.put("reports", jsonReports);
            }
            // League mode also sends the total answer time accumulated by onAnswerSelected.
            if (isLeagueMode)
                jsonObject.put("answer_time_second", answerTimeSeconds);

            String result = ApiClient.postWithToken("update/", jsonObject.toString());
            JSONObject jsonResult = new JSONObject(result);
            boolean isOk = jsonResult.getString("main_result").toLowerCase().contentEquals("ok");
            if (isOk) {
                JSONObject jsonMessage = jsonResult.getJSONObject("main_message");
                JSONArray updateArray = jsonMessage.getJSONArray("update");
                // The first entry of update becomes the game's info. Outside league mode, the old
                // info releases its resources first.
                GameInfo updateInfo = GameInfo.fromJson(updateArray.getJSONObject(0));
                if (GameData.currentGame.getGameInfo() != null && !isLeagueMode)
                    GameData.currentGame.getGameInfo().releaseResources();
                GameData.currentGame.setGameInfo(updateInfo);

                // When coins were sent, the reply's coin object replaces the current player and
                // carries the new balance.
                if (usedCoins > 0 && answeredQuestions == null) {
                    Player player = Player.fromJson(jsonMessage.getJSONObject("coin"));
                    if (player != null)
                        GameData.currentPlayer = player;
                }

                // Outside league mode, if the game goes on and it is now another player's turn,
                // each other player listed in the general info gets a continue-game push.
                if (!isLeagueMode) {
                    if (!updateInfo.isFinished() && !updateInfo.isMyTurn()) {
                        for (GameInfoGeneralInfo generalInfo : updateInfo.getGeneralInfo()) {
                            if (generalInfo.getPlayerId() != GameData.currentPlayer.getId()) {
                                PushNotifier.sendContinueGame(context, generalInfo.getPusheId());
                            }
                        }
                    }
                }

                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the answers off the UI thread. If the first full submit fails, it fetches the game and
     * collects the questions this player has already answered on the server. If all of them are
     * there, the turn counts as sent; otherwise only the rest are sent again, or everything when
     * none were recorded.
     */
    private class SubmitAnswersTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... arguments) {
            try {
                boolean isSent = sendAnswers(null);
                if (!isSent) {
                    List<Question> answeredQuestions = new ArrayList<Question>();
                    Game game = fetchGame();
                    if (game != null) {
                        for (Question question : questions) {
                            for (Answer answer : game.getAnswers()) {
                                if (answer.getPlayerId() == GameData.currentPlayer.getId() && answer.getQuestionId() == question.getId()) {
                                    answeredQuestions.add(question);
                                    break;
                                }
                            }
                        }
                    }
                    // For example, with 4 questions of which 2 are recorded on the server, the
                    // other 2 are resent without coins or reports.
                    if (questions.size() == answeredQuestions.size())
                        isSent = true;
                    else
                        isSent = sendAnswers(answeredQuestions.size() == 0 ? null : answeredQuestions);
                }
                return isSent;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, the coin spend is logged as a sink if there was any, all saved progress
            // for the game is cleared and the activity closes. On failure the next button is
            // enabled again; pressing it submits once more, because currentQuestionIndex stays
            // past the end.
            if (result) {
                if (usedCoins > 0)
                    EventLogger.logEvent(EventType.Sink, "Coins", usedCoins, "Gameplay", "Hints");
                clearQuestionIndexes(currentGame.getGameId());
                clearUsedCoins();
                for (Question question : questions)
                    clearQuestionAnswer(question.getId(), question.getTypeCode());
                clearLeagueTime(currentGame.getGameId());
                hideProgress();
                GameData.isInGame = false;
                MusicPlayer.stopMusic();
                finish();
                return;
            }
            btnNextQuestion.setEnabled(true);
            hideProgress();
            AppUtils.showAlert(context, "مشکلی در ارسال پاسخها پیش آمد!");
        }
    }
}
