/*
 * Keeps one WebSocket at a time and tracks whether it is live with the disconnected flag, which
 * connect, closed and shutdown change under the class lock. Incoming text is parsed into a
 * ChatMessage on the socket's thread, then stored and broadcast from the main thread, so the
 * message list only changes there. Nothing reconnects by itself: after a close or failure,
 * isDisconnected turns true and connect must be called again.
 */
package ir.weldetor;

import android.os.Handler;
import android.os.Looper;

import ir.weldetor.objects.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * The live social chat shared by the whole app: a WebSocket to the game server's social socket
 * (GameData.baseUrl + "social/"). Each message the server sends is kept in getMessages() and handed
 * to the listeners on the main thread.
 */
public class SocialFeed {

    public interface MessageListener {
        void onMessage(ChatMessage message);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only written on the main thread, and never cleared in this class, so it grows for as long as
     * the process lives.
     */
    private static final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread, even from inside
     * onMessage, while a broadcast loop iterates.
     */
    private static final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private static WebSocket socket;
    /**
     * Starts true so that the first connect opens a socket.
     */
    private static boolean disconnected = true;

    /**
     * Opens the socket unless it is already open.
     */
    public static synchronized void connect() {
        if (!disconnected)
            return;
        String token = CredentialStore.getToken();
        // Replacing the leading "http" turns an https base into wss and an http base into ws. A
        // missing token is sent as an empty header.
        Request request = new Request.Builder()
                .url(GameData.baseUrl.replaceFirst("^http", "ws") + "social/")
                .header("token", token != null ? token : "")
                .build();
        // Cleared before the handshake finishes, so a second connect made in the meantime returns
        // early.
        disconnected = false;
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    final ChatMessage message = new ChatMessage();
                    // Every field but the avatar id is required; a missing or mistyped one throws,
                    // and that message is dropped.
                    message.setId(json.getInt("id"));
                    message.setPlayerId(json.getInt("user_id"));
                    message.setPlayerName(json.getString("user_name"));
                    message.setMessage(json.getString("message"));
                    message.setDateTimeText(json.getString("date_time"));
                    message.setState(json.getInt("online_count"));
                    // optInt gives 0 when no avatar id is sent.
                    message.setAvatarId(json.optInt("user_image_id"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messages.add(message);
                            for (MessageListener listener : listeners)
                                listener.onMessage(message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with the normal closure code 1000.
                webSocket.close(1000, null);
                closed(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed(webSocket);
            }
        });
    }

    /**
     * Only the current socket can mark the feed disconnected. A late close or failure from an
     * older socket, replaced by shutdown and a new connect, leaves the new socket's state alone.
     */
    private static synchronized void closed(WebSocket webSocket) {
        if (webSocket == socket)
            disconnected = true;
    }

    public static synchronized void shutdown() {
        // The flag is set at once, without waiting for the close handshake.
        if (socket != null)
            socket.close(1000, null);
        disconnected = true;
    }

    public static synchronized boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions.
     */
    public static List<ChatMessage> getMessages() {
        return messages;
    }

    public static WebSocket getSocket() {
        return socket;
    }

    public static void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }
}
