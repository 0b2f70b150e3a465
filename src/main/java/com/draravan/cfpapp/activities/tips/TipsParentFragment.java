/*
 * Acts as the tips navigation tab. It inflates its layout, sets the toolbar title through title
 * overrides, and supplies the tab's icon, name and back-stack name. When created inside the More
 * section, it logs a screen view to both Localytics and Google Analytics. Its colour, title and
 * selection hooks do nothing. It also nests a static list fragment whose query and click logic
 * match the top-level StandardTipsListFragment: a video row first, then tips filtered by fair and
 * audience.
 */
package com.draravan.cfpapp.activities.tips;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

public class TipsParentFragment extends NavTabFragment {
    public static final String BACKSTACK_NAME = TipsParentFragment.class.getName();
    private static final String TAG = "TIPS_PARENT_FRAGMENT";
    private static final String DEFAULT_TAB_NAME = "HELP";


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Screen-view events are sent from here only when the tab is hosted in the More section.
        if (getIsInMoreSection()) {
            logLocalyticsEvents();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_tips, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        // The title is looked up once, when the view is created. A later override change does not
        // reach the toolbar, since updateTitleTextViews is empty.
        String toolBarTitle = titleOverrides.getTitle(R.string.tips_list_activity_name);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tipsToolbar);
        setupToolBar(toolbar, toolBarTitle);
    }

    /**
     * Left empty: this tab has no colour or title changes to make when overrides change.
     */
    @Override
    public void updateDrawablesColors() {

    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void handleSelection() {

    }

    /**
     * Uses the tracker shared by the application. Setting the screen name on it also tags the hit
     * built on the next line.
     */
    private void sendGoogleAnalytics() {
        Tracker tracker = ((DraraVan) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Career Fair Tips");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public Drawable getIcon() {
        // Before Lollipop the framework cannot inflate vector drawables, so VectorDrawableCompat
        // loads the resource instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return VectorDrawableCompat.create(getResources(), R.drawable.ic_info_white_48dp, null);
        }
        return getResources().getDrawable(R.drawable.ic_info_white_48dp);
    }

    /**
     * This method returns the name that will be displayed on the navigation bar
     *
     * @return string tab title
     */
    @Override
    public String getTabName() {
        return DEFAULT_TAB_NAME;
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        // Sends one Localytics screen view and one Google Analytics screen view each time it is
        // called.
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.CAREER_FAIR_TIPS, true);
        sendGoogleAnalytics();
    }

    /**
     * Static nested ListFragment, so the framework can recreate it without an outer instance. Row
     * 0 is the video tip, and later rows are active tips for the stored fair in sort_order.
     */
    public static class StandardTipsListFragment extends ListFragment {
        private Uri contentUri;
        private Cursor mCursor;
        private String[] mProjection = {"_id", "title", "sort_order", "content_url"};
        private final String TAG = "CUSTOM_TIPS_LIST_ACTIVITY";

        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        /**
         * Index 0 holds the video tip title, so queried tips start at index 1.
         */
        ArrayList<String> values = new ArrayList<>(Arrays.asList(new String[]{titleOverrides.getTitle(R.string.tips_list_video_tip_title)}));
        /**
         * The empty first entry pairs with the video row and keeps URLs aligned with titles.
         */
        ArrayList<String> urlList = new ArrayList<>(Arrays.asList(new String[]{""}));


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            String employerStudentVisible;

            // Selects employer_visible or student_visible according to the build. It is
            // concatenated because column names cannot be bound as arguments.
            if (BuildConfig.EMPLOYER_APP)
                employerStudentVisible = "employer_visible";
            else
                employerStudentVisible = "student_visible";


            // A missing "selectedFairID" preference yields fair 0.
            int currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);

            String selectionClause = "is_active = ?  AND fair_id = ?  AND " + employerStudentVisible + " = ?";

            // Order matches the placeholders: is_active, fair_id, then the visibility column, with
            // the booleans compared as the string "true".
            String[] selectionArgs = {"true", String.valueOf(currentFairID), "true"};
            String sortOrder = "sort_order";
            contentUri = Server.Tips.CONTENT_URI;

            mCursor = getActivity().getContentResolver().query
                    (
                            contentUri,
                            mProjection,
                            selectionClause,
                            selectionArgs,
                            sortOrder
                    );

            int titleCol = mCursor.getColumnIndex("title");
            int urlCol = mCursor.getColumnIndex("content_url");

            // With no matching rows the cursor is already after last, so only the video entry
            // reaches the adapter.
            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {
                values.add(mCursor.getString(titleCol));
                urlList.add(mCursor.getString(urlCol));
                mCursor.moveToNext();
            }
            // Closed once the rows are copied, because the adapter does not read the cursor.
            mCursor.close();

            TipsListArrayAdapter listAdapter = new TipsListArrayAdapter(getActivity(), values);
            listAdapter.setUrlList(urlList);
            setListAdapter(listAdapter);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            // Only position 0, the seeded video row, is sent to the video screen.
            if (position < 1) {
                Intent tipsVideoIntent = new Intent(getActivity(), TipsVideoActivity.class);
                String titleText = titleOverrides.getTitle(R.string.tips_list_video_tip_title);
                tipsVideoIntent.putExtra("title", titleText);
                String url = titleOverrides.getTitle(R.string.tips_list_video_tip_url);
                tipsVideoIntent.putExtra("url", url);

                getActivity().startActivity(tipsVideoIntent);
            } else {
                Intent tipsCustomIntent = new Intent(getActivity(), TipsCustomActivity.class);
                TextView titleTextView = (TextView) v.findViewById(R.id.listText);
                String titleText = titleTextView.getText().toString();
                tipsCustomIntent.putExtra("title", titleText);
                // Reads the URL that the adapter stored as this row's tag for the same position.
                String url = (String) v.getTag();
                tipsCustomIntent.putExtra("url", url);
                getActivity().startActivity(tipsCustomIntent);
            }
        }
    }
}
