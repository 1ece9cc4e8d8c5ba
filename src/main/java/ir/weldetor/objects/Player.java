/*
 * Models a player account as read from the server, with two JSON readers: fromJson for the full
 * profile and fromJsonSummary for a shorter form. The class is also a Parcelable, so a Player can
 * be passed between Android components. Both readers go through the setters, so setPhotoId loads
 * the profile bitmap during parsing. Players sort by overall ranking through compareTo. The parcel
 * constructor and writeToParcel share one fixed field order, and any field added to one must be
 * added to the other at the same position.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ir.weldetor.ProfileImages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is raw, so compareTo takes Object and casts it; lists of Players sort by ascending
 * overall ranking.
 */
public class Player implements Comparable, Parcelable {

    private int id;
    private String username;
    private String email;
    private String pusheId;
    private String packageName;
    private String password;
    private int photoId;
    private Bitmap photoBitmap;
    private int coins;
    private int score;
    private int city;
    private int favoriteIranianClub;
    private int favoriteForeignClub;
    private int favoriteNationalTeam;
    private int weeklyScore;
    private int dailyScore;
    private boolean activatedEmail;
    private boolean blocked;
    private int level;
    private int overallRanking;
    private int weeklyRanking;
    private int dailyRanking;
    private int lastDailyScore;
    private int lastWeeklyScore;
    private int lastDailyRanking;
    private int lastWeeklyRanking;
    /**
     * extra has no setter or getter in this class; its value reaches a Player only through the
     * parcel.
     */
    private String extra;
    private String lastUpdateTime;
    private String lastUsernameUpdate;
    private String lastOnlineTime;

    /**
     * Keys read with plain getInt or getString are required and throw JSONException when absent or
     * not convertible. Nullable keys are first read as text and skipped when that text is "null",
     * which leaves the field at 0 or null. password is the only key checked with has, so it may be
     * absent. Reading "photo" starts an image load through setPhotoId, so parsing does more than
     * copy fields.
     */
    public static Player fromJson(JSONObject jsonObject) throws JSONException {
        Player player = new Player();
        player.setId(jsonObject.getInt("id"));
        player.setUsername(jsonObject.getString("username"));
        player.setEmail(jsonObject.getString("email"));
        // equals and contentEquals give the same answer for this String comparison, so the check
        // matches the other null checks.
        if (!jsonObject.getString("pushe_id").equals("null"))
            player.setPusheId(jsonObject.getString("pushe_id"));
        if (!jsonObject.getString("package_name").contentEquals("null"))
            player.setPackageName(jsonObject.getString("package_name"));
        // has is true for a key that holds JSON null, and getString then returns the text "null",
        // which is stored as the password.
        if (jsonObject.has("password"))
            player.setPassword(jsonObject.getString("password"));
        if (!jsonObject.getString("photo").contentEquals("null"))
            player.setPhotoId(jsonObject.getInt("photo"));
        player.setCoins(jsonObject.getInt("coins"));
        player.setScore(jsonObject.getInt("score"));

        // City and the three favorite team ids stay 0 when the server sends null, so that case
        // cannot be told apart from a server value of 0.
        if (!jsonObject.getString("city").contentEquals("null"))
            player.setCity(jsonObject.getInt("city"));
        if (!jsonObject.getString("favorite_iranian_club").contentEquals("null"))
            player.setFavoriteIranianClub(jsonObject.getInt("favorite_iranian_club"));
        if (!jsonObject.getString("favorite_foreign_club").contentEquals("null"))
            player.setFavoriteForeignClub(jsonObject.getInt("favorite_foreign_club"));
        if (!jsonObject.getString("favorite_national_team").contentEquals("null"))
            player.setFavoriteNationalTeam(jsonObject.getInt("favorite_national_team"));
        player.setWeeklyScore(jsonObject.getInt("weekly_score"));
        player.setDailyScore(jsonObject.getInt("daily_score"));
        // getInt also accepts numeric text, so both "1" and 1 set the flag; any other number
        // clears it.
        player.setActivatedEmail(jsonObject.getInt("is_activated_email") == 1);

        player.setBlocked(jsonObject.getInt("is_blocked") == 1);
        player.setLevel(jsonObject.getInt("level"));
        player.setOverallRanking(jsonObject.getInt("overall_ranking"));
        player.setWeeklyRanking(jsonObject.getInt("weekly_ranking"));
        player.setDailyRanking(jsonObject.getInt("daily_ranking"));
        // The four last-period values may be null in the full form; a null leaves the field at 0.
        if (!jsonObject.getString("last_daily_score").contentEquals("null"))
            player.setLastDailyScore(jsonObject.getInt("last_daily_score"));
        if (!jsonObject.getString("last_weekly_score").contentEquals("null"))
            player.setLastWeeklyScore(jsonObject.getInt("last_weekly_score"));
        if (!jsonObject.getString("last_weekly_ranking").contentEquals("null"))
            player.setLastWeeklyRanking(jsonObject.getInt("last_weekly_ranking"));
        if (!jsonObject.getString("last_daily_ranking").contentEquals("null"))
            player.setLastDailyRanking(jsonObject.getInt("last_daily_ranking"));
        // This key has no null check, so a JSON null is kept as the text "null" rather than as a
        // Java null.
        player.setLastUpdateTime(jsonObject.getString("last_update_time"));
        if (!jsonObject.getString("last_username_update").contentEquals("null"))
            player.setLastUsernameUpdate(jsonObject.getString("last_username_update"));
        if (!jsonObject.getString("last_online_time").contentEquals("null"))
            player.setLastOnlineTime(jsonObject.getString("last_online_time"));

        return player;
    }

