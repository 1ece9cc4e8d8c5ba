/*
 * Shows the activated friends in a vertical list inside a window sized to 90% by 85% of the
 * screen. onCreate builds the RecyclerView around the friends list, gives that list to
 * FriendAdapter, shows progress and starts LoadFriendsTask. The task filters
 * FriendsActivity.getFriends() on a worker thread. Its UI-thread callback replaces the list
 * contents, loads missing photos, notifies the adapter, switches between the list and the
 * no-friends text, and hides progress.
 */
package ir.weldetor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ir.weldetor.adapters.FriendAdapter;
import ir.weldetor.objects.Friend;

public class SelectFriendActivity extends BaseActivity {

    /**
     * This list object goes to FriendAdapter's constructor and is afterwards only changed in
     * place, never reassigned, before notifyDataSetChanged.
     */
    List<Friend> friends;
    FriendAdapter friendsAdapter;

    private void setupViews()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectfriend);

        setupViews();

        friends = new ArrayList<Friend>();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerFriends);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        friendsAdapter = new FriendAdapter(context, friends, true);
        recyclerView.setAdapter(friendsAdapter);

        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.vertical_divider));
        recyclerView.addItemDecoration(itemDecoration);

        showProgress();

        new LoadFriendsTask().execute();

        setupLayout((ViewGroup)findViewById(R.id.relativeLayout));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        // This call sets the final window size. For screenWidth 1080 and screenHeight 1920 the
        // window becomes 972 by 1632.
        getWindow().setLayout(((int)(screenWidth * 0.9)), ((int)(screenHeight * 0.85)));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        FriendAdapter.busy = false;
    }

    private class LoadFriendsTask extends AsyncTask<String, Void, List<Friend>> {

        protected List<Friend> loadFriends(String... urls) {
            try {
                // Only activated friends are kept for display. They are collected here and put
                // into the adapter's list by onFriendsLoaded on the UI thread.
                List<Friend> allFriends = FriendsActivity.getFriends();

                List<Friend> activated = new ArrayList<Friend>();

                if (allFriends != null) {
                    for(Friend friend : allFriends) {
                        if (friend.isActivated()) activated.add(friend);
                    }
                }

                return activated;
            }
            catch (IOException ex) {
                // On failure null is returned, and onFriendsLoaded keeps whatever the list already
                // held.
                return null;
            }
        }

        protected void onFriendsLoaded(List<Friend> result) {
            if (result != null) {
                friends.clear();
                friends.addAll(result);
            }
            for (Friend friend : friends) {
                // Photos are loaded only for friends with a positive photo id and no bitmap yet,
                // so an image already attached is not fetched again.
                if (friend.getPhotoId() > 0 && friend.getPhotoBitmap() == null) {
                    friend.setPhotoBitmap(ProfileImages.loadProfileImage(friend.getPhotoId(), true));
                }
            }

            friendsAdapter.notifyDataSetChanged();

            // An empty result hides the list and shows the no-friends text; this includes a failed
            // load when the list was already empty.
            if (friends.size() == 0) {
                findViewById(R.id.txtNoFriends).setVisibility(View.VISIBLE);
                findViewById(R.id.recyclerFriends).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.txtNoFriends).setVisibility(View.GONE);
                findViewById(R.id.recyclerFriends).setVisibility(View.VISIBLE);
            }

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
}
