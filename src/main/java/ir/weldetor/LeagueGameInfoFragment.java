/*
 * Shows one league game: a list of every participant's general info and a continue button whose
 * state follows the game and the current player. onCreateView takes the game info from
 * GameData.currentGameInfo and calls setupViews, which starts LoadGameTask. That task calls
 * fetchGame, which replaces both the local and the shared game info with a fresh server copy and
 * parses the Game. loadGameData then attaches photos and question images, starts LoadImagesTask
 * for any missing images, and sets the button. Pressing continue puts the game into
 * GameData.currentGame and opens GameActivity. onResume reloads the game once on return.
 */
package ir.weldetor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ir.weldetor.adapters.LeagueAdapter;
import ir.weldetor.objects.Game;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameInfoGeneralInfo;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueGameInfoFragment extends BaseFragment {

    // Public variables
    public static boolean isGameStarted;

    // Class variables
    View view;
    /**
     * Starts as GameData.currentGameInfo. After each successful fetchGame it points to the same
     * new object as GameData.currentGameInfo.
     */
    GameInfo gameInfo;
    /**
     * The participant entry whose player id matches the current player. It is set in loadGameData
     * and read by the continue button.
     */
    GameInfoGeneralInfo currentGeneralInfo;
    /**
     * Replaced by LoadGameTask on its background thread. It is null after a failed fetch.
     */
    Game game;
    Player player;
    List<GameInfoGeneralInfo> generalInfos;
    RecyclerView recyclerView;
    /**
     * Taken from the info this screen opened with, and copied onto each refreshed info, since
     * fresh server data is not given it.
     */
    int newChatCount;
    /**
     * Set when GameActivity is started, so onResume reloads exactly once on return.
     */
    boolean returningFromGame = false;
    /**
     * True once every special-type question image is available: either none were missing, or
     * LoadImagesTask downloaded them all.
     */
    boolean questionsLoaded;
    LeagueAdapter adapter;

    // Methods

    @Override
    public void onResume() {
        super.onResume();

        // Without the flag, every resume would trigger a reload, including the first one right
        // after creation, when setupViews has already started one.
        if (!returningFromGame) {
            return;
        }

        returningFromGame = false;

        if (gameInfo == null) {
            gameInfo = GameData.currentGameInfo;
        }

        // If no game info is left, for example because the shared one was cleared, the activity is
        // closed.
        if (gameInfo == null) {
            // Close this activity
            getActivity().finish();
        } else {
            // Show progress
            showProgress();

            // Load related game
            LoadGameTask gameTask = new LoadGameTask();
            gameTask.execute(gameInfo.getGameId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_gameinfo_league, container, false);

        // General information
        gameInfo = GameData.currentGameInfo;
        if (gameInfo != null) {
            // Kept so fetchGame can copy it onto each refreshed GameInfo.
            newChatCount = gameInfo.getNewChatCount();
        }

        // Releases any game left over from an earlier visit. A new one is assigned only when the
        // continue button opens GameActivity.
        GameData.clearCurrentGame();
        player = GameData.currentPlayer;


        setupViews();
        return view;
    }

    private void loadGameData()
    {
        // A failed load still has to hide the progress shown before the task started.
        if (game == null || gameInfo == null) {
            hideProgress();
            return;
        }

        // Load general information photos
        for (GameInfoGeneralInfo generalInfo : gameInfo.getGeneralInfo()) {
            // Only photos with a positive id that are not already attached are loaded from local
            // storage here.
            if (generalInfo.getPhotoId() > 0 && generalInfo.getPhoto() == null) {
                Bitmap bitmap = ProfileImages.loadProfileImage(generalInfo.getPhotoId(), true);

                generalInfo.setPhoto(bitmap);
            }
        }

        // Download special type question images
        List<Integer> missingImageIds = new ArrayList<Integer>();

        // Load question images, collecting the ones that are missing
        for (Question question : game.getQuestions()) {
            // Special-type questions need both the image and the original image. Each one not
            // found on the device adds its id to the download list.
            if (question.isSpecialType()) {

                Bitmap image = ProfileImages.loadProfileImage(question.getImageId(), false);

                if (image != null) {
                    question.setImage(image);
                } else {
                    missingImageIds.add(question.getImageId());
                }

                Bitmap originalImage = ProfileImages.loadProfileImage(question.getOriginalImageId(), false);

                if (originalImage != null) {
                    question.setOriginalImage(originalImage);
                } else {
                    missingImageIds.add(question.getOriginalImageId());
                }
            }
        }

        // When downloads are needed, LoadImagesTask sets questionsLoaded and hides progress after
        // they finish. Otherwise both happen here.
        if (missingImageIds.size() > 0) {
            // Start loading images in asynchronous mode
            LoadImagesTask task = new LoadImagesTask();
            task.execute(missingImageIds);
        } else {
            questionsLoaded = true;
        }

        // Set current generalInfo
        for (int i = 0; i < gameInfo.getGeneralInfo().size(); i++) {
            // Takes the first entry for the current player's id. It stays null if none matches.
            if (gameInfo.getGeneralInfo().get(i).getPlayerId() == GameData.currentPlayer.getId()) {
                currentGeneralInfo = gameInfo.getGeneralInfo().get(i);
                break;
            }
        }

        // Show / hide continue game button
        ImageButton btnContinueGame = (ImageButton) view.findViewById(R.id.btnContineGame);
        btnContinueGame.setVisibility(View.VISIBLE);

        // A finished game shows the end image and disables the button. Otherwise an answer time of
        // 0 shows the continue image and any other value shows the wait image.
        if (gameInfo.isFinished()) {
            btnContinueGame.setImageResource(R.drawable.btn_end);
            btnContinueGame.setEnabled(false);
        } else {
            int drawableId = currentGeneralInfo.getAnswerTime() == 0 ? R.drawable.selector_btn_continue_league : R.drawable.selector_btn_wait_league;

            btnContinueGame.setImageResource(drawableId);
            btnContinueGame.setEnabled(true);
        }

        // Progress stays visible while images download; LoadImagesTask hides it.
        if (missingImageIds.size() == 0) {
            hideProgress();
        }
    }

    /**
     * Fetches the game's info by id with the stored token. On an "OK" result, checked
     * case-sensitively, it swaps in the new GameInfo, queues missing profile photos and parses the
     * Game from the "game" object. Any exception, or any other result, returns null.
     */
    private Game fetchGame(int gameId) throws IOException {
        Game game = null;

        try {
            String url = "league/ordinary/getgameinfo/" + String.valueOf(gameId);
            String strResponse = ApiClient.postWithToken(url, null);
            JSONObject jsonGame = new JSONObject(strResponse);

            if (jsonGame.getString("main_result").contentEquals("OK")) {
                jsonGame = jsonGame.getJSONArray("main_message").getJSONObject(0);
                GameInfo newGameInfo = GameInfo.fromJson(jsonGame);

                // Check game info update time
                if (gameInfo.getLastUpdateTime().compareTo(newGameInfo.getLastUpdateTime()) != 0) {
                    GameData.isGameChanged = true;
                }

                // Free resources
                gameInfo.releaseResources();
                GameData.currentGameInfo.releaseResources();

                // Set new game info object to class variable and current game
                GameData.currentGameInfo = newGameInfo;
                gameInfo = GameData.currentGameInfo;

                // Set new chat count
                GameData.currentGameInfo.setNewChatCount(newChatCount);

                // Collect general information photos to download
                List<Integer> lstProfileImages = new ArrayList<Integer>();

                for (GameInfoGeneralInfo generalInfo : gameInfo.getGeneralInfo()) {
                    if (generalInfo.getPhotoId() > 0 && generalInfo.getPhoto() == null) {
                        // Players sharing a photo id cause only one download.
                        if (!lstProfileImages.contains(generalInfo.getPhotoId())) {
                            lstProfileImages.add(generalInfo.getPhotoId());
                        }
                    }
                }

                if (lstProfileImages.size() > 0) {

                    // Download image files
                    TwoPlayerGameInfoFragment.downloadImages(lstProfileImages, true);
                }

                // Parse the game object
                game = Game.fromJson(jsonGame.getJSONObject("game"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null covers both a non-"OK" response and any exception inside the request or parsing.
        return game;
    }

    /**
     * The adapter is bound to generalInfos, which starts empty. LoadGameTask fills it later, so
     * that list object must not be replaced.
     */
    private void setupViews()
    {
        generalInfos = new ArrayList<GameInfoGeneralInfo>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerGeneralInfos);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new LeagueAdapter(context, generalInfos);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.vertical_divider));
        recyclerView.addItemDecoration(itemDecoration);

        // With no game info, no load starts and the continue button stays invisible.
        if (gameInfo != null) {
            showProgress();
            LoadGameTask task = new LoadGameTask();
            task.execute(gameInfo.getGameId());
        }

        // Set device Layout
        setupLayout((ViewGroup) view.findViewById(R.id.relativeLayout));

        // Continue button
        final ImageButton btnContinueGame = (ImageButton) view.findViewById(R.id.btnContineGame);

        AppUtils.doubleButtonWidth(btnContinueGame);

        // Kept hidden until loadGameData has decided which image and state it shows.
        btnContinueGame.setVisibility(View.INVISIBLE);

        btnContinueGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check online
                if (!AppUtils.isOnline(context))
                    return;

                // Refresh game info unless the game is finished or the answer time is zero
                if (gameInfo.isFinished() || currentGeneralInfo.getAnswerTime() == 0) {

                    // A finished game or an answer time of 0 leads here. Images that are not all
                    // loaded cause a reload instead of opening the game.
                    if (!questionsLoaded) {
                        // Try to refresh game data
                        showProgress();
                        LoadGameTask task = new LoadGameTask();
                        task.execute(gameInfo.getGameId());
                    } else if (game == null || game.getGameInfo() == null) {
                        // Unable to continue
                        AppUtils.showAlert(context, "مشکلی برای ادامه این بازی وجود دارد، لطفاً از صفحه این بازی خارج شده و مجدداً وارد شوید.");
                    } else {
                        // GameActivity takes its game from GameData.currentGame, so the game must
                        // be stored there before the activity starts.
                        Intent intent = new Intent(context, GameActivity.class);
                        GameData.currentGame = game;
                        context.startActivity(intent);

                        // Makes onResume reload the game when this screen resumes.
                        returningFromGame = true;
                    }
                } else {
                    // An unfinished game with a non-zero answer time only reloads, which refreshes
                    // the button state.
                    showProgress();
                    LoadGameTask task = new LoadGameTask();
                    task.execute(gameInfo.getGameId());
                }
            }
        });
    }

    // Inner Classes

    private class LoadGameTask extends AsyncTask<Integer, Void, Game> {

        /**
         * The previous game is released before fetching, so a failed fetch leaves game null.
         */
        @Override
        protected Game doInBackground(Integer... gameIds) {
            Game game = null;
            try {
                if (LeagueGameInfoFragment.this.game != null) {
                    LeagueGameInfoFragment.this.game.releaseResources();
                }

                // fetchGame replaces gameInfo with the fresh copy before returning, so the lines
                // below attach that new info and its id to the game.
                game = fetchGame(gameIds[0]);
                LeagueGameInfoFragment.this.game = game;

                if (game != null) {
                    LeagueGameInfoFragment.this.game.setGameInfo(gameInfo);
                    LeagueGameInfoFragment.this.game.setGameId(gameInfo.getGameId());
                }

            } catch (IOException e) {
                return null;
            }
            return game;
        }

        @Override
        protected void onPostExecute(Game game) {
            // Set whether or not the load succeeded.
            isGameStarted = true;

            // generalInfos is the list given to the adapter, and it is refilled here, on the UI thread.
            if (game != null) {
                generalInfos.clear();
                generalInfos.addAll(game.getGameInfo().getGeneralInfo());
            } else {
                AppUtils.showAlert(context, "مشکلی برای ادامه این بازی وجود دارد، لطفاً از صفحه این بازی خارج شده و مجدداً وارد شوید.");
            }

            // Load game data
            loadGameData();

            // Called after loadGameData, so the list redraws with any photos attached there.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the missing question images in one batch. Success is reported only when the
     * download call returns true.
     */
    private class LoadImagesTask extends AsyncTask<List<Integer>, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(List<Integer>... values) {

            Boolean bResult = null;
            try {
                // Download the question images
                bResult = TwoPlayerGameInfoFragment.downloadImages(values[0], false);
            } catch (IOException e) {
                return null;
            }

            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A thrown IOException gives null, which counts the same as false: the images stay
            // missing and the user is alerted.
            questionsLoaded = result != null && result;

            if (questionsLoaded) {
                // The question images are read from storage only once every download has succeeded.
                game.loadQuestionImages();
            } else {
                // Alert failure to the user
                AppUtils.showAlert(context,"مشکلی در دانلود تصاویر پیش آمد!");
            }

            // Hide progress
            hideProgress();
        }
    }

    // End Of Inner Class
}