    /**
     * Reads the shorter player form. The server key "ranking" fills overallRanking; email, coins,
     * the rankings other than overall and the time strings keep their defaults. Unlike in
     * fromJson, last_daily_score and last_weekly_score must be numbers here, because they go
     * straight to getInt and a JSON null throws JSONException.
     */
    public static Player fromJsonSummary(JSONObject jsonObject) throws JSONException {
        Player player = new Player();
        player.setId(jsonObject.getInt("id"));
        player.setUsername(jsonObject.getString("username"));
        if (!jsonObject.getString("photo").contentEquals("null"))
            player.setPhotoId(jsonObject.getInt("photo"));
        player.setScore(jsonObject.getInt("score"));
        player.setWeeklyScore(jsonObject.getInt("weekly_score"));
        player.setDailyScore(jsonObject.getInt("daily_score"));
        player.setOverallRanking(jsonObject.getInt("ranking"));
        player.setLevel(jsonObject.getInt("level"));
        player.setLastDailyScore(jsonObject.getInt("last_daily_score"));
        player.setLastWeeklyScore(jsonObject.getInt("last_weekly_score"));
        return player;
    }

    public int getId() {
        return id;
    }

    /**
     * Compares the two values directly instead of subtracting them, so extreme ranking values
     * cannot overflow. Ranking 3 against ranking 7 returns -1, which puts rank 3 first in an
     * ascending sort.
     */
    public int compareByRanking(Player player) {
        if (this.overallRanking == player.overallRanking) return 0;
        else if (this.overallRanking > player.overallRanking) return 1;
        else return -1;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public void setActivatedEmail(boolean activatedEmail) {
        this.activatedEmail = activatedEmail;
    }

    public String getKey() {
        // Prefixes the id with an underscore, so id 42 gives "_42".
        return "_" + String.valueOf(this.id);
    }


    /**
     * Stores the id and immediately loads its image through ProfileImages. Whatever the loader
     * returns, including null, replaces photoBitmap.
     */
    public void setPhotoId(int photoId) {
        this.photoId = photoId;
        Bitmap imageBitmap = ProfileImages.loadProfileImage(photoId, true);
        setPhotoBitmap(imageBitmap);
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    public String getUsername() {
        return username;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }


    public void setPusheId(String pusheId) {
        this.pusheId = pusheId;
    }


    @Override
    public int compareTo(Object o) {
        // Any argument that is not a Player throws ClassCastException.
        Player player = (Player) o;
        return compareByRanking(player);
    }


    public String getEmail() {
        return email;
    }

    public void setScore(int score) {
        this.score = score;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }


    public String getPusheId() {
        return pusheId;
    }

    public void setCity(int city) {
        this.city = city;
    }


    public void setPassword(String password) {
        this.password = password;
    }


    public int getPhotoId() {
        return photoId;
    }


    public void setFavoriteIranianClub(int favoriteIranianClub) {
        this.favoriteIranianClub = favoriteIranianClub;
    }


    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }


    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }

    public void setFavoriteForeignClub(int favoriteForeignClub) {
        this.favoriteForeignClub = favoriteForeignClub;
    }

    public void setLastUsernameUpdate(String lastUsernameUpdate) {
        this.lastUsernameUpdate = lastUsernameUpdate;
    }

    public int getCoins() {
        return coins;
    }

    public void setFavoriteNationalTeam(int favoriteNationalTeam) {
        this.favoriteNationalTeam = favoriteNationalTeam;
    }

