/*
 * Hosts the announcements screen as a navigation tab: a pager with an announcements list page and,
 * when the selected fair allows it, a Twitter search page. The selected fair id comes from the
 * "selectedFairID" shared preference (default 0), which the child fragments also read, so all
 * pages describe the same fair. onViewCreated reads the fair's twitter_enabled flag, builds the
 * pager and styles the tab strip with the color overrides. Leaving the screen (onPause) marks
 * every announcement of that fair as viewed, which is the state the list adapter uses to pick bold
 * or normal text.
 */
package com.draravan.cfpapp.activities.announcementsTwitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Besides the pager, it supplies the tab name, icon and back stack name that NavTabFragment uses
 * to place it in the navigation.
 */
public class AnnouncementsParentFragment extends NavTabFragment {
    /**
     * Both fields are assigned in onViewCreated, so they are null until the view exists.
     */
    AnnouncementTweetPagerAdapter mAnnouncementTweetPagerAdapter;
    ViewPager mViewPager;

    private static final String DEFAULT_TAB_NAME = "ANNOUNCEMENTS";
    private static final String TAG = "ANNOUNCEMENTS_PARENT_FRAGMENT";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen-view events are sent from here only when getIsInMoreSection reports true.
        if(getIsInMoreSection()) {
            logLocalyticsEvents();
        }
    }

    public AnnouncementsParentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_announcements, container, false);
    }

    /**
     * Page 0 is the announcements list and page 1 the Twitter feed; the Twitter flag decides
     * whether the second page exists.
     */
    public static class AnnouncementTweetPagerAdapter extends FragmentPagerAdapter {
        private Boolean mTwitterEnabled = false;
        private String[] mTitles;
        public AnnouncementTweetPagerAdapter(FragmentManager fm, Boolean twitterEnabled, String[] titles){
            super(fm);
            mTwitterEnabled = twitterEnabled;
            mTitles = titles;
        }
        //has to return a fragment for every tab
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gets the Twitter page, and because getCount is at most 2,
            // only position 1 reaches that branch.
            if (position == 0){
                return new AnnouncementsListFragment();
            } else {
                return new TwitterListFragment();
            }
        }
        @Override
        public int getCount() {
            // The titles array always holds two entries, so getPageTitle stays in range for both
            // counts, 1 and 2.
            int count = 1;
            if (mTwitterEnabled){
                count = 2;
            }
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position){
            return mTitles[position];
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        String listTitle = titleOverrides.getTitle(R.string.announcements_activity_name);
        String twitterTitle = titleOverrides.getTitle(R.string.announcements_twitter_default_text);
        // The order must match the pager positions: index 0 is the list and index 1 is Twitter.
        String[] titles = {listTitle, twitterTitle};
        // The flag is read once here, so the number of pages is fixed for the life of this view.
        Boolean twitterEnabled = getTwitterEnabled();

        // The child fragment manager is used because the pages are nested inside this fragment.
        mAnnouncementTweetPagerAdapter =
                new AnnouncementTweetPagerAdapter(getChildFragmentManager(), twitterEnabled, titles);

        mViewPager = (ViewPager) view.findViewById(R.id.announcements_pager);
        mViewPager.setAdapter(mAnnouncementTweetPagerAdapter);

        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.announcementsToolbar);
        // The toolbar always shows the list title, whichever tab is selected.
        setupToolBar(toolbar, listTitle);

        // With Twitter off there is only one page, so the tab strip is neither wired to the pager
        // nor shown here.
        if (twitterEnabled) {
            final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.announcements_tabs);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setBackgroundColor(actionbarBackgroundColor);
            // Selected and unselected tabs share one text color, so only the indicator marks the
            // current tab.
            tabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
            tabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    @Override
    public void updateTitleTextViews() {
        //needs to implemented because of fragment nav
    }

    @Override
    public void updateDrawablesColors() {

    }

    @Override
    public void handleSelection(){
        //needs to be implemented for fragments inheriting from NavTabFragment
    }

    @Override
    public Drawable getIcon() {
        Drawable icon;
        // Below API 21 the vector icon has to be inflated through VectorDrawableCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_announcement_white_24dp, null);
        } else {
            icon = getResources().getDrawable(
                    R.drawable.ic_announcement_white_24dp);
        }
        return icon;
    }

    @Override
    public String getTabName() {
        return DEFAULT_TAB_NAME;
    }
    /**
     * The fully qualified class name serves as the back stack entry name.
     */
    public static final String BACKSTACK_NAME = AnnouncementsParentFragment.class.getName();

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.ANNOUNCEMENTS_LIST, true);
        sendGoogleAnalytics();
    }

    private void sendGoogleAnalytics() {
        // The application context is cast to DraraVan to reach the shared analytics tracker.
        Tracker tracker = ((DraraVan)DraraVan.getAppContext()).getDefaultTracker();
        tracker.setScreenName("Announcements List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marked only as the screen is left, so the list shows unread rows in bold while it is open.
        setAnnouncementsAsViewed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button pops this screen off the back stack right away, and true consumes
                // the event.
                getFragmentManager().popBackStackImmediate();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Marks all announcements of the selected fair as viewed
    public void setAnnouncementsAsViewed(){
        Uri updateUri = Server.Announcements.CONTENT_URI;
        // Only fair_id is filtered, so inactive announcements and those not visible to this
        // audience are marked as well.
        String selectionClause = "fair_id = ?";
        final int currentFairID = getActivity().
                getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).
                getInt("selectedFairID", 0);
        String[] selectionArgs = new String[] {String.valueOf(currentFairID)};

        ContentValues updateValues = new ContentValues();
        // The flag is stored as the string "true", the same form the list's loader compares
        // against and its adapter parses.
        updateValues.put("has_been_viewed", "true");
        getActivity().getContentResolver().update(updateUri, updateValues, selectionClause, selectionArgs);
    }

    /**
     * Reads twitter_enabled from the selected fair's row in the Fairs table.
     */
    private Boolean getTwitterEnabled(){
        Boolean twitterEnabled = false;

        int fairId = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);
        Uri contentUri = Server.Fairs.CONTENT_URI;

        String[] projection = new String[] {"twitter_enabled"};

        Cursor cursor = getActivity().getContentResolver()
                .query(contentUri, projection,
                        "_id = ?",
                        new String[]{String.valueOf(fairId)}, null);

        // With no matching row the result stays false, giving a single-page pager.
        if (cursor.moveToFirst()) {
            int twitterEnabledColumn =
                    cursor.getColumnIndex("twitter_enabled");

            // Boolean.parseBoolean returns true only for "true" in any letter case, so "1", "yes"
            // or null all mean disabled.
            twitterEnabled = Boolean.parseBoolean(cursor.getString(twitterEnabledColumn));
        }
        cursor.close();

        return twitterEnabled;
    }


}
