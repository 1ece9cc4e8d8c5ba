/*
 * Shows the player's friends, incoming requests and outgoing requests in three tabbed lists, and
 * sends a new friend request by username. onCreate binds one adapter to each list and starts
 * LoadFriendsTask, which fetches all rows through getFriends on a background thread and sorts them
 * into the lists; onFriendsLoaded then fills missing photos and updates each list's visibility and
 * count badge. Adding a friend chains two tasks: LookupUserTask resolves the username with
 * getPlayerId and rejects duplicates, then AddFriendTask calls addFriend and puts the new request
 * at the top of the outgoing list. allFriends and friendsAdapter are static, so they outlive the
 * activity until onDestroy nulls them.
 */
package ir.weldetor;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.weldetor.adapters.FriendAdapter;
import ir.weldetor.objects.Friend;

public class FriendsActivity extends BaseActivity {
    /**
     * Disabled by the click handler when a lookup starts, and enabled again either when a lookup
     * check fails or when AddFriendTask finishes, so only one lookup-and-add chain runs at a time.
     */
    ImageButton addFriendButton;
    EditText usernameEditText;

    FriendAdapter outgoingAdapter;
    FriendAdapter incomingAdapter;

    /**
     * Public and static so code outside this screen can refresh the friends list; it is null after
     * onDestroy, which is why onFriendsLoaded checks it before notifying.
     */
    public static FriendAdapter friendsAdapter;

    /**
     * These exact list instances are handed to the adapters in onCreate, so they are always
     * emptied and refilled in place, never replaced.
     */
    List<Friend> incomingRequests;
    List<Friend> outgoingRequests;
    /**
     * Holds accepted friends only; pending requests go to the two lists above.
     */
    public static List<Friend> allFriends;

