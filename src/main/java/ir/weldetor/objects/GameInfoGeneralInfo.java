/*
 * Holds one player's state within a game as parsed by GameInfo.parseGeneralInfo: scores, answer
 * count, answer time, rank, level, username and a profile photo. Setting the photo id loads the
 * matching bitmap through ProfileImages at once. The bitmap is written to the Parcel with the
 * other fields, and GameInfo.releaseResources recycles it. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ir.weldetor.ProfileImages;
import ir.weldetor.AppUtils;

import java.util.Date;

public class GameInfoGeneralInfo implements Parcelable {

    private int playerId;
    private int currentScore;
    private int currentHiddenScore;
    private int answerCount;
    /**
     * Parsed by AppUtils.parseDate; GameInfo.updateRemainingTime treats a null value as this
     * player having no update time.
     */
    private Date lastUpdateTime;
    private String username;
    private int level;
    /**
     * Read from answer_time_second; in a league game, GameInfo.updateTurnStatus treats 0 in the
     * first entry as the current player's turn.
     */
    private int answerTime;
    private int photoId;
    /**
     * Set by setPhotoId and written to the Parcel as a Parcelable, so the bitmap travels with the
     * object.
     */
    private Bitmap photo;
    /**
     * In league games, GameInfo.updateResult compares this against 3 to decide a win.
     */
    private int rank;
    private String pusheId;

    protected GameInfoGeneralInfo() {

    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected GameInfoGeneralInfo(Parcel in) {
        playerId = in.readInt();
        currentScore = in.readInt();
        currentHiddenScore = in.readInt();
        answerCount = in.readInt();
        username = in.readString();
        level = in.readInt();
        photoId = in.readInt();
        photo = in.readParcelable(Bitmap.class.getClassLoader());
        answerTime = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playerId);
        dest.writeInt(currentScore);
        dest.writeInt(currentHiddenScore);
        dest.writeInt(answerCount);
        dest.writeString(username);
        dest.writeInt(level);
        dest.writeInt(photoId);
        dest.writeParcelable(photo, flags);
        dest.writeInt(answerTime);
        dest.writeInt(rank);
    }

    public static final Creator<GameInfoGeneralInfo> CREATOR = new Creator<GameInfoGeneralInfo>() {
        @Override
        public GameInfoGeneralInfo createFromParcel(Parcel in) {
            return new GameInfoGeneralInfo(in);
        }

        @Override
        public GameInfoGeneralInfo[] newArray(int size) {
            return new GameInfoGeneralInfo[size];
        }
    };

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    /**
     * GameInfo calls this only with non-null text, after filtering out absent values and JSON
     * nulls.
     */
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = AppUtils.parseDate(lastUpdateTime);
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public int getCurrentHiddenScore() {
        return currentHiddenScore;
    }

    public void setPusheId(String pusheId) {
        this.pusheId = pusheId;
    }

    public void setCurrentHiddenScore(int currentHiddenScore) {
        this.currentHiddenScore = currentHiddenScore;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUsername() {
        return username;
    }

    public void setAnswerTime(int answerTime) {
        this.answerTime = answerTime;
    }

    public int getLevel() {
        return level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getAnswerTime() {
        return answerTime;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
        // Loads the bitmap on every call with the flag true and replaces the earlier photo
        // reference.
        setPhoto(ProfileImages.loadProfileImage(photoId, true));
    }

    public int getRank() {
        return rank;
    }

    public String getPusheId() {
        return pusheId;
    }

    public int getPhotoId() {
        return photoId;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
