/*
 * Part of the game server stand-in (see GameServer): two-player and league games, their rounds,
 * questions and answers, the coins spent in them, and the per-game chat.
 * Two-player: round r holds PER_ROUND[r-1] questions of type ROUND_TYPE[r-1] (round 5, the transfer
 * round, only while the config is_five_level is "true"); both players play each round, and the next
 * round opens once both have played it; a right option scores 1, a transfer answer its code (0-2). A
 * random game waits for the next player asking for the same kind; its pot (the prices paid) goes to
 * the winner, or back in halves on a draw. League: up to LEAGUE_SIZE players each play rounds 1-4
 * once; ranked by score, then by fewer seconds. A game whose last move is older than its mode's
 * minutes ends when a player asks for its status; the one with more answers, then more points, wins.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Games {

    /** by GameMode value: the entry price, the minutes a move may wait, the level needed */
    static final int[] PRICE = {0, 0, 150, 100, 300, 500, 1000, 1000, 5000, 10000, 2500},
            MINUTES = {180, 180, 60, 180, 180, 360, 360, 60, 720, 720, 720},
            LEVEL = {0, 0, 5, 0, 0, 0, 0, 8, 0, 0, 0};
    /** questions per round 1..5 and each round's question type; a type's round is ROUND_OF[type] */
    static final int[] PER_ROUND = {4, 3, 4, 3, 2}, ROUND_TYPE = {4, 2, 1, 3, 5}, ROUND_OF = {0, 3, 2, 4, 1, 5};
    static final int LEAGUE_SIZE = 8;
    /** the server's own questions: type, text, option 1-4, answer id, hint (transfer: the name, its clubs) */
    static final String[][] BANK = {
            {"1", "بهترین گلزن تاریخ تیم ملی ایران کیست؟", "علی دایی", "علی کریمی", "کریم باقری", "جواد نکونام", "1", "ملقب به شهریار"},
            {"1", "تیم سپاهان از کدام شهر است؟", "تهران", "اصفهان", "تبریز", "اهواز", "2", "نصف جهان"},
            {"1", "رنگ پیراهن اصلی تیم استقلال چیست؟", "قرمز", "زرد", "آبی", "سبز", "3", "رنگ آسمان"},
            {"1", "تیم تراکتور از کدام شهر است؟", "مشهد", "رشت", "شیراز", "تبریز", "4", "مرکز آذربایجان شرقی"},
            {"1", "ورزشگاه آزادی در کدام شهر است؟", "تهران", "اصفهان", "تبریز", "شیراز", "1", "پایتخت ایران"},
            {"4", "قهرمان جام جهانی ۲۰۱۴ کدام کشور بود؟", "آرژانتین", "آلمان", "برزیل", "هلند", "2", "فینال در ریودوژانیرو بود"},
            {"4", "ورزشگاه نیوکمپ متعلق به کدام باشگاه است؟", "رئال مادرید", "والنسیا", "بارسلونا", "اتلتیکو مادرید", "3", "باشگاه کاتالان"},
            {"4", "لیونل مسی اهل کدام کشور است؟", "اسپانیا", "پرتغال", "برزیل", "آرژانتین", "4", "پایتخت آن بوینس آیرس است"},
            {"4", "باشگاه لیورپول در کدام کشور است؟", "انگلستان", "اسپانیا", "ایتالیا", "آلمان", "1", "لیگ برتر"},
            {"4", "جام جهانی ۲۰۱۸ در کدام کشور برگزار شد؟", "قطر", "روسیه", "برزیل", "آلمان", "2", "پایتخت آن مسکو است"},
            {"2", "توپ اصلی کدام است؟", "A", "B", "C", "D", "1", ""},
            {"2", "توپ اصلی کدام است؟", "A", "B", "C", "D", "2", ""},
            {"2", "توپ اصلی کدام است؟", "A", "B", "C", "D", "3", ""},
            {"2", "توپ اصلی کدام است؟", "A", "B", "C", "D", "4", ""},
            {"3", "این بازیکن کیست؟", "علی دایی", "علی کریمی", "کریم باقری", "جواد نکونام", "1", ""},
            {"3", "این بازیکن کیست؟", "علی دایی", "علی کریمی", "کریم باقری", "جواد نکونام", "2", ""},
            {"3", "این بازیکن کیست؟", "علی دایی", "علی کریمی", "کریم باقری", "جواد نکونام", "3", ""},
            {"3", "این بازیکن کیست؟", "علی دایی", "علی کریمی", "کریم باقری", "جواد نکونام", "4", ""},
            {"5", "علی دایی", "پرسپولیس", "آرمینیا بیله فلد", "بایرن مونیخ", "هرتابرلین", "1", ""},
            {"5", "علی کریمی", "پرسپولیس", "الاهلی دبی", "بایرن مونیخ", "شالکه", "1", ""},
            {"5", "کریم باقری", "تراکتور", "پرسپولیس", "آرمینیا بیله فلد", "", "1", ""}};

    static void register(final GameServer s) {
        // the bank (checked questions of the server's editors, player 0), and two players to play against:
        // sara waits for a free random game
        try {
            for (String[] b : BANK) {
                JSONObject info = new JSONObject().put("text", b[1]).put("option1", b[2]).put("option2", b[3])
                        .put("option3", b[4]).put("option4", b[5]).put("answer_id", Integer.parseInt(b[6])).put("hint", b[7]);
                int type = Integer.parseInt(b[0]);
                if (type == 2 || type == 3)
                    info.put("image_id", Questions.image(s, 0, 0, 0xcc3333 + s.questions.size()))
                            .put("original_image_id", Questions.image(s, 0, 0, 0x33cc33 + s.questions.size()));
                s.questions.add(Questions.question(s, 0, type, info).put("is_verified", 1));
            }
            for (String name : new String[]{"sara", "reza"})
                Accounts.newPlayer(s, name, name + "@example.com", name + "123").put("coins", 20000).put("level", 8);
            join(s, newGame(s, 0), s.player("sara"), true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.on("game/create/random/", call -> {
            int type = call.body.getInt("random_type");
            if (type < 0 || type >= PRICE.length || type == 1 || type == 2 || type == 7)
                throw new GameServer.Refusal("INVALID_TYPE");
            return create(s, call, type, 2);
        });
        s.on("league/ordinary/create/", call -> {
            int type = call.body.getInt("random_type");
            if (type != 2 && type != 7)
                throw new GameServer.Refusal("INVALID_TYPE");
            if (call.me.getInt("level") < LEVEL[type])
                throw new GameServer.Refusal("LOW_LEVEL");
            int ongoing = 0;
            for (JSONObject g : s.games)
                if (g.getInt("game_type") == type && has(g, call.me.getInt("id")) && !finished(g))
                    ongoing++;
            if (ongoing >= s.configs.getInt(type == 2 ? "concurrent_basic_league_game" : "concurrent_intermediate_league_game"))
                throw new GameServer.Refusal("CONCURRENT_LIMIT");
            return create(s, call, type, LEAGUE_SIZE);
        });
        s.on("game/create/", call -> {
            JSONObject friend = s.player(Integer.parseInt(call.arg(0)));
            if (friend == null || friend == call.me)
                throw new GameServer.Refusal("NO_PLAYER");
            JSONObject game = newGame(s, 1);
            join(s, game, call.me, true);
            join(s, game, friend, true);
            friend.put("has_new_game", true);
            return GameServer.array(info(s, game, call.me));
        });
        s.on("gameinfoinit/", call -> {
            JSONObject game = game(s, call.me, call.body.getInt("game_id"));
            return new JSONObject().put("gameinfo", GameServer.array(info(s, game, call.me))).put("game", content(s, game));
        });
        s.on("league/ordinary/getgameinfo/", call -> {
            JSONObject game = game(s, call.me, Integer.parseInt(call.arg(0)));
            return GameServer.array(info(s, game, call.me).put("game", content(s, game)));
        });
        s.on("game/getgame/", call -> content(s, game(s, call.me, Integer.parseInt(call.arg(0)))));
        GameServer.Handler status = call -> {
            JSONObject game = game(s, call.me, Integer.parseInt(call.arg(0)));
            if (!finished(game) && (league(game) || game.getJSONArray("players").length() == 2)
                    && (System.currentTimeMillis() - time(game.getString("last_update_time"))) / 60000 > MINUTES[game.getInt("game_type")])
                finish(s, game, 2);
            return GameServer.array(info(s, game, call.me));
        };
        s.on("game/updatestatus/", status);
        s.on("league/ordinary/updatestatus/", status);
        s.on("update/", call -> {
            JSONObject game = game(s, call.me, call.body.getInt("game_id")), me = call.me;
            int id = me.getInt("id"), points = 0, round = league(game) ? 4 : round(s, game);
            // a game already ended keeps its answers as they were; a round not yet open takes none
            JSONArray answers = finished(game) ? new JSONArray() : call.body.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.getJSONObject(i);
                JSONObject q = Questions.find(s, a.getInt("question_id"));
                if (q == null || !in(game.getJSONArray("questions"), q.getInt("id")) || answer(game, id, q.getInt("id")) != null
                        || ROUND_OF[q.getInt("question_type")] > round)
                    continue;
                Object answerId = a.optString("answer_id").equals("null") ? JSONObject.NULL : a.getInt("answer_id");
                int type = q.getInt("question_type"), value = answerId == JSONObject.NULL ? -1 : (Integer) answerId;
                int got = type == 5 ? Math.max(value, 0) : value == q.getInt("answer_id") ? 1 : 0;
                if (type != 5 && value >= 1 && value <= 4)
                    GameServer.add(q, "option" + value + "_count", 1);
                game.getJSONArray("answers").put(new JSONObject().put("player_id", id).put("question_id", q.getInt("id"))
                        .put("answer_id", answerId).put("question_type", type).put("points", got)
                        .put("correct", type == 5 ? value == 2 : got == 1));
                points += got;
            }
            JSONArray reports = call.body.optJSONArray("reports");
            for (int i = 0; reports != null && i < reports.length(); i++) {
                JSONObject q = Questions.find(s, reports.getJSONObject(i).getInt("question_id"));
                if (q != null)
                    q.put("reports", q.optJSONArray("reports") == null ? new JSONArray() : q.getJSONArray("reports"))
                            .getJSONArray("reports").put(new JSONObject().put("player_id", id)
                                    .put("report_type", reports.getJSONObject(i).getString("report_type")));
            }
            me.put("coins", Math.max(0, me.getInt("coins") - call.body.optInt("coin_count")));
            for (String key : new String[]{"score", "weekly_score", "daily_score"})
                GameServer.add(me, key, points);
            if (answers.length() > 0) {
                JSONObject state = state(game, id).put("last_update_time", GameServer.now());
                if (league(game))
                    state.put("answer_time_second", Math.max(1, call.body.optInt("answer_time_second")));
                game.put("last_update_time", GameServer.now());
                for (int p : ids(game))
                    if (p != id)
                        s.player(p).put("has_game_update", true);
                boolean all = ids(game).size() == (league(game) ? LEAGUE_SIZE : 2);
                for (int p : ids(game))
                    all &= count(game, p) == game.getJSONArray("questions").length();
                if (all)
                    finish(s, game, 1);
            }
            return new JSONObject().put("update", GameServer.array(info(s, game, me))).put("coin", s.profile(me));
        });
        s.on("coin/use/", call -> {
            int coins = Integer.parseInt(call.arg(0));
            if (coins < 0 || call.me.getInt("coins") < coins)
                throw new GameServer.Refusal("not_enough_coin");
            GameServer.add(call.me, "coins", -coins);
            return s.profile(call.me);
        });
        s.on("chat/add/", call -> {
            JSONObject info = call.body.getJSONObject("chat_info");
            JSONObject game = game(s, call.me, info.getInt("game_id"));
            JSONArray chats = game.getJSONArray("chats");
            int id = chats.length() + 1;
            chats.put(new JSONObject().put("id", id).put("message", info.getString("message"))
                    .put("player_id", call.me.getInt("id")).put("game_id", game.getInt("id")).put("date_time", GameServer.now()));
            return id;
        });
        s.on("chat/getmessages/", call -> {
            JSONObject info = call.body.getJSONObject("chat_info");
            JSONObject game = game(s, call.me, info.getInt("game_id"));
            JSONArray chats = game.getJSONArray("chats"), list = new JSONArray();
            for (int i = Math.max(0, info.optInt("max_id")); i < chats.length(); i++)
                list.put(chats.get(i));
            state(game, call.me.getInt("id")).put("seen", chats.length());
            return list;
        });
    }

    /** a random or league game: the player joins one of the kind that waits for players, or opens a new one */
    static Object create(GameServer s, GameServer.Call call, int type, int size) throws Exception {
        boolean pay = !call.body.optString("use_coin").equals("0");
        if (pay && call.me.getInt("coins") < PRICE[type])
            return "not_enough_coin";
        JSONObject game = null;
        for (JSONObject g : s.games)
            if (game == null && g.getInt("game_type") == type && !finished(g) && ids(g).size() < size && !has(g, call.me.getInt("id")))
                game = g;
        if (game == null)
            game = newGame(s, type);
        for (int p : ids(game))
            s.player(p).put("has_game_update", true);
        join(s, game, call.me, pay);
        return GameServer.array(info(s, game, call.me));
    }

    /** a game with no players yet and its questions, round by round */
    static JSONObject newGame(GameServer s, int type) throws Exception {
        int rounds = type == 2 || type == 7 ? 4 : "true".equals(s.configs.optString("is_five_level")) ? 5 : 4;
        JSONArray questions = new JSONArray();
        for (int r = 1; r <= rounds; r++) {
            List<Integer> pool = new ArrayList<>();
            for (JSONObject q : s.questions)
                if (q.getInt("question_type") == ROUND_TYPE[r - 1] && q.optInt("is_verified") == 1)
                    pool.add(q.getInt("id"));
            Collections.shuffle(pool, s.random);
            for (int i = 0; i < PER_ROUND[r - 1] && i < pool.size(); i++)
                questions.put(pool.get(i));
        }
        int id = s.games.isEmpty() ? 1 : s.games.get(s.games.size() - 1).getInt("id") + 1;
        JSONObject game = new JSONObject().put("id", id).put("game_type", type).put("start_time", GameServer.now())
                .put("last_update_time", GameServer.now()).put("players", new JSONArray()).put("states", new JSONObject())
                .put("questions", questions).put("answers", new JSONArray()).put("chats", new JSONArray())
                .put("rounds", rounds).put("result", "null").put("finish_type", 0).put("pot", 0);
        s.games.add(game);
        return game;
    }

    static void join(GameServer s, JSONObject game, JSONObject p, boolean pay) throws Exception {
        int price = pay ? PRICE[game.getInt("game_type")] : 0;
        GameServer.add(p, "coins", -price);
        GameServer.add(game, "pot", price);
        game.getJSONArray("players").put(p.getInt("id"));
        game.getJSONObject("states").put(p.getString("id"), new JSONObject().put("last_update_time", GameServer.now()));
        game.put("last_update_time", GameServer.now());
    }

    /** ends the game (finish type 1 played out, 2 time over): the result, and the pot to the winner */
    static void finish(GameServer s, JSONObject game, int finishType) throws Exception {
        game.put("finish_type", finishType).put("last_update_time", GameServer.now());
        if (league(game)) {
            game.put("result", "done");
            return;
        }
        List<Integer> ids = ids(game);
        int a = ids.get(0), b = ids.get(1), pot = game.getInt("pot");
        int ka = count(game, a) * 100 + score(s, game, a, 5), kb = count(game, b) * 100 + score(s, game, b, 5);
        game.put("result", ka == kb ? "equal" : String.valueOf(ka > kb ? a : b));
        if (ka == kb) {
            GameServer.add(s.player(a), "coins", pot / 2);
            GameServer.add(s.player(b), "coins", pot / 2);
        } else
            GameServer.add(s.player(ka > kb ? a : b), "coins", pot);
    }

    /** the game and its answers as Game.fromJson reads them */
    static JSONObject content(GameServer s, JSONObject game) throws Exception {
        JSONArray questions = new JSONArray(), answers = new JSONArray();
        for (int i = 0; i < game.getJSONArray("questions").length(); i++) {
            JSONObject q = new JSONObject(Questions.find(s, game.getJSONArray("questions").getInt(i)).toString());
            q.remove("checks");
            q.remove("reports");
            questions.put(q);
        }
        for (int i = 0; i < game.getJSONArray("answers").length(); i++) {
            JSONObject a = game.getJSONArray("answers").getJSONObject(i);
            answers.put(new JSONObject().put("player_id", a.get("player_id")).put("question_id", a.get("question_id"))
                    .put("answer_id", a.get("answer_id")));
        }
        return new JSONObject().put("questions", questions).put("players_answers", answers);
    }

    /** whether the player takes part in the game */
    static boolean has(JSONObject game, int playerId) {
        return in(game.optJSONArray("players"), playerId);
    }

    static boolean in(JSONArray list, int id) {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optInt(i) == id)
                return true;
        return false;
    }

    static JSONObject info(GameServer s, JSONObject game) throws Exception {
        return info(s, game, null);
    }

    /** the game as GameInfo.fromJson reads it, for the viewer (a league lists the viewer first) */
    static JSONObject info(GameServer s, JSONObject game, JSONObject viewer) throws Exception {
        boolean league = league(game), finished = finished(game);
        int round = league ? 0 : round(s, game);
        List<JSONObject> general = new ArrayList<>();
        for (int id : ids(game)) {
            JSONObject p = s.player(id), state = state(game, id);
            general.add(new JSONObject().put("player_id", id).put("username", p.getString("username"))
                    .put("level", p.getInt("level")).put("photo", p.get("photo")).put("pushe_id", p.get("pushe_id"))
                    .put("last_update_time", state.getString("last_update_time")).put("answer_count", count(game, id))
                    .put("current_score", score(s, game, id, 5))
                    // the opponent's points are shown for the rounds both have played
                    .put("current_hidden_score", score(s, game, id, finished ? 5 : round - 1))
                    .put("answer_time_second", state.optInt("answer_time_second")));
        }
        JSONObject info = new JSONObject().put("game_id", game.getInt("id")).put("start_time", game.getString("start_time"))
                .put("last_update_time", game.getString("last_update_time")).put("game_type", game.getInt("game_type"))
                .put("game_finish_type", game.getInt("finish_type")).put("game_result", game.getString("result"));
        if (viewer != null) {
            int unread = 0;
            JSONArray chats = game.getJSONArray("chats");
            for (int i = state(game, viewer.getInt("id")).optInt("seen"); i < chats.length(); i++)
                if (chats.getJSONObject(i).getInt("player_id") != viewer.getInt("id"))
                    unread++;
            info.put("new_chat_count", unread);
        }
        if (league) {
            // ranked by points, then by fewer seconds; one who has not played has no rank until the end
            general.sort((a, b) -> a.optInt("answer_time_second") == 0 || b.optInt("answer_time_second") == 0
                    ? Boolean.compare(a.optInt("answer_time_second") == 0, b.optInt("answer_time_second") == 0)
                    : a.optInt("current_score") != b.optInt("current_score") ? b.optInt("current_score") - a.optInt("current_score")
                    : a.optInt("answer_time_second") - b.optInt("answer_time_second"));
            for (int i = 0; i < general.size(); i++)
                general.get(i).put("rank", finished || general.get(i).optInt("answer_time_second") > 0 ? i + 1 : 0);
            for (int i = 0; viewer != null && i < general.size(); i++)
                if (general.get(i).getInt("player_id") == viewer.getInt("id"))
                    general.add(0, general.remove(i));
            if (finished)
                info.put("game_result", new JSONArray(general));
        } else {
            info.put("round", round).put("question_count", upTo(s, game, round));
        }
        return info.put("general_info", new JSONArray(general));
    }

    /** the first round that not both players have played, or the last */
    static int round(GameServer s, JSONObject game) throws Exception {
        int r = 1;
        while (r < game.getInt("rounds") && ids(game).size() == 2 && count(game, ids(game).get(0)) >= upTo(s, game, r)
                && count(game, ids(game).get(1)) >= upTo(s, game, r))
            r++;
        return r;
    }

    /** the number of the game's questions in rounds 1..r */
    static int upTo(GameServer s, JSONObject game, int r) throws Exception {
        int n = 0;
        for (int i = 0; i < game.getJSONArray("questions").length(); i++)
            if (ROUND_OF[Questions.find(s, game.getJSONArray("questions").getInt(i)).getInt("question_type")] <= r)
                n++;
        return n;
    }

    /** the player's points in rounds 1..r */
    static int score(GameServer s, JSONObject game, int playerId, int r) throws Exception {
        int points = 0;
        JSONArray answers = game.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.getJSONObject(i).getInt("player_id") == playerId && ROUND_OF[answers.getJSONObject(i).getInt("question_type")] <= r)
                points += answers.getJSONObject(i).getInt("points");
        return points;
    }

    static int count(JSONObject game, int playerId) throws Exception {
        int n = 0;
        JSONArray answers = game.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.getJSONObject(i).getInt("player_id") == playerId)
                n++;
        return n;
    }

    static JSONObject answer(JSONObject game, int playerId, int questionId) throws Exception {
        JSONArray answers = game.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.getJSONObject(i).getInt("player_id") == playerId && answers.getJSONObject(i).getInt("question_id") == questionId)
                return answers.getJSONObject(i);
        return null;
    }

    static List<Integer> ids(JSONObject game) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < game.getJSONArray("players").length(); i++)
            ids.add(game.getJSONArray("players").getInt(i));
        return ids;
    }

    static JSONObject state(JSONObject game, int playerId) throws Exception {
        return game.getJSONObject("states").getJSONObject(String.valueOf(playerId));
    }

    static boolean league(JSONObject game) throws Exception {
        return game.getInt("game_type") == 2 || game.getInt("game_type") == 7;
    }

    static boolean finished(JSONObject game) {
        return !game.optString("result").equals("null");
    }

    /** the caller's game of that id */
    static JSONObject game(GameServer s, JSONObject me, int id) throws Exception {
        for (JSONObject game : s.games)
            if (game.getInt("id") == id && has(game, me.getInt("id")))
                return game;
        throw new GameServer.Refusal("NO_GAME");
    }

    static long time(String date) throws Exception {
        synchronized (GameServer.DATE) {
            return GameServer.DATE.parse(date).getTime();
        }
    }
}
