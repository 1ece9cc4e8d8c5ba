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

    /** a question of reza's in the server's model, written the given hours ago */
    JSONObject mine(int type, String text, int hoursAgo) throws Exception {
        JSONObject q = new JSONObject().put("id", 100 + phone.server.questions.size()).put("question_type", type)
                .put("text", text).put("image_id", JSONObject.NULL).put("original_image_id", JSONObject.NULL)
                .put("answer_id", 2).put("hint", "راهنما").put("player_id", 2).put("is_verified", 0)
                .put("modified_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(System.currentTimeMillis() - hoursAgo * 3600000L - 60000)))
                .put("coin_count", 8).put("checks", new JSONArray());
        for (int i = 1; i <= 4; i++)
            q.put("option" + i, "گزینه " + i).put("option" + i + "_count", 0);
        phone.server.questions.add(q);
        return q;
    }

    void select(String spinner, int position) {
        ((Spinner) phone.find(spinner, 1)).setSelection(position);
        phone.settle();
    }

    String alert() {
        return phone.text("txtMessage");
    }

    JSONObject question(String text) {
        for (JSONObject q : phone.server.questions)
            if (q.optString("text").equals(text))
                return q;
        return null;
    }

    @Test
    public void questionsScreenHasTwoTabsAndOpensOnDesign() {
        open();
        assertEquals(QuestionsActivity.class, phone.top().getClass());
        ViewPager pager = (ViewPager) phone.find("viewpager", 1);
        assertEquals(1, pager.getCurrentItem());
        phone.find("btnNewQuestion", 1);
        phone.click("بررسی سوال");
        assertEquals(0, pager.getCurrentItem());
        phone.find("btnQuestionDomestic", 1);
    }

    @Test
    public void checkMenuShowsCoinsAndTodaysQuota() throws Exception {
        phone.server.configs.put("count_of_verification_per_type", 7);
        phone.server.questions.get(0).getJSONArray("checks").put(new JSONObject().put("player_id", 2)
                .put("verification_type", 0).put("coin_count", 3).put("date", "2020-01-01 10:00:00"));
        open();
        assertEquals("روزانه می توانید 7 سوال از هر گروه را بررسی کنید.", phone.text("txtCheckQuestionLimit"));
        // the second coin label is the check menu's (the first is the design tab's)
        assertEquals("3", ((android.widget.TextView) phone.find("txtQuestionCoins", 2)).getText().toString());
    }

    @Test
    public void checkingQuestionsRecordsEachVerdictWithItsCoins() throws Exception {
        open();
        phone.click("btnQuestionDomestic");
        assertEquals(CheckQuestionActivity.class, phone.top().getClass());
        phone.click("btnConfirmGuide");
        assertEquals("سوال نمونه 1", phone.text("txtQuestion"));
        assertEquals("سوال 1 از 10", phone.text("txtQuestionCount"));
        phone.click("btnQuestionVerify"); // too early: the question was not read
        assertEquals("اصلا سوال رو خوندی؟", alert());
        phone.click("btnClose").waitFor(5).click("btnQuestionVerify");
        JSONObject check = phone.server.questions.get(0).getJSONArray("checks").getJSONObject(0);
        assertEquals(0, check.getInt("verification_type"));
        assertEquals(2, check.getInt("coin_count"));
        assertEquals(20002, phone.server.player(2).getInt("coins"));
        assertEquals("سوال نمونه 2", phone.text("txtQuestion"));
        assertEquals("سوال 2 از 10", phone.text("txtQuestionCount"));
        phone.waitFor(5).click("btnQuestionReject");
        assertEquals(1, phone.server.questions.get(1).getJSONArray("checks").getJSONObject(0).getInt("verification_type"));
        assertEquals("سوالی برای بررسی وجود ندارد!", alert());
        phone.click("btnClose");
        assertEquals(QuestionsActivity.class, phone.top().getClass());
    }
}
