/*
 * Shows one two-player game. onCreateView takes the game summary from GameData, sizes the header
 * and the per-round stage views from the screen height, and starts GameLoadTask. That task fetches
 * the full game in the background and then calls populateViews, which fills in names, scores and
 * each round's answer marks. populateViews also starts ImageLoadTask for question images not found
 * locally, and the progress indicator is hidden either there or by that task. The continue button
 * hands the loaded game to GameActivity through GameData, and onResume reloads the game on return.
 */
package ir.weldetor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.objects.Answer;
import ir.weldetor.objects.Game;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameInfoGeneralInfo;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.Question;
import ir.weldetor.objects.QuestionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one two-player game: both players, their scores, a stage per round with each answer, and
 * a continue button. Its static downloadImages serves every screen that fetches images.
 */
public class TwoPlayerGameInfoFragment extends BaseFragment {
    /**
     * Layout inflated in onCreateView; every findViewById in this class goes through it.
     */
    View rootView;
    /**
     * Game summary; starts as GameData.currentGameInfo and is replaced by fetchGame with the copy
     * the server returns.
     */
    GameInfo gameInfo;
    /**
     * Full game written by GameLoadTask; null until a load succeeds and again after a failed one.
     */
    Game game;

    /**
     * playerOne is GameData.currentPlayer; playerTwo starts as a blank Player that fetchGame fills
     * from the first general-info entry belonging to another player.
     */
    Player playerOne;
    Player playerTwo;

    /**
     * True once every special question image is local or downloaded; while false the continue
     * button reloads the game instead of opening it.
     */
    boolean imagesLoaded=false;
    /**
     * Set when GameActivity is started so that the next onResume reloads the game.
     */
    boolean returnedFromGame=false;

    /**
     * Kept public and empty; Android recreates fragments through a public no-argument constructor.
     */
    public TwoPlayerGameInfoFragment(){

    }

