/*
 * Shows the current game's chat in a RecyclerView and lets the player post messages. A polling
 * thread started in onResume and stopped in onPause runs LoadMessagesTask with the highest id seen
 * so far. The task fetches and sorts messages, advances lastMessageId, then on the main thread
 * appends them and updates the chat count in GameInfoActivity. Sending goes through
 * SendMessageTask and sendMessage, which add the new message at once and remember its id so that
 * polling does not list it twice. loadingInProgress stops the polling loop from starting a load
 * while one is pending.
 */
package ir.weldetor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import ir.weldetor.adapters.MessageAdapter;
import ir.weldetor.objects.ChatMessage;
import ir.weldetor.objects.GameInfoGeneralInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat for GameData.currentGameInfo. While visible, it polls for messages every chatPollSeconds
 * seconds.
 */
public class ChatFragment extends BaseFragment {
	/**
	 * Copied from GameData in onCreateView; both stay 0 when there is no current game.
	 */
	private int gameId, userId;
	List<ChatMessage> messages;
	MessageAdapter chatAdapter;
	RecyclerView chatRecycler;
	View rootView;
	ImageView addChatButton;
	EditText messageInput;
	Thread pollingThread;
	boolean stopped = false;
	/**
	 * Highest id among loaded messages, sent as max_id on every fetch; it starts at 0 and only
	 * grows.
	 */
	int lastMessageId = 0;
	boolean firstLoad = true;
	boolean loadingInProgress = false;
	/**
	 * Ids of messages posted here; onPostExecute drops polled messages with these ids because
	 * SendMessageTask already listed them.
	 */
	List<Integer> sentIds = new ArrayList<>();
	/**
	 * Player id to username map, built lazily on the first successful fetch from currentGameInfo's
	 * general info and reused after that.
	 */
	SparseArray playerNamesById;

	private List<ChatMessage> fetchMessages(int maxId) throws IOException {
		try {
			JSONObject chatJson = new JSONObject();
			chatJson.put("game_id", gameId);
			chatJson.put("max_id", maxId);
			JSONObject rootJson = new JSONObject();
			rootJson.put("chat_info", chatJson);
			String chatResult = ApiClient.postWithToken("chat/getmessages/", rootJson.toString());
			JSONObject rootRes = new JSONObject(chatResult);
			String mainResult = rootRes.getString("main_result");
			// A result other than "ok" in any letter case returns null, which the load task treats
			// as nothing new; JSON or network exceptions return an empty list instead.
			if (!mainResult.toLowerCase().contentEquals("ok")) {
				return null;
			}
			JSONArray messagesJson = rootRes.getJSONArray("main_message");
			List<ChatMessage> messages = new ArrayList<>();
			if(playerNamesById==null) {
				playerNamesById=new SparseArray();
				for(GameInfoGeneralInfo g:GameData.currentGameInfo.getGeneralInfo())
				{
					playerNamesById.put(g.getPlayerId(),g.getUsername());
				}
			}
			for (int i = 0; i < messagesJson.length(); i++) {
				messages.add(ChatMessage.fromJson(messagesJson.getJSONObject(i),playerNamesById));
			}
			return messages;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Returns the sent message, or null when the server result is not "ok" or on any error.
	 */
	public ChatMessage sendMessage(String msg) throws IOException {
		// Sends {"chat_info":{"game_id","message"}}; on "ok" only the id comes from main_message,
		// while the time, player id and name are filled in locally.
		try {
			JSONObject chatJson = new JSONObject();
			chatJson.put("game_id", gameId);
			chatJson.put("message", msg);
			JSONObject rootJson = new JSONObject();
			rootJson.put("chat_info", chatJson);
			String chatResult = ApiClient.postWithToken("chat/add/", rootJson.toString());
			JSONObject rootRes = new JSONObject(chatResult);
			String mainResult = rootRes.getString("main_result");
			if (!mainResult.toLowerCase().contentEquals("ok")) {
				return null;
			}
			int id = rootRes.getInt("main_message");
			ChatMessage sentMessage = new ChatMessage();
			sentMessage.setId(id);
			sentMessage.setDateTime(new Date());
			sentMessage.setMessage(msg);
			sentMessage.setPlayerId(userId);
			sentMessage.setPlayerName(GameData.currentPlayer.getUsername());
			return sentMessage;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * For an upcoming game, checks every 100 ms until LeagueGameInfoFragment.isGameStarted is set or polling
	 * is stopped. After that, it starts one LoadMessagesTask per cycle and sleeps chatPollSeconds *
	 * 1000 ms between cycles; for example, 5 gives 5000 ms.
	 */
	private void startPolling() {
		pollingThread = new Thread() {
			@Override
			public void run() {
				// without a game the view was left bare, and there is nothing to poll
				if (chatAdapter == null)
					return;
				// wait until the game has started before polling
				if (GameData.currentGameInfo.isUpcoming()) {
					// The loop checks stopped every 100 ms, so onPause ends the wait within about
					// that time, and an interrupt returns at once.
					while (!stopped && !LeagueGameInfoFragment.isGameStarted) {
						try { Thread.sleep(100); } catch (InterruptedException e) { return; }
					}
				}
				while (!stopped && !isInterrupted()) {
					// Skips a cycle while the previous load is unfinished, so slow responses do
					// not pile up tasks.
					if (!loadingInProgress) {
						loadingInProgress = true;
						new LoadMessagesTask().execute(lastMessageId);
					}
					try { Thread.sleep(GameData.chatPollSeconds * 1000); } catch (InterruptedException e) { break; }
				}
			}
		};
		pollingThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		stopped = false;
		startPolling();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopped = true;
		// The interrupt wakes the sleeping thread; with stopped set, both loops exit.
		pollingThread.interrupt();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_chat, container, false);

		// Without a current game the bare layout is returned; chatAdapter stays null, so the
		// polling thread exits at once.
		if (GameData.currentGameInfo == null) {
			return rootView;
		}
		gameId = GameData.currentGameInfo.getGameId();
		userId = GameData.currentPlayer.getId();
		GameInfoActivity.setChatCount(GameData.currentGameInfo.getNewChatCount());
		messages = new ArrayList<>();
		chatRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerChats);
		chatRecycler.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		chatRecycler.setLayoutManager(layoutManager);
		chatAdapter = new MessageAdapter(context, messages);
		chatRecycler.setAdapter(chatAdapter);
		DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		itemDecorator.setDrawable(ContextCompat.getDrawable(context, R.drawable.vertical_divider));
		chatRecycler.addItemDecoration(itemDecorator);
		addChatButton = (ImageView)rootView.findViewById(R.id.btnAddChat);
		messageInput = (EditText)rootView.findViewById(R.id.editMessage);
		addChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean validated = true;
				String newMessage = messageInput.getText().toString().trim();
				// Because the text is trimmed, input made only of spaces also counts as empty.
				if (newMessage.isEmpty()) {
					validated = false;
					AppUtils.showAlert(context, "متن را وارد کنید");
				}
				if (!validated)
					return;
				if (!AppUtils.isOnline(context)) {
					return;
				}
				// The button stays disabled until SendMessageTask.onPostExecute re-enables it,
				// which blocks double sends.
				addChatButton.setEnabled(false);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				new SendMessageTask().execute(newMessage);
			}
		});
		setupLayout((ViewGroup)rootView.findViewById(R.id.relativeLayout));

