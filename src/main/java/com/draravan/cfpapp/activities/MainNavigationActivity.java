package com.draravan.cfpapp.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.announcementsTwitter.AnnouncementsParentFragment;
import com.draravan.cfpapp.activities.company.CompanyDashFragment;
import com.draravan.cfpapp.activities.company.CompanyDetailsFragment;
import com.draravan.cfpapp.activities.company.CompanyFilterFragment;
import com.draravan.cfpapp.activities.company.CompanyListFragment;
import com.draravan.cfpapp.activities.company.CompanyParentFragment;
import com.draravan.cfpapp.activities.company.FiltersDialogFragment;
import com.draravan.cfpapp.activities.fairlist.FairListParentDialog;
import com.draravan.cfpapp.activities.maps.MapDashFragment;
import com.draravan.cfpapp.activities.maps.MapParentFragment;
import com.draravan.cfpapp.activities.more.MoreDashFragment;
import com.draravan.cfpapp.activities.more.MoreParentFragment;
import com.draravan.cfpapp.custom.CFPBadgeView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the bottom navigation: one hidden-or-shown top-level fragment per tab, each with its own
 * child back stack, plus a tab history used by Back. Tab fragments are tagged by their backstack
 * name, and that tag is the key of mFragToTabIndexMap.
 */
public class MainNavigationActivity extends AppCompatActivity implements CompanyDashFragment.OnFiltersSelectedListener, CompanyFilterFragment.OnFiltersAppliedListener, CompanyDetailsFragment.OnMapBoothSelectedListener, LoaderManager.LoaderCallbacks<Cursor>, MoreDashFragment.OnMoreResourceSelectedListener  {
    private static final String TAG = "MAIN_NAV_ACTIVITY";
    private static final String UPDATE = "update";
    private static final String SAVE_INSTANCE_BACKSTACK_LIST = "SAVE_INSTANCE_BACKSTACK_LIST";
    private static final String SAVE_INSTANCE_FRAG_TO_TAB_HASH_MAP = "SAVE_INSTANCE_FRAG_TO_TAB_HASH_MAP";
    private static final String SAVE_INSTANCE_FRAGMENT_ARRAY_LIST = "SAVE_INSTANCE_FRAGMENT_ARRAY_LIST";
    private static final int NAV_TAB_1 = 0;
    private static final int ANNOUNCEMENTS_LOADER_ID = 1;

    /**
     * Tab tags in tab order; index i holds the tag of the fragment shown for tab i.
     */
    private ArrayList<String> mFragmentArrayList;
    /**
     * Maps a tab fragment's tag to its tab index. showFragment and showCurrentTab look fragments
     * up here by class name, so a tab fragment's backstack name must equal its class name to be
     * shown or hidden by them.
     */
    private HashMap<String, Integer> mFragToTabIndexMap;
    /**
     * History of tabs left behind, most recent last. onBackPressed walks it from the end. A tab
     * appears at most once when it is revisited through showFragment.
     */
    private ArrayList<String> mBackstackList;
    private TabLayout mNavigationTabLayout;
    private CFPBadgeView mNotificationCFPBadgeView;
    /**
     * True while a tab is selected in code (restore or Back), so showFragment does not push that
     * switch onto mBackstackList.
     */
    private boolean mLockBackstack = false;
    private int mCurrentTabSelected = NAV_TAB_1;
    private int mNavInactiveIconColor;
    private int mNavInactiveTextColor;
    private int mNavBackground;
    private int mNavActiveTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        updateSharedPrefs();

        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        boolean isDarkTheme = getResources().getBoolean(R.bool.dark_theme);
        if(isDarkTheme){
            mNavInactiveIconColor = colorOverrides.getColor(R.color.dark_nav_inactive_icon_color);
            mNavInactiveTextColor = colorOverrides.getColor(R.color.dark_nav_inactive_text_color);
            mNavActiveTextColor = colorOverrides.getColor(R.color.dark_nav_active_text_color);
            mNavBackground = colorOverrides.getColor(R.color.dark_nav_bar_color);
        } else {
            mNavInactiveIconColor = colorOverrides.getColor(R.color.light_nav_inactive_icon_color);
            mNavInactiveTextColor = colorOverrides.getColor(R.color.light_nav_inactive_text_color);
            mNavActiveTextColor = colorOverrides.getColor(R.color.light_nav_active_text_color);
            mNavBackground = colorOverrides.getColor(R.color.light_nav_bar_color);
        }

