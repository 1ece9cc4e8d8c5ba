/*
 * Hosts two tabs backed by a ViewPager, for question review and question design, each a fragment
 * created by QuestionsPagerAdapter. setupTabs links the tab strip to the pager, flips each tab
 * title vertically and opens on the second tab. Activity results are forwarded to every fragment
 * the support fragment manager holds.
 */
package ir.weldetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QuestionsActivity extends BaseFragmentActivity {
    public static class QuestionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Static, so every adapter shows the same two pages; getPageTitle and getItem handle only
         * positions 0 and 1.
         */
        private static int pageCount = 2;
        /**
         * Holds the last fragment returned by getItem. FragmentPagerAdapter calls getItem only
         * when it has no fragment for that position yet, so this need not be the page on screen.
         */
        Fragment currentFragment;

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "بررسی سوال";
                case 1:
                    return "طراحی سوال";
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    currentFragment = new CheckQuestionMenuFragment();
                    break;
                case 1:
                    currentFragment = new MyQuestionsFragment();
                    break;
                default:
                    return null;
            }
            return currentFragment;
        }
    }


    private void setupTabs() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        FragmentPagerAdapter adapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Walks the TabLayout's own view tree: child 0 is the tab strip, and each tab view holds
        // its TextView at index 1. A different internal tree breaks these casts.
        TextView txt1 = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1);
        txt1.setScaleY(-1);
        TextView txt2 = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(1)).getChildAt(1);
        txt2.setScaleY(-1);

        // Selecting tab 1 makes the question-design page show first.
        tabLayout.getTabAt(1).select();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does not call super. Every fragment held by the manager receives every result, so each
        // fragment must check the request code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_terms);

        setupTabs();

        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
    }
}
