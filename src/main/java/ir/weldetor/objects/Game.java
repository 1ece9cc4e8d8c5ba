/*
 * Holds one game's questions and the players' answers, built from a server JSON object by fromJson
 * and passed between Android components as a Parcelable. fromJson fills only the question and
 * answer lists. The GameInfo must be set with setGameInfo before the object is written to a
 * Parcel, because writeToParcel reads its round to keep only that round's questions.
 * loadQuestionImages attaches bitmaps to every parsed question, and releaseResources recycles the
 * shown question bitmaps and empties both lists.
 */
package ir.weldetor.objects;

import android.os.Parcel;
import android.os.Parcelable;

import ir.weldetor.ProfileImages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game implements Parcelable {

    private GameInfo gameInfo;
    /**
     * Every question from the JSON, across all rounds; after a trip through a Parcel only the
     * questions whose type equals the round remain.
     */
    private List<Question> questions;
    /**
     * Not written to the Parcel, so a Game rebuilt by CREATOR has a null answers list.
     */
    private List<Answer> answers;
    private int gameId;
    private int flags;
    private String title;
    private String description;
    private int timeout;
    private int version;

    protected Game() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later value.
     */
    protected Game(Parcel in) {
        gameInfo = in.readParcelable(GameInfo.class.getClassLoader());
        gameId = in.readInt();
        flags = in.readInt();
        questions = new ArrayList<Question>();
        in.readList(questions, null);
        title = in.readString();
        description = in.readString();
        timeout = in.readInt();
        version = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * questions must be non-null, since it is iterated directly, and gameInfo must be non-null
     * whenever questions holds any entry.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gameInfo, flags);
        dest.writeInt(gameId);
        dest.writeInt(this.flags);
        // only the questions of the current round are written
        List<Question> questions = new ArrayList<Question>();
        for (Question q : this.questions) {
            // For example, round 2 keeps only questions whose type is 2.
            if (q.getQuestionType() == gameInfo.getRound())
                questions.add(q);
        }
        dest.writeList(questions);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(timeout);
        dest.writeInt(version);
    }

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * Requires a questions array. Answers are read from players_answers, else from player_answers,
     * and an object with neither key yields an empty answer list rather than an exception.
     */
    public static Game fromJson(JSONObject jObject) throws JSONException {
        Game obj = new Game();

        JSONArray jsonQuestions = jObject.getJSONArray("questions");
        obj.setQuestions(parseQuestions(jsonQuestions));

        JSONArray jsonAnswers = new JSONArray();
        if (jObject.has("players_answers")) {
            jsonAnswers = jObject.getJSONArray("players_answers");
        } else if (jObject.has("player_answers")){
            jsonAnswers = jObject.getJSONArray("player_answers");
        }
        obj.setAnswers(parseAnswers(jsonAnswers));

        return obj;
    }

    private static List<Question> parseQuestions(JSONArray jArray) throws JSONException {
        List<Question> questions = new ArrayList<Question>();

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObject = jArray.getJSONObject(i);
            Question obj = Question.fromJson(jObject);
            questions.add(obj);
        }
        return questions;
    }

    private static List<Answer> parseAnswers(JSONArray jArray) throws JSONException {
        List<Answer> answers = new ArrayList<Answer>();

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObject = jArray.getJSONObject(i);

            Answer obj = new Answer();
            obj.setPlayerId(jObject.getInt("player_id"));
            obj.setQuestionId(jObject.getInt("question_id"));
            // A JSON null answer_id reads back from getString as the text "null" and becomes -1,
            // so {"answer_id": null} gives -1 while {"answer_id": 7} gives 7.
            obj.setAnswerId(!jObject.getString("answer_id").equals("null") ? jObject.getInt("answer_id") : -1);

            answers.add(obj);
        }
        return answers;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void loadQuestionImages() {
        for (int k = 0; k < getQuestions().size(); k++) {
            int qImg = getQuestions().get(k).getImageId();
            // Both the shown image and the original image are loaded with the flag false, while
            // player photos in GameInfoGeneralInfo are loaded with true.
            getQuestions().get(k).setImage(ProfileImages.loadProfileImage(qImg, false));

            int qOrigImg = getQuestions().get(k).getOriginalImageId();
            getQuestions().get(k).setOriginalImage(ProfileImages.loadProfileImage(qOrigImg, false));
        }
    }

    public void releaseResources() {
        if (questions != null && questions.size() > 0) {
            for (Question question : questions) {
                if (question != null && question.getImage() != null) {
                    // Recycling frees the bitmap's pixel memory; setting the image to null
                    // afterwards makes getImage return null instead of a recycled bitmap.
                    question.getImage().recycle();
                    question.setImage(null);
                }
            }
            // Clears the list in place, so a caller still holding the list from getQuestions sees
            // it empty too.
            questions.clear();
        }

        if (answers != null)
            answers.clear();
    }
}