        boolean updateDatabase;
        // A fresh start builds the tab fragments. After recreation the FragmentManager has already
        // restored them, so only the bookkeeping lists are read back and the current tab is made
        // visible.
        if(savedInstanceState == null) {
            updateDatabase = getIntent().getBooleanExtra(UPDATE, false);
            mFragmentArrayList = new ArrayList<>();
            mFragToTabIndexMap = new HashMap<>();
            mBackstackList = new ArrayList<>();
            loadNavFragments();
        } else {
            updateDatabase = savedInstanceState.getBoolean(UPDATE);
            mBackstackList = savedInstanceState.getStringArrayList(SAVE_INSTANCE_BACKSTACK_LIST) ;
            mFragToTabIndexMap = (HashMap<String, Integer>)savedInstanceState.getSerializable(SAVE_INSTANCE_FRAG_TO_TAB_HASH_MAP);
            mFragmentArrayList = savedInstanceState.getStringArrayList(SAVE_INSTANCE_FRAGMENT_ARRAY_LIST);
            showCurrentTab();
        }

        // Tabs must exist before loadTabPosition selects one, and before the badge view is looked
        // up.
        setupNavigationBarTabLayout();

        if(updateDatabase) {
            checkForUpdates(true);
        }

        // Runs after setupNavigationBarTabLayout because it selects a tab through the listener
        // installed there.
        loadTabPosition();

        SharedPreferences sp =
                getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

        boolean staleFair = sp.getBoolean("selectedFairIsStale", false);

        // The process-wide flag limits the stale-fair dialog to once per app run, however often
        // this activity is recreated.
        if(!DraraVan.getFairIsStaleDisplayed() & staleFair){
            String staleMessage =  sp.getString("selectedFairStaleMessage","This fair is out of date and has been replaced.  Please click the \"Fairs\" button.");
            DraraVan.setFairIsStaleDisplayed(true);
            showStaleFairDialog(this, staleMessage);
        }

        if(sp.getBoolean("appNeedsUpgrade", false) && !DraraVan.getAppNeedsUpdateDisplayed()) {
            AppUpdateDialogFragment appUpdateDialog = new AppUpdateDialogFragment();
            appUpdateDialog.show(getSupportFragmentManager(), "APPUPDATE_MAIN");
            DraraVan.setAppNeedsUpdateDisplayed(true);
        }

