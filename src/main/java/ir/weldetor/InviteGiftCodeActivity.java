/*
 * Shows a three-tab pager whose first two tabs are the same gift-code fragment told apart by an
 * isGiftCode argument, and whose third tab is the invite fragment. setupTabs links the tab bar to
 * the pager before the adapter is set, then mirrors each tab's text vertically and opens on the
 * last tab.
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

public class InviteGiftCodeActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_giftcode);
        setupTabs();
        setupLayout((ViewGroup)findViewById(R.id.relativeLayout));
    }

    private void setupTabs(){
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
        InviteGiftCodeActivity.TabPagerAdapter adapter = new InviteGiftCodeActivity.TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        ((TextView)((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1)).setScaleY(-1);
        ((TextView)((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(1)).getChildAt(1)).setScaleY(-1);
        ((TextView)((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(2)).getChildAt(1)).setScaleY(-1);
        // The pager opens on the third tab, the invite page.
        tabLayout.getTabAt(2).select();
    }

    public static class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Must match the cases in getItem and getPageTitle, which return null for any other
         * position.
         */
        private static int pageCount = 3;
        /**
         * Holds only the fragment created most recently by getItem.
         */
        Fragment currentFragment;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Tabs 0 and 1 use the same fragment class, set to true and false through the
                // isGiftCode argument.
                case 0: {
                    currentFragment = new GiftCodeFragment();
                    Bundle data = new Bundle();
                    data.putBoolean("isGiftCode", true);
                    currentFragment.setArguments(data);
                    break;
                }
                case 1: {
                    currentFragment = new GiftCodeFragment();
                    Bundle data = new Bundle();
                    data.putBoolean("isGiftCode", false);
                    currentFragment.setArguments(data);
                    break;
                }
                case 2:
                    currentFragment = new InviteFragment();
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
                    return "\u0647\u062f\u06cc\u0647";
                case 1:
                    return "\u0645\u0639\u0631\u0641\u06cc";
                case 2:
                    return "\u0627\u0634\u062a\u0631\u0627\u06a9";
                default:
                    return null;
            }
        }
    }
}
