/*
 * Part of the game server stand-in (see GameServer).
 */
package server;

class People {

    static void register(GameServer s) {
    }
}
