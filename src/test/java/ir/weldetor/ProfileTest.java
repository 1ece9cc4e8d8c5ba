/*
 * Robolectric tests of the player profile screens, each driving the app through a fresh `Phone`
 * against its in-memory `GameServer`, then checking both the views and the server's records. The
 * helpers do the repeated work: `game` adds finished games for the stats, `editProfile` walks to
 * the editor, and `avatar` and `shows` pick a server image and compare it with what is displayed.
 * Server state such as players, games, images and purchases is changed before the login that reads
 * it. The actions then follow each dialog in order, because every confirm or close has to happen
 * before the next step.
 */
package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.ronash.pushe.Pushe;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        // A new `Phone` per test keeps server data and screens from leaking between tests.
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        // The reset after `close()` is needed because the flag is static and would otherwise carry
        // into the next test.
        phone.close();
        // the cropper's screen is not the app's, so the app counted itself left; not for the next test
        GameData.wasInBackground = false;
    }

    /**
     * Player 1 on the server is sara, so changes that `put` makes here reach the server's own
     * record.
     */
    JSONObject sara() {
        return phone.server.player(1);
    }

    /** from the start to sara's profile editor, past the profile's email reminder, if any */
    Phone editProfile() {
        phone.login("sara", "sara123").click("btnProfile");
        // The profile may first show a dialog, the email reminder. It is closed only when present,
        // so this works whether or not the player has registered an email.
        return (phone.dialogs().isEmpty() ? phone : phone.click("btnClose")).click("btnEditProfile");
    }

    /** the id of the first avatar of the type (1 club, 2 Iranian, ...) that anyone may have */
    int avatar(int type) throws Exception {
        // A `player_id` of 0 marks an image owned by no one. The first matching one in server
        // order wins, and an `AssertionError` fails the test if there is none.
        for (JSONObject image : phone.server.images)
            if (image.getInt("image_type") == type && image.getInt("player_id") == 0)
                return image.getInt("id");
        throw new AssertionError("no avatar of type " + type);
    }

    /** whether the view shows the server's image of that id */
    boolean shows(String view, int imageId) throws Exception {
        Bitmap expected = null;
        // The loop does not stop at the first match, so a later image with the same id would win.
        // If no image matches, `expected` stays null and the pixel read throws.
        for (JSONObject image : phone.server.images)
            if (image.getInt("id") == imageId) {
                byte[] png = Base64.getDecoder().decode(image.getString("image"));
                expected = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        Bitmap shown = ((BitmapDrawable) ((ImageView) phone.find(view, 1)).getDrawable()).getBitmap();
        // Only the centre pixel of each bitmap is compared, which is enough to tell the server's
        // avatars apart without requiring equal sizes.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
    }

    boolean asked(String path) {
        // This is a prefix match, so a path given without its trailing id still counts any request
        // under it.
        return phone.server.requests.stream().anyMatch(r -> r.startsWith(path));
    }

    /** a finished two-player game of sara and reza, with sara's answers {type, correct (1/0)} */
    void game(String result, int... answers) throws Exception {
        // The first seeded game is copied by parsing its JSON text, so the original is never
        // changed. Each new game gets id size+1, players 1 and 2, both player states, and the
        // given result.
        JSONObject game = new JSONObject(phone.server.games.get(0).toString()).put("id", phone.server.games.size() + 1)
                .put("players", new JSONArray().put(1).put(2)).put("result", result).put("finish_type", 1)
                .put("states", new JSONObject().put("1", new JSONObject().put("last_update_time", "2024-01-01 10:00:00")
                        .put("answer_time_second", 30)).put("2", new JSONObject().put("last_update_time", "2024-01-01 10:00:00")
                        .put("answer_time_second", 40)));
        JSONArray list = new JSONArray();
        // Answers are read in pairs of (question type, correct), so an odd count runs past the end
        // of the array. For example, `game("1", 1, 1, 4, 0)` gives a correct type-1 answer worth 1
        // point and a wrong type-4 answer worth 0.
        for (int i = 0; i < answers.length; i += 2)
            list.put(new JSONObject().put("player_id", 1).put("question_id", 1).put("question_type", answers[i])
                    .put("correct", answers[i + 1] == 1).put("points", answers[i + 1]));
        phone.server.games.add(game.put("answers", list));
    }

    @Test
    public void ownProfileShowsStatsAndMedals() throws Exception {
        // Type 1 gets three answers with two correct, so 2/3 shows as 66% (truncated). Type 4 gets
        // one right and one wrong for 50%, and type 3 one right for 100%. The results count as one
        // win ("1"), one draw ("equal") and two losses ("2").
        game("1", 1, 1, 1, 1, 1, 0, 4, 1);
        game("equal");
        game("2", 4, 0);
        game("2");
        // a league sara won
        game("done", 3, 1);
        // Setting `game_type` 2 moves the last game out of the four ordinary games and into the
        // league counts, where its "done" result is counted as gold.
        phone.server.games.get(phone.server.games.size() - 1).put("game_type", 2);
        phone.login("sara", "sara123").click("btnProfile");
        // Sara has no registered email yet, so the reminder dialog opens first and must be closed
        // before the stats can be read.
        assertEquals("با ثبت ایمیل خود و فعالسازی آن می توانید در صورت فراموشی رمز عبور خود آن را بازیابی کنید.",
                phone.text("txtMessage"));
        phone.click("btnClose");
        assertEquals("sara", phone.text("txtName"));
        assertEquals("8", phone.text("txtLevel"));
        assertEquals("4", phone.text("txtGamesTotal"));
        assertEquals("1", phone.text("txtGamesWon"));
        assertEquals("1", phone.text("txtGamesDraw"));
        assertEquals("2", phone.text("txtGamesLost"));
        assertEquals("1", phone.text("txtGamesCleanSheet"));
        assertEquals("1", phone.text("txtLeagueTotal"));
        assertEquals("1", phone.text("txtLeagueGold"));
        assertEquals("66%", phone.text("txtPercent1"));
        assertEquals("100%", phone.text("txtPercent3"));
        assertEquals("50%", phone.text("txtPercent4"));
        assertEquals(View.VISIBLE, phone.find("chartStats", 1).getVisibility());
        phone.find("btnEditProfile", 1);
    }

    @Test
    public void otherPlayersProfileSendsAFriendRequest() throws Exception {
        // The stored push id is what the app must send the friend-request notification to, which
        // the check at the end confirms.
        phone.server.player(2).put("pushe_id", "pid_reza");
        phone.login("sara", "sara123").click("linearRank").click("reza");
        assertEquals("reza", phone.text("txtName"));
        assertTrue(phone.text("txtLastOnlineTime").startsWith("آخرین زمان آنلاین بودن: "));
        // no games yet: no chart
        assertEquals(View.GONE, phone.top().findViewById(R.id.chartStats).getVisibility());
        phone.click("btnAddFriend");
        assertEquals("درخواست دوستی ارسال شد.", phone.text("txtMessage"));
        JSONObject request = phone.server.friendships.get(0);
        assertEquals(1, request.getInt("player_id"));
        assertEquals(2, request.getInt("friend_id"));
        // The last entry in `Pushe.sent` is the most recent push, and its first element is the
        // recipient id.
        assertEquals("pid_reza", Pushe.sent.get(Pushe.sent.size() - 1)[0]);
    }

    @Test
    public void aProfileThatFailedToLoadStillSendsTheFriendRequest() throws Exception {
        phone.server.player(2).put("pushe_id", "pid_reza");
        // Every profile request is refused, yet the add-friend button still works. The friend
        // request does not depend on the profile having loaded.
        phone.server.on("profile/", call -> {
            throw new GameServer.Refusal("BUSY");
        });
        phone.login("sara", "sara123").click("linearRank").click("reza").click("btnAddFriend");
        assertEquals("درخواست دوستی ارسال شد.", phone.text("txtMessage"));
        assertEquals("pid_reza", Pushe.sent.get(Pushe.sent.size() - 1)[0]);
    }

    @Test
    public void editProfileSavesNameEmailPasswordAndFavourites() throws Exception {
        editProfile().type("editUsername", "sara2").type("editEmail", "sara2@example.com")
                .type("editPassword", "Secret123").type("editConfirmPassword", "Secret123")
                .click("spinnerCity").click("اصفهان").click("spinnerNationalTeam").click("برزیل").click("btnConfirm");
        // Changing the username adds a confirmation on top of the save, so `btnConfirm` is pressed
        // twice in total.
        assertEquals("تغییر نام کاربری فقط سالی یک بار می تواند انجام شود. آیا از تغییر مطمئن هستید؟", phone.text("txtMessage"));
        phone.click("btnConfirm");
        // After saving, the app returns to the profile. Its fields show the new values, and the
        // server's player record holds all of them.
        assertEquals(ProfileActivity.class, phone.top().getClass());
        assertEquals("تغییرات ثبت شد. برای فعالسازی ایمیل خود را بررسی کنید.", phone.text("txtMessage"));
        assertEquals("sara2", phone.text("txtName"));
        assertEquals("اصفهان", phone.text("txtCity"));
        assertEquals("برزیل", phone.text("txtNationalTeam"));
        assertEquals("sara2", sara().getString("username"));
        assertEquals("sara2@example.com", sara().getString("email"));
        assertEquals("Secret123", sara().getString("password"));
        assertEquals(2, sara().getInt("city"));
        assertEquals(3, sara().getInt("favorite_national_team"));
    }

    @Test
    public void editPhotoChoosesAnAvatar() throws Exception {
        int club = avatar(1);
        // A club avatar is free: choosing it returns to the editor with no purchase. The photo is
        // stored only after the editor's own confirm.
        editProfile().click("btnEditPhoto").click(String.valueOf(club)).click("btnConfirm");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
        assertTrue(shows("imgAvatar", club));
        phone.click("btnConfirm");
        assertEquals(club, sara().getInt("photo"));
        assertTrue(shows("imgAvatar", club));
        assertTrue(phone.server.purchases.isEmpty());
    }

    @Test
    public void editPhotoBuysALockedAvatar() throws Exception {
        int iranian = avatar(2);
        // An Iranian avatar is locked and asks for 750 coins. 20000 − 750 = 19250, the balance
        // checked after buying, and the purchase records the image id.
        editProfile().click("btnEditPhoto").click("btnIranian").click(String.valueOf(iranian)).click("btnConfirm");
        assertEquals("آیا از خرید این تصویر به قیمت 750 سکه مطمئن هستید؟", phone.text("txtMessage"));
        phone.click("btnConfirm");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
        assertEquals(19250, sara().getInt("coins"));
        assertEquals(iranian, phone.server.purchases.get(0).getInt("item_id"));
        assertTrue(shows("imgAvatar", iranian));
        phone.click("btnConfirm");
        assertEquals(iranian, sara().getInt("photo"));
    }

    @Test
    public void editPhotoUploadsACroppedPicture() throws Exception {
        editProfile().click("btnEditPhoto").click("btnUser").click("5");
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", phone.top().getClass().getName());
        // The crop is accepted and the cropped picture chosen, and the purchase prompt for the
        // right to own pictures comes first. Sara pays 10000, which leaves 10000 of her 20000.
        phone.click("برش").click(String.valueOf(Integer.MAX_VALUE)).click("btnConfirm");
        // the right to own pictures is bought first
        assertEquals("آیا از خرید این تصویر به قیمت 10000 سکه مطمئن هستید؟", phone.text("txtMessage"));
        phone.click("btnConfirm");
        assertEquals("تصویر درخواستی پس از تایید قابل استفاده می باشد.", phone.text("txtMessage"));
        assertEquals(10000, sara().getInt("coins"));
        assertTrue(asked("image/uploaduserprofileimage/"));
        // The upload is the newest server image, of type 5 and owned by player 1. It cannot be
        // worn until `is_verified` is set.
        JSONObject upload = phone.server.images.get(phone.server.images.size() - 1);
        assertEquals(5, upload.getInt("image_type"));
        assertEquals(1, upload.getInt("player_id"));
        // once the server has approved it, it is the player's to wear
        upload.put("is_verified", 1);
        // After approval the same image is chosen from the user tab by its id. One confirm closes
        // the picker and the second saves the profile.
        phone.click("btnClose").click("btnEditPhoto").click("btnUser").click(upload.getString("id")).click("btnConfirm")
                .click("btnConfirm");
        assertEquals(upload.getInt("id"), sara().getInt("photo"));
        assertTrue(shows("imgAvatar", upload.getInt("id")));
    }

    @Test
    public void aCancelledCropChoosesNothingAndABoughtCropIsUploadedThoughTheProfileIsNotReadAgain() throws Exception {
        // Backing out of the cropper leaves nothing chosen, so confirming the picker only gives
        // the warning.
        editProfile().click("btnEditPhoto").click("btnUser").click("5").back().click("btnConfirm");
        assertEquals("تصویری انتخاب نکرده اید!", phone.text("txtMessage"));
        // The profile can no longer be re-read after purchase, yet the coins are still charged and
        // the upload still goes out.
        phone.server.on("player/getprofile/", call -> { throw new GameServer.Refusal("NOT_FOUND"); });
        phone.click("btnClose").click("5").click("برش").click(String.valueOf(Integer.MAX_VALUE)).click("btnConfirm").click("btnConfirm");
        assertEquals(10000, sara().getInt("coins"));
        assertTrue(asked("image/uploaduserprofileimage/"));
    }

    @Test
    public void usernameChangesOnceAYear() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The last change is dated 300 days and one hour ago, so the message reports 365 − 300 =
        // 65 days left.
        sara().put("last_username_update", date.format(new Date(System.currentTimeMillis() - 300 * 86400000L - 3600000L)));
        // Just tapping the username field shows the wait message, and a typed name is still
        // refused on confirm, with the server keeping "sara".
        editProfile().click("editUsername");
        String wait = "تغییر نام کاربری فقط سالی یک بار می تواند انجام شود. 65 روز مانده تا تغییر مجدد";
        assertEquals(wait, phone.text("txtMessage"));
        phone.click("btnClose").type("editUsername", "sara2").click("btnConfirm");
        assertEquals(wait, phone.text("txtMessage"));
        assertEquals("sara", sara().getString("username"));
    }

    @Test
    public void editProfileValidates() throws Exception {
        // With the email marked as activated, a changed email is refused, which the last case and
        // the later tap on the field rely on.
        sara().put("is_activated_email", 1);
        editProfile();
        // Each row holds the username, email, password and confirm-password, followed by the
        // expected alert. Empty fields are left out of the check, so each row triggers exactly one
        // rule.
        String[][] cases = {
                {"ab", "", "", "", "نام کاربری باید حداقل 3 کاراکتر باشد"},
                {"abcdefghijklmnopqrstu", "", "", "", "نام کاربری باید حداکثر 20 کاراکتر باشد"},
                {"BrandName", "", "", "", "این نام کاربری غیرمجاز است!"},
                {"sara", "sara@", "", "", "ایمیل وارد شده معتبر نیست"},
                {"sara", "info@brandname.example", "", "", "فکر کردی زرنگی!"},
                {"sara", "", "secret", "secret", "رمز عبور باید حداقل 8 کاراکتر و شامل حداقل یک حرف بزرگ، یک حرف کوچک و یک عدد باشد"},
                {"sara", "", "Secret123", "", "تکرار رمز عبور را وارد نکرده اید"},
                {"sara", "", "Secret123", "Secret124", "رمز عبور و تکرار آن متفاوت هستند"},
                {"sara", "sara2@example.com", "", "", "ایمیل شما قبلاً تایید شده است و نمی\u200cتوانید آن را تغییر دهید."}};
        for (String[] c : cases) {
            phone.type("editUsername", c[0]).type("editEmail", c[1]).type("editPassword", c[2])
                    .type("editConfirmPassword", c[3]).click("btnConfirm");
            // The assertion message holds the row's username and email, which identifies the
            // failing row.
            assertEquals(c[0] + " " + c[1], c[4], phone.text("txtMessage"));
            phone.click("btnClose");
        }
        // a verified email is locked, and a name is taken once
        phone.type("editEmail", "sara@example.com").click("editEmail");
        assertEquals(cases[8][4], phone.text("txtMessage"));
        // "reza" belongs to player 2. The second confirm answers the once-a-year prompt, and the
        // server then refuses the name while the editor stays open.
        phone.click("btnClose").type("editUsername", "reza").click("btnConfirm").click("btnConfirm");
        assertEquals("نام کاربری قبلاً انتخاب شده است.", phone.text("txtMessage"));
        assertEquals("sara", sara().getString("username"));
        assertEquals(EditProfileActivity.class, phone.top().getClass());
    }

    @Test
    public void avatarsCostCoinsAndStayOwned() throws Exception {
        sara().put("coins", 300);
        // With 300 coins, the 750-coin Iranian avatar fails after its prompt, before any purchase
        // request is sent.
        int iranian = avatar(2), flag = avatar(4);
        editProfile().click("btnEditPhoto").click("btnIranian").click(String.valueOf(iranian)).click("btnConfirm").click("btnConfirm");
        assertEquals("سکه کافی ندارید!", phone.text("txtMessage"));
        assertFalse(asked("purchase/additem/"));
        phone.click("btnClose").click("btnCancel");
        // a flag costs 250
        phone.click("btnFlag").click(String.valueOf(flag)).click("btnConfirm");
        assertEquals("آیا از خرید این تصویر به قیمت 250 سکه مطمئن هستید؟", phone.text("txtMessage"));
        phone.click("btnConfirm");
        // The flag's 250 coins leave 300 − 250 = 50.
        assertEquals(50, sara().getInt("coins"));
        // owned: counted, and chosen again without paying
        phone.click("btnEditPhoto");
        assertEquals("1", phone.text("txtPurchaseCount"));
        // The owned flag is chosen again without a prompt or a second purchase record.
        phone.click("btnFlag").click(String.valueOf(flag)).click("btnConfirm");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
        assertEquals(1, phone.server.purchases.size());
    }
}