    /**
     * Posts to the friend-add endpoint and returns the Friend parsed from main_message when
     * main_result is "ok" in any letter case. It returns null on any other result, and also when
     * an exception is thrown while posting or parsing, because such exceptions are caught and
     * printed here.
     */
    public static Friend addFriend(int friendPlayerId) throws IOException {
        final String REQUEST_METHOD = "player/friend/add/" + friendPlayerId;

        try {
            String stringResult = ApiClient.postWithToken(REQUEST_METHOD, null);

            JSONObject jsonResult = new JSONObject(stringResult);

            if (!jsonResult.getString("main_result").toLowerCase().contentEquals("ok")) {
                return null;
            }

            // The profile lookup is a second request. If it fails after the server accepted the
            // add, the request is still returned, with no push id.
            Friend friend = Friend.fromJson(jsonResult.getJSONObject("main_message"));

            // add friend's info
            try {
                friend.setPusheId(ApiClient.getPlayerProfile(friendPlayerId).getPusheId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return friend;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs only after LookupUserTask's checks pass; its single argument is the resolved player id.
     */
    private class AddFriendTask extends AsyncTask<Integer, Void, Friend> {
        protected Friend sendRequest(Integer... params) {
            try {
                // The request is added to the list in onPostExecute, on the UI thread, where the
                // adapter is notified.
                return FriendsActivity.addFriend(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        protected void onRequestSent(Friend request) {
            if (request != null) {
                // Index 0 puts the newest request at the top; showCounts then redraws the lists
                // and badges from memory without reloading from the server.
                outgoingRequests.add(0, request);
                showCounts();

                usernameEditText.setText("");

                AppUtils.showBlueAlert(context, "درخواست دوستی ارسال شد.");
                // The push goes to the id copied from the friend's profile in addFriend.
                PushNotifier.sendFriendRequest(context, request.getPusheId());
            } else {
                AppUtils.showAlert(context, "اشکالی در ارسال درخواست دوستی پیش آمد!");
            }

            // Runs on both outcomes, ending the busy state that the add button's click handler
            // started.
            addFriendButton.setEnabled(true);
            hideProgress();
        }

        @Override
        protected Friend doInBackground(Integer... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Friend result) {
            onRequestSent(result);
        }
    }

    /**
     * Resolves a username to a player id and returns one of three results: null when the request
     * fails or main_result is not "ok", -1 when the server finds no player, otherwise the id field
     * of the first element of main_message.
     */
    public static Integer getPlayerId(String username) throws IOException {
        final String REQUEST_METHOD = "player/getplayerid/" + username;

        try {
            String stringResult = ApiClient.postWithToken(REQUEST_METHOD, null);

            JSONObject jsonResult = new JSONObject(stringResult);

            if (!jsonResult.getString("main_result").toLowerCase().contentEquals("ok")) {
                // error
                return null;
            }

            // getString returns the field as text, so this also matches a main_message value that
            // is JSON null; an array value goes on to the next step.
            if (jsonResult.getString("main_message").equalsIgnoreCase("null")) {
                // player not found
                return -1;
            }

            JSONArray jsonArray = jsonResult.getJSONArray("main_message");
            // If several players match, only the first element's id is used.
            return jsonArray.getJSONObject(0).getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * First step of the add flow: looks up the typed username off the UI thread, then validates
     * the result on the UI thread.
     */
    private class LookupUserTask extends AsyncTask<String, Void, Integer> {
        protected Integer lookupPlayerId(String... params) {
            try {
                return FriendsActivity.getPlayerId(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Checks run in a fixed order, and the first failure picks the message: lookup failed or
         * no player found, the id is the current player's own, already a friend, request already
         * sent, request already received. For example, a result of -1 stops at the first check,
         * and the lists are never scanned.
         */
        protected void onPlayerFound(Integer playerId) {
            String errorMessage = "";
            boolean check = true;

            // A null result from a failed request and a -1 from an unknown user both end here with
            // the same not-found alert.
            if (playerId != null && playerId >= 0) {
                if (playerId != GameData.currentPlayer.getId()) {
                    // An accepted friendship may list the current player on either side, so both
                    // ids are compared.
                    for (Friend friend : allFriends) {
                        if (friend.getFriendId() == playerId || friend.getPlayerId() == playerId) {
                            check = false;
                            errorMessage = "قبلا\u0652 دوست شده اید!";
                            break;
                        }
                    }

                    if (check) {
                        // Outgoing rows were sorted by the current player being getPlayerId, so
                        // the other player is getFriendId; incoming rows are the reverse, which is
                        // why the next loop compares getPlayerId.
                        for (Friend request : outgoingRequests) {
                            if (request.getFriendId() == playerId) {
                                check = false;
                                errorMessage = "قبلا\u0652 درخواست ارسال شده!";
                                break;
                            }
                        }
                    }

                    if (check) {
                        for (Friend request : incomingRequests) {
                            if (request.getPlayerId() == playerId) {
                                check = false;
                                errorMessage = "قبلا\u0652 برای شما درخواست دوستی از این کاربر ارسال شده است!";
                                break;
                            }
                        }
                    }
                } else {
                    check = false;
                    errorMessage = "نمی توانید با خودتان دوست شوید!";
                }
            } else {
                check = false;
                errorMessage = "کاربری پیدا نشد!";
            }

            // On failure the progress and button are restored here, because no AddFriendTask will
            // run; on success both stay busy until AddFriendTask finishes.
            if (!check) {
                hideProgress();
                addFriendButton.setEnabled(true);
                AppUtils.showAlert(context, errorMessage);
            } else {
                new AddFriendTask().execute(playerId);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return lookupPlayerId(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPlayerFound(result);
        }
    }

    /**
     * Returns every friendship row, accepted or pending, as parsed Friend objects. It returns null
     * when main_result is not "ok" and an empty list when an exception is caught, and loadFriends
     * accepts both.
     */
    public static List<Friend> getFriends() throws IOException {
        final String REQUEST_METHOD = "player/friend/getfriends/";

        try {
            String stringResult = ApiClient.postWithToken(REQUEST_METHOD, null);

            JSONObject jsonResult = new JSONObject(stringResult);

            if (!jsonResult.getString("main_result").toLowerCase().contentEquals("ok")) {
                // error
                return null;
            }

            JSONArray jsonArray = jsonResult.getJSONArray("main_message");
            List<Friend> result = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(Friend.fromJson(jsonArray.getJSONObject(i)));
            }

            // Gathers each photo id that is positive and not yet loaded, without repeats, for one
            // batch download; for example, rows with photo ids 5, 5, 0 and 7 give [5, 7].
            List<Integer> photoIds = new ArrayList<>();
            for (Friend friend : result) {
                if (friend.getPhotoId() > 0
                        && friend.getPhotoBitmap() == null
                        && !photoIds.contains(friend.getPhotoId()))
                    photoIds.add(friend.getPhotoId());
            }
            if (photoIds.size() > 0) {
                TwoPlayerGameInfoFragment.downloadImages(photoIds, true);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Loads all rows in the background, then redraws all three lists on the UI thread; showCounts
     * also reuses its UI step without the network call.
     */
    private class LoadFriendsTask extends AsyncTask<String, Void, List<Friend>> {
        protected List<Friend> loadFriends(String... params) {
            try {
                List<Friend> friends = FriendsActivity.getFriends();
                // The lists are cleared in place, so the adapters bound in onCreate keep showing
                // the same objects.
                incomingRequests.clear();
                outgoingRequests.clear();

                // allFriends is recreated here if onDestroy has already set it to null.
                if (allFriends == null)
                    allFriends = new ArrayList<>();
                allFriends.clear();

                if (friends != null)
                    for (Friend friend: friends)
                        if (friend.isActivated()) {
                            allFriends.add(friend);
                        } else {
                            if (friend.getPlayerId() == GameData.currentPlayer.getId())
                                outgoingRequests.add(friend);
                            else if (friend.getFriendId() == GameData.currentPlayer.getId())
                                incomingRequests.add(friend);
                        }

                // The returned list is not read by onFriendsLoaded, which works only from the
                // three fields.
                return friends;
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Ignores its argument and works from the three list fields, so showCounts can call it
         * with null. A photo is loaded for each row whose photo id is positive and whose bitmap is
         * still missing.
         */
        protected void onFriendsLoaded(List<Friend> friends) {
            for (Friend friend : allFriends)
                if (friend.getPhotoId() > 0 && friend.getPhotoBitmap() == null)
                    friend.setPhotoBitmap(ProfileImages.loadProfileImage(friend.getPhotoId(), true));
            for (Friend friend : outgoingRequests)
                if (friend.getPhotoId() > 0 && friend.getPhotoBitmap() == null)
                    friend.setPhotoBitmap(ProfileImages.loadProfileImage(friend.getPhotoId(), true));
            for (Friend friend : incomingRequests)
                if (friend.getPhotoId() > 0 && friend.getPhotoBitmap() == null)
                    friend.setPhotoBitmap(ProfileImages.loadProfileImage(friend.getPhotoId(), true));

            // friendsAdapter is static and set to null in onDestroy, so only it needs the null
            // check.
            incomingAdapter.notifyDataSetChanged();
            outgoingAdapter.notifyDataSetChanged();
            if (friendsAdapter != null) friendsAdapter.notifyDataSetChanged();

            // show/hide "no friends" text
            if (allFriends.size() == 0) {
                findViewById(R.id.txtNoFriends).setVisibility(View.VISIBLE);
                findViewById(R.id.recyclerFriends).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtNoFriends).setVisibility(View.GONE);
                findViewById(R.id.recyclerFriends).setVisibility(View.VISIBLE);
            }
            if (incomingRequests.size() == 0) {
                findViewById(R.id.txtNoFriendsIncoming).setVisibility(View.VISIBLE);
                findViewById(R.id.recyclerIncomingRequests).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtNoFriendsIncoming).setVisibility(View.GONE);
                findViewById(R.id.recyclerIncomingRequests).setVisibility(View.VISIBLE);
            }
            if (outgoingRequests.size() == 0) {
                findViewById(R.id.txtNoFriendsOutgoing).setVisibility(View.VISIBLE);
                findViewById(R.id.recyclerOutgoingRequests).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtNoFriendsOutgoing).setVisibility(View.GONE);
                findViewById(R.id.recyclerOutgoingRequests).setVisibility(View.VISIBLE);
            }

            // A count badge is shown only for a non-empty list; INVISIBLE rather than GONE keeps
            // its space in the layout.
            TextView count = (TextView) findViewById(R.id.txtFriendsCount);
            if (allFriends.size() > 0) {
                count.setText(String.valueOf(allFriends.size()));
                count.setVisibility(View.VISIBLE);
            } else {
                count.setVisibility(View.INVISIBLE);
            }
            count = (TextView) findViewById(R.id.txtFriendsIncomingCount);
            if (incomingRequests.size() > 0) {
                count.setText(String.valueOf(incomingRequests.size()));
                count.setVisibility(View.VISIBLE);
            } else {
                count.setVisibility(View.INVISIBLE);
            }
            count = (TextView) findViewById(R.id.txtFriendsOutgoingCount);
            if (outgoingRequests.size() > 0) {
                count.setText(String.valueOf(outgoingRequests.size()));
                count.setVisibility(View.VISIBLE);
            } else {
                count.setVisibility(View.INVISIBLE);
            }

            // Closes the progress shown before the load, or before an add whose AddFriendTask
            // calls showCounts.
            hideProgress();
        }

        @Override
        protected List<Friend> doInBackground(String... params) {
            return loadFriends(params);
        }

        @Override
        protected void onPostExecute(List<Friend> result) {
            onFriendsLoaded(result);
        }
    }

    /**
     * Sets each of the three tab buttons to 28% of screenWidth, truncated to an int; on a
     * 1080-pixel-wide screen each tab is 302 pixels wide.
     */
    private void setupTabs() {
        int width = (int)(screenWidth * 0.28F);

        // friends tab
        final ImageButton tabFriends = (ImageButton) findViewById(R.id.btnFriends);
        tabFriends.getLayoutParams().width = width;

        // incoming requests tab
        final ImageButton tabIncoming = (ImageButton) findViewById(R.id.btnFriendsIncoming);
        tabIncoming.getLayoutParams().width = width;

        // outgoing requests tab
        final ImageButton tabOutgoing = (ImageButton) findViewById(R.id.btnFriendsOutgoing);
        tabOutgoing.getLayoutParams().width = width;

        // Each tab listener shows its own panel, hides the other two, and swaps in the active
        // image for itself and the disabled image for the other tabs.
        tabFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linearFriends).setVisibility(View.VISIBLE);
                findViewById(R.id.linearFriendsIncoming).setVisibility(View.GONE);
                findViewById(R.id.linearFriendsOutgoing).setVisibility(View.GONE);
                tabFriends.setImageResource(R.drawable.btn_tab_friends);
                tabIncoming.setImageResource(R.drawable.btn_tab_friends_incoming_disabled);
                tabOutgoing.setImageResource(R.drawable.btn_tab_friends_outgoing_disabled);
            }
        });
        tabIncoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linearFriends).setVisibility(View.GONE);
                findViewById(R.id.linearFriendsIncoming).setVisibility(View.VISIBLE);
                findViewById(R.id.linearFriendsOutgoing).setVisibility(View.GONE);
                tabFriends.setImageResource(R.drawable.btn_tab_friends_disabled);
                tabIncoming.setImageResource(R.drawable.btn_tab_friends_incoming);
                tabOutgoing.setImageResource(R.drawable.btn_tab_friends_outgoing_disabled);
            }
        });
        tabOutgoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linearFriends).setVisibility(View.GONE);
                findViewById(R.id.linearFriendsIncoming).setVisibility(View.GONE);
                findViewById(R.id.linearFriendsOutgoing).setVisibility(View.VISIBLE);
                tabFriends.setImageResource(R.drawable.btn_tab_friends_disabled);
                tabIncoming.setImageResource(R.drawable.btn_tab_friends_incoming_disabled);
                tabOutgoing.setImageResource(R.drawable.btn_tab_friends_outgoing);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        setupTabs();

        // The lists must exist before the adapters are built, since each adapter is handed its
        // list here and keeps showing that same instance.
        incomingRequests = new ArrayList<>();
        outgoingRequests = new ArrayList<>();
        allFriends = new ArrayList<>();

        // initialize incoming requests recycler-view
        final RecyclerView incomingRecyclerView = (RecyclerView) findViewById(R.id.recyclerIncomingRequests);
        incomingRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager incomingLayoutManager = new LinearLayoutManager(context);
        incomingLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        incomingRecyclerView.setLayoutManager(incomingLayoutManager);
        incomingAdapter = new FriendAdapter(context, incomingRequests, false);
        incomingRecyclerView.setAdapter(incomingAdapter);

        // initialize outgoing requests recycler-view
        final RecyclerView outgoingRecyclerView = (RecyclerView) findViewById(R.id.recyclerOutgoingRequests);
        outgoingRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager outgoingLayoutManager = new LinearLayoutManager(context);
        outgoingLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        outgoingRecyclerView.setLayoutManager(outgoingLayoutManager);
        outgoingAdapter = new FriendAdapter(context, outgoingRequests, false);
        outgoingRecyclerView.setAdapter(outgoingAdapter);

        // initialize friends recycler-view
        final RecyclerView recyclerFriends = (RecyclerView) findViewById(R.id.recyclerFriends);
        recyclerFriends.setHasFixedSize(true);
        final LinearLayoutManager layoutManagerFriends = new LinearLayoutManager(context);
        layoutManagerFriends.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerFriends.setLayoutManager(layoutManagerFriends);
        friendsAdapter = new FriendAdapter(context, allFriends, false);
        recyclerFriends.setAdapter(friendsAdapter);

        // recyclers' divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // One decoration instance is shared by all three recyclers.
        Drawable verticalDivider = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
        dividerItemDecoration.setDrawable(verticalDivider);
        incomingRecyclerView.addItemDecoration(dividerItemDecoration);
        outgoingRecyclerView.addItemDecoration(dividerItemDecoration);
        recyclerFriends.addItemDecoration(dividerItemDecoration);

        // load friends
        showProgress();
        // The load starts before the add button is wired up, so the duplicate checks in
        // LookupUserTask see the loaded lists unless a lookup finishes first.
        new LoadFriendsTask().execute();

        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        // add friend button
        usernameEditText = (EditText) findViewById(R.id.editUsername);
        addFriendButton = (ImageButton) findViewById(R.id.btnAddFriend);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = usernameEditText.getText().toString();

                boolean check = true;
                // The typed text is sent as-is, so the only check here is that it is not empty.
                if (username.isEmpty()) {
                    check = false;
                    AppUtils.showAlert(context, "نام کاربری یا ایمیل را وارد کنید");
                }

                if (!check) return;

                // When offline, the click returns here with the button still enabled.
                if (!AppUtils.isOnline(context)) return;

                // Disabled here and enabled again in onPlayerFound or onRequestSent, whichever
                // ends the chain.
                addFriendButton.setEnabled(false);

                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                showProgress();
                new LookupUserTask().execute(username);
            }
        });
    }

    /**
     * Shows the lists again with their empty texts and badges after a row was added, accepted or
     * removed; nothing once this screen is gone.
     */
    public void showCounts() {
        // Runs the UI half of LoadFriendsTask directly on the calling thread, with no network
        // request; the null check turns it into a no-op after onDestroy.
        if (allFriends != null)
            new LoadFriendsTask().onFriendsLoaded(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing and nulling the static fields makes showCounts and outside refreshes do nothing
        // once the screen is gone.
        if (allFriends != null) allFriends.clear();
        allFriends = null;
        friendsAdapter = null;
    }
}
