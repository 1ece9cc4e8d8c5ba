/*
 * Summarises one game for a game list. fromJson parses the server's game object, including one
 * GameInfoGeneralInfo per player, and then derives the turn status, finished flag, result and
 * remaining time from it. The update methods read roundBased and league, which setGameType fills,
 * along with the player list, result fields and last update time, so all of these must be set
 * first. compareTo orders games for display, and releaseResources recycles the player photos.
 * writeToParcel and the Parcel constructor must list fields in the same order.
 */
package ir.weldetor.objects;

import android.os.Parcel;
import android.os.Parcelable;

import ir.weldetor.GameData;
import ir.weldetor.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo implements Parcelable, Comparable {

    private int gameId;
    /**
     * Holds the winner's player id as text, "equal" for a draw, or null while a round-based game
     * is unfinished; it also stays null when game_result arrives as an array.
     */
    private String gameResult;
    private int round;
    private int finishType;
    private Date startTime;
    private Date lastUpdateTime;
    private int newChatCount;
    private List<GameInfoGeneralInfo> generalInfoList;
    /**
     * Set only when game_result is a JSON array; a non-null value marks a non-round-based game as
     * finished.
     */
    private List<GameInfoGeneralInfo> finalResults;
    /**
     * Taken from question_count; in a round-based game, a player whose answerCount is below this
     * value still has a turn.
     */
    private int maxAnswers;
    private int leftCount;
    private int rightCount;
    private String timeRemainingText;
    private boolean myTurn;
    private boolean finished;
    private boolean expired;
    private String turnStatus;
    private String roundText;
    /**
     * Stays null for an unfinished round-based game, because updateResult sets it only once a
     * result exists.
     */
    private GameState result;
    private String gameTypeName;
    private int gameType;

    private boolean league;
    /**
     * Written only when updateRemainingTime reaches its countdown branch, so it keeps its previous
     * value (0 at first) for expired or not-started games.
     */
    private int remainingMinutes;

    public String getGameTypeName() {
        return gameTypeName;
    }

    protected GameInfo() {
    }

    /**
     * Mirrors writeToParcel field for field; a field added to one side must be added at the same
     * position in the other.
     */
    protected GameInfo(Parcel in) {
        gameId = in.readInt();
        gameResult = in.readString();
        round = in.readInt();
        generalInfoList = new ArrayList<GameInfoGeneralInfo>();
        in.readList(generalInfoList, GameInfoGeneralInfo.class.getClassLoader());
        maxAnswers = in.readInt();
        leftCount = in.readInt();
        rightCount = in.readInt();
        myTurn = in.readByte() != 0;
        finished = in.readByte() != 0;
        expired = in.readByte() != 0;
        turnStatus = in.readString();
        timeRemainingText = in.readString();
        roundText = in.readString();
        finishType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gameId);
        dest.writeString(gameResult);
        dest.writeInt(round);
        dest.writeList(generalInfoList);
        dest.writeInt(maxAnswers);
        dest.writeInt(leftCount);
        dest.writeInt(rightCount);
        dest.writeByte(myTurn ? (byte) 1 : (byte) 0);
        dest.writeByte(finished ? (byte) 1 : (byte) 0);
        dest.writeByte(expired ? (byte) 1 : (byte) 0);
        dest.writeString(turnStatus);
        dest.writeString(timeRemainingText);
        dest.writeString(roundText);
        dest.writeInt(finishType);
    }

    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };

    /**
     * The keys game_id, start_time, last_update_time, game_result, game_type and general_info are
     * required, since get* throws JSONException when one is missing. round, question_count,
     * new_chat_count and game_finish_type default to 0.
     */
    public static GameInfo fromJson(JSONObject jObject) throws JSONException {
        int gameId = jObject.getInt("game_id");
        String startTime = jObject.getString("start_time");
        String lastUpdateTime = jObject.getString("last_update_time");

        String gameResult = null;
        JSONArray GameResultJArray = jObject.optJSONArray("game_result");
        // game_result is either an array of final per-player results or a scalar. A JSON null
        // reads back from getString as the text "null" and leaves gameResult null.
        if (GameResultJArray == null && !jObject.getString("game_result").equals("null"))
            gameResult = jObject.getString("game_result");
        int round = jObject.has("round") ? jObject.getInt("round") : 0;
        int maxAnswers = jObject.has("question_count") ? jObject.getInt("question_count") : 0;
        int newChatCount = jObject.has("new_chat_count") ? jObject.getInt("new_chat_count") : 0;
        int finishType = jObject.has("game_finish_type") ? jObject.getInt("game_finish_type") : 0;

        int gameType = jObject.getInt("game_type");

        JSONArray jsonGameInfoGeneralInfoArray = jObject.getJSONArray("general_info");

        GameInfo obj = new GameInfo();
        obj.setGameId(gameId);
        obj.setStartTime(startTime);
        obj.setLastUpdateTime(lastUpdateTime);
        obj.setGameResult(gameResult);
        obj.setRound(round);
        obj.setMaxAnswers(maxAnswers);
        obj.setNewChatCount(newChatCount);
        // setGameType also fills roundBased and league, which all four update calls below depend
        // on, so it must run before them.
        obj.setGameType(gameType);
        obj.setFinishType(finishType);
        obj.setGeneralInfo(parseGeneralInfo(jsonGameInfoGeneralInfoArray));
        if (GameResultJArray != null) {
            List<GameInfoGeneralInfo> finalGamesResult = parseGeneralInfo(GameResultJArray);
            obj.setFinalResults(finalGamesResult);
        }
        // None of the update calls reads another's output, so their order among themselves does
        // not matter. updateTurnStatus and updateResult may read GameData.currentPlayer, and
        // updateRemainingTime reads GameData.lastSyncDate, so those must be set first.
        obj.updateTurnStatus();
        obj.updateFinished();
        obj.updateResult();
        obj.updateRemainingTime();

        return obj;
    }

    private static List<GameInfoGeneralInfo> parseGeneralInfo(JSONArray jArray) throws JSONException {
        List<GameInfoGeneralInfo> generalInfoList = new ArrayList<GameInfoGeneralInfo>();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObject = jArray.getJSONObject(i);
            GameInfoGeneralInfo gInfo = new GameInfoGeneralInfo();
            gInfo.setPlayerId(jObject.getInt("player_id"));
            // Each optional key is read only when it is present and not JSON null, so an absent
            // value leaves the field at 0 or null; setPhotoId also loads the photo bitmap at this
            // point.
            if (jObject.has("current_score") && !jObject.getString("current_score").equals("null"))
                gInfo.setCurrentScore(jObject.getInt("current_score"));
            if (jObject.has("current_hidden_score") && !jObject.getString("current_hidden_score").equals("null"))
                gInfo.setCurrentHiddenScore(jObject.getInt("current_hidden_score"));
            if (jObject.has("last_update_time") && !jObject.getString("last_update_time").equals("null"))
                gInfo.setLastUpdateTime(jObject.getString("last_update_time"));
            // answer_count wins over correct_answer_count when both are present and non-null.
            if (jObject.has("answer_count") && !jObject.getString("answer_count").equals("null")) {
                gInfo.setAnswerCount(jObject.getInt("answer_count"));
            } else if (jObject.has("correct_answer_count") && !jObject.getString("correct_answer_count").equals("null")) {
                gInfo.setAnswerCount(jObject.getInt("correct_answer_count"));
            }
            if (jObject.has("username"))
                gInfo.setUsername(jObject.getString("username"));
            if (jObject.has("level") && !jObject.getString("level").equals("null"))
                gInfo.setLevel(jObject.getInt("level"));
            if (jObject.has("photo") && !jObject.getString("photo").equals("null"))
                gInfo.setPhotoId(jObject.getInt("photo"));
            if (jObject.has("answer_time_second") && !jObject.getString("answer_time_second").equals("null"))
                gInfo.setAnswerTime(jObject.getInt("answer_time_second"));
            if (jObject.has("rank") && !jObject.getString("rank").equals("null"))
                gInfo.setRank(jObject.getInt("rank"));
            if (jObject.has("pushe_id") && !jObject.getString("pushe_id").equals("null"))
                gInfo.setPusheId(jObject.getString("pushe_id"));
            generalInfoList.add(gInfo);
        }
        return generalInfoList;
    }

    public int getGameId() {
        return gameId;
    }

    /**
     * Compares the game with the given game based on the priority of the games
     *
     * @param gameInfo the game to compare with
     * @return -1 if only the given game is finished, 1 if only the current game is; if neither is:
     * <ul>
     * <li><b>0</b> if both games have the same turn status</li>
     * <li><b>1</b> if it is only the player's turn in the given game</li>
     * <li><b>-1</b> if it is only the player's turn in the current game</li>
     * </ul>
     * if both are, the games are ordered by their last update time, latest first
     */
    public int compareToInfo(GameInfo gameInfo) {
        // An unfinished game comes before a finished one.
        if (finished != gameInfo.finished)
            return finished ? 1 : -1;
        // Reached only when both games share the same finished state, so checking this game's flag
        // covers both.
        if (!finished) {
            //NOT FINISHED YET
            if (myTurn == gameInfo.myTurn)
                return 0;
            if (gameInfo.myTurn)
                return 1;
            else
                return -1;
        } else {
            // Requires both lastUpdateTime values to be non-null.
            return gameInfo.lastUpdateTime.compareTo(lastUpdateTime);
        }
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setStartTime(String startTime) {
        this.startTime = AppUtils.parseDate(startTime);
    }

    public void setFinalResults(List<GameInfoGeneralInfo> generalInfoList) {
        this.finalResults = generalInfoList;
    }

    /*
     * Return the last update time of the game
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = AppUtils.parseDate(lastUpdateTime);
    }

    public void setGeneralInfo(List<GameInfoGeneralInfo> generalInfoList) {
        this.generalInfoList = generalInfoList;
    }

    public int getRound() {
        return round;
    }

    public void setMaxAnswers(int maxAnswers) {
        this.maxAnswers = maxAnswers;
    }

    public void setGameResult(String gameResult) {
        this.gameResult = gameResult;
    }

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so comparing with anything other than a GameInfo throws
        // ClassCastException.
        return compareToInfo((GameInfo) o);
    }

    public List<GameInfoGeneralInfo> getGeneralInfo() {
        return generalInfoList;
    }

    public void setNewChatCount(int newChatCount) {
        this.newChatCount = newChatCount;
    }

    public int getNewChatCount() {
        return newChatCount;
    }

    private boolean roundBased;

    public void setGameType(int gameType) {
        this.gameType = gameType;
        // The name is found by using gameType as an index into GameMode.values(), so an
        // out-of-range type throws ArrayIndexOutOfBoundsException.
        gameTypeName = GameMode.values()[gameType].getName();

        // Every type other than the two league modes is treated as round based.
        roundBased = true;
        league = false;
        // league games are not round based
        if (gameType == GameMode.League150.getValue() ||
                gameType == GameMode.League1000.getValue()) {
            roundBased = false;
            league = true;
        }
    }

    public int getGameType() {
        return gameType;
    }

    public void setFinishType(int finishType) {
        this.finishType = finishType;
    }

    public boolean isRoundBased() {
        return roundBased;
    }

    public boolean isLeague() {
        return league;
    }

    /**
     * True while the game page must load the game before its chat starts: league games, whose
     * page, LeagueGameInfoFragment, sets its isGameStarted.
     */
    public boolean isUpcoming() {
        return league;
    }

    public int getFinishType() {
        return finishType;
    }

    /**
     * Derives expired, remainingMinutes and timeRemainingText from the minutes elapsed between the
     * latest update and GameData.lastSyncDate.
     */
    public void updateRemainingTime() {
        Date lastUpdated = null;
        boolean updateNull = false;
        // Finds the latest non-null per-player update time and records whether any player has
        // none; a null first entry is replaced by the next non-null one.
        for (GameInfoGeneralInfo generalInfo : generalInfoList) {
            Date generalInfoTime = generalInfo.getLastUpdateTime();
            if (lastUpdated == null || (generalInfoTime != null
                    && generalInfoTime.compareTo(lastUpdated) > 0)) {
                lastUpdated = generalInfoTime;
            }
            if (generalInfoTime == null)
                updateNull = true;
        }

        if (roundBased) {
            // A round-based game with no player times, or with fewer than two players, keeps the
            // not-started label and returns before expired or remainingMinutes are touched.
            if (lastUpdated == null || generalInfoList.size() < 2) {
                timeRemainingText = "شروع نشده";
                return;
            }
            // With two players and one missing time, the game's own lastUpdateTime is used instead
            // of the latest player time.
            if (generalInfoList.size() == 2 && updateNull)
                lastUpdated = lastUpdateTime;
        }

        else {
            // For league games, any missing player time switches the calculation to the game's
            // lastUpdateTime.
            if (updateNull)
                lastUpdated = lastUpdateTime;
        }

        // Integer division truncates, so 89 minutes 50 seconds since the update counts as 89;
        // lastUpdated must be non-null here.
        int lastUpdateDifferenceInMinutes = (int) ((GameData.lastSyncDate.getTime() - lastUpdated.getTime()) / 1000 / 60);
        int gameTime = GameMode.values()[gameType].getTime();

        // Only a difference strictly above the game time marks the game expired. With a game time
        // of 1440, a difference of exactly 1440 leaves 0 remaining and shows a zero-minute text.
        if (lastUpdateDifferenceInMinutes > gameTime) {
            expired = true;
            timeRemainingText = roundBased ? "پایان یافته" : "منتظر بازی بازیکنان";
            return;
        }

        int remainingTime = gameTime - lastUpdateDifferenceInMinutes;
        remainingMinutes = remainingTime;
        // For example, 1350 remaining minutes split into 22 hours and 30 minutes and use the
        // hours-and-minutes text, 120 gives the hours-only text, and 45 gives the minutes-only
        // text.
        int remainingTimeHours = remainingTime / 60;
        int remainingTimeMinutes = remainingTime % 60;

        if (remainingTimeHours > 0 && remainingTimeMinutes > 0) {
            timeRemainingText = "" + remainingTimeHours + " ساعت و " + remainingTimeMinutes + " دقیقه";
        } else if (remainingTimeHours > 0) {
            timeRemainingText = "" + remainingTimeHours + " ساعت";
        } else {
            timeRemainingText = "" + remainingTimeMinutes + " دقیقه";
        }
    }

    public String getTimeRemainingText() {
        return timeRemainingText;
    }

    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    /**
     * Sets myTurn and the turnStatus label. In a league game without final results it reads the
     * first player entry, so generalInfoList must be non-empty then.
     */
    public void updateTurnStatus() {
        String status;
        if (roundBased) {
            if (gameResult == null) {
                myTurn = false;
                for (GameInfoGeneralInfo generalInfo : generalInfoList) {
                    // For example, with maxAnswers 3, a current player who has answered 2
                    // questions still has the turn.
                    if (generalInfo.getPlayerId() == GameData.currentPlayer.getId() &&
                            generalInfo.getAnswerCount() < maxAnswers) {
                        myTurn = true;
                        status = "نوبت خودت";
                        turnStatus = status;
                        return;
                    }
                }
                status = "نوبت حریف";
            } else {
                myTurn = false;
                status = "تمام شده";
            }
        } else {
            if (finalResults != null) {
                myTurn = false;
                status = "تمام شده";
            } else {
                // Only the first entry is checked; an answer time of 0 there makes it the player's
                // turn.
                if (generalInfoList.get(0).getAnswerTime() == 0) {
                    myTurn = true;
                    status = "نوبت خودت";
                } else {
                    myTurn = false;
                    status = "نوبت حریفان";
                }
            }
        }
        turnStatus = status;
    }

    public boolean isMyTurn() {
        return myTurn;
    }

    public void updateFinished() {
        finished = false;
        // Either a scalar result or a final-results array marks the game finished.
        if (gameResult != null || finalResults != null) {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getTurnStatus() {
        return turnStatus;
    }

    public void updateResult() {
        if (roundBased) {
            // The check for the text "null" also covers a result passed through setGameResult
            // rather than fromJson, which already maps it to null.
            if (gameResult == null || gameResult.equalsIgnoreCase("null")) {
                // The total shown is levelCount - 1, or levelCount when the transfer round is
                // played (GameData.isFiveLevel). With levelCount 5, round 2 reads 2 of 4 or 2 of 5.
                roundText = "دور " + round + " از " + (GameData.levelCount - 1);

                if (GameData.isFiveLevel)
                    roundText = "دور " + round + " از " + GameData.levelCount;
            } else {
                if (gameResult.equalsIgnoreCase("equal")) {
                    roundText = "مساوی شدی";
                    result = GameState.Drawn;
                } else {
                    // Any result other than "equal" is parsed as the winner's player id, and
                    // non-numeric text throws NumberFormatException.
                    int resultId = Integer.valueOf(gameResult);
                    if (resultId == GameData.currentPlayer.getId()) {
                        roundText = "بردی";
                        result = GameState.Won;
                    } else {
                        roundText = "باختی";
                        result = GameState.Lost;
                    }
                }
            }
        }

        else {
            for (GameInfoGeneralInfo generalInfo : generalInfoList) {
                if (generalInfo.getPlayerId() == GameData.currentPlayer.getId()) {
                    // Ranks up to 3 count as a win. A missing rank stays 0 and also counts as Won,
                    // and a list without the current player leaves result unchanged.
                    if (generalInfo.getRank() <= 3)
                        result = GameState.Won;
                    else
                        result = GameState.Lost;
                }
            }
        }
    }

    public String getRoundText() {
        return roundText;
    }

    /**
     * Recycles the photos in both the live list and the final-results list and empties the lists
     * in place, so callers still holding them see them empty.
     */
    public void releaseResources() {
        if (generalInfoList != null && generalInfoList.size() > 0) {
            for (GameInfoGeneralInfo generalInfo : generalInfoList) {
                if (generalInfo != null && generalInfo.getPhoto() != null) {
                    generalInfo.getPhoto().recycle();
                    generalInfo.setPhoto(null);
                }
            }
            generalInfoList.clear();
        }

        if (finalResults != null && finalResults.size() > 0) {
            for (GameInfoGeneralInfo generalInfo : finalResults) {
                if (generalInfo != null && generalInfo.getPhoto() != null) {
                    generalInfo.getPhoto().recycle();
                    generalInfo.setPhoto(null);
                }
            }
            finalResults.clear();
        }
    }
}
