/*
 * Models one quiz question with four answer options and their answer counts. fromJson reads it
 * from server JSON, and as a Parcelable it can be passed between Android components. Image ids are
 * stored as numbers only; the Bitmap fields are set separately through setImage and
 * setOriginalImage. The type number drives three lookups (getTypeCode, getTypeLabel and
 * isSpecialType), and updateRemaining derives a countdown text from modifiedDate. Only part of the
 * state goes into a parcel, so options, rejectType, modifiedDate and the countdown fields are lost
 * on that path.
 */
package ir.weldetor.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ir.weldetor.GameData;
import ir.weldetor.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Parcelable {
    private int id;
    private int questionType;
    private String text;
    private int imageId;
    private int originalImageId;
    private Bitmap image;
    private Bitmap originalImage;
    private List<NamedCount> options;
    private int answerId;
    private String hint;
    private int playerId;
    private boolean verified;
    private int coinCount;
    private String username;
    private int rejectType;
    private Date modifiedDate;
    private String remainingText;
    private boolean remainingShown;

    /**
     * Required keys throw JSONException when absent. username and reject_type are optional and
     * checked with has, and the two image ids are skipped when their text is "null", which leaves
     * them at 0. is_verified counts only the text "1", which a numeric 1 also produces through
     * getString. modified_date is parsed through AppUtils.parseDate, and updateRemaining later
     * depends on that parsed date.
     */
    public static Question fromJson(JSONObject jsonObject) throws JSONException {
        Question question = new Question();
        question.setId(jsonObject.getInt("id"));
        question.setQuestionType(jsonObject.getInt("question_type"));
        question.setText(jsonObject.getString("text"));
        if (!jsonObject.getString("image_id").contentEquals("null"))
            question.setImageId(jsonObject.getInt("image_id"));
        if (!jsonObject.getString("original_image_id").contentEquals("null"))
            question.setOriginalImageId(jsonObject.getInt("original_image_id"));
        question.setAnswerId(jsonObject.getInt("answer_id"));
        question.setHint(jsonObject.getString("hint"));
        question.setPlayerId(jsonObject.getInt("player_id"));
        question.setVerified(jsonObject.getString("is_verified").contentEquals("1"));
        question.setModifiedDate(jsonObject.getString("modified_date"));
        question.setCoinCount(jsonObject.getInt("coin_count"));
        if (jsonObject.has("username"))
            question.setUsername(jsonObject.getString("username"));
        if (jsonObject.has("reject_type"))
            question.setRejectType(jsonObject.getInt("reject_type"));

        // Options are always four entries in a fixed order, and each entry's id equals its index
        // plus one. For example, option3 and option3_count land at index 2 with id 3.
        List<NamedCount> namedCounts = new ArrayList<>();
        NamedCount namedCount1 = new NamedCount();
        namedCount1.setId(1);
        namedCount1.setCount(jsonObject.getInt("option1_count"));
        namedCount1.setName(jsonObject.getString("option1"));
        namedCounts.add(namedCount1);

        NamedCount namedCount2 = new NamedCount();
        namedCount2.setId(2);
        namedCount2.setCount(jsonObject.getInt("option2_count"));
        namedCount2.setName(jsonObject.getString("option2"));
        namedCounts.add(namedCount2);

        NamedCount namedCount3 = new NamedCount();
        namedCount3.setId(3);
        namedCount3.setCount(jsonObject.getInt("option3_count"));
        namedCount3.setName(jsonObject.getString("option3"));
        namedCounts.add(namedCount3);

        NamedCount namedCount4 = new NamedCount();
        namedCount4.setId(4);
        namedCount4.setCount(jsonObject.getInt("option4_count"));
        namedCount4.setName(jsonObject.getString("option4"));
        namedCounts.add(namedCount4);

        question.setOptions(namedCounts);

        return question;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOptions(List<NamedCount> options) {
        this.options = options;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setOriginalImage(Bitmap originalImage) {
        this.originalImage = originalImage;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public String getText() {
        return text;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = AppUtils.parseDate(modifiedDate);
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOriginalImageId(int originalImageId) {
        this.originalImageId = originalImageId;
    }

    public int getOriginalImageId() {
        return originalImageId;
    }




    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public Bitmap getImage() {
        return image;
    }




    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public Bitmap getOriginalImage() {
        return originalImage;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    public List<NamedCount> getOptions() {
        return options;
    }

    public void setRejectType(int rejectType) {
        this.rejectType = rejectType;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getHint() {
        return hint;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public String getUsername() {
        return username;
    }

    public int getRejectType() {
        return rejectType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps the type number to another code: type 1 gives 3, type 2 gives 2, type 3 gives 4, type 4
     * gives 1 and type 5 gives 5. Any other type gives 0.
     */
    public int getTypeCode() {
        switch (questionType) {
            case 1:
                return 3;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 1;
            case 5:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Returns a fixed Persian label for types 1 to 5 and a generic label for any other type.
     */
    public String getTypeLabel() {
        switch (questionType) {
            case 1:
                return "سوال داخلی";
            case 2:
                return "حدس توپ";
            case 3:
                return "حدس بازیکن";
            case 4:
                return "سوال خارجی";
            case 5:
                return "سوال نقل و انتقال";
            default:
                return "سوال";
        }
    }

    /**
     * Only types 2 and 3 return true; types 1, 4 and 5 and unknown types return false.
     */
    public boolean isSpecialType() {
        switch (questionType) {
            case 1:
                return false;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * elapsedMinutes holds the whole minutes elapsed since modifiedDate. Once the elapsed whole
     * hours reach GameData.questionDesignHours, this returns false and leaves remainingText untouched.
     * Otherwise the text shows the minutes to the next full hour: 125 elapsed minutes give hours 2
     * and part 5, so the text starts with 55. Exactly on the hour gives 60. modifiedDate must be
     * set, or this throws NullPointerException.
     */
    public boolean updateRemaining() {
        Date now = new Date();
        // Integer division truncates toward zero. If modifiedDate is 90 seconds ahead of the
        // device clock, elapsedMinutes is -1, so hours become 0, the part becomes -1, and the text
        // starts with 61.
        long elapsedMinutes = (now.getTime() - modifiedDate.getTime()) / 1000 / 60;
        int elapsedHours = (int) (elapsedMinutes / 60);
        int elapsedMinutesPart = (int) (elapsedMinutes % 60);
        if (elapsedHours >= GameData.questionDesignHours) {
            return false;
        }
        remainingText = (60 - elapsedMinutesPart) + " دقیقه";
        // Nothing in this class sets remainingShown back to false, so once it is true it stays
        // true on this object, even after the window ends.
        remainingShown = true;
        return true;
    }

    public String getRemainingText() {
        return remainingText;
    }

    public boolean isRemainingShown() {
        return remainingShown;
    }
    public Question() {
    }

    /**
     * Reads back the thirteen fields that writeToParcel writes, in the same order. options,
     * rejectType, modifiedDate, remainingText and remainingShown keep their defaults, so a
     * question rebuilt here has null options and a null modifiedDate, and calling updateRemaining
     * on it throws NullPointerException.
     */
    protected Question(Parcel in) {
        id = in.readInt();
        questionType = in.readInt();
        text = in.readString();
        imageId = in.readInt();
        originalImageId = in.readInt();
        image = in.readParcelable(Bitmap.class.getClassLoader());
        originalImage = in.readParcelable(Bitmap.class.getClassLoader());
        answerId = in.readInt();
        hint = in.readString();
        playerId = in.readInt();
        verified = in.readByte() != 0;
        coinCount = in.readInt();
        username = in.readString();
    }

    /**
     * Android looks up this public static field by name to rebuild Questions from a parcel.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(questionType);
        dest.writeString(text);
        dest.writeInt(imageId);
        dest.writeInt(originalImageId);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(originalImage, flags);
        dest.writeInt(answerId);
        dest.writeString(hint);
        dest.writeInt(playerId);
        // verified is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeInt(coinCount);
        dest.writeString(username);
    }
}
