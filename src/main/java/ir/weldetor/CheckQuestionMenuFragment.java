/*
 * Shows the menu for checking questions: four buttons, each opening CheckQuestionActivity for one
 * question type, plus a count of the coins paid for verification, fetched from the server.
 * onCreateView inflates the layout, wires the buttons, shows progress and starts FetchCoinsTask.
 * That task calls fetchVerificationCoins off the UI thread and then, on the UI thread, writes the
 * count and hides the progress. The inflated root in the view field is shared by setup and by the
 * task's callback.
 */
package ir.weldetor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

import ir.weldetor.objects.QuestionType;

public class CheckQuestionMenuFragment extends BaseFragment {

    /**
     * Root of the inflated layout. setupButtons and FetchCoinsTask.onPostExecute both find their
     * child views through it, so it must be assigned before either runs.
     */
    View view;

    // Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_checkquestion_menu, container, false);

        // Must run after the inflate above, because every lookup in setupButtons goes through
        // view.
        setupButtons();

        // Show progress
        showProgress();

        // Load verification coins

        FetchCoinsTask task = new FetchCoinsTask();
        // The request runs on a background thread. The progress shown just before is hidden in
        // onPostExecute whether or not a count arrives.
        task.execute();

        setupLayout((ViewGroup) view.findViewById(R.id.relativeLayout));
        return view;
    }

    /**
     * Posts to the verification info endpoint with the stored token and no body. When main_result
     * equals "ok", ignoring case, it reads coin_for_verification from main_message. Any exception,
     * from the network, JSON or number parsing, is caught and printed, so every failure returns -1
     * rather than throwing.
     */
    private Integer fetchVerificationCoins() throws IOException {
        int coins = -1;

        try {
            String url = "question_verification/getinfo/";
            String strResponse = ApiClient.postWithToken(url, null);
            JSONObject jsonResponse = new JSONObject(strResponse);

            if (jsonResponse.getString("main_result").toLowerCase().contentEquals("ok")) {
                // The count arrives as a JSON string: "4" gives 4. Text that is not an integer
                // throws NumberFormatException, which the catch turns into -1.
                coins = Integer.parseInt(jsonResponse.getJSONObject("main_message").getString("coin_for_verification"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return coins;
    }

    /**
     * Each of the four buttons follows the same pattern and differs only in the QuestionType value
     * it sends. The routine ends by writing GameData.dailyQuestionLimit into
     * txtCheckQuestionLimit; with the default of 5 the message shows 5.
     */
    private void setupButtons()
    {
        ImageButton imgForeign = (ImageButton) view.findViewById(R.id.btnQuestionForeign);

        imgForeign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receiving activity reads the type from the "questionType" extra, so the key
                // must stay the same in both places.
                Intent intent = new Intent(context, CheckQuestionActivity.class);

                // Send question type
                intent.putExtra("questionType", QuestionType.Foreign.getValue());

                startActivity(intent);
            }
        });

        ImageButton imgDomestic = (ImageButton) view.findViewById(R.id.btnQuestionDomestic);

        imgDomestic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CheckQuestionActivity.class);

                // Send question type
                intent.putExtra("questionType", QuestionType.Domestic.getValue());

                startActivity(intent);
            }
        });

        ImageButton imgGuessBall = (ImageButton) view.findViewById(R.id.btnQuestionGuessBall);

        imgGuessBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CheckQuestionActivity.class);

                // Send question type
                intent.putExtra("questionType", QuestionType.GuessTheBall.getValue());

                startActivity(intent);
            }
        });

        ImageButton imgGuessPlayer = (ImageButton) view.findViewById(R.id.btnQuestionGuessPlayer);

        imgGuessPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CheckQuestionActivity.class);

                // Send question type
                intent.putExtra("questionType", QuestionType.GuessThePlayer.getValue());

                startActivity(intent);
            }
        });

        // Daily limit
        String strLimit = "روزانه می توانید " + String.valueOf(GameData.dailyQuestionLimit) + " سوال از هر گروه را بررسی کنید.";
        ((TextView) view.findViewById(R.id.txtCheckQuestionLimit)).setText(strLimit);
    }

    // Inner Class

    private class FetchCoinsTask extends AsyncTask<Integer, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... values) {
            // Returns null only on IOException. In practice fetchVerificationCoins catches every
            // exception itself and reports failure as -1.
            try {
                return fetchVerificationCoins();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer coins) {
            // Show verification coins
            if (coins != null && coins >= 0) {
                TextView txtCoins = (TextView) view.findViewById(R.id.txtQuestionCoins);
                txtCoins.setText(String.valueOf(coins));
            }

            // Hide progress
            hideProgress();
        }

    }

    // End of Inner Class

}