        // Unregistered in onDestroy. Register and unregister must stay paired to this activity's
        // lifetime, or a destroyed activity would keep receiving broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(OverridesUpdateReceiver,
                new IntentFilter("OVERRIDES_INTENT_FILTER"));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(OverridesUpdateReceiver);
    }

    /**
     * Reacts to color or title overrides arriving. It first pushes them to every fragment that
     * listens, then repaints the tab bar itself. Only one kind is handled per broadcast, with
     * color checked first.
     */
    private BroadcastReceiver OverridesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            if(intent.hasExtra("COLOR_OVERRIDES_INTENT")){
                handleOverridesForOverrideType("COLOR_OVERRIDES_INTENT");
                handleColorOverridesLoadFinished();
            } else if(intent.hasExtra("TITLE_OVERRIDES_INTENT")){
                handleOverridesForOverrideType("TITLE_OVERRIDES_INTENT");
                handleTitleOverridesLoadFinished();
            }
        }
    };

    /**
     * Used after recreation. It hides every restored tab fragment except the one for
     * mCurrentTabSelected. State loss is allowed because this can run before the state is fully
     * restored.
     */
    public void showCurrentTab(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for(Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && mFragToTabIndexMap.containsKey(fragment.getClass().getName()) ) {
                NavTabFragment currentFragment = (NavTabFragment)retrieveFragmentAtTabPosition(mCurrentTabSelected);
                if (((NavTabFragment) fragment).getBackstackName().equals(currentFragment.getBackstackName())) {
                    fragmentTransaction.show(currentFragment);
                } else {
                    fragmentTransaction.hide(fragment);
                }
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Persists the selected tab by tag, not index, so the choice survives a change in the tab set
     * as long as the tag still exists.
     */
    private void saveCurrentNavTab(){
        SharedPreferences sharedPreferences = getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences .edit();
        editor.putString("selectedNavBarTabName", mFragmentArrayList.get(mNavigationTabLayout.getSelectedTabPosition()));
        editor.commit();
    }

    /**
     * Restores the tab saved in onPause. If none was saved, or it is no longer a tab, it falls
     * back to the first tab. The lock keeps this programmatic switch out of the Back history.
     */
    private void loadTabPosition() {
        String savedNavTabName =
                getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getString("selectedNavBarTabName", null);
        mLockBackstack = true;
        // Selecting the tab that is already current would fire only onTabReselected, so in that
        // case the first tab is selected instead.
        if (savedNavTabName != null && mFragToTabIndexMap.containsKey(savedNavTabName) && mCurrentTabSelected != mFragToTabIndexMap.get(savedNavTabName)){
            mNavigationTabLayout.getTabAt(mFragToTabIndexMap.get(savedNavTabName)).select();
        } else {
            mNavigationTabLayout.getTabAt(NAV_TAB_1).select();
        }
        mLockBackstack = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, because onSaveInstanceState is not called when the user leaves
        // normally.
        saveCurrentNavTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(SAVE_INSTANCE_BACKSTACK_LIST, mBackstackList);
        outState.putStringArrayList(SAVE_INSTANCE_FRAGMENT_ARRAY_LIST, mFragmentArrayList);
        outState.putSerializable(SAVE_INSTANCE_FRAG_TO_TAB_HASH_MAP, mFragToTabIndexMap);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one tab per entry of mFragmentArrayList, in order. Every tag there must already be
     * attached to the FragmentManager, or the cast result is null and getIcon fails. Tab 0 starts
     * in the active color and the rest in the inactive color.
     */
    public void initializeTabs(){
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        mCurrentTabSelected = NAV_TAB_1;

        for (int tabPosition = 0; tabPosition < mFragmentArrayList.size(); tabPosition++){
            TabLayout.Tab tab = mNavigationTabLayout.newTab();
            NavTabFragment navFrag = (NavTabFragment)fragmentManager.findFragmentByTag(mFragmentArrayList.get(tabPosition));
            tab.setIcon(navFrag.getIcon());
            if(tabPosition == NAV_TAB_1) {
                tab.getIcon().setColorFilter(colorOverrides.getColor(R.color.dashboard_icon_color), PorterDuff.Mode.MULTIPLY);
            } else {
                tab.getIcon().setColorFilter(mNavInactiveIconColor, PorterDuff.Mode.MULTIPLY);
            }
            tab.setText(navFrag.getTabName());
            mNavigationTabLayout.addTab(tab);
        }
    }

    /**
     * Refreshes labels only. It relies on the tab count matching mFragmentArrayList, index for
     * index.
     */
    public void reloadTabText() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int tabPosition = 0; tabPosition < mNavigationTabLayout.getTabCount(); tabPosition++) {
            TabLayout.Tab tab = mNavigationTabLayout.getTabAt(tabPosition);
            NavTabFragment navFrag = (NavTabFragment) fragmentManager.findFragmentByTag(mFragmentArrayList.get(tabPosition));
            tab.setText(navFrag.getTabName());
        }
        mNavigationTabLayout.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initLoader reuses an existing loader across resumes. resetMainNavigationActivity
        // restarts it when the fair changes.
        getLoaderManager().initLoader(ANNOUNCEMENTS_LOADER_ID, null, this);
        resumeLocalytics();
    }

    public void resumeLocalytics(){
        Fragment currentFragment = retrieveFragmentAtTabPosition(mCurrentTabSelected);
        logLocalyticsEvents(currentFragment);

    }

    /**
     * Logs analytics for the screen the user actually sees. That is the fragment named by the top
     * entry of the tab's child back stack, or the tab fragment itself when that stack is empty.
     * Back stack names must equal the fragment tags for this lookup to work.
     */
    public void logLocalyticsEvents(Fragment fragment){
        Fragment topFragmentInStack = fragment;
        FragmentManager childFragmentManager =  topFragmentInStack.getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0){
            FragmentManager.BackStackEntry backStackEntry =  childFragmentManager.getBackStackEntryAt(
                    childFragmentManager.getBackStackEntryCount() - 1);
            String fragmentName = backStackEntry.getName();
            topFragmentInStack = childFragmentManager.findFragmentByTag(
                    fragmentName);
        }

        if (topFragmentInStack instanceof LocalyticsSelectionInterface){
            ((LocalyticsSelectionInterface)topFragmentInStack).logLocalyticsEvents();
        }
    }

    /**
     * Rebuilds everything for a newly chosen fair. Order matters. The prefs are refreshed first,
     * so the new fragments and the announcements query read the new fair. The old fragments are
     * removed, and that removal is executed immediately, before loadNavFragments runs. Otherwise
     * its tag check would still find the old fragments and skip re-registering them.
     */
    public void resetMainNavigationActivity() {
        mFragmentArrayList.clear();
        mFragToTabIndexMap.clear();
        updateSharedPrefs();
        checkForUpdates(true);
        removeOldFragments();
        loadNavFragments();
        getLoaderManager().restartLoader(ANNOUNCEMENTS_LOADER_ID, null, this);
        reloadTabText();
        mNavigationTabLayout.getTabAt(NAV_TAB_1).select();
    }

    /**
     * Removes every fragment in the activity's manager, including any dialogs shown through it.
     */
    private void removeOldFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
        }
        commitChangesToFragmentManager(fragmentManager, fragmentTransaction);
    }

    /**
     * Gives the Announcements tab, or the More tab if there is no Announcements tab, a custom view
     * that holds the badge.
     */
    private void setupBadgeView(){
        TabLayout.Tab customTab;
        int index;
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        if(mFragToTabIndexMap.containsKey(AnnouncementsParentFragment.BACKSTACK_NAME)) {
            index = mFragToTabIndexMap.get(AnnouncementsParentFragment.BACKSTACK_NAME);
            customTab = mNavigationTabLayout.getTabAt(index);
            customTab.setCustomView(R.layout.custom_tab_view);
            customTab.setText(titleOverrides.getTitle(R.string.dashboard_announcements_button_text));
            customTab.setIcon(R.drawable.ic_announcement_white_24dp);
        } else if (mFragToTabIndexMap.containsKey(MoreParentFragment.BACKSTACK_NAME)){
            index = mFragToTabIndexMap.get(MoreParentFragment.BACKSTACK_NAME);
            customTab = mNavigationTabLayout.getTabAt(index);
            customTab.setCustomView(R.layout.custom_tab_view);
            customTab.setText(R.string.dashboard_more_button_text);
            customTab.setIcon(R.drawable.ic_add_white_24dp);
        } else {
            return;
        }

        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        // Mirrors initializeTabs: tab 0 starts active, every other tab starts inactive. The custom
        // view resets the text color, so it is set again here.
        if(index == NAV_TAB_1) {
            customTab.getIcon().setColorFilter(colorOverrides.getColor(R.color.dashboard_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            customTab.getIcon().setColorFilter(mNavInactiveIconColor, PorterDuff.Mode.MULTIPLY);
            if (customTab.getCustomView() != null){
                setCustomTabTextColor((ViewGroup) customTab.getCustomView(), mNavInactiveTextColor);
            }
        }

        mNotificationCFPBadgeView = (CFPBadgeView) mNavigationTabLayout.getTabAt(index).getCustomView().findViewById(R.id.badgeView);
    }

    /**
     * Creates the four tab fragments in a fixed order, which becomes the tab order (index 0 to 3).
     * Only tags not already present are recorded in the list and the map. Only the first fragment
     * starts visible.
     */
    private void loadNavFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String[] navFragsArray = {NavTabFactory.NAV_FAIR_INFO, NavTabFactory.NAV_EMPLOYERS, NavTabFactory.NAV_MAPS, NavTabFactory.NAV_MORE};

        for(int i = 0; i < navFragsArray.length; i++ ){
            NavTabFragment fragment = new  NavTabFactory().getFragment(navFragsArray[i]);
            fragmentTransaction.add(R.id.mainNavFragmentContainer, fragment, fragment.getBackstackName());
            // The query runs before the commit below, so it sees only fragments that were already
            // attached.
            if(fragmentManager.findFragmentByTag(fragment.getBackstackName()) == null) {
                mFragmentArrayList.add(fragment.getBackstackName());
                mFragToTabIndexMap.put(fragment.getBackstackName(),i);
            }
            if(i == NAV_TAB_1) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(fragment);
            }

        }
        commitChangesToFragmentManager(fragmentManager, fragmentTransaction);
    }

    /**
     * Shows the chosen tab fragment and hides the current one. Unless locked, it records the tab
     * being left in the history. If the chosen tab was already in the history, its old entry is
     * dropped, so going back never lands on the tab being opened. mCurrentTabSelected is updated
     * only after the commit, because the hide above needs the old value.
     */
    private void showFragment(Fragment chosenFragment, int tabPosition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for(Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && mFragToTabIndexMap.containsKey(fragment.getClass().getName()) ) {
                NavTabFragment navTabFragment = (NavTabFragment)fragment;
                if (navTabFragment.getBackstackName().equals(((NavTabFragment) chosenFragment).getBackstackName())) {
                    fragmentTransaction.show(fragment);
                    fragmentTransaction.hide(retrieveFragmentAtTabPosition(mCurrentTabSelected));
                    if(!mLockBackstack) {
                        if (mBackstackList.contains(navTabFragment.getBackstackName())) {
                            mBackstackList.remove(navTabFragment.getBackstackName());
                            mBackstackList.add(retrieveFragmentAtTabPosition(mCurrentTabSelected).getClass().getName());
                        } else {
                            mBackstackList.add(retrieveFragmentAtTabPosition(mCurrentTabSelected).getClass().getName());
                        }
                    }
                }
            }
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitChangesToFragmentManager(fragmentManager, fragmentTransaction);
        mCurrentTabSelected = tabPosition;
    }

    private void setupNavigationBarTabLayout() {
        mNavigationTabLayout = (TabLayout)findViewById(R.id.navigationBarLayout);
        initializeTabs();
        setupBadgeView();

        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        mNavigationTabLayout.setSelectedTabIndicatorColor(colorOverrides.getColor(R.color.dashboard_icon_color));
        mNavigationTabLayout.setBackgroundColor(mNavBackground);
        mNavigationTabLayout.setTabTextColors(mNavInactiveTextColor, mNavActiveTextColor);

        mNavigationTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mNavigationTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        if(mNavigationTabLayout != null)
            mNavigationTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //collapse the employer search before switching tabs
                if(mFragToTabIndexMap.containsKey(CompanyParentFragment.BACKSTACK_NAME)) {
                    CompanyDashFragment companyDashFragment = (CompanyDashFragment)
                            getSupportFragmentManager().findFragmentByTag(CompanyParentFragment.BACKSTACK_NAME).getChildFragmentManager().getFragments().get(0);
                    companyDashFragment.collapseMenuSearchItem();
                }

                int tabPosition = tab.getPosition();
                NavTabFragment fragment = (NavTabFragment)retrieveFragmentAtTabPosition(tabPosition);
                showFragment(retrieveFragmentAtTabPosition(tabPosition), tabPosition);
                logLocalyticsEvents(fragment);
                fragment.handleSelection();

                ColorOverrides colorOverrides = ColorOverrides.getInstance();

                if(tab != null) {
                    tab.getIcon().setColorFilter(colorOverrides.getColor(R.color.dashboard_icon_color), PorterDuff.Mode.MULTIPLY);
                }

                if (tab.getCustomView() != null){
                    setCustomTabTextColor((ViewGroup) tab.getCustomView(), mNavActiveTextColor);
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(mNavInactiveIconColor, PorterDuff.Mode.MULTIPLY);
                if (tab.getCustomView() != null){
                    setCustomTabTextColor((ViewGroup) tab.getCustomView(), mNavInactiveTextColor);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                FragmentManager childFragmentManager = retrieveFragmentAtTabPosition(mCurrentTabSelected).getChildFragmentManager();
                if(childFragmentManager.getBackStackEntryCount() > 1) {
                    while(childFragmentManager.getBackStackEntryCount() > 1) {
                        childFragmentManager.popBackStackImmediate();
                    }
                    int tabPosition = tab.getPosition();
                    NavTabFragment navTabFragment = (NavTabFragment)retrieveFragmentAtTabPosition(tabPosition);
                    logLocalyticsEvents(retrieveFragmentAtTabPosition(tabPosition));
                    navTabFragment.handleSelection();
                }
            }
        });
    }

    public void setCustomTabTextColor(ViewGroup customTabView, int color){
        for(int i = 0; i < customTabView.getChildCount(); i++){
            if(customTabView.getChildAt(i) instanceof TextView) {
                ((TextView)customTabView.getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * Linear scan of the map, at most four entries. Returns null when no tag maps to the position.
     */
    public Fragment retrieveFragmentAtTabPosition(int tabPosition) {
        for(String key : mFragToTabIndexMap.keySet()) {
            if(mFragToTabIndexMap.get(key) == tabPosition) {
                return getSupportFragmentManager().findFragmentByTag(key);
            }
        }
        return null;
    }

    /**
     * getData returning false is treated as a fetch already running, and a second toast then tells
     * the user so.
     */
    private void checkForUpdates(boolean partialUpdate) {
        Toast toast = Toast.makeText(this, getString(R.string.checking_for_updates), Toast.LENGTH_SHORT);
        toast.show();
        boolean taskRun = ServerContentProvider.getData(partialUpdate, null);
        if(!taskRun) {
            String toastText;
            if(partialUpdate) {
                toastText = getString(R.string.updates_in_progress);
            } else {
                toastText = getString(R.string.full_update_in_progress);
            }
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back order: first the current tab's child stack, down to its root entry. Then the previous
     * tab in the history. Only when both are exhausted does the activity finish. Tab switches made
     * here are locked, so Back does not record new history.
     */
    @Override
    public void onBackPressed() {
        FragmentManager childFragmentManager = retrieveFragmentAtTabPosition(mCurrentTabSelected).getChildFragmentManager();
        if(childFragmentManager.getBackStackEntryCount() > 1 ) {
            childFragmentManager.popBackStackImmediate();
            ((NavTabFragment)retrieveFragmentAtTabPosition(mCurrentTabSelected)).handleSelection();
        } else {
            FragmentManager mainStackFragmentManager = getSupportFragmentManager();
            if(!mBackstackList.isEmpty()) {
                mLockBackstack = true;
                mNavigationTabLayout.getTabAt(mFragToTabIndexMap.get(mBackstackList.get(mBackstackList.size() - 1))).select();
                mBackstackList.remove(mBackstackList.size() - 1);
                mLockBackstack = false;
            } else {
                mainStackFragmentManager.popBackStackImmediate();
                super.onBackPressed();
            }
        }
    }

    /**
     * Sub-screens of the More tab go on that tab's own child stack, so Back and reselect unwind
     * them inside the tab.
     */
    @Override
    public void onMoreSubmenuResourceSelected(NavTabFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager()
                .findFragmentByTag(MoreParentFragment.BACKSTACK_NAME).getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.moreFragmentContainer, fragment , fragment.getBackstackName());
        fragmentTransaction.addToBackStack(fragment.getBackstackName());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitChangesToFragmentManager(fragmentManager, fragmentTransaction);
    }

    @Override
    public void onFiltersSelected() {
        FiltersDialogFragment fragment = new FiltersDialogFragment();

        String fragmentTag = fragment.getClass().getName();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        fragment.show(getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Assumes the company dashboard is the first fragment of the employers tab's child manager.
     * Page 1 of its pager is the company list, which is brought forward before the filter is
     * applied.
     */
    @Override
    public void onFiltersApplied() {
        FragmentManager fragmentManager = getSupportFragmentManager()
                .findFragmentByTag(CompanyParentFragment.BACKSTACK_NAME).getChildFragmentManager();
        CompanyDashFragment companyDashFragment = (CompanyDashFragment) fragmentManager.getFragments().get(0);
        companyDashFragment.mViewPager.setCurrentItem(1);
        CompanyListFragment companyListFragment = (CompanyListFragment)companyDashFragment.mCompanyListPagerAdapter.fragments.get(1);
        companyListFragment.applyFilter();
    }

    /**
     * The intent is stored so the map screen can read the selected booth from getIntent. While a
     * progress fragment is present, the map is still loading, so it is not replaced and the map
     * tab is simply selected. Otherwise the map dash is recreated, then the tab is selected.
     */
    @Override
    public void onMapBoothSelected(Intent intent) {
        setIntent(intent);
        FragmentManager fragmentManager = getSupportFragmentManager()
                .findFragmentByTag(MapParentFragment.BACKSTACK_NAME).getChildFragmentManager();

        if(fragmentManager.findFragmentByTag(MapParentFragment.PROGRESS_FRAG_TAG) != null){
            Toast newToast = Toast.makeText(MainNavigationActivity.this,
                    "Map is loading", Toast.LENGTH_SHORT);
            newToast.setGravity(Gravity.CENTER, 0, 0);
            newToast.show();
            if(mNavigationTabLayout != null) {
                try {
                    mNavigationTabLayout.getTabAt(mFragToTabIndexMap.get(MapParentFragment.BACKSTACK_NAME)).select();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Map tab does not exist");
                }
            }
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Pops a details screen off the map stack first, so the new map dash is not added
            // underneath it.
            if (fragmentManager.findFragmentByTag(CompanyDetailsFragment.class.getName()) != null) {
                fragmentManager.popBackStackImmediate();
            }

            NavTabFragment fragment = new MapDashFragment();
            fragmentTransaction.remove(fragmentManager.findFragmentByTag(MapDashFragment.BACKSTACK_NAME));

            String fragmentTag = fragment.getClass().getName();
            fragmentTransaction.add(R.id.mapFragmentContainer, fragment, fragmentTag);
            mFragmentArrayList.set(mFragToTabIndexMap.get(MapParentFragment.BACKSTACK_NAME), MapParentFragment.BACKSTACK_NAME);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

            if(mNavigationTabLayout != null) {
                try {
                    mNavigationTabLayout.getTabAt(mFragToTabIndexMap.get(MapParentFragment.BACKSTACK_NAME)).select();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Map tab does not exist");
                }

            }
        }
    }

    /**
     * Copies the selected fair's row into shared preferences under the selectedFair* keys that
     * other screens read. If no row matches the stored ID (default 0), nothing is written. The
     * push tags and analytics dimension are then set for the fair's app ID.
     */
    private void updateSharedPrefs(){
        SharedPreferences spMain =
                getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

        int fairId = spMain.getInt("selectedFairID",0);

        String[] projection = {
                "_id",
                "server_id",
                "name",
                "formatted_time",
                "is_multi_day",
                "num_days",
                "is_stale",
                "stale_message",
                "app_id"
        };

        Uri contentUri = Server.Fairs.CONTENT_URI;

        Cursor cursor = getContentResolver().query(
                contentUri,                       // The content URI of the fairs table
                projection,                        // The columns to return for each row
                "_id = ?",     // Selection criteria
                new String[]{String.valueOf(fairId)},
                null);

        if (null != cursor) {
            if (cursor.moveToFirst() ) {
                int pathColumn = cursor.getColumnIndex("server_id");
                String fairPath = cursor.getString(pathColumn);

                int nameColumn = cursor.getColumnIndex("name");
                String fairName = cursor.getString(nameColumn);

                int multiDayColumn = cursor.getColumnIndex("is_multi_day");
                String fairIsMultiDay = cursor.getString(multiDayColumn);

                int isStaleColumn = cursor.getColumnIndex("is_stale");
                // is_stale is read as text, so only a value of "true" (any case) counts as stale.
                boolean fairIsStale = Boolean.parseBoolean(cursor.getString(isStaleColumn));

                int staleMessageColumn = cursor.getColumnIndex("stale_message");
                String fairStaleMessage = cursor.getString(staleMessageColumn);

                int numDaysColumn = cursor.getColumnIndex("num_days");
                int fairNumDays = cursor.getInt(numDaysColumn);

                int appIdColumn = cursor.getColumnIndex("app_id");
                int fairAppId = cursor.getInt(appIdColumn);

                SharedPreferences.Editor editor = spMain.edit();
                editor.putString("selectedFairPath", fairPath);
                editor.putString("selectedFairName", fairName);
                editor.putString("selectedFairIsMultiDay", fairIsMultiDay);
                editor.putInt("selectedFairNumDays", fairNumDays);
                editor.putBoolean("selectedFairIsStale", fairIsStale);
                editor.putString("selectedFairStaleMessage", fairStaleMessage);
                editor.putInt("selectedFairAppId", fairAppId);

                if (!TextUtils.isEmpty(fairStaleMessage)) {
                    editor.putString("selectedFairStaleMessage", fairStaleMessage);
                } else {
                    editor.putString("selectedFairStaleMessage", getString(R.string.empty_server_stale_message));
                }

                editor.commit();

                OneSignal.sendTag("FAIR_" + Integer.toString(fairAppId), "TRUE");
                if(BuildConfig.EMPLOYER_APP) {
                    int selectedAppId = spMain.getInt("selectedAppID", -1);
                    if(selectedAppId > -1) {
                        OneSignal.sendTag("MOBILE_APP_"+selectedAppId, "TRUE");
                    }
                }
                String customDimension =ServerPathGen.getShortName() + " : "+ Integer.toString(fairAppId);
                CFPLocalytics.setLocalyticsCustomDimension(customDimension, getApplicationContext(), TAG, false);
            }

            cursor.close();
        }
    }

    /**
     * Counts unread, active announcements for the current fair that are visible to this app's
     * audience, employer or student. Flags are matched as the strings "true" and "false", as
     * stored in the table.
     */
    private CursorLoader getAnnouncementsCursorLoader() {
        Uri uri = Server.Announcements.CONTENT_URI;

        String employerStudentVisible;

        if(BuildConfig.EMPLOYER_APP) {
            employerStudentVisible = "employer_visible";
        } else {
            employerStudentVisible = "student_visible";
        }

        String[] projection = {
                "_id"
        };

        String selectionClause = "has_been_viewed = ? AND " +
                "is_active = ? AND " +
                employerStudentVisible + " = ? AND " +
                "fair_id = ?";

        int currentFairID = getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);

        String[] selectionArgs = {
                "false",
                "true",
                "true",
                String.valueOf(currentFairID)
        };

        return new CursorLoader(this, uri, projection, selectionClause, selectionArgs, null);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch(id) {
            case ANNOUNCEMENTS_LOADER_ID:
                loader = getAnnouncementsCursorLoader();
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
            case ANNOUNCEMENTS_LOADER_ID:
                handleAnnouncementsLoadFinished(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A null cursor counts as zero unread announcements.
     */
    public void handleAnnouncementsLoadFinished(Cursor cursor){
        if(mNotificationCFPBadgeView != null) {
            int numberOfNotifications = 0;
            if (cursor != null) {
                numberOfNotifications = cursor.getCount();
            }

            mNotificationCFPBadgeView.setBadgePosition(2);
            mNotificationCFPBadgeView.setBadgeBackground(getResources().getDrawable(R.drawable.circle));
            if (numberOfNotifications > 0) {
                mNotificationCFPBadgeView.setText(Integer.toString(numberOfNotifications));
                mNotificationCFPBadgeView.showWithCircularReveal();
            } else {
                mNotificationCFPBadgeView.hideWithCircularReveal();
            }
        }
    }

    /**
     * Only the selected tab's icon is recolored. Inactive icons keep their filter until they are
     * selected or unselected.
     */
    public void handleColorOverridesLoadFinished() {
        int dashboardIconColor = ColorOverrides.getInstance().getColor(R.color.dashboard_icon_color);
        mNavigationTabLayout.setSelectedTabIndicatorColor(dashboardIconColor);
        mNavigationTabLayout.getTabAt(mCurrentTabSelected).getIcon().setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);
        mNavigationTabLayout.invalidate();
    }

    public void handleTitleOverridesLoadFinished(){
        reloadTabText();
    }

    /**
     * Walks the activity's fragments and one level of their child fragments.
     */
    public void handleOverridesForOverrideType(String overrideType) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        handleOverridesForFragmentManager(fragmentManager, overrideType);

        for (Fragment fragment: fragmentManager.getFragments()) {

            if (fragment != null) {
                FragmentManager childFragmentManager = fragment.getChildFragmentManager();

                if (childFragmentManager != null) {
                    handleOverridesForFragmentManager(childFragmentManager, overrideType);
                }
            }
        }
    }

    public void handleOverridesForFragmentManager(FragmentManager fragmentManager, String overrideType) {
        if (fragmentManager != null && fragmentManager.getFragments() != null) {
            for (Fragment fragment: fragmentManager.getFragments()) {
                if (fragment != null && fragment instanceof OverrideListenerInterface) {
                    switch(overrideType) {
                        case "COLOR_OVERRIDES_INTENT":
                            ((OverrideListenerInterface) fragment).updateDrawablesColors();
                            break;
                        case "TITLE_OVERRIDES_INTENT":
                            ((OverrideListenerInterface) fragment).updateTitleTextViews();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Commits, then executes at once, so callers can query the new fragment state right after this
     * returns.
     */
    private void commitChangesToFragmentManager(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction) {
        try {
            //We do this check because we don't want to check for isDestroyed if the SDK version is < 17
            if (!isFinishing() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed())) {
                fragmentTransaction.commitAllowingStateLoss();
            } else if (!isFinishing()){
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (IllegalStateException ex) {
            Crashlytics.logException(ex);
        } finally {
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * The positive button opens the fair list so the user can pick a replacement fair. Dismissing
     * the dialog changes nothing.
     */
    private void showStaleFairDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(message);

        builder.setPositiveButton("Fairs",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FairListParentDialog fragment = new FairListParentDialog();

                        String fragmentTag = fragment.getClass().getName();
                        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                        fragment.show(getSupportFragmentManager(), fragmentTag);
                    }
                });

        builder.setNegativeButton("Ignore",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });

        builder.show();
    }
}
