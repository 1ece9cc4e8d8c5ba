/*
 * Stand-in for the game server, which cannot be had here: a plain in-memory model (players with their
 * credentials and tokens, games, questions, friends, chat, coins, items, codes, ranks) that computes
 * each reply from the request and the model; nothing is canned. It listens on a free loopback port;
 * whoever starts it points GameData.baseUrl at url(). Each request is a POST to url() + path with a
 * JSON body or none, and the header "token" naming the signed-in player; each reply is Base64 of a
 * 16-byte IV and AES/CBC/PKCS5 ciphertext under the key the client's AesDecryptor uses, of
 * {"main_result": "OK"|"notok", "main_message": ...}. The social chat is a WebSocket at url() + "social/".
 * The endpoints of each part of the game are registered by the classes beside this one.
 */
package server;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends Dispatcher {

    /** Computes main_message from a call; throws Refusal for a reply that is not ok. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public static class Call {
        public String path;
        /** the path's parts after the route, e.g. "12" of player/getprofile/12 */
        public String[] args;
        public JSONObject body;
        public byte[] raw;
        /** the player the token names, or null */
        public JSONObject me;

        public String arg(int i) {
            return i < args.length ? args[i] : "";
        }
    }

    public static class Refusal extends Exception {
        final Object message;

        public Refusal(Object message) {
            super(String.valueOf(message));
            this.message = message;
        }
    }

    static final String KEY = "PLACEHOLDER_KEY1";
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // quiet: a line for each request is not wanted on the start's screen
    static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    static {
        LOG.setLevel(java.util.logging.Level.WARNING);
    }

    private final MockWebServer http = new MockWebServer();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<String> open = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    // the model
    public final List<JSONObject> players = new ArrayList<>();
    /** {player_id, friend_id, activated}: a request from player_id to friend_id, a friendship once activated */
    public final List<JSONObject> friendships = new ArrayList<>();
    public final List<JSONObject> games = new ArrayList<>();
    /** the store's offers, as StoreItem.fromJson reads them */
    public final List<JSONObject> offers = new ArrayList<>();
    /** what the server's administrators set: versions, maintenance, the ad server, the configs */
    public int latestVersion = 1, minimumVersion = 1, maintenanceMode, adServer;
    public String maintenanceMessage = "";
    public final JSONObject configs = new JSONObject();
    /** the social chat: every message said, and the players connected to it */
    public final List<JSONObject> socialMessages = new ArrayList<>();
    public final List<okhttp3.WebSocket> sockets = new ArrayList<>();
    /** every request's path, in order */
    public final List<String> requests = new ArrayList<>();
    /** players' questions as Question.fromJson reads them, each with its "checks" [{player_id, verification_type, coin_count, date}] */
    public final List<JSONObject> questions = new ArrayList<>();
    /** images: {id, image_type (0 a question's, 1-6 an avatar's), is_verified, player_id, image (Base64)} */
    public final List<JSONObject> images = new ArrayList<>();
    /** items bought {id, player_id, item_id, item_type, purchase_date, finish_date} and coins bought {.., purchase_token, sku, coin_count} */
    public final List<JSONObject> purchases = new ArrayList<>();
    /** gift codes {code, coin_count, expire_date}; codes entered: gifts {id, player_id, code, insert_time}, referrers {.., introducer_player_id} */
    public final List<JSONObject> codes = new ArrayList<>(), codeUses = new ArrayList<>();

    public GameServer() {
        try {
            configs.put("game_info_period_seconds", 600).put("chat_info_period_seconds", 5)
                    .put("count_of_verification_per_type", 10).put("use_notification", 0)
                    .put("is_five_level", "true").put("level_five_time_seconds", 30)
                    .put("concurrent_basic_league_game", 3).put("concurrent_intermediate_league_game", 3);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        open.add("player/login/");
        open.add("player/add/");
        open.add("player/getplayerid/");
        open.add("recovery/request/");
        Accounts.register(this);
        Games.register(this);
        Questions.register(this);
        People.register(this);
        Social.register(this);
        http.setDispatcher(this);
    }

    /** Starts on a free loopback port; the returned server answers until stop(). */
    public static GameServer start() throws Exception {
        GameServer server = new GameServer();
        server.http.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    public void stop() throws Exception {
        http.shutdown();
    }

    /** the base address the client's GameData.baseUrl takes */
    public String url() {
        return http.url("/v2/").toString();
    }

    public void on(String route, Handler handler) {
        routes.put(route, handler);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // the client percent-encodes names and codes in the path
        String path = String.join("/", request.getRequestUrl().pathSegments()).substring("v2/".length());
        synchronized (this) {
            requests.add(path);
        }
        if (path.startsWith("social/"))
            return Social.upgrade(this, request);
        String route = null;
        for (String r : routes.keySet())
            if (path.startsWith(r) && (route == null || r.length() > route.length()))
                route = r;
        String result = "OK";
        Object message;
        try {
            if (route == null)
                throw new Refusal("NOT_FOUND");
            Call call = new Call();
            call.path = path;
            String rest = path.substring(route.length());
            call.args = rest.isEmpty() ? new String[0] : rest.split("/");
            call.raw = request.getBody().readByteArray();
            String text = new String(call.raw, StandardCharsets.UTF_8).trim();
            call.body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            synchronized (this) {
                call.me = byToken(request.getHeader("token"));
                if (call.me == null && !open.contains(route))
                    throw new Refusal("INVALID_AUTHENTICATION");
                message = routes.get(route).handle(call);
            }
        } catch (Refusal refusal) {
            result = "notok";
            message = refusal.message;
        } catch (Exception e) {
            e.printStackTrace();
            result = "error";
            message = String.valueOf(e);
        }
        try {
            JSONObject reply = new JSONObject().put("main_result", result).put("main_message", message);
            return new MockResponse().setBody(encrypt(reply.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + data.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(data, 0, all, 16, data.length);
        return Base64.getEncoder().encodeToString(all);
    }

    // model helpers shared by the parts

    public synchronized JSONObject player(int id) {
        for (JSONObject p : players)
            if (p.optInt("id") == id)
                return p;
        return null;
    }

    /** the player whose username or email is the given name, in any letter case */
    public synchronized JSONObject player(String name) {
        for (JSONObject p : players)
            if (p.optString("username").equalsIgnoreCase(name)
                    || (!p.optString("email").isEmpty() && p.optString("email").equalsIgnoreCase(name)))
                return p;
        return null;
    }

    JSONObject byToken(String token) {
        if (token == null || token.isEmpty())
            return null;
        for (JSONObject p : players)
            if (token.equals(p.optString("token")))
                return p;
        return null;
    }

    /** a message to the social chat, sent to every connected player */
    public void say(JSONObject message) throws Exception {
        List<okhttp3.WebSocket> to;
        synchronized (sockets) {
            to = new ArrayList<>(sockets);
        }
        synchronized (this) {
            message.put("id", socialMessages.size() + 1).put("date_time", now()).put("online_count", to.size());
            socialMessages.add(message);
        }
        for (okhttp3.WebSocket socket : to)
            socket.send(message.toString());
    }

    int friendRequestCount(JSONObject me) {
        int count = 0;
        for (JSONObject f : friendships)
            if (f.optInt("friend_id") == me.optInt("id") && !f.optBoolean("activated"))
                count++;
        return count;
    }

    /** the games the player takes part in, as GameInfo.fromJson reads them */
    JSONArray gamesInfo(JSONObject me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject game : games)
            if (Games.has(game, me.getInt("id")))
                list.put(Games.info(this, game, me));
        return list;
    }

    /** the offers, each marked used for a player who bought it */
    JSONArray offers(JSONObject me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject offer : offers)
            list.put(new JSONObject(offer.toString()).put("is_used", String.valueOf(Store.owns(this, me, offer.getInt("id"), 7))));
        return list;
    }

    static String now() {
        synchronized (DATE) {
            return DATE.format(new Date());
        }
    }

    /** the public profile of a player, as Player.fromJson reads it */
    public JSONObject profile(JSONObject p) throws Exception {
        JSONObject profile = new JSONObject(p.toString());
        profile.remove("password");
        profile.remove("token");
        return profile;
    }

    /** adds a value to one of the player's counters (coins, score, ...) */
    public static void add(JSONObject p, String key, int amount) throws Exception {
        p.put(key, p.optInt(key) + amount);
    }

    public static JSONArray array(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items)
            array.put(item);
        return array;
    }
}