    /**
     * Posts the ids as {"images":[{"image_id":7},{"image_id":9}]} for ids 7 and 9, then decodes
     * each base64 "image" in "main_message" and stores it under its "id" with the given
     * previewMode. Returns false on a non-OK result or on any exception caught below, and true
     * only after every returned image is saved.
     */
    public static Boolean downloadImages(List<Integer> imageIdList,boolean previewMode) throws IOException {
        try {
            JSONArray jsonArray =new JSONArray();

            for(int i=0;i<imageIdList.size();i++){
                JSONObject imageJson =new JSONObject();
                imageJson.put("image_id",imageIdList.get(i));
                jsonArray.put(imageJson);
            }

            JSONObject jsonObject =new JSONObject();
            jsonObject.put("images",jsonArray);

            String responseString = ApiClient.postWithToken("image/getimages/", jsonObject.toString());

            JSONObject json = new JSONObject(responseString);
            // A result other than "OK" returns false before any image is touched; when a later
            // item fails, images saved in earlier iterations are not undone.
            if (!json.getString("main_result").contentEquals("OK"))return false;

            JSONArray resultJsonArray = json.getJSONArray("main_message");
            for(int i=0;i<resultJsonArray.length();i++){
                JSONObject resultObject=resultJsonArray.getJSONObject(i);
                int id= resultObject.getInt("id");
                String strBase64=resultObject.getString("image");
                Bitmap profileImage= AppUtils.decodeBase64Bitmap(strBase64);
                ProfileImages.saveProfileImage(id,profileImage,previewMode);
                // The decoded bitmap is not kept by this code, so its pixel memory is freed as
                // soon as it is saved.
                profileImage.recycle();
            }
        }
        catch(Exception ex){
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread from GameLoadTask.onPostExecute. The player header is filled first,
     * so names still show when the game failed to load.
     */
    private void populateViews() {
        ((TextView) rootView.findViewById(R.id.txtPlayerOneName)).setText(playerOne.getUsername());
        ((TextView) rootView.findViewById(R.id.txtPlayerOneLevel)).setText(String.valueOf(playerOne.getLevel()));
        if (playerOne.getPhotoBitmap() != null)
            ((ImageView) rootView.findViewById(R.id.imgAvatarOne)).setImageBitmap(playerOne.getPhotoBitmap());
        // The opponent is drawn only when fetchGame found another player's entry and gave
        // playerTwo a positive id; otherwise that side keeps its layout defaults.
        if (playerTwo != null && playerTwo.getId() > 0) {
            ((TextView) rootView.findViewById(R.id.txtPlayerTwoName)).setText(playerTwo.getUsername());
            ((TextView) rootView.findViewById(R.id.txtPlayerTwoLevel)).setText(String.valueOf(playerTwo.getLevel()));
            if (playerTwo.getPhotoBitmap() != null)
                ((ImageView) rootView.findViewById(R.id.imgAvatarTwo)).setImageBitmap(playerTwo.getPhotoBitmap());
        }
        // Nothing else can be drawn without both objects, and no image task will be started, so
        // the progress is hidden here.
        if (game == null || gameInfo == null) {
            hideProgress();
            return;
        }

        TextView txtScoreOne = (TextView) rootView.findViewById(R.id.txtPlayerOneScore);
        TextView txtScoreTwo = (TextView) rootView.findViewById(R.id.txtPlayerTwoScore);

        List<GameInfoGeneralInfo> generalInfoArray = gameInfo.getGeneralInfo();
        // The current player's entry shows getCurrentScore in slot one; any other entry shows
        // getCurrentHiddenScore in slot two.
        for (GameInfoGeneralInfo generalInfo : generalInfoArray) {
            if (generalInfo.getPlayerId() == GameData.currentPlayer.getId())
                txtScoreOne.setText(String.valueOf(generalInfo.getCurrentScore()));
            else
                txtScoreTwo.setText(String.valueOf(generalInfo.getCurrentHiddenScore()));
        }

        // Special-type questions need a cropped and an original image, and each is looked up in
        // the local store first. For example, a question whose image 12 is cached and whose
        // original 13 is not queues only 13.
        List<Integer> imagesToLoadList = new ArrayList<Integer>();
        for (Question q : game.getQuestions()) {
            if (q.isSpecialType()) {
                Bitmap imgCropped = ProfileImages.loadProfileImage(q.getImageId(), false);
                if (imgCropped != null) q.setImage(imgCropped);
                else imagesToLoadList.add(q.getImageId());
                Bitmap imgOrig = ProfileImages.loadProfileImage(q.getOriginalImageId(), false);
                if (imgOrig != null) q.setOriginalImage(imgOrig);
                else imagesToLoadList.add(q.getOriginalImageId());
            }
        }
        // When anything is queued, ImageLoadTask downloads it and hides the progress; otherwise
        // images count as loaded now and the progress is hidden at the end of this method.
        if (imagesToLoadList.size() > 0) {
            new ImageLoadTask().execute(imagesToLoadList);
        }
        else imagesLoaded=true;

        // Questions are grouped by type code, which serves as the round number, and indexed by id
        // so that each answer can find its question's correct answer id.
        HashMap<Integer, List<Question>> questionsPerRound = new HashMap<Integer, List<Question>>();
        HashMap<Integer, Question> questionsPerID = new HashMap<Integer, Question>();
        for (int i = 1; i <= GameData.levelCount; i++) {
            questionsPerRound.put(i, new ArrayList<Question>());
        }

        for (Question q : game.getQuestions()) {
            questionsPerID.put(q.getId(), q);
            // Every question's type code must lie in 1..GameData.levelCount; any other code finds
            // no list and throws here.
            questionsPerRound.get(q.getTypeCode()).add(q);
        }

        // Each answer joins the round of its question; an answer whose question id matches no
        // question is left out. Within a round, answers follow question order and then the order
        // of game.getAnswers.
        HashMap<Integer, List<Answer>> answersPerRound = new HashMap<Integer, List<Answer>>();
        for (int i = 1; i <= GameData.levelCount; i++) {
            answersPerRound.put(i, new ArrayList<Answer>());
        }
        for (List<Question> questionsPerThisRound : questionsPerRound.values()) {
            for (Question q : questionsPerThisRound) {
                for (Answer a : game.getAnswers()) {
                    if (a.getQuestionId() == q.getId()) answersPerRound.get(q.getTypeCode()).add(a);
                }
            }
        }

        int myIndex, enemyIndex;
        // Runs once per round 1..GameData.levelCount and addresses stageViews at round minus one, so
        // resizeLayouts must have built stageViews first.
        for (int i = 1; i <= answersPerRound.size(); i++) {
            // Separate counters let each side's marks fill its own slots from left to right in
            // answer order.
            myIndex = 0;
            enemyIndex = 0;
            if(i != QuestionType.Transfer.getRound()){
                for (int j = 0; j < answersPerRound.get(i).size(); j++) {
                    // In ordinary rounds an answer is right when its answer id equals its
                    // question's. For example, with question 40 whose answer id is 3, a player
                    // answer of 3 marks true and 2 marks false.
                    if (answersPerRound.get(i).get(j).getAnswerId() == questionsPerID.get(answersPerRound.get(i).get(j).getQuestionId()).getAnswerId()) {
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, true);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, true);
                    } else {
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, false);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, false);
                    }
                }
            }
            else if (GameData.isFiveLevel){
                // Each transfer answer fills two slots; the code is how many of them are correct
                for (int j = 0; j < answersPerRound.get(i).size(); j++) {
                    int answerCode = answersPerRound.get(i).get(j).getAnswerId();
                    // For example, transfer codes 2 then 0 from the current player give slots
                    // true, true, false, false, while code 1 gives true then false. Codes other
                    // than 0, 1 and 2 fill no slot.
                    if (answersPerRound.get(i).get(j).getAnswerId() == 0){
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, false);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, false);
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, false);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, false);
                    }
                    else if (answersPerRound.get(i).get(j).getAnswerId() == 1){
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, true);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, true);
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, false);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, false);
                    }
                    else if (answersPerRound.get(i).get(j).getAnswerId() == 2){
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, true);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, true);
                        if (answersPerRound.get(i).get(j).getPlayerId() == GameData.currentPlayer.getId())
                            stageViews.get(i - 1).setMyAnswer(myIndex++, true);
                        else stageViews.get(i - 1).setOppAnswer(enemyIndex++, true);
                    }
                }
            }

            // While the game is running, the opponent's marks for a round are hidden when they
            // have more answers there than the current player, for example three against one.
            if(enemyIndex>myIndex && !gameInfo.isFinished())stageViews.get(i - 1).hideOppAnswers();
        }

        // The button is left invisible by onCreateView and is shown only once a game has loaded.
        ImageButton btnContineGame = (ImageButton) rootView.findViewById(R.id.btnContineGame);
        btnContineGame.setVisibility(View.VISIBLE);

        // A finished game gets the end image and a disabled button. Otherwise the button shows
        // continue or wait by turn and stays enabled, because a click while waiting reloads the
        // game.
        if (gameInfo.isFinished()) {
            btnContineGame.setImageResource(R.drawable.new_btn_end);
            btnContineGame.setEnabled(false);
        } else {
            btnContineGame.setImageResource(gameInfo.isMyTurn() ? R.drawable.selector_btn_continue : R.drawable.selector_btn_wait);
            btnContineGame.setEnabled(true);
        }
        // Opens the opponent's profile, passing its id as "PlayerID", and only when that id is
        // positive.
        rootView.findViewById(R.id.imgAvatarTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTwo.getId() > 0) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("PlayerID", playerTwo.getId());
                    context.startActivity(intent);
                }
            }
        });
        // The progress is hidden here only when no image download was started; otherwise
        // ImageLoadTask hides it.
        if (imagesToLoadList.size() == 0) hideProgress();
    }

    /**
     * Posts {"game_id": id} and reads the first "gameinfo" entry and the "game" object from
     * "main_message". gameInfo and playerTwo are updated before the Game is parsed, so a later
     * parse failure returns null with those fields already changed. Any non-OK result or exception
     * also returns null.
     */
    private Game fetchGame(int gameID) throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("game_id", gameID);

            String response = ApiClient.postWithToken("gameinfoinit/",request.toString());

            JSONObject json = new JSONObject(response);
            if (!json.getString("main_result").contentEquals("OK")) return null;

            JSONObject obj = json.getJSONObject("main_message");

            GameInfo newGameInfo = GameInfo.fromJson(obj.getJSONArray("gameinfo").getJSONObject(0));
            // Any difference in last update time sets GameData.isGameChanged; this code never sets
            // it back to false.
            if(gameInfo.getLastUpdateTime().compareTo(newGameInfo.getLastUpdateTime())!=0)GameData.isGameChanged=true;
            gameInfo=newGameInfo;

            JSONObject jsonGame = obj.getJSONObject("game");
            // Only the first entry of a player other than the current one is copied, and the break
            // stops the loop there.
            for (GameInfoGeneralInfo item:gameInfo.getGeneralInfo()){
                if(item.getPlayerId()==GameData.currentPlayer.getId())continue;
                playerTwo.setId(item.getPlayerId());
                playerTwo.setUsername(item.getUsername());
                playerTwo.setLevel(item.getLevel());
                playerTwo.setPhotoId(item.getPhotoId());
                break;
            }
            return Game.fromJson(jsonGame);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * doInBackground runs off the main thread; onPostExecute then draws on the main thread with
     * whatever game it left.
     */
    private class GameLoadTask extends AsyncTask<Integer, Void, Game> {
        @Override
        protected Game doInBackground(Integer... gameIds) {
            try {
                // The previous game's resources are released before the field is overwritten, even
                // if the new fetch fails.
                if (game != null) game.releaseResources();
                game = fetchGame(gameIds[0]);
                // The Game is completed with the refreshed summary and its game id only when both
                // were obtained.
                if (game == null || gameInfo == null) return null;
                game.setGameInfo(gameInfo);
                game.setGameId(gameInfo.getGameId());
            } catch (IOException e) {
                return null;
            }
            return game;
        }

        @Override
        protected void onPostExecute(Game result) {
            // Called even when loading failed; populateViews then only hides the progress and
            // returns on the null check, and the failure is told.
            populateViews();
            if (result == null)
                AppUtils.showAlert(context, "مشکلی برای ادامه این بازی وجود دارد، لطفاً از صفحه این بازی خارج شده و مجدداً وارد شوید.");
        }
    }

    /**
     * Downloads the queued question images in the background and attaches them to the current game
     * once the download succeeds.
     */
    private class ImageLoadTask extends AsyncTask<List<Integer>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<Integer>... imageIds) {
            try {
                return downloadImages(imageIds[0],false);
            } catch (IOException e) {
                return null;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // loadQuestionImages runs only after a successful download, but the progress is hidden in
            // both cases.
            imagesLoaded=result;
            // The images are attached to game only after a successful download, and the progress
            // is hidden either way.
            if (result) game.loadQuestionImages();
            else AppUtils.showAlert(context, "مشکلی در دانلود تصاویر پیش آمد!");
            hideProgress();
        }
    }

    /**
     * Derives every size from screenHeight. For example, with 1920 the header and avatar frames
     * are 240, level badges 96, avatar images 132, name margins 36, the score box 168 by 354 (168
     * times 2.11 is 354.48, truncated), and each stage gets 960 / 5 = 192.
     */
    private void resizeLayouts() {
        int playerInfoLayoutHeight=screenHeight/8;
        int avatarOneSize=playerInfoLayoutHeight;
        int levelOneSize=(int) (avatarOneSize*0.4f);
        int avatarActualSize=(int) (avatarOneSize*0.55f);

        RelativeLayout relativePlayerInfo= (RelativeLayout) rootView.findViewById(R.id.relativePlayerInfo);
        relativePlayerInfo.getLayoutParams().height=playerInfoLayoutHeight;

        RelativeLayout relativeAvatarOne= (RelativeLayout) rootView.findViewById(R.id.relativeAvatarOne);
        relativeAvatarOne.getLayoutParams().width=avatarOneSize;
        relativeAvatarOne.getLayoutParams().height=avatarOneSize;
        RelativeLayout relativeAvatarTwo= (RelativeLayout) rootView.findViewById(R.id.relativeAvatarTwo);
        relativeAvatarTwo.getLayoutParams().width=avatarOneSize;
        relativeAvatarTwo.getLayoutParams().height=avatarOneSize;

        ImageView imgAvatarOne= (ImageView) rootView.findViewById(R.id.imgAvatarOne);
        imgAvatarOne.getLayoutParams().width=avatarActualSize;
        imgAvatarOne.getLayoutParams().height=avatarActualSize;
        ImageView imgAvatarTwo= (ImageView) rootView.findViewById(R.id.imgAvatarTwo);
        imgAvatarTwo.getLayoutParams().width=avatarActualSize;
        imgAvatarTwo.getLayoutParams().height=avatarActualSize;

        RelativeLayout relativeLevelOneN= (RelativeLayout) rootView.findViewById(R.id.relativeLevelOne);
        relativeLevelOneN.getLayoutParams().width=levelOneSize;
        relativeLevelOneN.getLayoutParams().height=levelOneSize;
        RelativeLayout relativeLevelTwoN= (RelativeLayout) rootView.findViewById(R.id.relativeLevelTwo);
        relativeLevelTwoN.getLayoutParams().width=levelOneSize;
        relativeLevelTwoN.getLayoutParams().height=levelOneSize;

        // The player-one name sits right with a right margin; player two mirrors it on the left.
        LinearLayout.LayoutParams layoutOne = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutOne.rightMargin =(int) (avatarOneSize*0.15);
        layoutOne.gravity=Gravity.RIGHT;
        TextView txtPlayerOneName= (TextView) rootView.findViewById(R.id.txtPlayerOneName);
        txtPlayerOneName .setLayoutParams(layoutOne);

        LinearLayout.LayoutParams layoutTwo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutTwo.leftMargin =(int) (avatarOneSize*0.15);
        layoutTwo.gravity=Gravity.LEFT;
        TextView txtPlayerTwoName= (TextView) rootView.findViewById(R.id.txtPlayerTwoName);
        txtPlayerTwoName.setLayoutParams(layoutTwo);

        int scoreLayoutHeight=(int) (0.7f*avatarOneSize);
        int scoreLayoutWidth=(int) (scoreLayoutHeight*2.11);
        RelativeLayout relativeScore= (RelativeLayout) rootView.findViewById(R.id.relativeScore);
        relativeScore.getLayoutParams().width=scoreLayoutWidth;
        relativeScore.getLayoutParams().height=scoreLayoutHeight;

        int stageLayoutsHeight=(int) (screenHeight*0.5);
        // stageViews is rebuilt here, and index round minus one must match the round numbers that
        // populateViews uses. Four stages are always added, with slot counts from
        // GameData.questionsPerLevel.
        stageViews = new ArrayList<GameInfoStageView>();
        GameInfoStageView gameInfoStage = (GameInfoStageView) rootView.findViewById(R.id.gameInfoStage1);
        gameInfoStage.setLevelsCount(GameData.questionsPerLevel[0]);
        gameInfoStage.showStage(R.drawable.bg_new_gameinfo_stage_1,stageLayoutsHeight/5);
        gameInfoStage.stageBackground.setImageResource(R.drawable.style_new_bg_gameinfo_stage_1);
        stageViews.add(gameInfoStage);
        gameInfoStage = (GameInfoStageView) rootView.findViewById(R.id.gameInfoStage2);
        gameInfoStage.setLevelsCount(GameData.questionsPerLevel[1]);
        gameInfoStage.showStage(R.drawable.bg_new_gameinfo_stage_2,stageLayoutsHeight/5);
        gameInfoStage.stageBackground.setImageResource(R.drawable.style_new_bg_gameinfo_stage_2);
        stageViews.add(gameInfoStage);
        gameInfoStage = (GameInfoStageView) rootView.findViewById(R.id.gameInfoStage3);
        gameInfoStage.setLevelsCount(GameData.questionsPerLevel[2]);
        gameInfoStage.showStage(R.drawable.bg_new_gameinfo_stage_3,stageLayoutsHeight/5);
        gameInfoStage.stageBackground.setImageResource(R.drawable.style_new_bg_gameinfo_stage_1);
        stageViews.add(gameInfoStage);

        gameInfoStage = (GameInfoStageView) rootView.findViewById(R.id.gameInfoStage4);
        gameInfoStage.setLevelsCount(GameData.questionsPerLevel[3]);
        gameInfoStage.showStage(R.drawable.bg_new_gameinfo_stage_4,stageLayoutsHeight/5);
        gameInfoStage.stageBackground.setImageResource(R.drawable.style_new_bg_gameinfo_stage_2);
        stageViews.add(gameInfoStage);

        if (GameData.isFiveLevel){
            gameInfoStage = (GameInfoStageView) rootView.findViewById(R.id.gameInfoStage5);
            // Doubled because each transfer answer fills two slots in populateViews.
            gameInfoStage.setLevelsCount(GameData.questionsPerLevel[4] * 2);
            gameInfoStage.showStage(R.drawable.bg_new_gameinfo_stage_5, stageLayoutsHeight / 5);
            gameInfoStage.stageBackground.setImageResource(R.drawable.style_new_bg_gameinfo_stage_1);
            stageViews.add(gameInfoStage);
        }
        else rootView.findViewById(R.id.gameInfoStage5).setVisibility(View.GONE);
    }

    /**
     * Stage views indexed by round minus one; null until resizeLayouts runs.
     */
    List<GameInfoStageView> stageViews;

    /**
     * Reloads only after a return from GameActivity. It falls back to GameData.currentGameInfo and
     * closes the activity when no summary is left.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (returnedFromGame) {
            returnedFromGame = false;
            if(gameInfo==null)gameInfo=GameData.currentGameInfo;
            if(gameInfo==null){
                getActivity().finish();
                return;
            }
            showProgress();
            new GameLoadTask().execute(gameInfo.getGameId());
        }
    }

    /**
     * Closes the activity and returns no view when GameData holds no game summary.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(GameData.currentGameInfo==null){
            getActivity().finish();
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_gameinfo_twoplayer,container,false);

        gameInfo=GameData.currentGameInfo;
        // The summary is copied before GameData.clearCurrentGame runs, so this fragment keeps it
        // whatever that call resets.
        GameData.clearCurrentGame();

        playerOne=GameData.currentPlayer;
        playerTwo=new Player();

        // Must run before the load starts, because populateViews later indexes stageViews, and
        // that list exists only after this call.
        resizeLayouts();
        if (gameInfo != null) {
            showProgress();
            new GameLoadTask().execute(gameInfo.getGameId());
        }
        setupLayout((ViewGroup) rootView.findViewById(R.id.relativeLayout));

        ImageButton btnContineGame = (ImageButton) rootView.findViewById(R.id.btnContineGame);
        AppUtils.doubleButtonWidth(btnContineGame);
        // Kept invisible until populateViews has a loaded game to offer.
        btnContineGame.setVisibility(View.INVISIBLE);
        btnContineGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while the device is offline.
                if (!AppUtils.isOnline(context)) return;
                // A finished game or the current player's turn opens the game; otherwise the click
                // reloads so the turn can be rechecked.
                if (gameInfo.isFinished() || gameInfo.isMyTurn()) {
                    // While images are missing, the game is reloaded instead of opened, and
                    // populateViews then queues the download again.
                    if (!imagesLoaded) {
                        if (gameInfo == null) {
                            AppUtils.showAlert(context, "مشکلی برای ادامه این بازی وجود دارد، لطفاً از صفحه این بازی خارج شده و مجدداً وارد شوید.");
                            return;
                        } else {
                            showProgress();
                            new GameLoadTask().execute(gameInfo.getGameId());
                            return;
                        }
                    }
                    if (game == null || gameInfo == null || game.getGameInfo() == null) {
                        AppUtils.showAlert(context, "مشکلی برای ادامه این بازی وجود دارد، لطفاً از صفحه این بازی خارج شده و مجدداً وارد شوید.");
                        return;
                    }
                    Intent intent = new Intent(context, GameActivity.class);
                    // The game is handed over through GameData before GameActivity starts.
                    // returnedFromGame makes onResume reload the game afterwards.
                    GameData.currentGame = game;
                    context.startActivity(intent);
                    // Set after startActivity so the following onResume fetches the game again.
                    returnedFromGame = true;
                    SoundManager.playSound(SoundManager.Sound.Start);
                } else {
                    // Waiting for the opponent: reloading refreshes the scores, the marks and
                    // whose turn it is.
                    showProgress();
                    new GameLoadTask().execute(gameInfo.getGameId());
                }
            }
        });
        return rootView;
    }
}
