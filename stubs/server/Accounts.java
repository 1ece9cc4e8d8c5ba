/*
 * Part of the game server stand-in (see GameServer): players, sign-in, profiles, the main page, the
 * item lists and the update flags that the notifications poll.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {

    static final String[][] ITEMS = {
            {"national_teams", "ایران", "آلمان", "برزیل", "آرژانتین"},
            {"iranian_clubs", "استقلال", "پرسپولیس", "سپاهان", "تراکتور"},
            {"foreign_clubs", "رئال مادرید", "بارسلونا", "بایرن مونیخ", "لیورپول"},
            {"cities", "تهران", "اصفهان", "تبریز", "شیراز"}};

    static void register(final GameServer s) {
        s.on("player/add/", call -> {
            JSONObject info = call.body.getJSONObject("player_info");
            String username = info.optString("username");
            String password = info.optString("password");
            if (username.isEmpty()) {
                // a guest: the server makes the credentials
                username = "guest" + (s.players.size() + 1) + s.random.nextInt(1000);
                password = Long.toHexString(s.random.nextLong());
            } else if (s.player(username) != null) {
                return new JSONObject().put("result", "username_exists");
            } else if (!info.optString("email").isEmpty() && s.player(info.optString("email")) != null) {
                return new JSONObject().put("result", "email_exists");
            }
            JSONObject p = newPlayer(s, username, info.optString("email"), password);
            return new JSONObject().put("id", p.getInt("id")).put("username", username).put("password", password);
        });
        s.on("player/login/", call -> {
            JSONObject info = call.body.getJSONObject("login_info");
            String name = info.optString("username");
            JSONObject p = s.player(name);
            if (p == null || !p.optString("password").equals(info.optString("password")))
                throw new GameServer.Refusal("INVALID_LOGININFO");
            boolean byEmail = !name.equalsIgnoreCase(p.optString("username"));
            JSONObject state = new JSONObject().put("is_blocked", p.getInt("is_blocked"))
                    .put("is_activated_email", byEmail ? p.getInt("is_activated_email") : 1);
            // a blocked player, or an email not yet verified, gets no token
            if (state.getInt("is_blocked") == 1 || state.getInt("is_activated_email") == 0)
                throw new GameServer.Refusal(state);
            p.put("token", Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong()));
            p.put("last_online_time", GameServer.now());
            return state.put("token", p.getString("token")).put("player_id", String.valueOf(p.getInt("id")));
        });
        s.on("player/getprofile/", call -> {
            JSONObject p = s.player(Integer.parseInt(call.arg(0)));
            if (p == null)
                throw new GameServer.Refusal("NO_PLAYER");
            return s.profile(p);
        });
        s.on("player/getplayerid/", call -> {
            JSONObject p = s.player(call.arg(0));
            return p == null ? "null" : GameServer.array(new JSONObject().put("id", p.getInt("id")));
        });
        s.on("recovery/request/", call -> {
            JSONObject p = s.player(call.arg(0));
            // the link goes to a verified email only
            return p != null && p.getInt("is_activated_email") == 1 && !p.optString("email").isEmpty() ? "ok" : "notok";
        });
        s.on("player/updatepusheid/", call -> {
            call.me.put("pushe_id", call.body.getString("pushe_id"));
            GameServer.add(call.me, "pushe_id_changes", 1);
            return call.me.getInt("pushe_id_changes");
        });
        s.on("player/updatepackagename/", call -> {
            call.me.put("package_name", call.body.getString("package_name"));
            return "ok";
        });
        s.on("player/getupdates", call -> {
            JSONObject flags = new JSONObject();
            for (String flag : new String[]{"has_new_game", "has_game_update", "has_friend_request"}) {
                flags.put(flag, call.me.optBoolean(flag) ? "1" : "0");
                call.me.remove(flag);
            }
            return GameServer.array(flags);
        });
        s.on("items/getitems/", call -> {
            JSONArray lists = new JSONArray();
            for (String[] items : ITEMS) {
                JSONArray list = new JSONArray();
                for (int i = 1; i < items.length; i++)
                    list.put(new JSONObject().put("id", i).put("text", items[i]));
                lists.put(new JSONObject().put(items[0], list));
            }
            return lists;
        });
        GameServer.Handler mainPage = call -> {
            int version = call.body.optInt("client_version");
            for (int type = 0; type < 3; type++)
                People.rank(s, type);
            JSONObject info = new JSONObject()
                    .put("current_version", s.latestVersion)
                    .put("update_info", version < s.minimumVersion ? "force" : version < s.latestVersion ? "new" : "no")
                    .put("server_time", new JSONObject().put("date", GameServer.now()).put("timezone_type", 3)
                            .put("timezone", java.util.TimeZone.getDefault().getID()))
                    .put("maintenance_mode", s.maintenanceMode)
                    .put("maintenance_message", s.maintenanceMessage)
                    .put("ad_server", s.adServer)
                    .put("friend_request_count", s.friendRequestCount(call.me))
                    .put("games_info", s.gamesInfo(call.me));
            JSONObject main = new JSONObject().put("profile", s.profile(call.me))
                    .put("gamesinfo", GameServer.array(info)).put("configs", s.configs);
            JSONArray offers = s.offers(call.me);
            if (offers.length() > 0)
                main.put("offers", offers);
            return main;
        };
        s.on("mainpage/", mainPage);
        s.on("mainpagereload/", mainPage);
    }

    /** a new player with the starting values of every profile field that Player.fromJson reads */
    static JSONObject newPlayer(GameServer s, String username, String email, String password) throws Exception {
        JSONObject p = new JSONObject();
        p.put("id", s.players.size() + 1).put("username", username).put("email", email).put("password", password)
                .put("pushe_id", "null").put("package_name", "null").put("photo", 0).put("coins", 200)
                .put("score", 0).put("weekly_score", 0).put("daily_score", 0).put("level", 1)
                .put("city", 0).put("favorite_iranian_club", 0).put("favorite_foreign_club", 0)
                .put("favorite_national_team", 0).put("is_activated_email", 0).put("is_blocked", 0)
                .put("overall_ranking", 0).put("weekly_ranking", 0).put("daily_ranking", 0)
                .put("last_daily_score", "null").put("last_weekly_score", "null")
                .put("last_daily_ranking", "null").put("last_weekly_ranking", "null")
                .put("last_update_time", GameServer.now()).put("last_username_update", "null")
                .put("last_online_time", GameServer.now());
        s.players.add(p);
        return p;
    }
}
