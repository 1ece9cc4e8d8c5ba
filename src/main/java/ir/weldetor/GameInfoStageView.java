/*
 * Shows one game stage: a stage picture over a background, plus two rows of four answer markers,
 * one for the player and one for the opponent. initViews inflates the layout and fills both marker
 * lists in slot order, so index 0 is the first slot in each row. Callers then size the stage with
 * showStage, hide unused slots with setLevelsCount, and set each marker through setMyAnswer,
 * setOppAnswer or hideOppAnswers. Both setters share getAnswerDrawable, which maps a slot index
 * and a result to a drawable.
 */
package ir.weldetor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GameInfoStageView extends RelativeLayout{

    /**
     * The inflated content; since this view is passed as the parent, inflate attaches the layout
     * to it and returns this view itself.
     */
    View rootView;
    ImageView stageImage;
    ImageView stageBackground;
    /**
     * Filled in slot order, so list position equals slot number; setLevelsCount expects it to be
     * as long as myAnswerViews.
     */
    List<ImageView> oppAnswerViews;
    List<ImageView> myAnswerViews;

    public GameInfoStageView(Context context) {
        super(context);
        initViews(context);
    }

    public GameInfoStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.view_gameinfo_stage, this);
        stageImage = (ImageView) rootView.findViewById(R.id.imgGameInfoStage);
        stageBackground = (ImageView) rootView.findViewById(R.id.imgGameInfoStageBackground);
        myAnswerViews = new ArrayList<>();
        myAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoMyAnswer1));
        myAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoMyAnswer2));
        myAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoMyAnswer3));
        myAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoMyAnswer4));
        oppAnswerViews = new ArrayList<>();
        oppAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoOppAnswer1));
        oppAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoOppAnswer2));
        oppAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoOppAnswer3));
        oppAnswerViews.add((ImageView) rootView.findViewById(R.id.imgGameInfoOppAnswer4));
    }

    public void hideOppAnswers() {
        // Each of the four opponent slots gets its own numbered hide drawable; an index past 3
        // would be skipped.
        for (int index = 0; index < oppAnswerViews.size(); index++) {
            if (index == 0)
                oppAnswerViews.get(index).setImageResource(R.drawable.game_answer_hide_1);
            else if (index == 1)
                oppAnswerViews.get(index).setImageResource(R.drawable.game_answer_hide_2);
            else if (index == 2)
                oppAnswerViews.get(index).setImageResource(R.drawable.game_answer_hide_3);
            else if (index == 3)
                oppAnswerViews.get(index).setImageResource(R.drawable.game_answer_hide_4);
        }
    }

    public void showStage(int stageResId, int height) {
        stageImage.setImageResource(stageResId);
        // The stage is 70% of the given height with a 1.6 width-to-height ratio; for height 100
        // that is 70 by 112.
        stageImage.getLayoutParams().height = (int) (0.7 * height);
        stageImage.getLayoutParams().width = (int) (0.7 * height * 1.6);
        stageBackground.getLayoutParams().height = (int) (0.7 * height);
        // Large screens overwrite the values above with 85%, so height 100 gives 85 by 136.
        if (AppUtils.isLargeScreen()) {
            stageImage.getLayoutParams().height = (int) (0.85 * height);
            stageImage.getLayoutParams().width = (int) (0.85 * height * 1.6);
            stageBackground.getLayoutParams().height = (int) (0.85 * height);
        }
        View stageRelativeView = findViewById(R.id.relativeStage);
        // The outer stage container takes the full height, leaving the rest around the scaled
        // image.
        stageRelativeView.getLayoutParams().height = height;
    }

    public void setMyAnswer(int index, boolean isCorrect) {
        // An index at or past the list size (4) is ignored, so extra results draw nothing.
        if (index < myAnswerViews.size())
            myAnswerViews.get(index).setImageResource(getAnswerDrawable(index, isCorrect));
    }

    public void setOppAnswer(int index, boolean isCorrect) {
        if (index < oppAnswerViews.size())
            oppAnswerViews.get(index).setImageResource(getAnswerDrawable(index, isCorrect));
    }

    /**
     * Uses a separate numbered drawable for each slot and result.
     */
    private int getAnswerDrawable(int index, boolean isCorrect) {
        if (isCorrect) {
            if (index == 0)
                return R.drawable.game_answer_correct_1;
            else if (index == 1)
                return R.drawable.game_answer_correct_2;
            else if (index == 2)
                return R.drawable.game_answer_correct_3;
            else if (index == 3)
                return R.drawable.game_answer_correct_4;
        } else {
            if (index == 0)
                return R.drawable.game_answer_incorrect_1;
            else if (index == 1)
                return R.drawable.game_answer_incorrect_2;
            else if (index == 2)
                return R.drawable.game_answer_incorrect_3;
            else if (index == 3)
                return R.drawable.game_answer_incorrect_4;
        }

        // Reached for any index outside 0..3 for either result.
        return R.drawable.game_answer_pending_1;
    }

    public void setLevelsCount(int levelsCount) {
        // Only sets INVISIBLE. With levelsCount 2, slots 3 and 2 are hidden in both rows, and
        // slots 0 and 1 are left as they were.
        for (int index = myAnswerViews.size() - 1 ; index >= 0; index--) {
            if (index >= levelsCount) {
                myAnswerViews.get(index).setVisibility(INVISIBLE);
                oppAnswerViews.get(index).setVisibility(INVISIBLE);
            }
        }
    }
}
