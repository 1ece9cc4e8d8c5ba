/*
 * Exercises the social screens (friends, chat, rankings, invite and gift codes) against the game
 * server that `phone.server` exposes. Tests seed its lists (players, friendships, codes, codeUses,
 * socialMessages) directly, log in as player 1 and check both the screen and the server records
 * that result. friendship and ask read and write friendship records, rows joins the visible texts
 * of chosen views into one string for comparison, and alert reads and closes the open message.
 * Player 2 is always present; some tests add player 3 as a copy of player 2.
 */
package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.People;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    JSONObject friendship(int one, int two) {
        // Matches a record in either direction and returns the first one found; null means no
        // record remains between the two.
        for (JSONObject f : phone.server.friendships)
            if (f.optInt("player_id") == one && f.optInt("friend_id") == two || f.optInt("player_id") == two && f.optInt("friend_id") == one)
                return f;
        return null;
    }

    void ask(int from, int to, boolean activated) throws Exception {
        // A record with activated false is a pending request from `from` to `to`; with true it is
        // an existing friendship.
        phone.server.friendships.add(new JSONObject().put("player_id", from).put("friend_id", to).put("activated", activated));
    }

    /** the visible rows' texts of the given views, in order */
    String rows(int... ids) {
        // Walks views in screen order and, for each one, checks the ids in the order given, so the
        // columns of a row interleave; for example, txtRank, txtName and txtScore yield "1 A 30 2
        // B 20". Each matched view must be a TextView or the cast fails.
        StringBuilder out = new StringBuilder();
        for (View v : phone.views())
            for (int id : ids)
                if (v.getId() == id)
                    out.append(((TextView) v).getText()).append(' ');
        return out.toString().trim();
    }

    /** the message of the open alert, which is then closed */
    String alert() {
        String message = phone.text("txtMessage");
        phone.click("btnClose");
        return message;
    }

    @Test
    public void friendRequestsAreAcceptedOrDeclined() throws Exception {
        // The toString round trip copies player 2's JSON, so setting id 3 and a new username
        // leaves player 2 untouched.
        phone.server.players.add(new JSONObject(phone.server.player(2).toString()).put("id", 3).put("username", "ali"));
        ask(2, 1, false);
        ask(3, 1, false);
        phone.login("sara", "sara123").click("btnFriends");
        assertEquals("2", phone.text("txtFriendsIncomingCount"));
        // Accept acts on the first incoming row, which is player 2's request; player 3's request
        // remains, so the count drops from 2 to 1.
        phone.click("btnFriendsIncoming").click("btnAccept");
        assertTrue(friendship(1, 2).getBoolean("activated"));
        assertEquals("ali", rows(R.id.txtName));
        assertEquals("1", phone.text("txtFriendsIncomingCount"));
        // Declining needs a confirmation and deletes the record rather than marking it inactive.
        phone.click("btnDecline").click("btnConfirm");
        assertNull(friendship(1, 3));
        phone.find("txtNoFriendsIncoming", 1);
        phone.click("btnFriends");
        assertEquals("reza", rows(R.id.txtName));
        assertEquals("1", phone.text("txtFriendsCount"));
    }

    @Test
    public void aPlayerFoundByNameIsAsked() throws Exception {
        // A request found by username is stored pending, not active, and appears under the
        // outgoing tab.
        phone.login("sara", "sara123").click("btnFriends").type("editUsername", "reza").click("btnAddFriend");
        assertEquals("درخواست دوستی ارسال شد.", alert());
        assertFalse(friendship(1, 2).getBoolean("activated"));
        phone.click("btnFriendsOutgoing");
        assertEquals("reza", rows(R.id.txtName));
        assertEquals("1", phone.text("txtFriendsOutgoingCount"));
    }

    @Test
    public void aFriendsRowOpensTheProfileAndALongPressRemovesTheFriend() throws Exception {
        ask(2, 1, true);
        // Clicks the row by its text; the profile opens with PlayerID 2.
        phone.login("sara", "sara123").click("btnFriends").click("reza");
        assertEquals(ProfileActivity.class, phone.top().getClass());
        assertEquals(2, phone.top().getIntent().getIntExtra("PlayerID", 0));
        phone.back();
        View row = phone.find("reza", 1);
        // The text view itself ignores long presses, so the loop climbs to the nearest ancestor
        // that handles one. If no ancestor does, the cast of a non-View parent throws.
        while (!row.performLongClick())
            row = (View) row.getParent();
        phone.settle();
        phone.click("btnConfirm");
        assertNull(friendship(1, 2));
        phone.find("txtNoFriends", 1);
    }

    @Test
    public void theSocialChatShowsWhatOthersSayAndSaysOnesOwn() throws Exception {
        phone.login("sara", "sara123");
        // Puts a message from player 2 on the server; the 3 second wait lets the main screen fetch
        // it and show the author, the text and an online count of 1.
        phone.server.say(new JSONObject().put("user_id", 2).put("user_image_id", 0).put("user_name", "reza").put("message", "سلام"));
        phone.waitFor(3);
        assertEquals("reza", phone.text("txtSocialUser"));
        assertEquals("سلام", phone.text("txtSocialMessage"));
        assertEquals("1 نفر", phone.text("txtSocialOnline"));
        phone.click("relativeSocial");
        assertEquals("reza: سلام", rows(R.id.txtUsername, R.id.txtMessage));
        // Surrounding spaces are trimmed: the message is shown and stored without them, and the
        // field is cleared afterwards.
        phone.type("editMessage", " درود ").click("btnAddChat").waitFor(1);
        phone.find("درود", 1);
        assertEquals("", phone.text("editMessage"));
        JSONObject said = phone.server.socialMessages.get(phone.server.socialMessages.size() - 1);
        assertEquals(1, said.getInt("user_id"));
        assertEquals("درود", said.getString("message"));
    }

    @Test
    public void theSocialChatNeedsLevelTwoAndAMessageOfUpTo500Letters() throws Exception {
        // Level 1 is refused. Raising the level only on the client's player object is enough to
        // pass the check.
        phone.server.player(1).put("level", 1);
        phone.login("sara", "sara123").click("relativeSocial");
        assertEquals("برای ورود به شبکه اجتماعی باید به سطح 2 برسید!", alert());
        GameData.currentPlayer.setLevel(2);
        // A blank message counts as empty; 501 letters is one over the 500 limit. No message ever
        // reaches the server.
        phone.click("relativeSocial").type("editMessage", "  ").click("btnAddChat");
        assertEquals("متن را وارد کنید", alert());
        phone.type("editMessage", new String(new char[501]).replace('\0', 'ا')).click("btnAddChat");
        assertEquals("متن می تواند حداکثر 500 کاراکتر باشد", alert());
        assertTrue(phone.server.socialMessages.isEmpty());
    }

    @Test
    public void rankingsListTheDaysTheWeeksAndAllScoresWithOnesOwnRowMarked() throws Exception {
        // The scores are chosen so the order differs: player 1 leads the daily (30 to 20) and
        // all-time (500 to 100) lists, while player 2 leads the weekly one (40 to 10). Player 1's
        // own row gets the bg_ranking_me background.
        phone.server.player(1).put("daily_score", 30).put("weekly_score", 10).put("score", 500);
        phone.server.player(2).put("daily_score", 20).put("weekly_score", 40).put("score", 100);
        phone.login("sara", "sara123").click("linearRankDaily");
        assertEquals("1 sara 30 2 reza 20", rows(R.id.txtRank, R.id.txtName, R.id.txtScore));
        assertEquals(R.drawable.bg_ranking_me, shadowOf(((ImageView) phone.find("imgRankBackground", 1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_ranking, shadowOf(((ImageView) phone.find("imgRankBackground", 2)).getDrawable()).getCreatedFromResId());
        phone.click("btnRankingsNear");
        assertTrue(phone.server.requests.contains("player/rank/getnearplayers/2"));
        assertEquals("1 sara 30 2 reza 20", rows(R.id.txtRank, R.id.txtName, R.id.txtScore));
        phone.back().click("linearRankWeekly");
        assertEquals("1 reza 40 2 sara 10", rows(R.id.txtRank, R.id.txtName, R.id.txtScore));
        phone.back().click("linearRank");
        assertEquals("1 sara 500 2 reza 100", rows(R.id.txtRank, R.id.txtName, R.id.txtScore));
    }

    @Test
    public void aGarbledRankingsReplyKeepsTheShownList() throws Exception {
        phone.server.player(1).put("daily_score", 30);
        phone.server.player(2).put("daily_score", 20);
        phone.login("sara", "sara123").click("linearRankDaily");
        // Replaces the server's reply for this route with a body that is not a list; the already
        // shown rows must survive.
        phone.server.on("player/rank/getnearplayers/", call -> "not a list");
        phone.click("btnRankingsNear");
        assertEquals("1 sara 30 2 reza 20", rows(R.id.txtRank, R.id.txtName, R.id.txtScore));
    }

    @Test
    public void theInvitePageShowsAndSharesOnesOwnCode() throws Exception {
        // People.code derives the invite code from the server's record for player 1.
        String code = People.code(phone.server.player(1));
        phone.login("sara", "sara123").click("btnInviteGiftCode");
        assertEquals(code, phone.text("txtInviteCode"));
        phone.click("btnInvite");
        // The last intent sent outside the app carries the share intent in EXTRA_INTENT, and the
        // shared text ends with the code and a newline.
        Intent share = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(code + "\n"));
    }

    @Test
    public void aGiftCodeGivesItsCoinsAndIsListed() throws Exception {
        // GOAL is valid with a far-future expiry, and CUP is already used by player 1. Redeeming
        // GOAL raises the coins from 20000 to 20050 and adds it after CUP in the list.
        phone.server.codes.add(new JSONObject().put("code", "GOAL").put("coin_count", 50).put("expire_date", "2999-01-01 00:00:00"));
        phone.server.codeUses.add(new JSONObject().put("id", 1).put("player_id", 1).put("code", "CUP").put("insert_time", "2020-01-01 10:00:00"));
        // Tabs are clicked by their visible text; the 1 second wait lets the page settle.
        phone.login("sara", "sara123").click("btnInviteGiftCode").click("هدیه").waitFor(1); // the page turns
        assertEquals("CUP", rows(R.id.txtCode));
        phone.type("editGiftCode", "GOAL").click("btnGiftCode");
        assertEquals("کد هدیه با موفقیت اعمال شد!", alert());
        assertEquals(20050, phone.server.player(1).getInt("coins"));
        assertEquals("CUP GOAL", rows(R.id.txtCode));
    }

    @Test
    public void aReferrersCodeGivesTheReferrerCoinsAndIsListed() throws Exception {
        // Player 2 already entered player 1 as referrer, so player 2 is listed. Entering player
        // 3's code pays player 3 100 coins, from 20000 to 20100.
        phone.server.codeUses.add(new JSONObject().put("id", 1).put("player_id", 2).put("introducer_player_id", 1)
                .put("code", "X").put("insert_time", "2020-01-01 10:00:00"));
        phone.server.players.add(new JSONObject(phone.server.player(2).toString()).put("id", 3).put("username", "ali"));
        phone.login("sara", "sara123").click("btnInviteGiftCode").click("معرفی").waitFor(1);
        assertEquals("reza", rows(R.id.txtCode));
        phone.type("editGiftCode", People.code(phone.server.player(3))).click("btnGiftCode");
        assertEquals("کد معرف با موفقیت ثبت شد!", alert());
        assertEquals(20100, phone.server.player(3).getInt("coins"));
    }

    @Test
    public void eachRefusedCodeIsTold() throws Exception {
        // OLD has an expiry long past, CUP is already used by player 1, and player 1 already has
        // player 2 as referrer. These make the refusals below reachable.
        phone.server.codes.add(new JSONObject().put("code", "OLD").put("coin_count", 50).put("expire_date", "2000-01-01 00:00:00"));
        phone.server.codes.add(new JSONObject().put("code", "CUP").put("coin_count", 50).put("expire_date", "2999-01-01 00:00:00"));
        phone.server.codeUses.add(new JSONObject().put("id", 1).put("player_id", 1).put("code", "CUP").put("insert_time", "2020-01-01 10:00:00"));
        phone.server.codeUses.add(new JSONObject().put("id", 2).put("player_id", 1).put("introducer_player_id", 2)
                .put("code", "X").put("insert_time", "2020-01-01 10:00:00"));
        phone.login("sara", "sara123").click("btnInviteGiftCode").click("هدیه").waitFor(1); // the page turns
        // Gift refusals: empty, already used, unknown, expired. Referrer refusals follow: empty,
        // one's own code, an unknown code, and a second referrer. Neither player's coins change.
        String[][] gifts = {{"", "کد هدیه را وارد کنید"}, {"CUP", "کد هدیه قبلاً استفاده شده است!"},
                {"NONE", "کد هدیه نامعتبر است!"}, {"OLD", "کد هدیه منقضی شده است!"}};
        for (String[] gift : gifts) {
            phone.type("editGiftCode", gift[0]).click("btnGiftCode");
            assertEquals(gift[1], alert());
        }
        phone.click("معرفی").waitFor(1);
        String[][] referrers = {{"", "کد معرف را وارد کنید"}, {People.code(phone.server.player(1)), "نمی توانید کد خودتان را استفاده کنید!"},
                {"W0", "کد معرف نامعتبر است!"}, {People.code(phone.server.player(2)), "کد معرف قبلاً استفاده شده است!"}};
        for (String[] referrer : referrers) {
            phone.type("editGiftCode", referrer[0]).click("btnGiftCode");
            assertEquals(referrer[1], alert());
        }
        assertEquals(20000, phone.server.player(1).getInt("coins"));
        assertEquals(20000, phone.server.player(2).getInt("coins"));
    }

    @Test
    public void theNameLookupRefusesWhomOneCannotAsk() throws Exception {
        // The pending request from player 2 makes asking player 2 back a refusal, alongside the
        // empty, unknown and self cases. No new friendship record is added.
        ask(2, 1, false);
        phone.login("sara", "sara123").click("btnFriends");
        String[][] cases = {{"", "نام کاربری یا ایمیل را وارد کنید"}, {"nobody", "کاربری پیدا نشد!"},
                {"sara", "نمی توانید با خودتان دوست شوید!"}, {"reza", "قبلا\u0652 برای شما درخواست دوستی از این کاربر ارسال شده است!"}};
        for (String[] c : cases) {
            phone.type("editUsername", c[0]).click("btnAddFriend");
            assertEquals(c[1], alert());
        }
        assertEquals(1, phone.server.friendships.size());
    }
}
