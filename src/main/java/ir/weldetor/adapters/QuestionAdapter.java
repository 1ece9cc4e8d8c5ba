/*
 * Shows questions as rows and lets flagged rows be edited or deleted. bindQuestion picks one of
 * two modes per question. A row whose remaining-shown flag is false displays review status through
 * its background, coin count and label suffix. A row with the flag set shows edit and delete
 * buttons instead. Editing hands the question to NewQuestionActivity through the static
 * currentQuestion and a result request. Deleting asks for confirmation in a dialog, calls the
 * server in DeleteQuestionTask's background step, and on success removes the row locally.
 */
package ir.weldetor.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.weldetor.ApiClient;
import ir.weldetor.AppUtils;
import ir.weldetor.MyQuestionsFragment;
import ir.weldetor.NewQuestionActivity;
import ir.weldetor.R;
import ir.weldetor.objects.Question;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class QuestionAdapter extends RecyclerView.Adapter {

    private List<Question> questions;
    private Context context;
    /**
     * Static, so it is shared across adapter instances and outlives this one; it is set just
     * before NewQuestionActivity is started for an edit.
     */
    public static Question currentQuestion;

    public QuestionAdapter(Context context, List<Question> questions) {
        this.questions = questions;
        this.context = context;
    }

    /**
     * Returns one of three results. The given position comes back when both main_result and
     * main_message equal ok, ignoring case. Null comes back when the server answers otherwise, and
     * -1 when the request or JSON parsing throws. The task treats both null and -1 as failure.
     */
    private Integer deleteQuestion(Integer questionId, Integer position) throws IOException {
        try {
            // Called only from DeleteQuestionTask's doInBackground, so this request runs off the
            // main thread.
            String response = ApiClient.postWithToken("question/delete/" + questionId, null);

            JSONObject jResponse = new JSONObject(response);
            // toLowerCase before contentEquals accepts OK, Ok or ok in either field.
            if (jResponse.getString("main_result").toLowerCase().contentEquals("ok")) {
                if (jResponse.getString("main_message").toLowerCase().contentEquals("ok"))
                    return position;
                else
                    return null;
            } else
                return null;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindQuestion((QuestionViewHolder) holder, position);
    }

    public void bindQuestion(QuestionViewHolder holder, final int position) {
        // Final so the edit and delete listeners capture this row's question object rather than
        // its position.
        final Question question = questions.get(position);

        holder.text.setText(question.getText());
        holder.type.setText(question.getTypeLabel());
        holder.time.setText(question.getRemainingText());

        // Both optional blocks are hidden first because rows are recycled; only the branches below
        // turn one of them back on.
        holder.coinCountLayout.setVisibility(View.GONE);
        holder.buttonsLayout.setVisibility(View.GONE);

        if (!question.isRemainingShown()) {
            // Default background, replaced below for verified questions and for reject types 4 and
            // 5.
            holder.background.setImageResource(R.drawable.bg_question);

            if (question.isVerified()) {
                holder.coinCount.setText(String.valueOf(question.getCoinCount()));
                holder.coinCountLayout.setVisibility(View.VISIBLE);
                holder.background.setImageResource(R.drawable.bg_question_confirm);
            } else {
                // Only reject types 4 and 5 add a suffix and the reject background. The suffix is
                // appended to the label set at the top of this bind, so it does not pile up across
                // rebinds.
                if (question.getRejectType() == 4) {
                    holder.type.append(" (رد شده)");
                    holder.background.setImageResource(R.drawable.bg_question_reject);
                } else if (question.getRejectType() == 5) {
                    holder.type.append(" (تکراری)");
                    holder.background.setImageResource(R.drawable.bg_question_reject);
                }
            }
        } else {
            holder.buttonsLayout.setVisibility(View.VISIBLE);

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //تغییر سوال
                    Intent intent = new Intent(context, NewQuestionActivity.class);
                    // Assigned before the activity starts so the shared field names this question.
                    // The context must be an Activity here, or the cast throws a
                    // ClassCastException.
                    currentQuestion = question;
                    ((Activity) context).startActivityForResult(intent,
                            MyQuestionsFragment.REQUEST_NEW_QUESTION);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is built on each tap, with no title bar and a transparent
                    // window background, so only the inflated layout is drawn.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_confirm);

                    TextView txtMessage = dialog.findViewById(R.id.txtMessage);
                    txtMessage.setText("آیا از حذف مطمئن هستید؟");

                    ImageButton btnConfirm = dialog.findViewById(R.id.btnConfirm);
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task receives the question ID and the row's position now, since
                            // rows shift up after a delete. The position is returned on success and
                            // is removed from the list.
                            new DeleteQuestionTask().execute(question.getId(), questions.indexOf(question));
                            dialog.dismiss();
                        }
                    });

                    ImageButton btnCancel = dialog.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Fonts are applied to the dialog's views, which the row-level font call does
                    // not reach.
                    AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));

                    dialog.show();
                }
            });
        }
    }

    /**
     * Built once per holder. It is inflated with a null parent, so the root's layout_ attributes
     * are not applied here.
     */
    public QuestionViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_question, null);
        QuestionViewHolder holder = new QuestionViewHolder(view);

        AppUtils.applyFontsToGroup(holder.root);

        return holder;
    }

    /**
     * The position must still be a valid index. notifyItemRemoved does not rebind the rows that
     * shift up, so their listeners keep old positions until the delayed full refresh 500 ms later;
     * a delete therefore looks up its row's position when it is confirmed.
     */
    public void removeQuestion(int position) {
        // Removes the item from the same list the adapter reads, then reports that single row to
        // RecyclerView so it can animate the removal.
        questions.remove(position);
        notifyItemRemoved(position);

        // The Handler binds to the calling thread's looper, which is the main thread here because
        // this runs from onPostExecute, so the refresh also runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //رفرش کردن لیست سوالات
                notifyDataSetChanged();
            }
        }, 500);
    }

    private class DeleteQuestionTask extends AsyncTask<Integer, String, Integer> {

        @Override
        protected Integer doInBackground(Integer... input) {
            try {
                // input[0] is the question ID and input[1] the row position, in the order the
                // confirm listener passes them.
                return deleteQuestion(input[0], input[1]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Null and -1 both count as failure and show an alert; any non-negative result is
            // taken as the index to remove.
            if (result != null && result >= 0) {
                removeQuestion(result);
            } else
                AppUtils.showAlert(context, "مشکلی در حذف پیش آمد!");
        }
    }
}
