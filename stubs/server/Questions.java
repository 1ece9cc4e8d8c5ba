/*
 * Part of the game server stand-in (see GameServer): the questions players write and check (with the
 * coins paid for both and the daily quota of checks), the names the transfer questions use, and the
 * image uploads. A question is decided once VOTES checks of one kind agree: approved (is_verified 1,
 * its author paid its coins), rejected (reject_type 4) or a duplicate (reject_type 5).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class Questions {

    /** by question type 1..5 (Domestic, GuessTheBall, GuessThePlayer, Foreign, Transfer) */
    static final int[] DESIGN_COINS = {0, 8, 12, 12, 8, 12};
    static final int VOTES = 2;
    /** the names a transfer question picks from, by name_type: 0 teams, 1 players, 2 managers */
    static final String[][] NAMES = {
            {"استقلال", "پرسپولیس", "سپاهان", "تراکتور", "رئال مادرید", "بارسلونا", "بایرن مونیخ", "لیورپول"},
            {"علی دایی", "کریم باقری", "مهدی مهدوی کیا", "علی کریمی"},
            {"امیر قلعه نویی", "علی پروین", "کارلوس کی روش", "برانکو ایوانکوویچ"}};

    static void register(final GameServer s) {
        // a few questions of each checked type, written a day ago by the server's own editors (player 0)
        try {
            String dayAgo = Store.later(-Store.DAY);
            for (int type = 1; type <= 4; type++)
                for (int i = 1; i <= 2; i++) {
                    JSONObject q = question(s, 0, type, new JSONObject().put("text", "سوال نمونه " + i)
                            .put("option1", "گزینه ۱").put("option2", "گزینه ۲").put("option3", "گزینه ۳")
                            .put("option4", "گزینه ۴").put("answer_id", i).put("hint", "راهنما"));
                    if (type == 2 || type == 3)
                        q.put("image_id", image(s, 0, 0, 0x3366cc * i)).put("original_image_id", image(s, 0, 0, 0x33cc66 * i));
                    s.questions.add(q.put("modified_date", dayAgo));
                }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.on("items/getnames/", call -> {
            JSONArray names = new JSONArray();
            for (int type = 0; type < NAMES.length; type++)
                for (int i = 0; i < NAMES[type].length; i++)
                    names.put(new JSONObject().put("id", type * 100 + i + 1).put("name_type", type).put("name", NAMES[type][i]));
            return names;
        });
        s.on("question/add/", call -> {
            JSONObject info = call.body.getJSONObject("question_info");
            if (duplicate(s, info, -1))
                return "duplicate";
            s.questions.add(question(s, call.me.getInt("id"), info.getInt("question_type"), info)
                    .put("username", call.me.getString("username")));
            return "ok";
        });
        s.on("question/update/", call -> {
            JSONObject q = undecided(s, call);
            JSONObject info = call.body.getJSONObject("question_info");
            if (duplicate(s, info, q.getInt("id")))
                return "duplicate";
            JSONObject edited = question(s, q.getInt("player_id"), info.getInt("question_type"), info);
            for (java.util.Iterator<String> keys = edited.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // an image the edit did not upload again stays
                if (!key.equals("id") && (info.has(key) || !key.endsWith("image_id")))
                    q.put(key, edited.get(key));
            }
            q.put("username", call.me.getString("username"));
            return "ok";
        });
        s.on("question/delete/", call -> {
            s.questions.remove(undecided(s, call));
            return "ok";
        });
        s.on("question/getquestions/", call -> {
            JSONArray list = new JSONArray();
            int designCoins = 0;
            for (JSONObject q : s.questions)
                if (q.getInt("player_id") == call.me.getInt("id")) {
                    list.put(q);
                    if (q.getInt("is_verified") == 1)
                        designCoins += q.getInt("coin_count");
                }
            return new JSONObject().put("coin_for_design", designCoins).put("coin_for_verify", checkCoins(s, call.me))
                    .put("questions", list);
        });
        s.on("question_verification/getinfo/", call ->
                new JSONObject().put("coin_for_verification", String.valueOf(checkCoins(s, call.me))));
        s.on("question_verification/getquestions/", call -> {
            JSONObject info = call.body.getJSONObject("verification_info");
            JSONArray list = new JSONArray();
            String designEnd = Store.later(-3600000L);
            for (JSONObject q : s.questions)
                // another player's undecided question of that type, out of its hour of design, not yet seen
                if (list.length() < info.getInt("count") && q.getInt("question_type") == info.getInt("question_type")
                        && q.getInt("player_id") != call.me.getInt("id") && !decided(q)
                        && q.getString("modified_date").compareTo(designEnd) <= 0 && check(q, call.me) == null)
                    list.put(q);
            return list;
        });
        s.on("question_verification/add/", call -> {
            JSONArray verifications = call.body.getJSONArray("verifications");
            int quota = s.configs.getInt("count_of_verification_per_type");
            for (int i = 0; i < verifications.length(); i++) {
                JSONObject v = verifications.getJSONObject(i);
                JSONObject q = find(s, v.getInt("question_id"));
                int kind = v.getInt("verification_type");
                if (q == null || decided(q) || check(q, call.me) != null || Arrays.asList(0, 1, 2, 4).indexOf(kind) < 0)
                    throw new GameServer.Refusal("INVALID_QUESTION");
                int type = q.getInt("question_type");
                if (kind != 4 && checksToday(s, call.me, type) >= quota)
                    throw new GameServer.Refusal("LIMIT");
                // the coins the client offers for a check of this type; a skip earns none
                int coins = kind == 4 ? 0 : v.optInt("coin_count");
                q.getJSONArray("checks").put(new JSONObject().put("player_id", call.me.getInt("id"))
                        .put("verification_type", kind).put("coin_count", coins).put("date", GameServer.now()));
                GameServer.add(call.me, "coins", coins);
                int votes = 0;
                for (int j = 0; j < q.getJSONArray("checks").length(); j++)
                    if (q.getJSONArray("checks").getJSONObject(j).getInt("verification_type") == kind)
                        votes++;
                if (kind != 4 && votes >= VOTES) {
                    if (kind == 0) {
                        q.put("is_verified", 1);
                        JSONObject author = s.player(q.getInt("player_id"));
                        if (author != null)
                            GameServer.add(author, "coins", q.getInt("coin_count"));
                    } else
                        q.put("reject_type", kind == 1 ? 4 : 5);
                }
            }
            return "ok";
        });
        s.on("image/uploadimage/", call -> upload(s, call, 0));
    }

    /** a question as Question.fromJson reads it, from the fields the client sends */
    static JSONObject question(GameServer s, int playerId, int type, JSONObject info) throws Exception {
        JSONObject q = new JSONObject().put("id", nextId(s.questions)).put("question_type", type)
                .put("text", info.getString("text")).put("answer_id", info.getInt("answer_id"))
                .put("hint", info.optString("hint")).put("player_id", playerId).put("is_verified", 0)
                .put("modified_date", GameServer.now()).put("coin_count", info.optInt("coin_count", DESIGN_COINS[type]))
                .put("image_id", info.has("image_id") ? info.getInt("image_id") : JSONObject.NULL)
                .put("original_image_id", info.has("original_image_id") ? info.getInt("original_image_id") : JSONObject.NULL)
                .put("checks", new JSONArray());
        for (int i = 1; i <= 4; i++)
            q.put("option" + i, info.getString("option" + i)).put("option" + i + "_count", 0);
        return q;
    }

    /** a transfer question whose person and teams another question already has */
    static boolean duplicate(GameServer s, JSONObject info, int exceptId) throws Exception {
        if (info.getInt("question_type") != 5)
            return false;
        for (JSONObject q : s.questions)
            if (q.getInt("question_type") == 5 && q.getInt("id") != exceptId && !q.has("reject_type")
                    && q.getString("text").trim().equalsIgnoreCase(info.getString("text").trim())
                    && q.getString("option1").equals(info.getString("option1")) && q.getString("option2").equals(info.getString("option2"))
                    && q.getString("option3").equals(info.getString("option3")) && q.getString("option4").equals(info.getString("option4")))
                return true;
        return false;
    }

    /** the caller's own question named in the path, while it is not yet decided */
    static JSONObject undecided(GameServer s, GameServer.Call call) throws Exception {
        JSONObject q = find(s, Integer.parseInt(call.arg(0)));
        if (q == null || q.getInt("player_id") != call.me.getInt("id") || decided(q))
            throw new GameServer.Refusal("INVALID_QUESTION");
        return q;
    }

    static JSONObject find(GameServer s, int id) {
        for (JSONObject q : s.questions)
            if (q.optInt("id") == id)
                return q;
        return null;
    }

    static boolean decided(JSONObject q) {
        return q.optInt("is_verified") == 1 || q.has("reject_type");
    }

    /** the player's check of the question, or null */
    static JSONObject check(JSONObject q, JSONObject p) throws Exception {
        JSONArray checks = q.getJSONArray("checks");
        for (int i = 0; i < checks.length(); i++)
            if (checks.getJSONObject(i).getInt("player_id") == p.getInt("id"))
                return checks.getJSONObject(i);
        return null;
    }

    /** the checks the player made today on questions of the type, skips not counted */
    static int checksToday(GameServer s, JSONObject p, int type) throws Exception {
        int count = 0;
        for (JSONObject q : s.questions) {
            JSONObject c = check(q, p);
            if (q.getInt("question_type") == type && c != null && c.getInt("verification_type") != 4
                    && c.getString("date").startsWith(GameServer.now().substring(0, 10)))
                count++;
        }
        return count;
    }

    /** all the coins the player was paid for checks */
    static int checkCoins(GameServer s, JSONObject p) throws Exception {
        int coins = 0;
        for (JSONObject q : s.questions) {
            JSONObject c = check(q, p);
            if (c != null)
                coins += c.getInt("coin_count");
        }
        return coins;
    }

    static int nextId(List<JSONObject> list) {
        int id = 0;
        for (JSONObject item : list)
            id = Math.max(id, item.optInt("id"));
        return id + 1;
    }

    /** stores the image of a multipart upload (the bytes between the part's blank line and the closing boundary) */
    static JSONObject upload(GameServer s, GameServer.Call call, int imageType) throws Exception {
        byte[] raw = call.raw;
        int start = indexOf(raw, "\r\n\r\n".getBytes(), 0) + 4, end = indexOf(raw, "\r\n--*****--".getBytes(), start);
        if (start < 4 || end < 0 || end == start)
            throw new GameServer.Refusal("NO_IMAGE");
        String image = Base64.getEncoder().encodeToString(Arrays.copyOfRange(raw, start, end));
        int id = nextId(s.images);
        s.images.add(new JSONObject().put("id", id).put("image_type", imageType).put("is_verified", imageType == 0 ? 1 : 0)
                .put("player_id", call.me.getInt("id")).put("image", image));
        return new JSONObject().put("image_id", id);
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from, j = 0; i <= data.length - part.length; i++) {
            for (j = 0; j < part.length && data[i + j] == part[j]; j++) ;
            if (j == part.length)
                return i;
        }
        return -1;
    }

    /** adds a small one-coloured PNG to the images and returns its id */
    static int image(GameServer s, int imageType, int playerId, int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        int id = nextId(s.images);
        s.images.add(new JSONObject().put("id", id).put("image_type", imageType).put("is_verified", 1)
                .put("player_id", playerId).put("image", Base64.getEncoder().encodeToString(png.toByteArray())));
        return id;
    }
}
