/*
 * Robolectric tests of the question screens as reza (player 2), covering the two-tab questions
 * screen, checking others' questions with per-type daily quotas and coin rewards, listing, editing
 * and deleting his own questions, and writing text, transfer and image questions. Questions are
 * seeded straight into the in-memory server through `mine` before `open` logs in, because the
 * screens read them on load. `question` finds server records by type and text to verify what the
 * app saved. Static settings on `GameData` and `ImageQuestionActivity` are changed and restored,
 * or set to a chosen state, inside single tests.
 */
package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** reza opens the questions screen from the main screen */
    void open() {
        phone.login("reza", "reza123").click("btnQuestions");
    }

    /** reza opens the tab of checking others' questions */
    void openChecks() {
        open();
        // The one-second wait lets the pager's slide finish before the tab's buttons are looked
        // up.
        phone.click("بررسی سوال").waitFor(1); // the page slides into sight
    }

    /** a question of reza's in the server's model, written the given hours ago */
    JSONObject mine(int type, String text, int hoursAgo) throws Exception {
        // Ids start at 100 plus the current list size, so they stay distinct from one another.
        // `player_id` 2 makes the question reza's.
        JSONObject q = new JSONObject().put("id", 100 + phone.server.questions.size()).put("question_type", type)
                .put("text", text).put("image_id", JSONObject.NULL).put("original_image_id", JSONObject.NULL)
                .put("answer_id", 2).put("hint", "راهنما").put("player_id", 2).put("is_verified", 0)
                .put("modified_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(System.currentTimeMillis() - hoursAgo * 3600000L - 60000)))
                .put("coin_count", 8).put("checks", new JSONArray());
        // The four options get their texts and answer counts of zero, with option 2 as the default
        // answer.
        for (int i = 1; i <= 4; i++)
            q.put("option" + i, "گزینه " + i).put("option" + i + "_count", 0);
        phone.server.questions.add(q);
        return q;
    }

    void select(String spinner, int position) {
        ((Spinner) phone.find(spinner, 1)).setSelection(position);
        // `settle` lets the selection's listeners run before the next step reads the form.
        phone.settle();
    }

    String alert() {
        return phone.text("txtMessage");
    }

    /** the server's question of the type with the text */
    JSONObject question(int type, String text) {
        // `optInt` and `optString` let records without these fields be skipped. The result is null
        // when nothing matches, which the delete test uses.
        for (JSONObject q : phone.server.questions)
            if (q.optInt("question_type") == type && q.optString("text").equals(text))
                return q;
        return null;
    }

    @Test
    public void questionsScreenHasTwoTabsAndOpensOnDesign() {
        open();
        assertEquals(QuestionsActivity.class, phone.top().getClass());
        ViewPager pager = (ViewPager) phone.find("viewpager", 1);
        // The pager opens on page 1, the design tab, and the check tab is page 0.
        assertEquals(1, pager.getCurrentItem());
        phone.find("btnNewQuestion", 1);
        phone.click("بررسی سوال").waitFor(1);
        assertEquals(0, pager.getCurrentItem());
        phone.find("btnQuestionDomestic", 1);
    }

    @Test
    public void checkMenuShowsCoinsAndTodaysQuota() throws Exception {
        phone.server.configs.put("count_of_verification_per_type", 7);
        // The only seeded check is reza's and worth 3 coins, which is what the check menu's coin
        // total shows.
        question(2, "سوال نمونه 1").getJSONArray("checks").put(new JSONObject().put("player_id", 2)
                .put("verification_type", 0).put("coin_count", 3).put("date", "2020-01-01 10:00:00"));
        openChecks();
        assertEquals("روزانه می توانید 7 سوال از هر گروه را بررسی کنید.", phone.text("txtCheckQuestionLimit"));
        assertEquals("3", phone.text("txtQuestionCoins"));
    }

    @Test
    public void checkingQuestionsRecordsEachVerdictWithItsCoins() throws Exception {
        openChecks();
        phone.click("btnQuestionDomestic");
        assertEquals(CheckQuestionActivity.class, phone.top().getClass());
        phone.click("btnConfirmGuide");
        assertEquals("سوال نمونه 1", phone.text("txtQuestion"));
        assertEquals("سوال 1 از 10", phone.text("txtQuestionCount"));
        // A verdict before the minimum reading time is refused. After the wait, the verify is
        // recorded as type 0 with 2 coins, and 20000 + 2 = 20002 shows it paid to reza.
        phone.click("btnQuestionVerify"); // too early: the question was not read
        assertEquals("اصلا سوال رو خوندی؟", alert());
        phone.click("btnClose").waitFor(5);
        phone.click("btnQuestionVerify");
        JSONObject check = question(1, "سوال نمونه 1").getJSONArray("checks").getJSONObject(0);
        assertEquals(0, check.getInt("verification_type"));
        assertEquals(2, check.getInt("coin_count"));
        assertEquals(20002, phone.server.player(2).getInt("coins"));
        assertEquals("سوال نمونه 2", phone.text("txtQuestion"));
        assertEquals("سوال 2 از 10", phone.text("txtQuestionCount"));
        phone.waitFor(5);
        // Reject is recorded as verdict type 1. With no more questions, the screen shows an alert
        // and returns to the questions screen.
        phone.click("btnQuestionReject");
        assertEquals(1, question(1, "سوال نمونه 2").getJSONArray("checks").getJSONObject(0).getInt("verification_type"));
        assertEquals("سوالی برای بررسی وجود ندارد!", alert());
        phone.click("btnClose");
        assertEquals(QuestionsActivity.class, phone.top().getClass());
    }

    @Test
    public void theDailyQuotaPerTypeStopsFurtherChecks() throws Exception {
        // A quota of 1 per type means one counted verdict ends the day's checks for that group.
        phone.server.configs.put("count_of_verification_per_type", 1);
        openChecks();
        phone.click("btnQuestionDomestic").click("btnConfirmGuide").waitFor(5);
        phone.click("btnQuestionSkip"); // a skip earns nothing and is not counted
        // The skip is still stored as a check, but with 0 coins, and the counter stays at question
        // 1 of 1.
        assertEquals(0, question(1, "سوال نمونه 1").getJSONArray("checks").getJSONObject(0).getInt("coin_count"));
        assertEquals("سوال 1 از 1", phone.text("txtQuestionCount"));
        phone.waitFor(5);
        phone.click("btnQuestionDuplicate"); // the last check of today's quota closes the screen
        // A duplicate verdict is stored as type 2, and since it uses up the quota, the checking
        // screen closes.
        assertEquals(2, question(1, "سوال نمونه 2").getJSONArray("checks").getJSONObject(0).getInt("verification_type"));
        assertEquals(QuestionsActivity.class, phone.top().getClass());
        phone.click("btnQuestionDomestic");
        assertEquals("سهمیه بررسی سوال این گروه برای امروز تمام شده است!", alert());
        phone.click("btnClose");
        assertEquals(QuestionsActivity.class, phone.top().getClass());
        phone.click("btnQuestionGuessBall"); // each type has its own quota; image questions pay 3
        phone.click("btnConfirmGuide").waitFor(5);
        phone.click("btnQuestionVerify");
        // The image-based guess-ball group is unaffected by the domestic quota and pays 3 coins a
        // verdict.
        assertEquals(3, question(2, "سوال نمونه 1").getJSONArray("checks").getJSONObject(0).getInt("coin_count"));
    }

    @Test
    public void myQuestionsAreListedByStateWithTheirCoins() throws Exception {
        // Twenty questions under design, of 0 hours, fill the first tab's list, which holds 20
        // rows.
        for (int i = 0; i < 20; i++)
            mine(1, "در حال طراحی", 0);
        mine(4, "در انتظار بررسی", 2);
        // The pending, verified and rejected questions are older and only listed in their own
        // tabs. The coin total of 12 matches the verified question alone, not the 8 each of the
        // others.
        mine(3, "تایید شده", 30).put("is_verified", 1).put("coin_count", 12);
        mine(2, "رد شده", 30).put("reject_type", 4);
        open();
        assertEquals("12", phone.text("txtQuestionCoins"));
        assertEquals("در حال طراحی", phone.text("txtText"));
        assertTrue(phone.text("txtTime").endsWith(" دقیقه"));
        phone.find("btnEdit", 1);
        assertEquals(20, ((android.view.ViewGroup) phone.find("recyclerUnderDesign", 1)).getChildCount());
        phone.click("btnQuestionsUnderConfirm");
        assertEquals("در انتظار بررسی", phone.text("txtText"));
        assertEquals("سوال خارجی", phone.text("txtType"));
        phone.click("btnQuestionsConfirmed");
        assertEquals("تایید شده", phone.text("txtText"));
        assertEquals("12", phone.text("txtCoinCount"));
        // The second `txtType` in the confirmed tab carries the rejected marker, so rejected
        // questions are listed there as well.
        assertEquals("حدس توپ (رد شده)", ((android.widget.TextView) phone.find("txtType", 2)).getText().toString());
    }

    @Test
    public void deleteAQuestionUnderDesign() throws Exception {
        mine(1, "سوال پاک شدنی", 0);
        open();
        phone.click("btnDelete");
        assertEquals("آیا از حذف مطمئن هستید؟", alert());
        // After the confirm, the wait lets the row removal finish before the screen text is
        // checked.
        phone.click("btnConfirm").waitFor(1);
        assertEquals(null, question(1, "سوال پاک شدنی"));
        assertFalse(phone.screen().contains("سوال پاک شدنی"));
        for (String text : new String[]{"سوال دوم", "سوال سوم", "سوال چهارم"})
            mine(1, text, 0);
        // Questions added now are seen only after the screen is reopened, since the list is read
        // when it loads.
        phone.back().click("btnQuestions");
        phone.click("btnDelete").click("btnConfirm"); // the next row moves up, and is deleted at once
        // The earlier delete removed "سوال دوم", so the next first row, "سوال سوم", is deleted
        // here, and "سوال چهارم" moves to the top.
        phone.click("btnDelete").click("btnConfirm").waitFor(1);
        assertEquals(null, question(1, "سوال سوم"));
        assertEquals("سوال چهارم", phone.text("txtText"));
    }

    @Test
    public void editAQuestionUnderDesign() throws Exception {
        int id = mine(4, "سوال قدیمی", 0).getInt("id");
        open();
        phone.click("btnEdit");
        assertEquals(NewQuestionActivity.class, phone.top().getClass());
        assertEquals("سوال قدیمی", phone.text("editText"));
        phone.type("editText", "سوال ویرایش شده").click("btnSave");
        assertEquals("سوال ویرایش شد.", alert());
        // The edit goes to the update path with the question's id, so the record keeps its id
        // instead of becoming a new question.
        assertTrue(phone.server.requests.contains("question/update/" + id));
        assertEquals(id, question(4, "سوال ویرایش شده").getInt("id"));
        assertEquals("سوال ویرایش شده", phone.text("txtText"));
    }

    @Test
    public void writeATextQuestion() throws Exception {
        open();
        phone.click("btnNewQuestion");
        assertEquals(NewQuestionActivity.class, phone.top().getClass());
        // Spinner position 2 is the domestic type, saved as question type 1. Answer position 2
        // marks the second option typed as correct.
        select("spinnerType", 2); // domestic, 8 coins
        phone.type("editText", "قهرمان جام ۹۸ کدام تیم بود؟").type("editAnswer1", "استقلال")
                .type("editAnswer2", "پرسپولیس").type("editAnswer3", "سپاهان").type("editAnswer4", "تراکتور")
                .type("editHint", "تیم قرمز");
        select("spinnerAnswer", 2);
        phone.click("btnSave");
        assertEquals(QuestionsActivity.class, phone.top().getClass());
        assertEquals("سوال جدید افزوده شد.", alert());
        JSONObject q = question(1, "قهرمان جام ۹۸ کدام تیم بود؟");
        // Stored options may be reordered, so the correct one is found through `answer_id`, not by
        // position.
        assertEquals("پرسپولیس", q.getString("option" + q.getInt("answer_id"))); // the options are shuffled
        assertEquals("تیم قرمز", q.getString("hint"));
        assertEquals(8, q.getInt("coin_count"));
        phone.click("btnClose");
        assertEquals("قهرمان جام ۹۸ کدام تیم بود؟", phone.text("txtText"));
    }

    @Test
    public void newQuestionRulesValidationDuplicatesAndTheDailyLimit() throws Exception {
        // This seeded transfer question has the same player and three of the same teams that the
        // new question will get, which triggers the duplicate check later.
        JSONObject old = mine(5, "علی دایی", 30).put("hint", "بازیکن").put("option1", "پرسپولیس")
                .put("option2", "بایرن مونیخ").put("option3", "استقلال").put("option4", "");
        open();
        phone.click("btnNewQuestion").click("btnSave");
        assertEquals("نوع سوال را انتخاب کنید", alert());
        // Validation is checked one field at a time. Each single-letter entry clears one rule, and
        // a null alert means that field is filled without checking between steps, since one alert
        // covers all four answers.
        String[][] steps = {{"editText", "متن سوال را وارد کنید"}, {"editAnswer1", null}, {"editAnswer2", null},
                {"editAnswer3", null}, {"editAnswer4", "همه گزینه ها را وارد کنید"}, {"editHint", "متن راهنمایی را وارد کنید"}};
        select("spinnerType", 1); // foreign
        for (String[] step : steps) {
            if (step[1] != null) {
                phone.click("btnClose").click("btnSave");
                assertEquals(step[1], alert());
            }
            phone.type(step[0], "ب");
        }
        phone.click("btnClose").click("btnSave");
        assertEquals("گزینه درست را انتخاب کنید", alert());
        phone.click("btnClose");
        select("spinnerType", 3); // guess the player needs its images
        phone.click("btnSave");
        assertEquals("تصاویر را درست کنید", alert());
        phone.click("btnClose");
        // Type 5 with the player radio selected switches validation to the player name and teams.
        // Each row gives a name and the alert it should raise.
        select("spinnerType", 5); // transfer, 12 coins
        phone.click("radioPlayer");
        String[][] names = {{"", "نام بازیکن یا مربی را وارد کنید"},
                {"علی دایی کریمی", "نام بازیکن یا مربی حداکثر شامل \u06f2 قسمت می\u200cتواند باشد"},
                {"علیرضابیرانوند", "هر قسمت از نام بازیکن یا مربی حداکثر 10 کاراکتر می\u200cتواند باشد"},
                {"علیرضابیران وندبیرانوند", "نام بازیکن یا مربی حداکثر 20 کاراکتر می\u200cتواند باشد"},
                {"علی دایی", "حداقل باید سه تیم برای بازیکن یا مربی مورد نظر وارد کنید"}};
        for (String[] name : names) {
            phone.type("autotxtPlayer", name[0]).click("btnSave");
            assertEquals(name[1], alert());
            phone.click("btnClose");
        }
        phone.type("autotxtTeam1", "پرسپولیس").type("autotxtTeam2", "بایرن مونیخ").type("autotxtTeam3", "استقلال");
        phone.click("btnSave");
        assertEquals("سوال تکراری است!", alert());
        // A `reject_type` of 5 on the old question stops it blocking the new one, and the daily
        // limit is lowered to 1 so that this save uses it up.
        old.put("reject_type", 5); // once the old one is judged a duplicate, the new one is welcome
        GameData.dailyNewQuestionLimit = 1;
        try {
            phone.click("btnClose").click("btnSave");
            assertEquals("سوال جدید افزوده شد.", alert());
            assertEquals(12, question(5, "علی دایی").getInt("coin_count"));
            phone.click("btnClose").click("btnNewQuestion"); // the day's limit on new questions
            assertEquals("نمی توانید بیشتر از 1 سوال در روز طرح کنید!", alert());
        } finally {
            // The static limit is restored in `finally` so a failed assertion cannot leave other
            // tests with a limit of 1.
            GameData.dailyNewQuestionLimit = 5;
        }
    }

    void touch(View view, float x, float y) {
        // A single `ACTION_DOWN` at (x, y) with zero times is enough for the editor to place a
        // mark. `settle` then runs the resulting UI work.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.settle();
    }

    @Test
    public void writeAnImageQuestionWithTheEditor() throws Exception {
        open();
        phone.click("btnNewQuestion");
        select("spinnerType", 3); // guess the player, 12 coins
        phone.click("btnSelectImage");
        assertEquals(ImageQuestionActivity.class, phone.top().getClass());
        phone.click("btnSelectImage"); // the cropper takes a picture from the gallery
        phone.click("\u0628\u0631\u0634");
        assertEquals(ImageQuestionActivity.class, phone.top().getClass());
        ((SeekBar) phone.find("seekBlur", 1)).setProgress(8);
        phone.settle();
        View image = phone.find("imgQuestionImage", 1);
        // The touch at the image's centre places the "?" circle that a guess-the-player image
        // needs before it can be saved.
        touch(image, image.getWidth() / 2f, image.getHeight() / 2f); // the "?" circle
        phone.click("btnSave");
        assertEquals(NewQuestionActivity.class, phone.top().getClass());
        phone.type("editAnswer1", "علی دایی").type("editAnswer2", "علی کریمی").type("editAnswer3", "کریم باقری")
                .type("editAnswer4", "مهدی مهدوی کیا").type("editHint", "آقای گل");
        select("spinnerAnswer", 1);
        phone.click("btnSave");
        assertEquals("سوال جدید افزوده شد.", alert());
        JSONObject q = question(3, "این کیه؟");
        assertEquals(12, q.getInt("coin_count"));
        int uploads = 0;
        // Saving uploads two images, the edited one and the original. Both ids are stored on the
        // question, and the editor supplies its fixed text.
        for (String path : phone.server.requests)
            uploads += path.equals("image/uploadimage/") ? 1 : 0;
        assertEquals(2, uploads);
        assertTrue(q.getInt("image_id") > 0 && q.getInt("original_image_id") > q.getInt("image_id") - 2);
    }

    @Test
    public void theBallEditorNeedsFourBallsAndItsAnswerImageIsSaved() throws Exception {
        open();
        phone.click("btnNewQuestion");
        select("spinnerType", 4); // guess the ball
        phone.click("btnSelectImage").click("btnSelectImage").click("\u0628\u0631\u0634");
        View image = phone.find("imgQuestionImage", 1);
        // Balls are placed at the four corners of a square of half the image's height around the
        // centre. Even i goes left and i % 4 below 2 goes up, so i = 0..3 gives A top-left, B
        // top-right, C bottom-left and D bottom-right.
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f, d = image.getHeight() / 4f;
        String[] radios = {"radioA", "radioB", "radioC", "radioD"};
        for (int i = 0; i < 8; i++) {
            // After three balls (i = 0..2), saving must fail and leave the editor open.
            if (i == 3) { // three balls are not enough
                phone.click("btnSave");
                assertEquals(ImageQuestionActivity.class, phone.top().getClass());
                phone.click("btnClose");
            }
            // A new crop clears the placed balls, so saving fails again, and balls i = 4..7 place
            // A to D anew.
            if (i == 4) { // another picture: its balls are placed anew
                phone.click("btnSelectImage").click("\u0628\u0631\u0634").click("btnSave");
                assertEquals(ImageQuestionActivity.class, phone.top().getClass());
                phone.click("btnClose");
            }
            phone.click(radios[i % 4]);
            touch(image, cx + (i % 2 == 0 ? -d : d), cy + (i % 4 < 2 ? -d : d));
        }
        phone.click("btnSave");
        assertEquals(NewQuestionActivity.class, phone.top().getClass());
        // Answer position 3 picks ball C, whose stored label is `choiceLabels[2]`, and the first
        // option is stored as "A".
        select("spinnerAnswer", 3); // ball C
        phone.click("btnSave");
        assertEquals("سوال جدید افزوده شد.", alert());
        JSONObject q = question(2, "توپ کدومه؟");
        assertEquals("A", q.getString("option1"));
        assertEquals(ImageQuestionActivity.choiceLabels[2], q.getString("option" + q.getInt("answer_id")));
    }

    @Test
    public void anImageQuestionIsEditedWithoutReopeningTheEditor() throws Exception {
        JSONObject seeded = question(2, "سوال نمونه 1");
        // The copy takes the seeded question's real image ids and answer 3, with options A to D,
        // so the edit screen can load existing images.
        JSONObject q = mine(2, "توپ کدومه؟", 0).put("image_id", seeded.get("image_id"))
                .put("original_image_id", seeded.get("original_image_id")).put("answer_id", 3);
        for (int i = 1; i <= 4; i++)
            q.put("option" + i, "ABCD".substring(i - 1, i));
        // With `choiceLabels` cleared, the form must still restore answer 3 from the question's
        // own options.
        ImageQuestionActivity.choiceLabels = null; // as MyQuestionsFragment leaves it
        open();
        phone.click("btnEdit");
        assertEquals(3, ((Spinner) phone.find("spinnerAnswer", 1)).getSelectedItemPosition());
        phone.click("btnSave");
        assertEquals("سوال ویرایش شد.", alert());
        assertEquals(3, q.getInt("answer_id"));
        // Saving without reopening the editor still stores a new `image_id`, while the answer
        // stays at 3.
        assertTrue(q.getInt("image_id") != seeded.getInt("image_id"));
    }
}
