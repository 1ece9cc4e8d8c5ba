/*
 * Robolectric tests of the main screen, driven through Phone against its fake server, whose
 * players, games, offers, friendships and request log are plain JSON and lists. Each test builds a
 * fresh Phone, sets up state by editing the server's JSON or the app's preferences, then logs in
 * and taps through the screens. Assertions read on-screen text by view id and the paths the server
 * received. The first group checks the screen's jobs, such as loading, refreshing, dialogs, limits
 * and navigation, and the second checks the rules behind them, such as updates, outages, sign-out,
 * expiry, limit tiers and cooldowns.
 */
package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    Phone phone;
    JSONObject sara;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        sara = phone.server.player("sara");
    }

    @After
    public void tearDown() throws Exception {
        // a dialog's own dismissal ends its timers
        phone.dialogs().forEach(d -> d.dismiss());
        // Dismissing first and settling after lets the dismissal callbacks run before the phone is
        // closed.
        phone.settle();
        phone.close();
    }

    void login() {
        // Logging in loads the main screen, so server state must be prepared before this call.
        phone.login("sara", "sara123");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    SharedPreferences prefs() {
        // The file name ends in the player's name; tests seed shown-dialog markers here before
        // logging in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("datasara", Context.MODE_PRIVATE);
    }

    boolean has(String idOrText) {
        try {
            phone.find(idOrText, 1);
            return true;
        } catch (AssertionError e) {
            // Only the AssertionError that find throws for a missing view means "absent"; any
            // other exception still fails the test.
            return false;
        }
    }

    static String time(long millisAgo) {
        // A negative argument gives a future time: time(-86400000L) is one day from now. The
        // result uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millisAgo));
    }

    void setDailyGames(int n) {
        // The key carries todayKey(), so the count set here only counts as today's.
        MainActivity.dailyLimitPrefs.edit().putInt("DailyGames_" + MainActivity.todayKey(), n).commit();
    }

    // ---- the jobs

    @Test
    public void loadFillsHeaderGamesAndBadgesAndRefreshReloads() throws Exception {
        sara.put("score", 120);
        // The offer expires a day from now, so it is still valid and the store-offer badge
        // appears.
        phone.server.offers.add(new JSONObject().put("id", 1).put("is_used", "false").put("banner_image_id", 0)
                .put("sku", "offer_1").put("type", "special_offer").put("expire_date", time(-86400000L))
                .put("price", 10000).put("coin", 5000).put("text", "پیشنهاد ویژه").put("items", new JSONArray()));
        login();
        assertEquals("sara", phone.text("txtName"));
        assertEquals("امتیاز: 120", phone.text("txtScore"));
        assertEquals("1", phone.text("txtRank"));
        assertEquals("1", phone.text("txtRankWeekly"));
        assertEquals("1", phone.text("txtRankDaily"));
        assertEquals("8", phone.text("txtLevel"));
        assertEquals("20000", phone.text("txtCoins"));
        assertTrue(has("txtStoreOffer"));
        assertFalse(has("txtFriendRequestCount"));
        // sara's waiting game is ongoing; nothing is finished yet
        assertEquals(1, ((ViewGroup) phone.find("recyclerOngoingGames", 1)).getChildCount());
        assertFalse(has("txtNoOngoingGames"));
        phone.click("btnFinishedGames");
        assertTrue(has("txtNoFinishedGames"));

        // An unactivated friendship from player 2 toward sara should appear as one pending request
        // once the screen reloads.
        phone.server.friendships.add(new JSONObject().put("player_id", 2).put("friend_id", 1).put("activated", false));
        sara.put("coins", 321);
        phone.click("btnRefresh");
        assertTrue(phone.server.requests.contains("mainpagereload/"));
        assertEquals("321", phone.text("txtCoins"));
        assertEquals("1", phone.text("txtFriendRequestCount"));
    }

    @Test
    public void everyGameOfALongListIsOnTheMainScreen() throws Exception {
        // Twenty copies of the first game with ids 2 to 21, making 21 games in all.
        for (int id = 2; id <= 21; id++)
            phone.server.games.add(new JSONObject(phone.server.games.get(0).toString()).put("id", id));
        login();
        MainActivity main = (MainActivity) phone.top();
        // The child count equals the game count, so all 21 rows are laid out at once.
        assertEquals(21, ((ViewGroup) phone.find("recyclerOngoingGames", 1)).getChildCount());
        phone.click("imgGameBackground", 21);
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        // The 21st row opens the game at index 20 of ongoingGames.
        assertEquals(main.ongoingGames.get(20), GameData.currentGameInfo);
    }

    @Test
    public void rankLevelAndChangesDialogsShowOnce() throws Exception {
        // no rank dialog in a day's first quarter hour, while the day's ranks are made
        org.junit.Assume.assumeTrue(new SimpleDateFormat("HHmm").format(new Date()).compareTo("0015") >= 0);
        sara.put("score", 50).put("last_daily_ranking", 1).put("last_daily_score", 40)
                .put("last_weekly_ranking", 2).put("last_weekly_score", 90);
        // The markers hold values the dialogs treat as already seen ("old" and level 7 against the
        // current level 8), so all three dialogs open on login.
        prefs().edit().putString("DailyDailog", "old").putString("WeeklyDailog", "old")
                .putInt("LevelUpDailog", 7).putInt("Changes", 0).commit();
        login();
        // the changes dialog on top, then the level-up dialog with its stars, then yesterday's rank
        assertEquals(phone.screen(), 3, phone.dialogs().size());
        phone.click("btnClose");
        assertEquals("8", phone.text("txtLevel"));
        assertEquals(String.valueOf(GameData.getLevelReward(8)), phone.text("txtNextLevelScore"));
        ViewGroup content = phone.top().findViewById(android.R.id.content);
        // The level-up stars are views added to the content root, so it holds over a hundred
        // children.
        assertTrue(content.getChildCount() > 100);
        // Six seconds pass before yesterday's rank dialog is checked.
        phone.waitFor(6);
        assertEquals("نتیجه روز قبل", phone.text("txtMessage"));
        assertEquals("1", phone.text("txtRank"));
        assertEquals("40", phone.text("txtScore"));
        assertEquals("1000", phone.text("txtCoins"));
        phone.click("btnClose");
        assertEquals("نتیجه هفته قبل", phone.text("txtMessage"));
        assertEquals("2500", phone.text("txtCoins"));
        phone.click("btnClose");
        assertTrue(phone.dialogs().isEmpty());
        phone.click("btnRefresh");
        // The refresh reopens none of them, so each dialog shows only once.
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void socialTickerShowsTheLatestMessageAndOnlineCount() throws Exception {
        login();
        // Waits up to ten seconds, in steps of 0.1 s, for the app's socket to reach the server; a
        // message sent before that would find no listener.
        for (int i = 0; i < 100 && phone.server.sockets.isEmpty(); i++)
            phone.waitFor(0.1);
        phone.server.say(new JSONObject().put("user_id", 2).put("user_image_id", 0).put("user_name", "reza").put("message", "سلام"));
        phone.waitFor(3);
        assertEquals("reza", phone.text("txtSocialUser"));
        assertEquals("سلام", phone.text("txtSocialMessage"));
        assertEquals("1 نفر", phone.text("txtSocialOnline"));
    }

    @Test
    public void dailyLimitDialogTakesCoinsForAnotherGame() throws Exception {
        login();
        // Ten games played today leaves none free, so starting a game opens the limit dialog.
        setDailyGames(10);
        phone.click("btnStartTwoPlayer");
        assertEquals("0", phone.text("txtDailyLimit"));
        phone.click("imgGameBackground");
        assertTrue(phone.text("txtMessage").contains("30 سکه بدهید یا اینکه یک ویدیو تبلیغاتی ببینید"));
        phone.click("btnLimit");
        // btnLimit pays the 30 coins through coin/use/30 and the game then opens.
        assertTrue(phone.server.requests.contains("coin/use/30"));
        assertEquals(20000 - 30, sara.getInt("coins"));
        assertEquals(GameInfoActivity.class, phone.top().getClass());
    }

    @Test
    public void unlimitedPackIsBoughtForTheDay() throws Exception {
        login();
        // The pack costs 20 coins, and its button is disabled afterwards for the rest of the day.
        phone.click("imgDailyUnlimited").click("btnUnlimited");
        assertTrue(phone.server.requests.contains("coin/use/20"));
        assertEquals(20000 - 20, sara.getInt("coins"));
        assertEquals("بسته بازی نامحدود روزانه خریداری شد!", phone.text("txtMessage"));
        phone.back();
        assertFalse(phone.find("imgDailyUnlimited", 1).isEnabled());
        setDailyGames(30);
        phone.click("btnStartTwoPlayer");
        // Even after 30 games the remaining count shows infinity.
        assertEquals("∞", phone.text("txtDailyLimit"));
    }

    @Test
    public void freeCoinGameDialogShowsThreeCooldowns() throws Exception {
        login();
        phone.click("imgFreeCoinGame");
        phone.waitFor(1);
        // A fresh player has no cooldown running, so each timer shows its ready prompt.
        assertEquals("تبلیغ ببین و جایزه بگیر!", phone.text("txtTimerAd"));
        assertEquals("شانستو امتحان کن!", phone.text("txtTimerFreeCoin"));
        assertEquals("یه بازی مجانی انجام بده!", phone.text("txtTimerFreeGame"));
        phone.click("btnDailyFreeCoin");
        assertEquals(DailySpinCoinActivity.class, phone.top().getClass());
    }

    @Test
    public void navigationOpensEveryScreen() throws Exception {
        login();
        Object[][] targets = {{"btnSettings", SettingsActivity.class}, {"btnProfile", ProfileActivity.class},
                {"btnFriends", FriendsActivity.class}, {"btnInviteGiftCode", InviteGiftCodeActivity.class},
                {"btnQuestions", QuestionsActivity.class}, {"btnStore", StoreActivity.class}, {"imgPlus", StoreActivity.class},
                {"linearRankDaily", RankingsActivity.class}, {"linearRankWeekly", RankingsActivity.class},
                {"linearRank", RankingsActivity.class}, {"relativeSocial", SocialActivity.class},
                {"imgGameBackground", GameInfoActivity.class}};
        // The expected Type extras of the three ranking targets, in the order they appear in
        // targets: daily 2, weekly 1, overall 0.
        int[] rankTypes = {2, 1, 0};
        int ranks = 0;
        for (Object[] target : targets) {
            phone.click((String) target[0]);
            assertEquals(target[0] + "", target[1], phone.top().getClass());
            if (target[1] == RankingsActivity.class)
                assertEquals(rankTypes[ranks++], phone.top().getIntent().getIntExtra("Type", -1));
            // Up to four backs return to the main screen from screens that open dialogs or nested
            // screens.
            for (int i = 0; i < 4 && phone.top().getClass() != MainActivity.class; i++)
                phone.back();
            assertEquals(phone.screen(), MainActivity.class, phone.top().getClass());
            // Dismisses any dialog left on the main screen before the next tap.
            phone.dialogs().forEach(d -> d.dismiss());
        }
        sara.put("level", 1);
        // The refresh loads level 1, and social needs level 2, so the screen stays on main with a
        // message.
        phone.click("btnRefresh").click("relativeSocial");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("برای ورود به شبکه اجتماعی باید به سطح 2 برسید!", phone.text("txtMessage"));
    }

    @Test
    public void resultsComeBackFromProfileAndStore() throws Exception {
        login();
        // past the profile's email reminder to the editor; the changed name comes back to the header
        phone.click("btnProfile").click("btnClose").click("btnEditProfile").type("editUsername", "sara2")
                .click("btnConfirm").click("btnConfirm").click("btnClose").back();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("sara2", phone.text("txtName"));
        // a purchase the market charged whose confirmation the server did not get: the store sends it again
        new com.securepreferences.SecurePreferences(phone.top(), "SECURE_PREFS_PASSWORD", "lastpurchase" + GameData.currentPlayer.getKey())
                .edit().putString("LastPurchase", new com.google.gson.Gson().toJson(
                        new ir.weldetor.objects.Message2(1000, "token-1", "weldetor_coin_1"))).commit();
        phone.click("btnStore");
        assertEquals("1000 سکه خریداری شد.", phone.text("txtMessage"));
        phone.click("btnClose").click("btnClose");
        assertEquals(MainActivity.class, phone.top().getClass());
        // The resent purchase adds 1000 coins to the 20000 the player started with.
        assertEquals("21000", phone.text("txtCoins"));
    }

    @Test
    public void backAsksForARatingOnceThenExits() {
        login();
        phone.back();
        assertEquals("آیا مایل هستید برای حمایت از بازی به آن ستاره بدهید؟", phone.text("txtMessage"));
        phone.click("btnConfirm");
        // Robolectric has no Play Store app, so the rating link ends in this message.
        assertEquals("برنامه پلی استور نصب نیست!", phone.text("txtMessage"));
        phone.back().back();
        // The two backs close the message and then the app, leaving no activity on top.
        assertNull(phone.top());
    }

    // ---- the rules and branches they rest on

    @Test
    public void updateDialogIsOptionalForANewVersionAndBlockingWhenForced() {
        // A newer version alone brings an optional dialog that can be closed.
        phone.server.latestVersion = 2;
        login();
        assertEquals("نسخه جدید بازی موجود است.", phone.text("txtMessage"));
        phone.click("btnClose");
        assertEquals("برنامه پلی استور نصب نیست.", phone.text("txtMessage"));
        phone.back();
        assertTrue(phone.dialogs().isEmpty());
        // Once the minimum version is raised, the dialog ignores back and no games are loaded.
        phone.server.minimumVersion = 2;
        phone.click("btnRefresh");
        assertEquals("نسخه جدید بازی موجود است. برای ادامه بازی حتماً باید آن را نصب کنید.", phone.text("txtMessage"));
        phone.back();
        assertEquals(1, phone.dialogs().size());
        assertTrue(((MainActivity) phone.top()).ongoingGames.isEmpty());
    }

    @Test
    public void maintenanceClosesAndNoNetworkOrServerDownOffersARetry() {
        login();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after the offline case.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.click("btnRefresh");
        assertEquals("اینترنت وصل نیست!", phone.text("txtMessage"));
        shadowOf(cm).setActiveNetworkInfo(network);
        phone.click("btnClose");
        assertTrue(phone.dialogs().isEmpty());

        String url = GameData.baseUrl;
        // Nothing listens on port 1, so the connection fails and the server-down message appears.
        GameData.baseUrl = "http://127.0.0.1:1/v2/";
        phone.click("btnRefresh");
        assertEquals("سرور در دسترس نیست!", phone.text("txtMessage"));
        // The address is restored before the retry, so closing leaves no dialog.
        GameData.baseUrl = url;
        phone.click("btnClose");
        assertTrue(phone.dialogs().isEmpty());

        phone.server.maintenanceMode = 1;
        phone.server.maintenanceMessage = "سرور در حال به روز رسانی است";
        phone.click("btnRefresh");
        assertEquals("سرور در حال به روز رسانی است", phone.text("txtMessage"));
        phone.click("btnClose");
        // Closing the maintenance message ends the app.
        assertNull(phone.top());
    }

    @Test
    public void invalidAuthenticationSignsOut() throws Exception {
        login();
        // Without a token the server rejects the request, and the app returns to login and forgets
        // the credentials.
        sara.remove("token");
        phone.click("btnRefresh");
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertFalse(CredentialStore.isLoggedIn());
    }

    @Test
    public void expiredGamesGetTheirStatusUpdated() throws Exception {
        JSONObject game = phone.server.games.get(0);
        // Both players' last moves were ten hours ago, so the game counts as expired at load.
        String old = time(10 * 3600000L);
        game.getJSONArray("players").put(2);
        game.getJSONObject("states").put("2", new JSONObject().put("last_update_time", old));
        game.getJSONObject("states").put("1", new JSONObject().put("last_update_time", old));
        game.put("last_update_time", old);
        login();
        assertTrue(phone.server.requests.contains("game/updatestatus/1"));
        // The status update gave the game a result, moving it from ongoing to finished.
        assertFalse(game.getString("result").equals("null"));
        assertTrue(has("txtNoOngoingGames"));
        phone.click("btnFinishedGames");
        assertEquals(1, ((ViewGroup) phone.find("recyclerFinishedGames", 1)).getChildCount());
    }

    @Test
    public void dailyLimitTiers() throws Exception {
        login();
        // from maxDailyGames on, each game costs more and no ad can pay for it
        setDailyGames(GameData.maxDailyGames);
        phone.click("btnStartTwoPlayer");
        assertEquals("0", phone.text("txtDailyLimit"));
        phone.click("imgGameBackground");
        assertTrue(phone.text("txtMessage").contains("باید به ازای هر بازی 45 سکه بدهید."));
        assertFalse(has("btnLimitAd"));
        // Ten coins are fewer than the 45 needed, so paying is refused.
        sara.put("coins", 10);
        phone.click("btnRefresh");
        phone.click("btnStartTwoPlayer").click("imgGameBackground").click("btnLimit");
        assertEquals("سکه کافی ندارید!", phone.text("txtMessage"));
        phone.dialogs().forEach(d -> d.dismiss());
        // between the free games and maxDailyGames an ad pays for a game
        setDailyGames(GameData.maxPlayersPerTeam);
        phone.click("btnStartTwoPlayer").click("imgGameBackground").click("btnLimitAd");
        // Five seconds let the ad finish; the game is then created without any coin/use request.
        phone.waitFor(5);
        assertFalse(phone.server.requests.toString().contains("coin/use"));
        assertTrue(phone.server.requests.contains("game/create/random/"));
    }

    @Test
    public void cooldownsRunTwelveHoursEach() throws Exception {
        login();
        // These stamp the ad and spin cooldowns with the current time.
        MainActivity.setDailyAd();
        MainActivity.setDailySpinCoin();
        // The free-game stamp is 13 hours old, past its 12 hours, so that one is ready again.
        MainActivity.dailyUnlimitedPrefs.edit().putString("DailySpinGame", time(13 * 3600000L)).commit();
        phone.click("imgFreeCoinGame");
        phone.waitFor(1);
        // Just started, each twelve-hour cooldown reads 11:59 remaining.
        assertTrue(phone.text("txtTimerAd").startsWith("زمان باقیمانده: 11:59:"));
        assertTrue(phone.text("txtTimerFreeCoin").startsWith("زمان باقیمانده: 11:59:"));
        assertEquals("یه بازی مجانی انجام بده!", phone.text("txtTimerFreeGame"));
        assertFalse(phone.find("btnAd", 1).isEnabled());
        assertFalse(phone.find("btnDailyFreeCoin", 1).isEnabled());
        assertTrue(phone.find("btnDailyFreeGame", 1).isEnabled());
    }
}
