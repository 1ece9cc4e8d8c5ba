package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // testPaid is static, so it is reset here; the tests that need a paid purchase set it
        // themselves after setUp.
        c.d.testPaid = false;
        GameData.currentTeam = GameData.opponentTeam = null;
        // These statics are cleared so each test starts with none of them set by a previous one.
        MainActivity.dailyLimitPrefs = MainActivity.dailyUnlimitedPrefs = MainActivity.friendLimitPrefs = null;
    }

    @After
    public void tearDown() throws Exception {
        // Reset again so a paid flag cannot carry into whatever runs next.
        c.d.testPaid = false;
        // an open dialog's countdown timer would outlive the test
        for (android.app.Dialog dialog : phone.dialogs())
            dialog.dismiss();
        phone.settle();
        phone.close();
    }

    /**
     * Reads sara's coins from the server's record for player 1, not from the screen, so it shows
     * what the server stored.
     */
    int coins() throws Exception {
        return phone.server.player(1).getInt("coins");
    }

    @Test
    public void storeShowsThePacksAndTheOffer() throws Exception {
        // The offer lasts 26 h + 90 s = 93,690,000 ms, which is 1 day 2 h 1 min 30 s; the expected
        // text shows only whole days, hours and minutes.
        Store.addOffer(phone.server, "special_offer", "بسته ویژه", 9000, 26 * 3600000L + 90000);
        phone.login("sara", "sara123").click("btnStore");
        assertEquals("بسته ویژه", phone.text("txtOfferText"));
        assertEquals("فقط تا 1 روز و 2 ساعت و 1 دقیقه دیگر", phone.text("txtOfferExpireTime"));
        // The offer button must show a loaded bitmap.
        assertTrue(((ImageButton) phone.find("btnOffer", 1)).getDrawable() instanceof BitmapDrawable);
        for (int i = 1; i <= 6; i++)
            phone.find("btnBuy" + i, 1);
        // bought, once
        c.d.testPaid = true;
        phone.click("btnOffer").find("بسته ویژه خریداری شد.", 1);
        // 20000 + 9000 offer coins = 29000.
        assertEquals(29000, coins());
        assertEquals(7, phone.server.purchases.get(phone.server.purchases.size() - 1).getInt("item_type"));
        // After closing the dialogs and refreshing, a bought offer must no longer be shown.
        phone.click("btnClose").click("btnClose").click("btnRefresh").click("btnStore");
        assertFalse(phone.screen().contains("btnOffer"));
    }

    @Test
    public void anUnpaidPurchaseAddsNoCoins() throws Exception {
        phone.login("sara", "sara123").click("btnStore").click("btnBuy1");
        phone.find("خطا در خرید!", 1);
        // An unpaid purchase leaves the coins at 20000, and no coin/buy/ request reaches the
        // server.
        assertEquals(20000, coins());
        assertFalse(phone.server.requests.contains("coin/buy/"));
    }

    @Test
    public void aPaidPurchaseIsConsumedSentAndCounted() throws Exception {
        c.d.testPaid = true;
        phone.login("sara", "sara123").click("btnStore").click("btnBuy3");
        phone.find("5000 سکه خریداری شد.", 1);
        // 20000 + 5000 for the third pack = 25000.
        assertEquals(25000, coins());
        JSONObject purchase = phone.server.purchases.get(phone.server.purchases.size() - 1);
        assertEquals("token-weldetor_coin_3", purchase.getString("purchase_token"));
        assertEquals(5000, purchase.getInt("coin_count"));
        phone.click("btnClose").click("btnClose");
        assertEquals("25000", phone.text("txtCoins"));
    }

    @Test
    public void anUnconfirmedPurchaseIsSentAgain() throws Exception {
        c.d.testPaid = true;
        phone.login("sara", "sara123");
        // The real token is kept so it can be restored after the failed attempt.
        String token = phone.server.player(1).getString("token");
        // With a wrong token, the server rejects the paid purchase, so the error shows and the
        // coins stay at 20000.
        phone.server.player(1).put("token", "expired");
        phone.click("btnStore").click("btnBuy2");
        phone.find("اشکالی در خرید سکه پیش آمد!", 1);
        assertEquals(20000, coins());
        phone.server.player(1).put("token", token);
        // Reopening the store with the token restored sends the unconfirmed purchase again: 20000
        // + 2250 = 22250.
        phone.click("btnClose").click("btnClose").click("btnStore");
        phone.find("2250 سکه خریداری شد.", 1);
        assertEquals(22250, coins());
        // A further opening must not send it a third time, so the coins stay at 22250.
        phone.click("btnClose").click("btnClose").click("btnStore");
        assertEquals(22250, coins());
    }

    /** spins the wheel behind the free coin/game dialog's button, stopping it at the slot given */
    void spin(String button, int slot) {
        phone.click("imgFreeCoinGame").click(button).click("btnShoot");
        // The button clicked decides which wheel activity is on top; selectedSlot is set before
        // the wait so the wheel stops there.
        if (phone.top() instanceof DailySpinCoinActivity)
            ((DailySpinCoinActivity) phone.top()).selectedSlot = slot;
        else
            ((DailySpinGameActivity) phone.top()).selectedSlot = slot;
        phone.waitFor(10);
    }

    @Test
    public void theCoinWheelGivesItsCoinsAndStartsTheCooldown() throws Exception {
        phone.login("sara", "sara123");
        // Slot 4 of the coin wheel gives 150 coins: 20000 + 150 = 20150.
        spin("btnDailyFreeCoin", 4);
        phone.find("150 سکه برنده شدی!", 1);
        phone.click("btnClose");
        assertEquals(20150, coins());
        assertEquals("20150", phone.text("txtCoins"));
        phone.click("imgFreeCoinGame");
        assertFalse(phone.find("btnDailyFreeCoin", 1).isEnabled());
        // The cooldown is 12 hours, so just after the spin the timer reads 11:59 and some seconds.
        assertTrue(phone.text("txtTimerFreeCoin").startsWith("زمان باقیمانده: 11:59:"));
    }

    @Test
    public void aCoinWheelPrizeTheServerDoesNotRecordIsReported() throws Exception {
        phone.login("sara", "sara123");
        // The wrong token makes the server refuse to record the prize, so the coins stay at 20000
        // and an error shows after the win dialog closes.
        phone.server.player(1).put("token", "expired");
        spin("btnDailyFreeCoin", 4);
        phone.click("btnClose");
        phone.find("اشکالی در ثبت سکه هدیه پیش آمد!", 1);
        assertEquals(20000, coins());
    }

    @Test
    public void theGameWheelGivesAFreeGameAfterAnAd() throws Exception {
        phone.login("sara", "sara123");
        int games = phone.server.games.size();
        // Slot 3 of the game wheel gives a free game, so the server records one new game of
        // game_type 4 and no coins are taken.
        spin("btnDailyFreeGame", 3);
        phone.click("btnClose");
        assertEquals(GameInfoActivity.class, phone.top().getClass());
        assertEquals(games + 1, phone.server.games.size());
        assertEquals(4, phone.server.games.get(games).getInt("game_type"));
        assertEquals(20000, coins());
        phone.back();
        assertEquals("20000", phone.text("txtCoins"));
        phone.click("imgFreeCoinGame");
        // The game wheel is on cooldown after its spin, like the coin wheel.
        assertFalse(phone.find("btnDailyFreeGame", 1).isEnabled());
    }

    @Test
    public void theCoinWheelsOtherPrizes() throws Exception {
        phone.login("sara", "sara123");
        // an ad, then its coins
        spin("btnDailyFreeCoin", 1);
        phone.click("btnClose");
        phone.find("60 سکه هدیه گرفتی.", 1);
        assertEquals(20060, coins());
        // two of the day's games given back
        phone.click("btnClose");
        // Removing DailySpinCoin clears the wheel's cooldown, so the same test can spin again.
        MainActivity.dailyUnlimitedPrefs.edit().remove("DailySpinCoin").commit();
        spin("btnDailyFreeCoin", 5);
        phone.click("btnClose").click("btnStartTwoPlayer");
        // Slot 5 gives back two of the day's games, so the daily limit reads 12.
        assertEquals("12", phone.text("txtDailyLimit"));
        // the day's unlimited pack
        phone.back();
        MainActivity.dailyUnlimitedPrefs.edit().remove("DailySpinCoin").commit();
        // Slot 7 turns on the day's unlimited pack, which disables its image and costs no coins.
        spin("btnDailyFreeCoin", 7);
        phone.click("btnClose");
        assertFalse(phone.find("imgDailyUnlimited", 1).isEnabled());
        assertEquals(20060, coins());
    }

    @Test
    public void aGiftAdGivesCoinsOnceAnHour() throws Exception {
        phone.login("sara", "sara123").click("imgGift");
        // The gift ad gives 30 coins; a second tap within the hour shows the 60-minute wait and
        // gives nothing.
        phone.find("30 سکه هدیه گرفتی.", 1);
        assertEquals(20030, coins());
        phone.click("btnClose").click("imgGift");
        phone.find("60 دقیقه تا مشاهده تبلیغ بعدی", 1);
        assertEquals(20030, coins());
    }

    @Test
    public void aDalleroAdPlaysToItsEndAndGivesTheDaysCoins() throws Exception {
        // adServer = 1 makes the app show the Dallero ad, whose ADView activity is then on top.
        phone.server.adServer = 1;
        phone.login("sara", "sara123").click("imgFreeCoinGame").click("btnAd");
        assertEquals(com.dallero.sdk.ADView.ADView.class, phone.top().getClass());
        phone.waitFor(3);
        // After 3 seconds the ring's text must be a two-digit percent from 10 to 99.
        assertTrue(phone.screen().matches("(?s).*\"[1-9]\\d%\".*")); // the ring's percent
        // Five more seconds lets the video end, which closes ADView and gives 300 coins.
        phone.click("mute").waitFor(5);
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.find("300 سکه هدیه گرفتی.", 1);
        assertEquals(20300, coins());
        phone.click("btnClose").click("imgFreeCoinGame");
        assertFalse(phone.find("btnAd", 1).isEnabled()); // the day's first ad is had
    }

    @Test
    public void aDalleroAdClosedEarlyGivesNothing() throws Exception {
        phone.server.adServer = 1;
        phone.login("sara", "sara123").click("imgGift");
        // Closing the Dallero ad after 2 seconds shows the incomplete-view message, gives no coins
        // and sends no coin/buy/ request.
        phone.waitFor(2);
        phone.click("close");
        phone.find("تبلیغ بطور کامل مشاهده نشد!", 1);
        assertEquals(20000, coins());
        assertFalse(phone.server.requests.contains("coin/buy/"));
    }

    @Test
    public void theGiftAdLimitEndsAfterAnHour() throws Exception {
        phone.login("sara", "sara123");
        // The gift limit is a time string stored under adlimit in the preferences file datasara.
        android.content.SharedPreferences prefs = phone.top().getSharedPreferences("datasara", 0);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A limit set 20 minutes ago leaves 60 - 20 = 40 minutes to wait.
        prefs.edit().putString("adlimit", format.format(new java.util.Date(System.currentTimeMillis() - 20 * 60000L))).commit();
        phone.click("imgGift").find("40 دقیقه تا مشاهده تبلیغ بعدی", 1);
        // A limit set 61 minutes ago has passed, so the gift ad gives its 30 coins again.
        prefs.edit().putString("adlimit", format.format(new java.util.Date(System.currentTimeMillis() - 61 * 60000L))).commit();
        phone.click("btnClose").click("imgGift").find("30 سکه هدیه گرفتی.", 1);
        assertEquals(20030, coins());
    }
}
