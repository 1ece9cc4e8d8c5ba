package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import ir.weldetor.objects.Game;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        for (String name : new String[]{"sara", "reza"})
            phone.server.player(name).put("token", "t-" + name).put("pushe_id", "pid-" + name);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** the other player's move, straight to the server */
    void as(String name, String path, Object body) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(phone.server.url() + path).header("token", phone.server.player(name).getString("token"))
                .post(RequestBody.create(MediaType.parse("application/json"), String.valueOf(body))).build()).execute().close();
    }

    /** the player's answers to the game's questions of that round, all right or all wrong, straight to the server */
    void play(String name, JSONObject game, int round, boolean right) throws Exception {
        JSONArray ids = game.getJSONArray("questions"), answers = new JSONArray();
        for (int i = 0; i < ids.length(); i++)
            for (JSONObject q : phone.server.questions)
                if (q.getInt("id") == ids.getInt(i) && q.getInt("question_type") == new int[]{4, 2, 1, 3, 5}[round - 1])
                    answers.put(new JSONObject().put("question_id", q.getInt("id")).put("answer_id", round == 5 ? (right ? 2 : 0) : right ? q.getInt("answer_id") : q.getInt("answer_id") % 4 + 1));
        as(name, "update/", new JSONObject().put("game_id", game.getInt("id")).put("answers", answers));
    }

    JSONObject game(int index) {
        return phone.server.games.get(index < 0 ? phone.server.games.size() + index : index);
    }

    int drawable(String id, int n) {
        return shadowOf(((ImageView) phone.find(id, n)).getDrawable()).getCreatedFromResId();
    }

    String alert() {
        return phone.text("txtMessage");
    }

    /** the question on the screen, as the server keeps it */
    JSONObject shown() {
        for (JSONObject q : phone.server.questions)
            if (q.optString("text").equals(phone.text("txtQuestion")))
                return q;
        throw new AssertionError(phone.screen());
    }

    /** taps the right option or a wrong one, and lets the 1.5 s of colours pass */
    void answer(boolean right) throws Exception {
        int id = shown().getInt("answer_id");
        phone.click("btnAnswer" + (right ? id : id % 4 + 1));
        phone.waitFor(2);
    }

    @Test
    public void startsALeagueGame() throws Exception {
        phone.login("reza", "reza123").click("btnStartLeague").click("imgGameBackground", 1);
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals("reza", phone.text("txtName"));
        JSONObject game = game(-1);
        assertEquals(2, game.getInt("game_type"));
        assertEquals(19850, phone.server.player("reza").getInt("coins"));
        phone.back();
        assertEquals("19850", phone.text("txtCoins"));
    }

    @Test
    public void startsARandomGame() throws Exception {
        // the free kind joins sara, who waits; a paid kind opens a game of its own and costs its price
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("imgGameBackground", 1);
        assertEquals("sara", phone.text("txtPlayerTwoName"));
        assertEquals(2, game(0).getJSONArray("players").length());
        phone.back().click("btnStartTwoPlayer").click("btnNext").click("btnNext").click("imgGameBackground", 2);
        assertEquals(4, game(-1).getInt("game_type"));
        assertEquals(19700, phone.server.player("reza").getInt("coins"));
    }

    @Test
    public void startsAGameWithAFriend() throws Exception {
        phone.server.friendships.add(new JSONObject().put("player_id", 1).put("friend_id", 2).put("activated", true));
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("imgGameBackground", 2);
        assertEquals(SelectFriendActivity.class, phone.top().getClass());
        phone.click("sara");
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals(1, game(-1).getInt("game_type"));
        assertTrue(Pushe.sent.get(Pushe.sent.size() - 1)[0].equals("pid-sara"));
        // a second game with the same friend while the first goes on is refused
        phone.back().click("btnStartTwoPlayer").click("imgGameBackground", 2).click("sara");
        assertTrue(alert().contains("همزمان با یک دوست"));
        // once it is over, the games of the day with her count: the tenth was the last
        game(-1).put("result", "1");
        MainActivity.friendLimitPrefs.edit().putInt("FriendGames_1_" + MainActivity.todayKey(), 10).commit();
        phone.back().back().click("btnRefresh").click("btnStartTwoPlayer").click("imgGameBackground", 2).click("sara");
        assertEquals("نمی توانید بیشتر از 10 بازی دو نفره در روز با یک دوست انجام دهید!", alert());
    }

    @Test
    public void playsARound() throws Exception {
        // reza joins sara's game and plays round 1: a hint, a right answer, a wrong one reported, a timeout
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("imgGameBackground", 1).click("btnContineGame");
        assertEquals(GameActivity.class, phone.top().getClass());
        phone.click("btnHintRemove");
        assertEquals("19950", phone.text("txtCoins"));
        answer(true);
        phone.click("btnNextQuestion");
        int reported = shown().getInt("id");
        answer(false);
        phone.click("btnReportWrong");
        answer(false);
        phone.click("btnNextQuestion");
        answer(true);
        phone.click("btnNextQuestion");
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        JSONObject game = game(0);
        JSONArray answers = game.getJSONArray("answers");
        assertEquals(4, answers.length());
        assertEquals("1,0,0,1", answers.getJSONObject(0).getInt("points") + "," + answers.getJSONObject(1).getInt("points")
                + "," + answers.getJSONObject(2).getInt("points") + "," + answers.getJSONObject(3).getInt("points"));
        for (JSONObject q : phone.server.questions)
            if (q.getInt("id") == reported)
                assertEquals("wrong", q.getJSONArray("reports").getJSONObject(0).getString("report_type"));
        assertEquals(19950, phone.server.player("reza").getInt("coins"));
        assertEquals("pid-sara", Pushe.sent.get(Pushe.sent.size() - 1)[0]);
        // the result: my score, and now it is sara's turn
        assertEquals("2", phone.text("txtPlayerOneScore"));
        assertEquals(R.drawable.selector_btn_wait, drawable("btnContineGame", 1));
        // the main screen's header ranks him above sara at once
        phone.back();
        assertEquals("1", phone.text("txtRank"));
        assertEquals(2, phone.server.player("sara").getInt("overall_ranking"));
    }

    @Test
    public void chatsInTheGame() throws Exception {
        phone.server.configs.put("chat_info_period_seconds", 3);
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("imgGameBackground", 1).click("گفتگو");
        phone.type("editMessage", "سلام").click("btnAddChat");
        JSONArray chats = game(0).getJSONArray("chats");
        assertEquals("سلام", chats.getJSONObject(0).getString("message"));
        as("sara", "chat/add/", new JSONObject().put("chat_info", new JSONObject().put("game_id", 1).put("message", "سلام رضا")));
        Thread.sleep(3500); // the poll comes at the period the server set
        phone.settle();
        phone.find("سلام رضا", 1);
        // she says more and he answers before the next poll: hers still comes, his is listed once
        as("sara", "chat/add/", new JSONObject().put("chat_info", new JSONObject().put("game_id", 1).put("message", "خوبی؟")));
        phone.type("editMessage", "خوبم").click("btnAddChat");
        Thread.sleep(3500);
        phone.settle();
        phone.find("خوبی؟", 1);
        assertEquals(4, ((android.support.v7.widget.RecyclerView) phone.find("recyclerChats", 1)).getAdapter().getItemCount());
        // the game screen without a game (as when restored after the app was killed) closes, and its chat polls nothing
        phone.back();
        GameData.currentGameInfo = null;
        phone.launch(GameInfoActivity.class, null);
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void aQuestionTimesOutAndExtraTimeCosts() throws Exception {
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("imgGameBackground", 1).click("btnContineGame");
        phone.waitFor(1.5);
        phone.click("btnHintTime"); // 12 more seconds for 30 coins
        assertEquals("19970", phone.text("txtCoins"));
        Thread.sleep(14000); // the timer runs on a thread of its own, in real time
        phone.settle();
        assertTrue(Integer.parseInt(phone.text("txtSeconds")) > 5); // past 12 s, yet time is left
        Thread.sleep(11000);
        phone.settle();
        phone.click("btnNextQuestion");
        assertEquals(-1, new com.securepreferences.SecurePreferences(phone.top(), "PREFS_PASSWORD_PLACEHOLDER",
                "gamestwoplayer" + GameData.currentPlayer.getKey()).getInt("question_" + game(0).getJSONArray("questions").getInt(0) + "_1", 0));
    }

    @Test
    public void showsBothPlayersAnswersAndAFinishedGamesResult() throws Exception {
        // reza opens a 300-coin game and sara joins it; she plays round 4 before him, so her answers in it stay hidden
        phone.login("reza", "reza123").click("btnStartTwoPlayer").click("btnNext").click("btnNext").click("imgGameBackground", 2);
        as("sara", "game/create/random/", new JSONObject().put("random_type", 4));
        JSONObject game = game(-1);
        for (int round = 1; round <= 3; round++) {
            play("sara", game, round, round != 3);
            play("reza", game, round, round != 2);
        }
        play("sara", game, 4, false);
        phone.back().click("نوبت خودت");
        assertEquals(R.drawable.game_answer_correct_1, drawable("imgGameInfoMyAnswer1", 1));
        assertEquals(R.drawable.game_answer_correct_1, drawable("imgGameInfoOppAnswer1", 1));
        assertEquals(R.drawable.game_answer_incorrect_1, drawable("imgGameInfoMyAnswer1", 2));
        assertEquals(R.drawable.game_answer_incorrect_1, drawable("imgGameInfoOppAnswer1", 3));
        assertEquals(R.drawable.game_answer_hide_1, drawable("imgGameInfoOppAnswer1", 4));
        assertEquals("8", phone.text("txtPlayerOneScore"));
        assertEquals("7", phone.text("txtPlayerTwoScore")); // her points of the rounds both have played
        // his last round ends the game: 15 to 7, and the pot of both prices is his
        play("reza", game, 4, true);
        play("sara", game, 5, false);
        play("reza", game, 5, true);
        phone.back().click("btnRefresh").click("btnFinishedGames").click("بردی");
        assertEquals(R.drawable.new_btn_end, drawable("btnContineGame", 1));
        assertEquals(R.drawable.game_answer_incorrect_1, drawable("imgGameInfoOppAnswer1", 4));
        assertEquals("15", phone.text("txtPlayerOneScore"));
        phone.back();
        assertEquals("20300", phone.text("txtCoins"));
    }

    /** a game as the server lists it, its players last moving the given minutes ago */
    static GameInfo info(int type, Object result, int minutesAgo, String... players) throws Exception {
        JSONObject info = new JSONObject().put("game_id", 1).put("start_time", MainScreenTest.time(0)).put("game_type", type)
                .put("last_update_time", MainScreenTest.time(minutesAgo * 60000L)).put("game_result", result)
                .put("round", 2).put("question_count", 7).put("general_info", new JSONArray());
        for (String p : players)
            info.getJSONArray("general_info").put(new JSONObject(p).put("last_update_time", MainScreenTest.time(minutesAgo * 60000L)));
        return GameInfo.fromJson(info);
    }

    @Test
    public void turnResultAndTimeRules() throws Exception {
        GameData.currentPlayer = new Player();
        GameData.currentPlayer.setId(2);
        GameData.lastSyncDate = new java.util.Date();
        // two players: my turn while I have answered fewer than the rounds open so far ask; the result names the winner
        String me = "{player_id:2,answer_count:4}", her = "{player_id:1,answer_count:7}";
        assertEquals("نوبت خودت", info(0, "null", 0, me, her).getTurnStatus());
        assertEquals("نوبت حریف", info(0, "null", 0, her.replace('1', '2'), her).getTurnStatus());
        assertEquals("مساوی شدی", info(0, "equal", 0, me, her).getRoundText());
        assertEquals("باختی", info(0, "1", 0, me, her).getRoundText());
        // a player who has not answered yet may come with a null count and level; a game without answers has none
        assertEquals("نوبت خودت", info(0, "null", 0, "{player_id:2,answer_count:null,level:null}", her).getTurnStatus());
        assertTrue(Game.fromJson(new JSONObject().put("questions", new JSONArray())).getAnswers().isEmpty());
        // a league: my turn until I have played; over once the standings come
        assertTrue(info(2, "null", 0, "{player_id:2,answer_time_second:0}", "{player_id:1,answer_time_second:40}").isMyTurn());
        assertEquals("نوبت حریفان", info(2, "null", 0, "{player_id:2,answer_time_second:50}").getTurnStatus());
        assertTrue(info(2, new JSONArray().put(new JSONObject(me)), 0, me).isFinished());
        // the time a move may wait: 180 minutes in a free game, 60 in a league
        assertEquals("1 ساعت و 20 دقیقه", info(0, "null", 100, me, her).getTimeRemainingText());
        assertTrue(info(0, "null", 181, me, her).isExpired());
        assertEquals("منتظر بازی بازیکنان", info(2, "null", 61, me).getTimeRemainingText());
    }

    /** the points reza's answers to the questions of that type got on the server, in order */
    String points(JSONObject game, int type) throws Exception {
        List<Integer> points = new ArrayList<>();
        JSONArray answers = game.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.getJSONObject(i).getInt("player_id") == 2 && answers.getJSONObject(i).getInt("question_type") == type)
                points.add(answers.getJSONObject(i).getInt("points"));
        return points.toString();
    }

    /** whether the question image shows the server's original picture (green) rather than the question's (red) */
    boolean original() {
        Bitmap shown = ((BitmapDrawable) ((ImageView) phone.find("imgQuestion", 1)).getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.green(pixel) > Color.red(pixel);
    }

    @Test
    public void playsTheImageRounds() throws Exception {
        // reza joins sara's game; both play round 1 on the server, so reza's turn is round 2, the balls
        as("reza", "game/create/random/", new JSONObject().put("random_type", 0));
        play("sara", game(0), 1, true);
        play("reza", game(0), 1, true);
        phone.login("reza", "reza123").click("imgGameBackground").click("btnContineGame");
        assertTrue(phone.server.requests.contains("image/getimages/"));
        GameActivity game = (GameActivity) phone.top();
        for (int i = 0; i < 3; i++) {
            Question q = game.questions.get(game.currentQuestionIndex);
            assertEquals(2, q.getQuestionType());
            assertTrue(!original());
            phone.click("btnAnswer" + (i == 1 ? q.getAnswerId() % 4 + 1 : q.getAnswerId()));
            phone.waitFor(2);
            if (i == 1) {
                // a wrong answer: the original picture costs 5 coins
                assertTrue(!original());
                phone.click("btnShowAnswer");
                assertEquals("19995", phone.text("txtCoins"));
            }
            assertTrue(original());
            phone.click("btnNextQuestion");
        }
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals("[1, 0, 1]", points(game(0), 2));
        assertEquals(19995, phone.server.player("reza").getInt("coins"));
    }

    /** the views of both rows, in order: the word's tiles (its first word on top, the rest below) or the letters */
    List<TextView> children(String top, String bottom) {
        List<TextView> views = new ArrayList<>();
        for (String row : new String[]{top, bottom})
            for (int i = 0; i < ((ViewGroup) phone.find(row, 1)).getChildCount(); i++)
                views.add((TextView) ((ViewGroup) phone.find(row, 1)).getChildAt(i));
        return views;
    }

    List<TextView> tiles() {
        return children("linearWord1", "linearWord2");
    }

    List<TextView> letters() {
        return children("linearLetters1", "linearLetters2");
    }

    void tap(View view) {
        view.performClick();
        phone.settle();
    }

    int filled() {
        int n = 0;
        for (TextView tile : tiles())
            n += tile.getText().length() > 0 ? 1 : 0;
        return n;
    }

    /** the transfer question on the screen, known by its clubs */
    JSONObject transfer() throws Exception {
        for (JSONObject q : phone.server.questions)
            if (q.getInt("question_type") == 5 && q.getString("option1").equals(phone.text("txtTeam1"))
                    && q.getString("option2").equals(phone.text("txtTeam2")) && q.getString("option3").equals(phone.text("txtTeam3")))
                return q;
        throw new AssertionError(phone.screen());
    }

    @Test
    public void playsTheWordPuzzleRound() throws Exception {
        phone.server.configs.put("is_five_level", "true").put("level_five_time_seconds", 4);
        as("sara", "game/create/2", new JSONObject());
        for (int round = 1; round <= 4; round++) {
            play("sara", game(-1), round, true);
            play("reza", game(-1), round, true);
        }
        phone.login("reza", "reza123").click("imgGameBackground").click("btnContineGame");
        phone.find("relativeLevel5Help", 1);
        phone.click("btnConfirmLevel5Help");
        int half = -1;
        for (int n = 0; n < 2; n++) {
            JSONObject q = transfer();
            assertEquals(q.getString("option4").isEmpty(), phone.top().findViewById(R.id.txtTeam4).getVisibility() != View.VISIBLE);
            String word = q.getString("text").replace(" ", "");
            assertEquals(word.length(), tiles().size());
            assertTrue(filled() > 0); // some letters are given
            assertFalse(phone.top().findViewById(R.id.linearHintButtons).isShown()); // only the level-5 hints
            if (n == 0) {
                // reza spells the name: each tap fills the first empty tile
                for (int i = 0; i < word.length(); i++)
                    for (TextView b : letters())
                        if (b.isEnabled() && b.getText().toString().equals(word.substring(i, i + 1)) && tiles().get(i).getText().length() == 0)
                            tap(b);
                phone.find("txtLevel5Answer", 1);
                for (TextView b : letters())
                    if (b.isEnabled()) {
                        tap(b); // a letter more after the solve answers nothing again
                        break;
                    }
            } else {
                // a letter shown for its price, then the time runs out with the word unsolved
                int given = filled(), price = Integer.parseInt(phone.text("txtHintShow").split(" ")[0]);
                phone.click("btnHintShow");
                assertEquals(given + 1, filled());
                half = filled() >= word.length() / 2 ? 1 : 0; // the given letters are right ones
                assertEquals(String.valueOf(20000 - price), phone.text("txtCoins"));
                phone.waitFor(1.5);
                Thread.sleep(6000);
                phone.settle();
                phone.click("btnLevel5ShowAnswer");
                assertEquals(q.getString("text"), phone.text("txtLevel5Answer"));
                assertEquals(String.valueOf(20000 - price - 20), phone.text("txtCoins"));
                assertEquals(R.drawable.game_answer_correct_2, drawable("imgStateQuestion2", 1));
                assertEquals(half == 1 ? R.drawable.game_answer_correct_3 : R.drawable.game_answer_incorrect_3, drawable("imgStateQuestion3", 1));
            }
            phone.click("btnNextQuestion");
        }
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals("[2, " + half + "]", points(game(-1), 5));
    }

    /** a player like reza, under another name */
    JSONObject newPlayer(String name) throws Exception {
        JSONObject p = new JSONObject(phone.server.player("reza").toString()).put("id", phone.server.players.size() + 1)
                .put("username", name).put("email", name + "@example.com").put("token", "t-" + name);
        phone.server.players.add(p);
        return p;
    }

    JSONObject question(int id) {
        for (JSONObject q : phone.server.questions)
            if (q.optInt("id") == id)
                return q;
        return null;
    }

    /** the league page's rows: name, place, score, and the background's medal (g, s, b, or -) */
    String rows() throws Exception {
        StringBuilder out = new StringBuilder();
        for (int n = 1; n <= phone.server.games.get(phone.server.games.size() - 1).getJSONArray("players").length(); n++) {
            int bg = drawable("imgLeagueBackground", n);
            out.append(((TextView) phone.find("txtName", n)).getText()).append(' ').append(((TextView) phone.find("txtRank", n)).getText())
                    .append(' ').append(((TextView) phone.find("txtScore", n)).getText()).append(' ')
                    .append(bg == R.drawable.bg_league_gold ? "g" : bg == R.drawable.bg_league_silver ? "s" : bg == R.drawable.bg_league_bronze ? "b" : "-").append(',');
        }
        return out.toString();
    }

    @Test
    @Config(qualifiers = "h740dp") // a phone tall enough for the page's four rows
    public void playsALeagueGame() throws Exception {
        // mina and ali have played the beginner league reza joins (10 right each, mina the faster); hadi has not
        for (String name : new String[]{"mina", "ali", "hadi"}) {
            newPlayer(name);
            as(name, "league/ordinary/create/", new JSONObject().put("random_type", 2));
        }
        JSONObject game = game(-1);
        JSONArray ids = game.getJSONArray("questions");
        for (String name : new String[]{"mina", "ali"}) {
            JSONArray answers = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                int right = question(ids.getInt(i)).getInt("answer_id");
                answers.put(new JSONObject().put("question_id", ids.getInt(i)).put("answer_id", i < 10 ? right : right % 4 + 1));
            }
            as(name, "update/", new JSONObject().put("game_id", game.getInt("id")).put("answers", answers)
                    .put("answer_time_second", name.equals("mina") ? 30 : 40));
        }
        phone.login("reza", "reza123").click("btnStartLeague").click("imgGameBackground", 1);
        assertEquals(game, game(-1));
        assertEquals("reza 0 0 -,mina 1 10 g,ali 2 10 s,hadi 0 0 -,", rows());
        assertEquals(R.drawable.selector_btn_continue_league, drawable("btnContineGame", 1));
        // reza plays the 14 questions of rounds 1-4 in order, a second each, all right
        phone.click("btnContineGame");
        for (int n = 1; n <= 14; n++) {
            assertEquals("سوال " + n + " از 14", phone.text("txtQuestionCount"));
            JSONObject q = question(ids.getInt(n - 1)); // the server keeps them round by round
            phone.waitFor(1.1);
            phone.click("btnAnswer" + q.getInt("answer_id")).waitFor(2);
            phone.click("btnNextQuestion");
        }
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals("reza 1 14 g,mina 2 10 s,ali 3 10 b,hadi 0 0 -,", rows());
        assertEquals(R.drawable.selector_btn_wait_league, drawable("btnContineGame", 1));
        int reza = phone.server.player("reza").getInt("id");
        // the seconds of all 14 are summed (the timer ticks in real time: a slow machine may count one more now and then)
        int seconds = game.getJSONObject("states").getJSONObject(String.valueOf(reza)).getInt("answer_time_second");
        assertTrue(String.valueOf(seconds), seconds >= 14 && seconds < 28);
        assertEquals(String.valueOf(seconds), phone.text("txtTime"));
        int answered = 0;
        for (int i = 0; i < game.getJSONArray("answers").length(); i++)
            answered += game.getJSONArray("answers").getJSONObject(i).getInt("player_id") == reza ? 1 : 0;
        assertEquals(14, answered);
    }

    @Test
    public void refusesGamesItCannotStart() throws Exception {
        phone.server.configs.put("concurrent_basic_league_game", 1);
        phone.server.player("reza").put("level", 5).put("coins", 120);
        phone.login("reza", "reza123");
        int games = phone.server.games.size();
        phone.click("btnStartLeague").click("imgGameBackground", 2);
        assertEquals("برای انجام لیگ متوسط باید به سطح 8 برسید!", alert());
        phone.back().click("imgGameBackground", 1);
        assertEquals("سکه کافی ندارید!", alert());
        phone.back().back().click("btnStartTwoPlayer").click("btnNext").click("btnNext").click("imgGameBackground", 2);
        assertEquals("سکه کافی ندارید!", alert());
        assertEquals(games, phone.server.games.size());
        assertEquals(120, phone.server.player("reza").getInt("coins"));
        // a beginner league goes on: a second one is refused
        phone.server.player("reza").put("coins", 20000);
        as("reza", "league/ordinary/create/", new JSONObject().put("random_type", 2));
        games++;
        phone.back().back().click("btnRefresh").click("btnStartLeague").click("imgGameBackground", 1);
        assertEquals("نمی توانید بیشتر از 1 بازی لیگ مبتدی همزمان داشته باشید! ابتدا بازیهای قبلی را تمام کنید.", alert());
        // coins spent elsewhere after the app read them: the server refuses the paid game
        phone.server.player("reza").put("coins", 200);
        phone.back().back().click("btnStartTwoPlayer").click("btnNext").click("btnNext").click("imgGameBackground", 2);
        assertEquals("سکه کافی ندارید!", alert());
        assertEquals(games, phone.server.games.size());
        assertEquals(200, phone.server.player("reza").getInt("coins"));
        // the app's own checks asked the server nothing; only the last paid game reached it
        assertEquals(1, Collections.frequency(phone.server.requests, "league/ordinary/create/"));
        assertEquals(1, Collections.frequency(phone.server.requests, "game/create/random/"));
    }
}
