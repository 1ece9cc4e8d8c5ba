/*
 * Part of the game server stand-in (see GameServer): the live social chat, a WebSocket at
 * url() + "social/". Each text a player sends ({user_id, user_image_id, user_name, message}) goes to
 * every connected player, the sender too, with its id, time and the number of players online.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

class Social {

    static void register(GameServer s) {
    }

    static MockResponse upgrade(final GameServer s, RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (s.sockets) {
                    s.sockets.add(socket);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    s.say(new JSONObject(text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
                onFailure(socket, null, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (s.sockets) {
                    s.sockets.remove(socket);
                }
            }
        });
    }
}
