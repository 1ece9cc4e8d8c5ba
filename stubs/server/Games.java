/*
 * Part of the game server stand-in (see GameServer): two-player and league games, their rounds,
 * questions and answers.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Games {

    static void register(GameServer s) {
    }

    /** whether the player takes part in the game */
    static boolean has(JSONObject game, int playerId) {
        JSONArray players = game.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++)
            if (players.optInt(i) == playerId)
                return true;
        return false;
    }

    /** the game as GameInfo.fromJson reads it */
    static JSONObject info(GameServer s, JSONObject game) throws Exception {
        return game;
    }
}