		return rootView;
	}

	private class LoadMessagesTask extends AsyncTask<Integer, Void, List<ChatMessage>> {

		@Override
		protected List<ChatMessage> doInBackground(Integer... params) {
			try {
				List<ChatMessage> chatMessages = fetchMessages(params[0]);
				if (chatMessages != null) {
					// Sorts by ChatMessage's natural order, then raises lastMessageId; for
					// example, ids 7, 9, 8 with lastMessageId 5 leave it at 9.
					Collections.sort(chatMessages);
					for (int j = 0; j < chatMessages.size(); j++) {
						// keep track of the newest message id
						int id = chatMessages.get(j).getId();
						if (id > lastMessageId) {
							lastMessageId = id;
						}
					}
				}
				return chatMessages;
			}
			catch (IOException exc) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<ChatMessage> messages) {
			// Cleared first so the next poll can start even when this result is null; the filter
			// loop walks backwards so removals do not shift unvisited indexes, and it starts at -1
			// for a null list.
			loadingInProgress = false;
			// the player's own messages are listed since their send
			for (int i = messages == null ? -1 : messages.size() - 1; i >= 0; i--)
				if (sentIds.contains(messages.get(i).getId()))
					messages.remove(i);
			if (messages != null && messages.size() > 0) {
				// The first non-empty load leaves the count set from getNewChatCount at view
				// creation. Later loads pass only the number of new messages.
				if (firstLoad) {
					firstLoad = false;
				} else {
					GameInfoActivity.setChatCount(messages.size());
				}
				// The parameter shadows the field, so the qualified name is needed to append to
				// the list backing the adapter.
				ChatFragment.this.messages.addAll(messages);
				chatAdapter.notifyDataSetChanged();
				chatRecycler.scrollToPosition(ChatFragment.this.messages.size() - 1);
			}
		}

	}

	private class SendMessageTask extends AsyncTask<String, Void, ChatMessage> {

		@Override
		protected ChatMessage doInBackground(String... params) {

			try {
				return sendMessage(params[0]);
			}
			catch (IOException exc) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(ChatMessage message) {
			if (message != null) {
				messageInput.setText("");
				messages.add(message);
				// Recording the id makes later polls drop this message when the server returns it.
				sentIds.add(message.getId());
				chatAdapter.notifyDataSetChanged();
				chatRecycler.scrollToPosition(ChatFragment.this.messages.size() - 1);
			} else {
				AppUtils.showAlert(context, "اشکالی در ارسال پیش آمد!");
			}
			addChatButton.setEnabled(true);
			loadingInProgress = false;
		}
	}
}
