/*
 * Describes one friend relation between a player and another player, filled from a server JSON
 * object whose friend fields carry a friend_ prefix. Setting a photo id loads the matching profile
 * image at once, so the bitmap always follows the id.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;

import ir.weldetor.ProfileImages;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
    private int playerId;
    private int friendId;
    private boolean activated;
    private String username;
    private int score;
    private int level;
    private int photoId;
    private Bitmap photoBitmap;
    private String pusheId;

    /**
     * Friend fields come from keys prefixed "friend_". is_activated is true only for the text "1".
     * A JSON null photo leaves photoId 0 and photoBitmap null. pusheId is never filled from JSON.
     */
    public static Friend fromJson(JSONObject jsonObject) throws JSONException {
       Friend friend = new Friend();
       friend.setPlayerId(jsonObject.getInt("player_id"));
       friend.setFriendId(jsonObject.getInt("friend_id"));
       // getString renders a numeric 1 as the text "1" as well, so either form counts as
       // activated.
       friend.setActivated(jsonObject.getString("is_activated").contentEquals("1"));
       friend.setUsername(jsonObject.getString("friend_username"));
       friend.setScore(jsonObject.getInt("friend_score"));
       friend.setLevel(jsonObject.getInt("friend_level"));
       // A JSON null reads back from getString as the text "null"; checking for it first keeps
       // getInt from failing with JSONException on that value.
       if(!jsonObject.getString("friend_photo").contentEquals("null"))
           friend.setPhotoId(jsonObject.getInt("friend_photo"));
       return friend;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getFriendId() {
        return friendId;
    }


    public void setPusheId(String pusheId) {
        this.pusheId = pusheId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }


    public void setScore(int score) {
        this.score = score;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getUsername() {
        return username;
    }


    public void setLevel(int level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setPhotoId(int photoId) {
        // The image is loaded synchronously as soon as the id is set, and its result, null
        // included, replaces photoBitmap.
        this.photoId = photoId;
        Bitmap imageBitmap = ProfileImages.loadProfileImage(photoId, true);
        setPhotoBitmap(imageBitmap);
    }

    public int getLevel() {
        return level;
    }

    public int getPhotoId() {
        return photoId;
    }

    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }

    /**
     * Protected, so code outside this package and its subclasses gets instances through fromJson.
     */
    protected Friend() {
    }


    public String getPusheId() {
        return pusheId;
    }
}
