/*
 * Part of the game server stand-in (see GameServer).
 */
package server;

class Questions {

    static void register(GameServer s) {
    }
}
