/*
 * Hosts MapDashFragment in mapFragmentContainer and rebuilds it when maps finish downloading. A
 * receiver registered with LocalBroadcastManager in onCreate and removed in onDestroy listens for
 * MAPS_DOWNLOADED_MESSAGE. A "logo_needs_update" extra overlays a ProgressFragment. A "maps" extra
 * removes that overlay and replaces the dashboard with a fresh one. When the fragment is not
 * resumed, the replacement is deferred through mShouldRefreshMaps to the next onResume.
 */
package com.draravan.cfpapp.activities.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.activities.ProgressFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * The fragment hosts the map dashboard fragment and shows progress while maps are downloaded
 */
public class MapParentFragment extends NavTabFragment {

    private static final int LOADER_ID = 10;
    private static final String TAG = "MAP_PARENT_FRAGMENT";
    // Backstack names
    public static final String BACKSTACK_NAME = MapParentFragment.class.getName();
    // fragment tags
    public static final String PROGRESS_FRAG_TAG = "PROGRESS_FRAGMENT_TAG";
    // Intent filter key
    public static final String MAPS_DOWNLOADED_MESSAGE = "MAPS_DOWNLOADED_MESSAGE";
    /**
     * Set when a "maps" broadcast arrives while not resumed; onResume performs the refresh and
     * then clears it.
     */
    private boolean mShouldRefreshMaps = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed on configuration changes, so onCreate and onDestroy
        // pair a single registration with a single unregistration.
        setRetainInstance(true);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMapDownloadReceiver,
                new IntentFilter(MAPS_DOWNLOADED_MESSAGE));
    }

    private BroadcastReceiver mMapDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "logo_needs_update" is tested first, so an intent carrying both extras only shows
            // progress. A progress request received while not resumed is dropped, with no flag to
            // replay it.
            if (intent.hasExtra("logo_needs_update")) {
                if (isResumed()) {
                    showMapDownloadProgress();
                }
            } else if (intent.hasExtra("maps")) {
                if (isResumed()) {
                    onMapDownloadCompletion();
                } else {
                    mShouldRefreshMaps = true;
                }
            }
        }
    };

    /**
     * The progress fragment is added over the dashboard in the same container without a back stack
     * entry, and it is executed at once.
     */
    private void showMapDownloadProgress() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ProgressFragment progressFragment = new ProgressFragment();
        fragmentTransaction.add(R.id.mapFragmentContainer, progressFragment, PROGRESS_FRAG_TAG);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    private void onMapDownloadCompletion() {

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The lookup is repeated because the found fragment is not kept.
        if (fragmentManager.findFragmentByTag(PROGRESS_FRAG_TAG) != null) {
            fragmentTransaction.remove(fragmentManager.findFragmentByTag(PROGRESS_FRAG_TAG));
        }
        // Pops the dashboard's back stack entry and every entry above it immediately, before the
        // removal transaction is committed.
        fragmentManager.popBackStackImmediate(MapDashFragment.BACKSTACK_NAME,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        fragmentTransaction = fragmentManager.beginTransaction();
        NavTabFragment fragment = new MapDashFragment();
        String fragmentTag = fragment.getClass().getName();
        fragmentTransaction.add(R.id.mapFragmentContainer, fragment, fragmentTag);
        // The back stack name lets the next download completion pop this dashboard again by name.
        fragmentTransaction.addToBackStack(fragment.getBackstackName());
        fragmentTransaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIsInMoreSection()) {
            logLocalyticsEvents();
        }
        // The refresh runs before the flag is cleared; a second deferred broadcast before resume
        // still yields one refresh.
        if (mShouldRefreshMaps) { // maps were downloaded while the fragment wasn't resumed
            onMapDownloadCompletion();
            mShouldRefreshMaps = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcast reaches the fragment after it is
        // destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMapDownloadReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_map, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dashboard is added on attach under its back stack name, which
        // onMapDownloadCompletion later pops inclusively.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MapDashFragment fragment = new MapDashFragment();
        String fragmentTag = fragment.getClass().getName();
        fragmentTransaction.add(R.id.mapFragmentContainer, fragment, fragmentTag);
        fragmentTransaction.addToBackStack(fragment.getBackstackName());
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public Drawable getIcon() {
        //SDK version < 21, use vector drawable compat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return VectorDrawableCompat.create(getResources(), R.drawable.ic_map_white_24dp, null);
        } else {
            return getResources().getDrawable(R.drawable.ic_map_white_24dp);
        }
    }

    @Override
    public String getTabName() {
        // The tab label comes from TitleOverrides, keyed by the floor plan button string resource.
        return TitleOverrides.getInstance().getTitle(R.string.dashboard_floor_plan_button_text);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void updateDrawablesColors() {

    }

    @Override
    public void logLocalyticsEvents() {
        // Called from onResume only when getIsInMoreSection() is true.
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FAIR_MAP, true);
    }

}
