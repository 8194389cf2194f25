/*
 * Shows the user's saved audio and video libraries as two pages of a ViewPager, each filled by its
 * own fragment. Two text buttons switch pages by index, and a page-change listener colors the
 * selected button with the accent color and the other with the shadow color. The TabLayout is
 * still attached to the pager but hidden, so the buttons stand in for its tabs. The toolbar's up
 * arrow behaves like the back button.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.view.ads.MyBaseActivityWithAds;
import com.welsalor.mp3.mp3cutter.view.fragment.AudioLibraryFragment;
import com.welsalor.mp3.mp3cutter.view.fragment.VideoLibraryFragment;

import mp3cutter.mergeaudio.R;

public class MyStudioActivity extends MyBaseActivityWithAds implements View.OnClickListener{
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * Page indexes shared by the buttons, the page listener and the adapter; audio is page 0 and
     * video page 1.
     */
    public static final int TAB_AUDIO = 0;
    public static final int TAB_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_studio);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // Hidden yet still linked to the pager below, so paging works without visible tabs.
        tabLayout.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        audioLibraryButton = findViewById(R.id.btnAudioLibrary);
        videoLibraryButton = findViewById(R.id.btnVideoLibrary);
        audioLibraryButton.setOnClickListener(this);
        videoLibraryButton.setOnClickListener(this);
        setSupportActionBar(toolbar);
        setupViewPager();
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);
        // Only onPageSelected does work, and it only recolors the buttons. Swipes and button taps
        // both end up here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case TAB_AUDIO:
                        audioLibraryButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        videoLibraryButton.setTextColor(getResources().getColor(R.color.shadow_color));
                        break;
                    case TAB_VIDEO:
                        audioLibraryButton.setTextColor(getResources().getColor(R.color.shadow_color));
                        videoLibraryButton.setTextColor(getResources().getColor(R.color.colorAccent));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVideoLibrary:
                viewPager.setCurrentItem(TAB_VIDEO);
                break;
            case R.id.btnAudioLibrary:
                viewPager.setCurrentItem(TAB_AUDIO);
                break;
        }
    }

    /**
     * Assigned in onCreate before setupViewPager, so the page listener can rely on them being set.
     */
    TextView audioLibraryButton;
    TextView videoLibraryButton;


    /**
     * FragmentStatePagerAdapter calls getItem whenever a page must be created, so each call builds
     * a new fragment. The two fields keep only the latest instance of each.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        AudioLibraryFragment audioFragment;
        VideoLibraryFragment videoFragment;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null, but getCount limits the pager to exactly
            // those two.
            Fragment fragment = null;
            switch (position) {
                case TAB_AUDIO:
                    audioFragment = new AudioLibraryFragment();
                    fragment = audioFragment;
                    break;
                case TAB_VIDEO:
                    videoFragment = new VideoLibraryFragment();
                    fragment = videoFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.my_studio));
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation goes through onBackPressed, so it behaves exactly like the system back
        // button.
        onBackPressed();
        return true;
    }

}
