/*
 * Shows a game's info page and its chat as two swipeable tabs, picking the league or two-player
 * info fragment from the current game or the launching intent. The chat tab uses a custom view
 * whose title color and unread-count badge are held in static fields, so other code can update
 * them through the static setters. Selecting the chat page makes its title active and clears the
 * badge. onBackPressed nulls these static views, and after that setChatCount does nothing.
 */
package ir.weldetor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GameInfoActivity extends BaseFragmentActivity {
    android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    boolean isLeague;
    /**
     * Static so setChatCount and setChatTitleActive can reach the chat tab without an activity
     * instance; they are set in setupViewPager and nulled in onBackPressed.
     */
    static TextView chatCountView;
    static LinearLayout chatTabView;
    static RelativeLayout chatCountLayout;
    static TextView chatTitleView;
    static TabLayout tabLayout;

    /**
     * White marks the chat title as active, and the muted green as inactive.
     */
    public static void setChatTitleActive(boolean isActive) {
        chatTitleView.setTextColor(Color.parseColor(isActive ? "#ffffff" : "#889981"));
    }

    /**
     * Does nothing once the views are nulled. A positive count shows the badge with that number,
     * zero hides it, and a negative count leaves it as it was; for example, 3 shows "3", then 0
     * hides it.
     */
    public static void setChatCount(int count) {
        if (chatCountLayout == null) return;
        if (count > 0) {
            chatCountView.setText(String.valueOf(count));
            chatCountLayout.setVisibility(View.VISIBLE);
        } else if (count == 0) {
            chatCountLayout.setVisibility(View.GONE);
        }
    }

    private void setupViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        pagerAdapter = new TabAdapter(getSupportFragmentManager(), isLeague);
        viewPager.setAdapter(pagerAdapter);

        // flip the first tab's title vertically
        LinearLayout tabs = (LinearLayout) tabLayout.getChildAt(0);
        // The tab views exist only after the adapter is set, so these lookups must come after
        // setAdapter. Child 0 of tabLayout is the tab strip, and child 1 of each tab view is its
        // title text view, which is flipped with a scaleY of -1.
        LinearLayout tabView = (LinearLayout) tabs.getChildAt(0);
        TextView titleView = (TextView) tabView.getChildAt(1);
        titleView.setScaleY(-1);

        // flip the second tab's title vertically
        tabs = (LinearLayout) tabLayout.getChildAt(0);
        tabView = (LinearLayout) tabs.getChildAt(1);
        titleView = (TextView) tabView.getChildAt(1);
        titleView.setScaleY(-1);

        chatTabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_chat, null);
        chatTitleView = (TextView) chatTabView.findViewById(R.id.txtChatTitle);
        chatCountLayout = (RelativeLayout) chatTabView.findViewById(R.id.relativeChatCount);
        chatCountView = (TextView) chatTabView.findViewById(R.id.txtChatCount);
        // The custom view replaces the standard view of tab 1, so the chat title and badge come
        // from view_tab_chat.
        tabLayout.getTabAt(1).setCustomView(chatTabView);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Opening the chat page counts as reading it, so its badge is cleared at once.
                if (position == 0) GameInfoActivity.setChatTitleActive(false);
                else if (position == 1) {
                    GameInfoActivity.setChatTitleActive(true);
                    GameInfoActivity.setChatCount(0);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Nulling tabLayout and the chat views makes later setChatCount calls return early.
        tabLayout = null;
        chatCountView = null;
        chatTabView = null;
        chatCountLayout = null;
        chatTitleView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameinfo);

        // determine if this game is league or not
        isLeague = GameData.currentGameInfo != null ?
                GameData.currentGameInfo.isLeague() : getIntent().getBooleanExtra("isLeague", false);

        // setupViewPager reads isLeague, so isLeague must be set first. It comes from
        // GameData.currentGameInfo when that is set, otherwise from the intent's isLeague extra,
        // which defaults to false.
        setupViewPager();
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
    }

    public static class TabAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * There are always two pages, info and chat, to match the two titles in getPageTitle.
         */
        private static int pageCount = 2;
        boolean isLeague;
        Fragment currentFragment;

        public TabAdapter(FragmentManager fm, boolean isLeague) {
            super(fm);
            this.isLeague = isLeague;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * A new fragment is built on each call, and positions other than 0 and 1 return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    // League games have their own page; all others are two-player games.
                    if (isLeague)
                        fragment = new LeagueGameInfoFragment();
                    else
                        fragment = new TwoPlayerGameInfoFragment();
                    break;
                case 1:
                    fragment = new ChatFragment();
                    break;
                default:
                    return null;
            }

            // Keeps whichever fragment was built most recently, which is not necessarily the
            // visible one.
            currentFragment = fragment;

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "بازی";
                case 1:
                    return "گفتگو";
                default:
                    return null;
            }
        }
    }
}
