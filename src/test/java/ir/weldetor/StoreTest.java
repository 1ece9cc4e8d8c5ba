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
        c.d.testPaid = false;
        GameData.currentTeam = GameData.opponentTeam = null;
        MainActivity.dailyLimitPrefs = MainActivity.dailyUnlimitedPrefs = MainActivity.friendLimitPrefs = null;
    }

    @After
    public void tearDown() throws Exception {
        c.d.testPaid = false;
        phone.close();
    }

    int coins() throws Exception {
        return phone.server.player(1).getInt("coins");
    }

    @Test
    public void storeShowsThePacksAndTheOffer() throws Exception {
        Store.addOffer(phone.server, "special_offer", "بسته ویژه", 9000, 26 * 3600000L + 120000);
        phone.login("sara", "sara123").click("btnStore");
        System.out.println(phone.screen());
        assertEquals("بسته ویژه", phone.text("txtOfferText"));
        assertEquals("فقط تا 1 روز و 2 ساعت و 1 دقیقه دیگر", phone.text("txtOfferExpireTime"));
        assertTrue(((ImageButton) phone.find("btnOffer", 1)).getDrawable() instanceof BitmapDrawable);
        for (int i = 1; i <= 6; i++)
            phone.find("btnBuy" + i, 1);
    }

    @Test
    public void anUnpaidPurchaseAddsNoCoins() throws Exception {
        phone.login("sara", "sara123").click("btnStore").click("btnBuy1");
        phone.find("خطا در خرید!", 1);
        assertEquals(20000, coins());
        assertFalse(phone.server.requests.contains("coin/buy/"));
    }
}
