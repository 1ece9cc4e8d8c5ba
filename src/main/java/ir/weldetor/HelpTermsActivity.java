/*
 * Hosts a two-page tab screen with a terms page and a help page. onCreate sets the content view,
 * then setupTabs links a TabLayout to a ViewPager that is backed by HelpTermsPagerAdapter. It then
 * mirrors each tab title vertically and starts on the help page.
 */
package ir.weldetor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpTermsActivity extends BaseFragmentActivity {

    private void setupTabs() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        HelpTermsPagerAdapter pagerAdapter = new HelpTermsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Flip the title text of both tabs vertically
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        // Depends on the tab view's child order: the title TextView sits at index 1 of each tab's
        // LinearLayout. A scaleY of -1 mirrors the text vertically.
        LinearLayout tab = (LinearLayout) linearLayout.getChildAt(0);
        ((TextView) tab.getChildAt(1)).setScaleY(-1);

        linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        tab = (LinearLayout) linearLayout.getChildAt(1);
        ((TextView) tab.getChildAt(1)).setScaleY(-1);

        // Opens on position 1, the help page, instead of the default first tab.
        tabLayout.getTabAt(1).select();
    }

    public static class HelpTermsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Must match the two cases handled in getItem and getPageTitle.
         */
        private static int pageCount = 2;
        Fragment currentFragment;

        public HelpTermsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on each call. currentFragment only keeps the one most recently
            // created.
            switch (position) {
                case 0:
                    currentFragment = new TermsFragment();
                    break;
                case 1:
                    currentFragment = new HelpFragment();
                    break;
                default:
                    return null;
            }
            return currentFragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Title for position 0, the terms page.
                    return "قوانین";
                case 1:
                    return "راهنما";
                default:
                    return null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupTabs, whose findViewById lookups need the inflated layout.
        setContentView(R.layout.activity_help_terms);

        setupTabs();

        ViewGroup rootView = (ViewGroup) findViewById(R.id.relativeLayout);
        setupLayout(rootView);
    }
}
