package com.draravan.cfpapp.activities.company;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The fragment that is shown for the Company List.
 * It contains a tabbed layout view with a list of companies on each tab.
 */
public class CompanyDashFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        OverrideListenerInterface, LocalyticsSelectionInterface {

    public static final String COMPANY_ID = "COMPANY_ID";
    private static final String TAG = "COMPANY_DASH_FRAGMENT";

    // Used to uniquely identify the CursorLoader.
    private static final int LOADER_FILTER_ID = 1;
    private static int previousPagePosition = 0;

    public ViewPager mViewPager;

    public CompanyListPagerAdapter mCompanyListPagerAdapter;

    private TabLayout mTabLayout;

    /**
     * Used to track if one of the sponsor companies has been viewed. This will be set to true
     * when one of the CompanyListFragment's for the sponsor companies have been selected.
     */
    private static boolean mSponsorCompanyHasBeenLogged = false;

    /**
     * Controls whether or not the Filter Choices menu item should be shown
     */
    private static boolean mFiltersAvailable = true;

    /**
     * The search button for the action bar
     */
    private MenuItem mSearchMenuItem = null;

    /**
     * The Android search view that will appear when the search button is selected
     */
    private CFPSearchView mSearchView;

    // The callback that will be used to handle when a filter choice has been selected.
    private OnFiltersSelectedListener mFiltersSelectedCallback;

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.COMPANY_LIST, true);
        sendGoogleAnalytics();
        displayTips();
    }

    private void sendGoogleAnalytics() {

        // Obtain the shared Tracker instance.
        DraraVan application = (DraraVan) DraraVan.getAppContext();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Company List");
        // Send an AppView hit
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void collapseMenuSearchItem() {
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * updates the views that are already showing on the screen with the new updated colors.
     */
    @Override
    public void updateDrawablesColors() {
        ColorOverrides colors = ColorOverrides.getInstance();

        // These views are looked up through the activity, so this must run while the fragment is
        // attached and the activity layout contains the toolbar.
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        toolBar.setTitleTextColor(colors.getColor(R.color.actionbar_text_color));
        toolBar.setBackgroundColor(colors.getColor(R.color.actionbar_background_color));

        updateTabLayoutColors();
    }

    /**
     * updates the text views that are already showing on the screen with the new updated names.
     */
    @Override
    public void updateTitleTextViews() {
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        toolBar.setTitle(TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_company_dash, container, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // The host activity must implement OnFiltersSelectedListener.
            mFiltersSelectedCallback = (OnFiltersSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompanySelectedListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mFiltersSelectedCallback = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager and tabs live in the activity's view hierarchy, not in this fragment's
        // inflated view.
        mViewPager = (ViewPager) getActivity().findViewById(R.id.CompanyListViewPager);

        String title = TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name);
        ColorOverrides colors = ColorOverrides.getInstance();
        int actionbarTextColor = colors.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colors.getColor(R.color.actionbar_background_color);

        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);
        NavigationBarHelper.setupToolBarForFragment((AppCompatActivity) getActivity(), toolBar, title, false);

        // The child fragment manager is used so the tab fragments are owned by this fragment and
        // go away with it.
        mCompanyListPagerAdapter = new CompanyListPagerAdapter(getChildFragmentManager(), getContext());
        // A limit of 4 with four pages keeps every tab's fragment alive, so getFragment can return
        // a fragment for any tab once it has been created.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mCompanyListPagerAdapter);

        // When switching between pages, close any open search.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // If the search view is active when the user switches between tabs
                // then close the search view and clear any query text that was no longer
                // needed.
                if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                    mSearchMenuItem.collapseActionView();

                    // Get the fragment for the previously selected page in the view pager.
                    // we are only concerned with this fragment in order to clear the query
                    // parameter from both the ListView adapter and from the query parameter
                    // that was being used for the Loader.
                    CompanyListFragment fragment = (CompanyListFragment) mCompanyListPagerAdapter.getFragment(previousPagePosition);

                    // if some part of the Fragment has been created then do the query text
                    // clearing
                    if (fragment != null)
                    {
                        // An empty query clears the filter text the old page's loader was using,
                        // so that page shows its full list again when the user comes back to it.
                        fragment.restartLoadersWithQueryText("");
                    }
                }
                // The page left next time is this one.
                previousPagePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        mTabLayout = (TabLayout) getActivity().findViewById(R.id.company_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setBackgroundColor(actionBarBackgroundColor);
        mTabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
        mTabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The options menu is requested last, after the pager and adapter exist, so the search
        // item's handlers can reach them.
        setHasOptionsMenu(true);
    }

    public void updateTabLayoutColors() {
        ColorOverrides colors = ColorOverrides.getInstance();
        int actionbarTextColor = colors.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colors.getColor(R.color.actionbar_background_color);
        // The TabLayout is looked up again here, so this also works when it is called before
        // onViewCreated has stored it.
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.company_tabs);
        mTabLayout.setBackgroundColor(actionBarBackgroundColor);
        mTabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
        mTabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.company_list_activity_actions, menu);

        ColorOverrides colors = ColorOverrides.getInstance();
        int actionbarTextColor = colors.getColor(R.color.actionbar_text_color);

        // for Filters menu item add it
        // Hook this menu button to the menuItem created to display the available filters
        MenuItem filtersMenuItem = menu.add(R.string.filter_settings);
        filtersMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filtersMenuItem.setActionView(R.layout.filters_menuitem_textview);
        // Shown only when the fair has filterable fields (see onLoadFinished)
        filtersMenuItem.setVisible(mFiltersAvailable);

        // set the textcolor according to Admin settings
        TextView filtersMenuItemTextView = (TextView)filtersMenuItem.getActionView();
        filtersMenuItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Filters Button Tapped");
                mFiltersSelectedCallback.onFiltersSelected();
            }
        });
        filtersMenuItemTextView.setTextColor(actionbarTextColor);

        // for Search menu item add it
        mSearchMenuItem = menu.add("Search");
        // Below API 21 the vector icon is built with VectorDrawableCompat, because the platform
        // can't inflate vector drawables there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(
                    getResources(), R.drawable.ic_search_24dp, null);
            // MULTIPLY tints the icon toward the admin-chosen action bar text color.
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconDrawable);
        }
        // COLLAPSE_ACTION_VIEW makes the item expand into the search view when tapped, and
        // collapseActionView elsewhere returns it to an icon.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.companyListToolBar);

        // Setup the search view with an appropriate search hint
        mSearchView = new CFPSearchView(getActivity());
        mSearchView.setOnQueryTextListener(this);
        String searchHintTitle = TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name);
        String hint = "Search " + searchHintTitle;
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, hint);
        // The search view is set as the action view after setupSearchView has been given the same
        // menu item and toolbar.
        mSearchMenuItem.setActionView(mSearchView);

        toolbar.invalidate();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Method that will display screen tips, tips should only be displayed the first time that
     * the user opens a specific screen. Whether the tip has been shown is saved in the shared
     * preferences.
     */
    protected void displayTips() {
        // Retrieve the shared preferences key-value store
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        boolean firstTimeInScreen = sharedPrefs.getBoolean("firstTimeCompanyList", true);
        if (firstTimeInScreen) {
            // set the SharedPreference to false because this fragment has been created atleast once now
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("firstTimeCompanyList", false);
            editor.commit();

            // display a dialog that shows a tip that is first time screen tip specific
            FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog = new FirstTimeScreenTipDialogFragment();

            String messageText;
            // The employer build uses a different tip text.
            if (BuildConfig.EMPLOYER_APP) {
                messageText = getString(R.string.first_time_comp_list_recon);
            } else {
                messageText = getString(R.string.first_time_comp_list);
            }

            TitleOverrides titles = TitleOverrides.getInstance();

            String replacementTextEmployer = titles.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
            String replacementTextFloorPlan = titles.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();

            // replace the following markers with the title overrides
            messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer)
                    .replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);

            // set up the arguments that will be passed to the dialog fragment
            Bundle args = new Bundle();
            args.putString("messageText", messageText);
            args.putString("buttonText", "Got It");
            firstTimeScreenTipDialog.setArguments(args);

            firstTimeScreenTipDialog.show(getActivity().getSupportFragmentManager(), "SCREEN_TIP_COMP_LIST");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the boolean that keeps track of whether a sponsor has been seen
        // back to false each time that this screen comes back into view
        mSponsorCompanyHasBeenLogged = false;

        // Set the ViewPager to the previously selected tab position that is stored in the
        // shared preferences.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        int selectedTabPosition = sharedPreferences.getInt("selectedCompanyTab", 0);

        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("position")) {
            // It is removed after use so that later resumes fall back to the saved tab.
            mViewPager.setCurrentItem(Integer.parseInt(getActivity().getIntent().getStringExtra("position")));
            getActivity().getIntent().removeExtra("position");
        } else {
            // When nothing has been saved yet, the default of 0 opens the first tab.
            mViewPager.setCurrentItem(selectedTabPosition);
        }

        // hold on to the last selected fragment's position
        previousPagePosition = mViewPager.getCurrentItem();


    }

    @Override
    public void onPause() {
        super.onPause();
        saveCurrentTabPosition();

        // if the search item was expanded, collapse it back so that it has appears
        // collapsed again for the next time that the user opens this screen.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
    }

    /**
     * Method that will save the currently position into the shared preferences that will let
     * us know that position that the tab should be selected from when going back into the CompanyDashFragment
     */
    private void saveCurrentTabPosition() {
        // The tab position is read from the TabLayout, which setupWithViewPager keeps in step with
        // the pager.
        int selectedTabPosition = mTabLayout.getSelectedTabPosition();
        // save the selected tab position into the shared preferences key-value store
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selectedCompanyTab", selectedTabPosition);
        editor.commit();
    }


    /**
     * Getter for the field mFiltersAvailable
     *
     * @return the field mFiltersAvailable
     */
    public static boolean isFiltersAvailable() {
        return mFiltersAvailable;
    }

    /**
     * Setter for the field mFiltersAvailable
     *
     * @param filtersAvailable - the boolean to set the field to
     */
    public static void setFiltersAvailable(boolean filtersAvailable) {
        CompanyDashFragment.mFiltersAvailable = filtersAvailable;
    }

    public static boolean isSponsorCompanyHasBeenLogged() {
        return mSponsorCompanyHasBeenLogged;
    }

    public static void setSponsorCompanyHasBeenLogged(boolean sponsorCompanyHasBeenLogged) {
        mSponsorCompanyHasBeenLogged = sponsorCompanyHasBeenLogged;
    }

    /**
     * This loader queries the Server.Fields table (which is where all the interests are stored)
     * and returns the list of interests that are both active and filterable.
     * We use this loader to determine if the Options menu item for filtering should be added to
     * this screen. It is only added if there were available filter fields that we can filter on.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Server.Fields.CONTENT_URI;
        String[] projection =
                {
                        "_id",
                        "field_name"
                };
        String selectionCriteria = "is_active = ? AND is_filterable = ? AND fair_id = ?";
        int currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        // The flags are compared against the strings "true" rather than 1/0, so the table must
        // store them in that text form. A missing fair id defaults to 0.
        String[] selectionCriteriaArgs = {"true", "true", String.valueOf(currentFairID)};
        return new CursorLoader(getActivity(),
                uri,
                projection,
                selectionCriteria,
                selectionCriteriaArgs, null);
    }

    /**
     * When the loader has finished pulling in the fields, check whether any of them have
     * filters and update the options menu and the pager adapter accordingly.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor fieldsCursor) {

        // used in an if statement below to see if the previous status of the filter options
        // is different than what is set in the current logic.  If it is, then we need to
        // update the adapter.
        boolean prevFiltersAvailableBool = mFiltersAvailable;

        int fieldsCount = 0;
        // if the cursor is valid then save the cursor count.
        if (fieldsCursor != null) {
            fieldsCount = fieldsCursor.getCount();
        }

        // if the fieldsCursor has any cursors available (meaning that the filters should be enabled
        // then we should do the filters
        if ( fieldsCount > 0 && hasFilterableFields(fieldsCursor)) {
            mFiltersAvailable = true;
            // Rebuilding the menu runs onCreateOptionsMenu again, which creates a new search item,
            // so any expanded search view is collapsed.
            getActivity().supportInvalidateOptionsMenu();

            //Collapse the search widget if active
            if (mSearchMenuItem != null)
            {
                mSearchMenuItem.collapseActionView();
            }

            Log.d(TAG, "Filters should be present");

        } else {
            mFiltersAvailable = false;
        }

        // If the filter availability changed then notify the ViewPager's adapter that the
        // data set has changed and refresh the options menu.
        if (prevFiltersAvailableBool != mFiltersAvailable) {
            mCompanyListPagerAdapter.notifyDataSetChanged();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     * This is called from onLoadFinished with the active and filterable interests.
     * Looping through all of them, we query the Filters table for each interest to see if
     * any of the interests actually have filters.
     */
    private boolean hasFilterableFields(Cursor fieldsCursor) {
        if (null != fieldsCursor) {
            boolean filtersFound = false;
            int currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
            Uri uri = Server.Filters.CONTENT_URI;
            String[] projection =
                    {
                            "_id"
                    };
            String selectionCriteria = "is_active = ? AND fair_id = ? AND field_name = ?";
            // The third slot is filled in with each field name inside the loop before every query.
            String[] filterSelectionArgs = {"true", String.valueOf(currentFairID), null};
            // loop through all of the values in the fieldsCursor to see if there are any
            // interest field names within the Filters table
            fieldsCursor.moveToFirst();
            for (int loopCount = 0; loopCount < fieldsCursor.getCount(); loopCount++) {
                int fieldNameIndex = fieldsCursor.getColumnIndex("field_name");
                String currentField = fieldsCursor.getString(fieldNameIndex);
                filterSelectionArgs[2] = currentField;
                Cursor filtersCursor = getActivity().getContentResolver().query(uri, projection, selectionCriteria, filterSelectionArgs, null);
                if (filtersCursor != null && filtersCursor.getCount() > 0) {
                    filtersFound = true;
                    filtersCursor.close();
                    break;
                } else {
                    if (filtersCursor != null) {
                        filtersCursor.close();
                    }
                }
                fieldsCursor.moveToNext();
            }

            return filtersFound;
        } else {
            return false;
        }
    }



    @Override
    public boolean onClose() {
        // Returning false lets the search view run its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // user pressed the search button on the keyboard, so hide the keyboard
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        boolean success = true;

        // Get the fragment corresponding to the currently shown ViewPager page.
        CompanyListFragment fragment =
                (CompanyListFragment) mCompanyListPagerAdapter.getFragment(mViewPager.getCurrentItem());

        // pass the updated query text to the fragment.
        if(fragment != null) {
            success = fragment.restartLoadersWithQueryText(newText);
        }

        return success;
    }

    /**
     * This class implements FragmentPagerAdapter such that the contents of each of the pages are
     * provided by a CompanyListFragment fragment.
     */
    public static class CompanyListPagerAdapter extends FragmentPagerAdapter {

        // This C style array is accessible similar to a dictionary by using
        // it's keyAt or valueAt methods
        public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        private String[] mViewOptions;
        private final FragmentManager fragmentManager;
        public static final String FRAGMENT_SAVE_PREFIX = "holder";

        public CompanyListPagerAdapter(FragmentManager fm, Context context) {

            super(fm);

            fragmentManager = fm;
            mViewOptions = context.getResources().getStringArray(R.array.filter_options);
        }


        @Override
        public Fragment getItem(int position) {
            // Get the fragment instance for each position.
            CompanyListFragment fragment = CompanyListFragment.newInstance(position);

            // Save the fragment to our ViewPagerAdapter, we need it regardless.  We use it for
            // updating the filter type chosen into the fragment.  We also use it in CompanyDashFragment
            // for onQueryTextChange(), so we always have to keep this around
            fragments.put(position, fragment);

            return fragment;
        }

        /*
        This method is used to save and restore the fragments managed inside of the FragmentPagerAdapter
        We use this so that we keep the references to the Fragments handy so that we can grab the
        correct position if we want to have access to a specific Fragment
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);

            Bundle bundle = (Bundle)state;
            for (String key : bundle.keySet()) {
                if (key.startsWith(CompanyListPagerAdapter.FRAGMENT_SAVE_PREFIX)) {
                    int index = Integer.parseInt(key.substring(CompanyListPagerAdapter.FRAGMENT_SAVE_PREFIX.length()));

                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    fragments.put(index, fragment);
                }
            }
        }

        @Override
        public Parcelable saveState() {
            Bundle state = (Bundle)super.saveState();
            // The base adapter may hand back null when it has nothing to save, so a fresh Bundle
            // is made to hold the fragment references.
            if (state == null) {
                state = new Bundle();
            }

            for (int i = 0; i < fragments.size(); i++) {
                int position = fragments.keyAt(i);
                Fragment fragment = getFragment(position);
                String key = CompanyListPagerAdapter.FRAGMENT_SAVE_PREFIX + position;
                // Each fragment is saved under the prefix plus its position, e.g. "holder2" for
                // the third tab, so restoreState can pick these keys out by prefix.
                fragmentManager.putFragment(state, key, fragment);
            }

            return state;
        }

        public Fragment getFragment(int key) {
            return fragments.get(key);
        }

        @Override
        public int getCount() {
            // Fixed at four pages; getPageTitle indexes the filter_options array by position, so
            // that array must have at least four entries.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mViewOptions[position];
        }

    }

    /**
     * Container Activity must implement this interface that will be called when
     * the Filters option is selected from the ActionBar Menu
     */
    public interface OnFiltersSelectedListener {
        public void onFiltersSelected();
    }
}
