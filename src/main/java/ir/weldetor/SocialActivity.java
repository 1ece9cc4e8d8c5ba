/*
 * Chat screen that shows the shared SocialFeed message list and sends new messages over the feed's
 * socket. onCreate binds a ChatAdapter directly to SocialFeed.getMessages(), scrolls to the newest
 * entry, and registers a listener that refreshes the list on the UI thread whenever the feed
 * reports a message. onDestroy unregisters that listener. Sending validates the text, disables the
 * send button and runs SendMessageTask, which sends a JSON payload off the UI thread and
 * re-enables the button when it finishes.
 */
package ir.weldetor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import ir.weldetor.adapters.ChatAdapter;
import ir.weldetor.objects.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialActivity extends BaseActivity {

    EditText messageInput;
    RecyclerView recyclerView;
    ImageView addChatButton;
    ChatAdapter adapter ;
    SocialFeed.MessageListener messageListener;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);

        // The id is read once here, and GameData.currentPlayer must already be set when this
        // screen opens, or this line throws.
        userId = GameData.currentPlayer.getId();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerChats);
        // setHasFixedSize tells RecyclerView that changes to its content do not change its own
        // size, so it can skip measuring itself again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context));
        // The adapter gets the feed's list object itself, so new entries become visible only when
        // notifyDataSetChanged runs in the listener.
        adapter = new ChatAdapter(context, SocialFeed.getMessages());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(context, R.drawable.vertical_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The list opens at the newest message; with 10 messages it scrolls to index 9.
        recyclerView.scrollToPosition(SocialFeed.getMessages().size() - 1);

        addChatButton = (ImageView) findViewById(R.id.btnAddChat);
        messageInput = (EditText) findViewById(R.id.editMessage);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // The hint is cleared the first time the field gains focus and is not restored
                    // when focus leaves.
                    messageInput.setHint("");
                }
            }
        });
        // Validation order: empty text alerts and stops, text over 500 characters (after trimming)
        // alerts and stops, and being offline stops after isOnline's own alert.
        addChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = true;
                String message = messageInput.getText().toString().trim();
                // validate
                if (message.isEmpty()) {
                    AppUtils.showAlert(context, "متن را وارد کنید");
                    isValid = false;
                }
                // For empty text this check is false (length 0), so the empty case falls through
                // to the isValid return below.
                if (message.length() > 500) {
                    AppUtils.showAlert(context, "متن می تواند حداکثر 500 کاراکتر باشد");
                    return;
                }
                if (!isValid)
                    return;
                if (!AppUtils.isOnline(context))
                    return;

                // do *async* sending
                addChatButton.setEnabled(false);
                new SendMessageTask().execute(message);
            }
        });

        ViewGroup mainView = (ViewGroup) findViewById(R.id.relativeLayout);
        setupLayout(mainView);

        messageListener = new SocialFeed.MessageListener() {
            @Override
            public void onMessage(final ChatMessage chat) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is refreshed because the adapter shares the feed's list.
                        // runOnUiThread moves this view work onto the UI thread, whichever thread
                        // the feed calls onMessage on.
                        adapter.notifyDataSetChanged();
                        // The view scrolls to the newest entry only when there is more than one
                        // message.
                        if (SocialFeed.getMessages().size() > 1) {
                            recyclerView.scrollToPosition(SocialFeed.getMessages().size() - 1);
                        }
                    }
                });
            }
        };
        SocialFeed.addListener(messageListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the feed from calling into this activity's adapter and views
        // after it is destroyed.
        SocialFeed.removeListener(messageListener);
    }

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    private class SendMessageTask extends AsyncTask<String, String, ChatMessage> {
        @Override
        protected ChatMessage doInBackground(String... args) {
            String message = args[0];
            ChatMessage modelMessage = null;
            JSONObject data = new JSONObject();

            try {
                // The payload holds the user id, photo id, username and trimmed text. A
                // JSONException is only printed, so the payload is still sent with whatever fields
                // were added before it.
                data.put("user_id", userId);
                data.put("user_image_id", GameData.currentPlayer.getPhotoId());
                data.put("user_name", GameData.currentPlayer.getUsername());
                data.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Send chat to server
            boolean chatSent = SocialFeed.getSocket().send(data.toString());
            // The returned ChatMessage serves only as a non-null success marker; none of its
            // fields are set, and the message list is not changed here.
            if(chatSent) {
                modelMessage = new ChatMessage();
            }

            return modelMessage;
        }

        @Override
        protected void onPostExecute(ChatMessage message) {
            if (message != null) {
                // Clear input
                messageInput.setText("");
            } else {
                AppUtils.showAlert(context, "اشکالی در ارسال پیش آمد!");
            }
            // The button is re-enabled on both outcomes; after a failed send the text stays in the
            // box so it can be sent again.
            addChatButton.setEnabled(true);
        }
    }
}
