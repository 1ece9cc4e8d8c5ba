/*
 * Holds one chat message of a game, built from a server JSON object by fromJson. fromJson parses
 * the timestamp through AppUtils.parseDate and looks up the sender's name in a map of player ids
 * to names that the caller supplies. Messages sort by that timestamp through compareTo, and
 * formatTime renders it as hours and minutes. fromJson does not fill the avatar bitmap or the
 * state, so callers set them afterwards; setAvatarId loads the image and shrinks it.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;
import android.util.SparseArray;

import ir.weldetor.ProfileImages;
import ir.weldetor.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Comparable {

    private int id;
    private String message;
    private int playerId;
    private int gameId;
    private String playerName;
    private int avatarId;
    private Bitmap avatarBitmap;
    private int state;
    private Date dateTime;

    /**
     * Every key read here is required: a missing key, or an id that is not a number, throws
     * JSONException. playerNames is keyed by player id; when the sender has no entry, get returns
     * null and playerName stays null.
     */
    public static ChatMessage fromJson(JSONObject jsonObject, SparseArray playerNames) throws JSONException {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(jsonObject.getInt("id"));
        chatMessage.setMessage(jsonObject.getString("message"));
        chatMessage.setPlayerId(jsonObject.getInt("player_id"));
        chatMessage.setGameId(jsonObject.getInt("game_id"));
        chatMessage.setDateTimeText(jsonObject.getString("date_time"));
        chatMessage.setPlayerName((String) playerNames.get(chatMessage.getPlayerId()));
        return chatMessage;
    }

    public int getId() {
        return id;
    }

    /**
     * Orders by timestamp, earlier first. Both messages need a non-null dateTime, or this throws
     * NullPointerException.
     */
    public int compareByDate(ChatMessage chatMessage) {
        return this.dateTime.compareTo(chatMessage.getDateTime());
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAvatarBitmap(Bitmap avatarBitmap) {
        this.avatarBitmap = avatarBitmap;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setDateTimeText(String dateTime) {
        this.dateTime = AppUtils.parseDate(dateTime);
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a ChatMessage throws ClassCastException.
        ChatMessage chatMessage = (ChatMessage) o;
        return compareByDate(chatMessage);
    }

    public String getPlayerName() {
        return playerName;
    }

    public ChatMessage() {
    }

    /**
     * Loads the avatar and halves each side without filtering; for example, 120×96 becomes 60×48.
     * A null from ProfileImages is stored as null.
     */
    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
        Bitmap bitmap = ProfileImages.loadProfileImage(avatarId, true);
        if (bitmap != null)
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), false);
        setAvatarBitmap(bitmap);
    }

    public int getAvatarId() {
        return avatarId;
    }




    public void setState(int state) {
        this.state = state;
    }


    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }

    public int getState() {
        return state;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String formatTime() {
        // A new formatter is built on every call and uses the default locale and time zone; a
        // message sent at 14:05 gives "14:05" in 24-hour form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(dateTime);
    }
}
