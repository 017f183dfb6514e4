/*
 * Hosts two framework fragments in a ViewPager through a hand-written PagerAdapter, tagged page0
 * and page1 so they can be found again by tag. The start intent, and any later intent delivered
 * through onNewIntent, choose the page. The page change listener then keeps currentIndex and
 * currentTab in step and asks the newly shown fragment to update its ad.
 */
package com.fentedex.netmaster.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.fentedex.netmaster.home.HomeFragment;
import com.fentedex.netmaster.home.WifiConnectFragment;

import networkboost.booster.security.R;

/**
 * The start screen: a pager with the home page (index 0, tab 1) and the Wi-Fi tab (index 1,
 * tab 2). The "tab" extra of the start intent picks the page: 2 the Wi-Fi tab, else the home page.
 */
public class MainActivity extends BaseActivity {
    /** Index of the page shown. */
    public int currentIndex = 0;
    /** Tab number of the page shown, counted from 1. */
    public int currentTab = 1;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With a limit of one and only two pages, both fragments are created once the pager has
        // laid out.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new PagesAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                currentTab = position + 1;
                Fragment page = getFragmentManager().findFragmentByTag("page" + position);
                if (page instanceof HomeFragment) {
                    ((HomeFragment) page).updateAD();
                } else if (page instanceof WifiConnectFragment) {
                    ((WifiConnectFragment) page).updateAD();
                }
            }
        });
        showTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps later getIntent calls in step with the tab shown.
        setIntent(intent);
        showTab(intent);
    }

    /** A change of page reaches onPageSelected, which keeps currentIndex and currentTab. */
    private void showTab(Intent intent) {
        // Selecting the page already shown fires no page change, so the fields keep their values.
        viewPager.setCurrentItem(intent.getIntExtra("tab", 1) == 2 ? 1 : 0);
    }

    public ViewPager getViewpager() {
        return viewPager;
    }

    /** Keeps both framework fragments added; the pager only shows one of them. */
    private final class PagesAdapter extends PagerAdapter {
        /**
         * One transaction collects the adds of a pager update and is committed in finishUpdate.
         */
        private FragmentTransaction transaction;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentManager manager = getFragmentManager();
            // A fragment found by tag, e.g. after the activity is recreated, is reused instead of
            // being added twice.
            Fragment page = manager.findFragmentByTag("page" + position);
            if (page == null) {
                page = position == 0 ? new HomeFragment() : new WifiConnectFragment();
                if (transaction == null) {
                    transaction = manager.beginTransaction();
                }
                transaction.add(container.getId(), page, "page" + position);
            }
            return page;
        }

        /**
         * Does nothing, so pages are never removed; both fragments stay attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // Allowing state loss lets a page be added after the state is saved; executing
                // pending transactions at once gives the fragment its view before isViewFromObject
                // compares it.
                transaction.commitAllowingStateLoss();
                transaction = null;
                getFragmentManager().executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pager matches a child view to its page through the fragment's view.
            return ((Fragment) object).getView() == view;
        }
    }
}
