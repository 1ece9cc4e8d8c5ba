/*
 * Holds the app's shared state as static fields: the current player, game and game info, flags,
 * screen metrics, and coin prices and limits with built-in defaults. Other screens read and
 * replace these fields directly. It also computes level rewards and stores the server's lookup
 * lists (national teams, Iranian and foreign clubs, cities) in a values.dat file. saveValues
 * writes that file and loadValues reads it back into four id-to-name maps. Both pick the file
 * location the same way, so they must change together.
 */
package ir.weldetor;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.util.SparseArray;

import ir.weldetor.objects.Game;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.StoreItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameData {

    public static boolean wasInBackground;
    /**
     * Only isInForeground starts true; the other flags on this line default to false. isFiveLevel
     * is the server's is_five_level: the fifth (transfer) round is played.
     */
    public static boolean isInGame, isPausePending, isInForeground = true, isFiveLevel;

    // Attributes
    public static Player currentPlayer;
    /**
     * screenWidth and screenHeight start at 0. levelCount starts at 5, the same as the length of
     * questionsPerLevel.
     */
    public static int screenWidth, levelCount = 5, screenHeight;

    public static int concurrentBasicLeagueGames = 1, maxDeviceChanges = 4, maxGamesWithFriend = 1;
    public static int concurrentIntermediateLeagueGames = 1, guessThePlayerQuestionCoins = 12;
    /**
     * Copies guessThePlayerQuestionCoins's value (12) once at class load. Later changes to
     * guessThePlayerQuestionCoins do not change guessTheBallQuestionCoins. maxPlayersPerTeam: the
     * two-player games a day that cost no coins.
     */
    public static int guessTheBallQuestionCoins = guessThePlayerQuestionCoins, maxPlayersPerTeam = 10;
    // levelFiveSeconds: the seconds of a level-5 question (the server's level_five_time_seconds)
    public static int maxDailyGamesWithFriend = 10, guessTheBallCheckCoins = 3, levelFiveSeconds = 40;

    public static int transferQuestionCoins = 12, dailyNewQuestionLimit = 5;
    public static int questionDesignHours = 1, foreignQuestionCoins = 8;
    public static int domesticQuestionCoins = 8;
    // Coin prices: maxCoins of the day's unlimited pack, maxPoints of a two-player game past
    // maxPlayersPerTeam, maxGuesses of one past maxDailyGames
    public static int maxPoints = 30, maxCoins = 20, maxGuesses = 45;
    public static int foreignCheckCoins = 2, domesticCheckCoins = 2, guessThePlayerCheckCoins = 3;

    /**
     * Five question counts, totalling 16.
     */
    public static int[] questionsPerLevel = new int[] {4, 3, 4, 3, 2};
    public static int videoAd2Coins = 30, maxTimeLimit = 300, dailySpinAdCoins = 60, maxTwoPlayerGames = 25;
    // Questions of each type a player may check a day, and the game chat's poll period in seconds
    public static int dailyQuestionLimit = 5, chatPollSeconds = 30;

    public static int dailyRank2Coins = 750, dailyRank3Coins = 500, weeklyRank1Coins = 3000;
    public static int weeklyRank2Coins = 2500, videoAd1Coins = 300, dailyRank1Coins = 1000;

    public static int weeklyRank3Coins = 2000;

    /**
     * These maps are null until loadValues first succeeds. Each maps a server id to its display
     * text.
     */
    public static SparseArray<String> nationalTeamNames, iranianClubNames, cityNames, foreignClubNames;

    public static String baseUrl = "http://game-server.example/v2/";

    public static Game currentGame;
    /**
     * Set once, when the class is loaded, not when a game starts.
     */
    public static Date startTime = new java.util.Date();
    public static Date lastSyncDate;

    public static GameInfo currentGameInfo;
    public static boolean isGameChanged;
    // The store's "special_offer" and "first_offer"
    public static StoreItem opponentTeam, currentTeam;

    public static MediaPlayer mediaPlayer;
    /**
     * Starts at -1, a value that no real class count would have.
     */
    public static int screenSizeClass = -1;
    // The sound effects and music settings (prefs "sound" and "music")
    public static boolean isSoundOn = true, isMusicOn;
    // Two-player games a day after which each game costs maxGuesses coins (above maxPlayersPerTeam)
    public static int maxDailyGames = 20;

    // Methods

    static int getLevelReward(int level)
    {
        // Levels 1 to 4 use fixed rewards. Any other level, including 0 and negative values, falls
        // to the default branch.
        switch (level) {
            case 1:
                return 100;
            case 2:
                return 250;
            case 3:
                return 500;
            case 4:
                return 1000;
            default: {
                // For level 5: 1000 + (5-3)*500 = 2000. For level 6: 2000 + (6-3)*500 = 3500.
                // Below 5 the loop never runs, so level 0 returns 1000.
                int reward = 1000;

                // Increase reward
                for (int i = 5; i <= level; i++) {
                    reward += (i-3)*500;
                }

                return reward;
            }
        }
    }

    /**
     * Stores the whole array as one serialized Java String of its JSON text. loadValues expects
     * exactly that single object.
     */
    public static void saveValues(JSONArray aryValues)
    {
        FileOutputStream fos = null;
        try {
            File file;

            // Both branches name values.dat under a directory from getExternalFilesDir. loadValues
            // builds the path the same way, so a change here must be made there too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Get the app's documents directory on external storage
                file = new File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "values.dat");

            } else {
                file = new File(App.getContext().getExternalFilesDir(Environment.getExternalStorageDirectory() + "/Documents"), "values.dat");
            }

            fos = new FileOutputStream(file);

            // Write to the stream
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(aryValues.toString());
            os.flush();

            // Forces the written bytes to the storage device before closing.
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            // On any failure the stream is closed and the error dropped; the caller gets no signal
            // that the save failed.
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true only when the file was read, parsed and every entry loaded. On a missing or
     * corrupt file it returns false.
     */
    public static boolean loadValues()
    {
        boolean ret = false;
        FileInputStream fis = null;

        try {
            File file;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Get the app's documents directory on external storage
                file = new File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "values.dat");

            } else {
                file = new File(App.getContext().getExternalFilesDir(Environment.getExternalStorageDirectory() + "/Documents"), "values.dat");
            }

            // Read from the stream
            fis = new FileInputStream(file);
            ObjectInputStream is = new ObjectInputStream(fis);

            // The cast only works on a file written by saveValues; any other object throws and
            // makes this method return false.
            String strValues = (String) is.readObject();
            JSONArray aryValues = new JSONArray(strValues);

            // The maps are rebuilt only after the file has been read and parsed. A missing file or
            // bad JSON therefore leaves the previous maps in place.
            is.close();
            fis.close();

            // Get values from json array
            nationalTeamNames = new SparseArray<String>();
            iranianClubNames = new SparseArray<String>();
            foreignClubNames = new SparseArray<String>();
            cityNames = new SparseArray<String>();

            // Each map starts with the same fixed text at key 0. An id of 0 in the file overwrites
            // it.
            nationalTeamNames.put(0, "تعیین نشده");
            iranianClubNames.put(0, "تعیین نشده");
            foreignClubNames.put(0, "تعیین نشده");
            cityNames.put(0, "تعیین نشده");

            for (int i = 0; i < aryValues.length(); i++) {
                JSONObject obj = aryValues.getJSONObject(i);

                JSONArray ary;

                // The checks form an else-if chain. An object holding more than one list only
                // loads the first, in the order national_teams, iranian_clubs, foreign_clubs,
                // cities. Objects with none of these keys are skipped.
                if (obj.has("national_teams")) {
                    ary = obj.getJSONArray("national_teams");

                    for (int j = 0; j < ary.length(); j++) {
                        JSONObject o = ary.getJSONObject(j);

                        int id = o.getInt("id");
                        String text = o.getString("text");

                        // SparseArray.put replaces an existing key, so for a duplicate id the last
                        // entry wins.
                        nationalTeamNames.put(id, text);
                    }
                } else if (obj.has("iranian_clubs")) {
                    ary = obj.getJSONArray("iranian_clubs");

                    for (int j = 0; j < ary.length(); j++) {
                        JSONObject o = ary.getJSONObject(j);

                        int id = o.getInt("id");
                        String text = o.getString("text");

                        iranianClubNames.put(id, text);
                    }
                } else if (obj.has("foreign_clubs")) {
                    ary = obj.getJSONArray("foreign_clubs");

                    for (int j = 0; j < ary.length(); j++) {
                        JSONObject o = ary.getJSONObject(j);

                        int id = o.getInt("id");
                        String text = o.getString("text");

                        foreignClubNames.put(id, text);
                    }
                } else if (obj.has("cities")) {
                    ary = obj.getJSONArray("cities");

                    for (int j = 0; j < ary.length(); j++) {
                        JSONObject o = ary.getJSONObject(j);

                        int id = o.getInt("id");
                        String text = o.getString("text");

                        cityNames.put(id, text);
                    }
                }
            }

            // A bad entry partway through throws before this line. The maps are then left partly
            // filled and the method returns false.
            ret = true;
        } catch (Exception e) {
            // Ignore
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /**
     * Safe to call when no game is set. Otherwise the game's resources are released before the
     * reference is dropped.
     */
    public static void clearCurrentGame()
    {
        if (currentGame == null) {
            return;
        }

        currentGame.releaseResources();
        currentGame = null;
    }
}
