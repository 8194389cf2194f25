/*
 * Supplies a ViewPager with fragments and tab titles kept in two parallel lists. addFragment
 * appends to both lists together, so index i in each refers to the same page. getItem, getCount
 * and getPageTitle all read the lists by that shared index.
 */
package com.welsalor.mp3.mp3cutter.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
        return mFragments.get(pos);
    }


    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Pages appear in the order they are added, and the title count always matches the fragment
     * count.
     */
    public void addFragment(Fragment f, String tabTitle) {
        mFragments.add(f);
        mTitles.add(tabTitle);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