    public void setLastOnlineTime(String lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public int getScore() {
        return score;
    }

    public void setWeeklyScore(int weeklyScore) {
        this.weeklyScore = weeklyScore;
    }

    public int getCity() {
        return city;
    }

    public void setDailyScore(int dailyScore) {
        this.dailyScore = dailyScore;
    }

    public int getFavoriteIranianClub() {
        return favoriteIranianClub;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getFavoriteForeignClub() {
        return favoriteForeignClub;
    }

    public void setOverallRanking(int overallRanking) {
        this.overallRanking = overallRanking;
    }

    public int getFavoriteNationalTeam() {
        return favoriteNationalTeam;
    }

    public void setWeeklyRanking(int weeklyRanking) {
        this.weeklyRanking = weeklyRanking;
    }

    public int getWeeklyScore() {
        return weeklyScore;
    }

    public void setDailyRanking(int dailyRanking) {
        this.dailyRanking = dailyRanking;
    }

    public int getDailyScore() {
        return dailyScore;
    }

    public void setLastDailyScore(int lastDailyScore) {
        this.lastDailyScore = lastDailyScore;
    }

    public boolean isActivatedEmail() {
        return activatedEmail;
    }

    public void setLastWeeklyScore(int lastWeeklyScore) {
        this.lastWeeklyScore = lastWeeklyScore;
    }

    /**
     * Public no-argument constructor used by both JSON readers. All ints start at 0, strings and
     * the bitmap at null, and booleans at false.
     */
    public Player() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * without the other shifts every later value into the wrong field. Each boolean comes back
     * from a single byte, and any nonzero byte means true.
     */
    protected Player(Parcel in) {
        id = in.readInt();
        username = in.readString();
        email = in.readString();
        pusheId = in.readString();
        packageName = in.readString();
        password = in.readString();
        photoId = in.readInt();
        // The Bitmap class loader lets readParcelable rebuild the bitmap, and a null written by
        // writeParcelable comes back as null.
        photoBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        coins = in.readInt();
        score = in.readInt();
        city = in.readInt();
        favoriteIranianClub = in.readInt();
        favoriteForeignClub = in.readInt();
        favoriteNationalTeam = in.readInt();
        weeklyScore = in.readInt();
        dailyScore = in.readInt();
        activatedEmail = in.readByte() != 0;
        blocked = in.readByte() != 0;
        level = in.readInt();
        overallRanking = in.readInt();
        weeklyRanking = in.readInt();
        dailyRanking = in.readInt();
        lastDailyScore = in.readInt();
        lastWeeklyScore = in.readInt();
        lastDailyRanking = in.readInt();
        lastWeeklyRanking = in.readInt();
        extra = in.readString();
        lastUpdateTime = in.readString();
        lastUsernameUpdate = in.readString();
        lastOnlineTime = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild Players from a parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    public int getLevel() {
        return level;
    }

    public void setLastDailyRanking(int lastDailyRanking) {
        this.lastDailyRanking = lastDailyRanking;
    }

    public int getOverallRanking() {
        return overallRanking;
    }

    public void setLastWeeklyRanking(int lastWeeklyRanking) {
        this.lastWeeklyRanking = lastWeeklyRanking;
    }

    public int getWeeklyRanking() {
        return weeklyRanking;
    }

    public int getDailyRanking() {
        return dailyRanking;
    }

    public int getLastDailyScore() {
        return lastDailyScore;
    }

    public int getLastWeeklyScore() {
        return lastWeeklyScore;
    }

    public int getLastDailyRanking() {
        return lastDailyRanking;
    }

    public int getLastWeeklyRanking() {
        return lastWeeklyRanking;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(pusheId);
        dest.writeString(packageName);
        dest.writeString(password);
        dest.writeInt(photoId);
        dest.writeParcelable(photoBitmap, flags);
        dest.writeInt(coins);
        dest.writeInt(score);
        dest.writeInt(city);
        dest.writeInt(favoriteIranianClub);
        dest.writeInt(favoriteForeignClub);
        dest.writeInt(favoriteNationalTeam);
        dest.writeInt(weeklyScore);
        dest.writeInt(dailyScore);
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (activatedEmail ? 1 : 0));
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeInt(level);
        dest.writeInt(overallRanking);
        dest.writeInt(weeklyRanking);
        dest.writeInt(dailyRanking);
        dest.writeInt(lastDailyScore);
        dest.writeInt(lastWeeklyScore);
        dest.writeInt(lastDailyRanking);
        dest.writeInt(lastWeeklyRanking);
        dest.writeString(extra);
        dest.writeString(lastUpdateTime);
        dest.writeString(lastUsernameUpdate);
        dest.writeString(lastOnlineTime);
    }

    public String getLastUsernameUpdate() {
        return lastUsernameUpdate;
    }

    public String getLastOnlineTime() {
        return lastOnlineTime;
    }
}
