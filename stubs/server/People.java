/*
 * Part of the game server stand-in (see GameServer): profiles and their edits, avatars and images,
 * friends, rankings and referrer codes. The store and gift codes are in Store.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class People {

    /** the score each ranking type (0 total, 1 weekly, 2 daily) orders by, and where a player's rank is kept */
    static final String[] SCORES = {"score", "weekly_score", "daily_score"},
            RANKINGS = {"overall_ranking", "weekly_ranking", "daily_ranking"};
    /** the coins the referrer gets when a new player enters the referrer's code */
    static final int INTRO_COINS = 100;

    static void register(final GameServer s) {
        // the avatars anyone may pick (club ones) or buy (the others), three of each type but the players' own (5)
        try {
            for (int type : new int[]{1, 2, 3, 4, 6})
                for (int i = 1; i <= 3; i++)
                    Questions.image(s, type, 0, 0x202020 * type + 0x40 * i);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Store.register(s);

        s.on("profile/", call -> {
            JSONObject p = s.player(call.body.getInt("player_id"));
            if (p == null)
                throw new GameServer.Refusal("NO_PLAYER");
            JSONObject f = friendship(s, call.me.getInt("id"), p.getInt("id"));
            JSONObject stats = new JSONObject().put("game_stats", gameStats(s, p)).put("question_type_stats", questionStats(s, p))
                    .put("are_friends", f != null && f.getBoolean("activated"));
            return new JSONObject().put("stats", stats).put("profile", s.profile(p));
        });
        s.on("player/update/", call -> {
            JSONObject info = call.body.getJSONObject("player_info"), me = call.me;
            String name = info.optString("new_username"), email = info.optString("new_email");
            if (!name.isEmpty() && s.player(name) != null && s.player(name) != me)
                throw new GameServer.Refusal("USERNAME_EXISTS");
            // the username changes once a year
            if (!name.isEmpty() && !me.getString("last_username_update").equals("null")
                    && days(me.getString("last_username_update")) < 365)
                throw new GameServer.Refusal("USERNAME_CHANGED_LATELY");
            if (!email.isEmpty() && (me.getInt("is_activated_email") == 1 || s.player(email) != null && s.player(email) != me))
                throw new GameServer.Refusal("EMAIL_NOT_CHANGEABLE");
            int photo = info.has("new_photo_id") ? info.getInt("new_photo_id") : me.getInt("photo");
            if (photo != me.getInt("photo") && !usable(s, me, photo))
                throw new GameServer.Refusal("PHOTO_NOT_OWNED");
            if (!name.isEmpty())
                me.put("username", name).put("last_username_update", GameServer.now());
            if (!email.isEmpty())
                me.put("email", email).put("is_activated_email", 0);
            if (!info.optString("new_password").isEmpty())
                me.put("password", info.getString("new_password"));
            me.put("photo", photo);
            for (String key : new String[]{"city", "favorite_iranian_club", "favorite_foreign_club", "favorite_national_team"})
                if (info.has("new_" + key))
                    me.put(key, info.getInt("new_" + key));
            me.put("last_update_time", GameServer.now());
            return "ok";
        });

        s.on("image/uploaduserprofileimage/", call -> Questions.upload(s, call, 5));
        s.on("image/getprofileimages/", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject image : s.images)
                if (image.getInt("image_type") > 0
                        && (image.getInt("player_id") == 0 || image.getInt("player_id") == call.me.getInt("id")))
                    list.put(new JSONObject().put("id", image.getInt("id")).put("image_type", image.getInt("image_type"))
                            .put("is_verified", String.valueOf(image.getInt("is_verified"))));
            return list;
        });
        s.on("image/getimages/", call -> {
            JSONArray wanted = call.body.getJSONArray("images"), list = new JSONArray();
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject image = image(s, wanted.getJSONObject(i).getInt("image_id"));
                if (image != null)
                    list.put(new JSONObject().put("id", image.getInt("id")).put("image", image.getString("image")));
            }
            return list;
        });

        s.on("player/friend/getfriends/", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject f : s.friendships)
                if (f.getInt("player_id") == call.me.getInt("id") || f.getInt("friend_id") == call.me.getInt("id"))
                    list.put(friendRow(s, f, call.me));
            return list;
        });
        s.on("player/friend/add/", call -> {
            int me = call.me.getInt("id"), other = Integer.parseInt(call.arg(0));
            JSONObject p = s.player(other), f = friendship(s, me, other);
            if (p == null || other == me)
                throw new GameServer.Refusal("NO_PLAYER");
            if (f == null) {
                // a request, which the other player's notifications poll sees
                f = new JSONObject().put("player_id", me).put("friend_id", other).put("activated", false);
                s.friendships.add(f);
                p.put("has_friend_request", true);
            } else if (!f.getBoolean("activated") && f.getInt("friend_id") == me) {
                // the other player asked first: accepted
                f.put("activated", true);
            } else
                throw new GameServer.Refusal("ALREADY_ASKED");
            return friendRow(s, f, call.me);
        });
        s.on("player/friend/delete/", call -> {
            JSONObject f = friendship(s, call.me.getInt("id"), Integer.parseInt(call.arg(0)));
            if (f == null)
                throw new GameServer.Refusal("NO_FRIEND");
            s.friendships.remove(f);
            return "ok";
        });

        s.on("player/rank/gettopplayers/", call -> {
            List<JSONObject> ranked = rank(s, Integer.parseInt(call.arg(0)));
            return rows(ranked.subList(0, Math.min(50, ranked.size())), Integer.parseInt(call.arg(0)));
        });
        s.on("player/rank/getnearplayers/", call -> {
            List<JSONObject> ranked = rank(s, Integer.parseInt(call.arg(0)));
            int at = ranked.indexOf(call.me);
            return rows(ranked.subList(Math.max(0, at - 10), Math.min(ranked.size(), at + 11)), Integer.parseInt(call.arg(0)));
        });

        s.on("intro/getcode/", call -> code(call.me));
        s.on("intro/add/", call -> {
            JSONObject introducer = null;
            for (JSONObject p : s.players)
                if (code(p).equalsIgnoreCase(call.arg(0)))
                    introducer = p;
            if (introducer == null)
                return "invalid";
            if (introducer == call.me)
                return "same";
            for (JSONObject use : s.codeUses)
                if (use.has("introducer_player_id") && use.getInt("player_id") == call.me.getInt("id"))
                    return "exist";
            s.codeUses.add(new JSONObject().put("id", Questions.nextId(s.codeUses)).put("player_id", call.me.getInt("id"))
                    .put("introducer_player_id", introducer.getInt("id")).put("code", code(introducer))
                    .put("insert_time", GameServer.now()));
            GameServer.add(introducer, "coins", INTRO_COINS);
            return "ok";
        });
        s.on("intro/getlist/", call -> {
            // the referrer the player named and the players who named the player
            JSONArray list = new JSONArray();
            int me = call.me.getInt("id");
            for (JSONObject use : s.codeUses)
                if (use.has("introducer_player_id") && (use.getInt("player_id") == me || use.getInt("introducer_player_id") == me)) {
                    JSONObject other = s.player(use.getInt(use.getInt("player_id") == me ? "introducer_player_id" : "player_id"));
                    list.put(new JSONObject(use.toString()).put("username", other.getString("username")));
                }
            return list;
        });
    }

    static JSONObject friendship(GameServer s, int one, int two) {
        for (JSONObject f : s.friendships)
            if (f.optInt("player_id") == one && f.optInt("friend_id") == two
                    || f.optInt("player_id") == two && f.optInt("friend_id") == one)
                return f;
        return null;
    }

    /** a friendship as Friend.fromJson reads it, with the other player's name, score, level and photo */
    static JSONObject friendRow(GameServer s, JSONObject f, JSONObject me) throws Exception {
        JSONObject other = s.player(f.getInt(f.getInt("player_id") == me.getInt("id") ? "friend_id" : "player_id"));
        return new JSONObject().put("player_id", f.getInt("player_id")).put("friend_id", f.getInt("friend_id"))
                .put("is_activated", f.getBoolean("activated") ? "1" : "0").put("friend_username", other.getString("username"))
                .put("friend_score", other.getInt("score")).put("friend_level", other.getInt("level"))
                .put("friend_photo", other.getInt("photo"));
    }

    /**
     * The players best first by the type's score (ties by id), each given its rank in the type: one more
     * than the number of players with a higher score, so that equal scores share a rank.
     */
    static List<JSONObject> rank(GameServer s, int type) throws Exception {
        final String key = SCORES[type];
        List<JSONObject> ranked = new ArrayList<>(s.players);
        ranked.sort((a, b) -> a.optInt(key) != b.optInt(key) ? b.optInt(key) - a.optInt(key) : a.optInt("id") - b.optInt("id"));
        for (int i = 0; i < ranked.size(); i++)
            ranked.get(i).put(RANKINGS[type], i > 0 && ranked.get(i).optInt(key) == ranked.get(i - 1).optInt(key)
                    ? ranked.get(i - 1).getInt(RANKINGS[type]) : i + 1);
        return ranked;
    }

    /** the players as Player.fromJsonSummary reads them */
    static JSONArray rows(List<JSONObject> players, int type) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject p : players) {
            JSONObject row = new JSONObject().put("ranking", p.getInt(RANKINGS[type]));
            for (String key : new String[]{"id", "photo", "score", "weekly_score", "daily_score", "level", "last_daily_score", "last_weekly_score"})
                row.put(key, p.optInt(key));
            rows.put(row.put("username", p.getString("username")));
        }
        return rows;
    }

    /** the finished games' counts, from the games as GameInfo.fromJson reads them, or null before any */
    static Object gameStats(GameServer s, JSONObject p) throws Exception {
        int id = p.getInt("id"), games = 0, won = 0, equal = 0, lost = 0, clean = 0, leagues = 0;
        int[] places = new int[4];
        for (JSONObject game : s.games) {
            if (!Games.has(game, id))
                continue;
            JSONObject info = Games.info(s, game);
            JSONArray standings = info.optJSONArray("game_result");
            String result = info.optString("game_result", "null");
            if (standings != null) {
                leagues++;
                for (int i = 0; i < standings.length(); i++)
                    if (standings.getJSONObject(i).getInt("player_id") == id && standings.getJSONObject(i).optInt("rank") > 0
                            && standings.getJSONObject(i).optInt("rank") <= 3)
                        places[standings.getJSONObject(i).getInt("rank")]++;
            } else if (!result.equals("null")) {
                games++;
                if (result.equalsIgnoreCase("equal"))
                    equal++;
                else if (Integer.parseInt(result) != id)
                    lost++;
                else {
                    won++;
                    JSONArray general = info.getJSONArray("general_info");
                    boolean nil = true;
                    for (int i = 0; i < general.length(); i++)
                        if (general.getJSONObject(i).getInt("player_id") != id && general.getJSONObject(i).optInt("current_score") > 0)
                            nil = false;
                    if (nil)
                        clean++;
                }
            }
        }
        if (games + leagues == 0)
            return JSONObject.NULL;
        return new JSONObject().put("game_count", games).put("win_count", won).put("equal_count", equal).put("loss_count", lost)
                .put("clean_sheet_count", clean).put("league_count", leagues).put("first_place", places[1])
                .put("second_place", places[2]).put("third_place", places[3]);
    }

    /** the player's right and wrong answers by question type, from the answers the games keep: {player_id, question_type, correct} */
    static JSONArray questionStats(GameServer s, JSONObject p) throws Exception {
        int[][] counts = new int[6][2];
        for (JSONObject game : s.games) {
            JSONArray answers = game.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++)
                if (answers.getJSONObject(i).getInt("player_id") == p.getInt("id"))
                    counts[answers.getJSONObject(i).getInt("question_type")][answers.getJSONObject(i).getBoolean("correct") ? 0 : 1]++;
        }
        JSONArray stats = new JSONArray();
        for (int type = 1; type < counts.length; type++)
            stats.put(new JSONObject().put("question_type", type).put("correct_count", counts[type][0]).put("incorrect_count", counts[type][1]));
        return stats;
    }

    static JSONObject image(GameServer s, int id) {
        for (JSONObject image : s.images)
            if (image.optInt("id") == id)
                return image;
        return null;
    }

    /** whether the player may wear the image: a club avatar, one bought, or an own photo once verified */
    static boolean usable(GameServer s, JSONObject p, int photo) throws Exception {
        JSONObject image = image(s, photo);
        if (photo == 0 || image != null && (image.getInt("image_type") == 1
                || image.getInt("image_type") == 5 && image.getInt("player_id") == p.getInt("id") && image.getInt("is_verified") == 1))
            return true;
        return image != null && Store.owns(s, p, photo, image.getInt("image_type"));
    }

    /** days from the date until now */
    static long days(String date) throws Exception {
        synchronized (GameServer.DATE) {
            return (System.currentTimeMillis() - GameServer.DATE.parse(date).getTime()) / 86400000L;
        }
    }

    /** the player's own referrer code, which the client types in capitals */
    public static String code(JSONObject p) {
        return "W" + Integer.toString(46656 + p.optInt("id") * 37, 36).toUpperCase();
    }
}
