/*
 * Hosts the event list as a child fragment below a toolbar whose title comes from TitleOverrides.
 * onViewCreated adds an EventListFragment under its class-name tag only when the child manager has
 * none, so a restored child is not duplicated. The rest fills in NavTabFragment's tab contract:
 * the tab name and icon, the back stack name, and refreshing the toolbar title and colors on
 * request.
 */
package com.draravan.cfpapp.activities.events;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EventParentFragment extends NavTabFragment {
    private static final String DEFAULT_TAB_NAME = "EVENTS";
    private static final String TAG = "EVENT_PARENT_FRAGMENT";
    private static final String BACKSTACK_NAME = EventParentFragment.class.getName();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logLocalyticsEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_events, container, false);
    }

    // Sets up the toolbar and adds the event list as a child fragment if not already present
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        String title = titleOverrides.getTitle(R.string.event_list_activity_name);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.eventListToolBar);
        setupToolBar(toolBar, title);

        EventListFragment eventListFragment = new EventListFragment();

        FragmentManager fragmentManager = getChildFragmentManager();

        // After recreation the child fragment manager restores the earlier list under this tag.
        // The check keeps a second copy from being stacked, and in that case the newly built
        // instance is simply discarded.
        if (fragmentManager.findFragmentByTag(eventListFragment.getClass().getName()) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(
                    R.id.eventsFragmentContainer,
                    eventListFragment,
                    eventListFragment.getClass().getName());

            fragmentTransaction.commit();
            // Running the pending transaction now means the child list exists when onViewCreated
            // returns, instead of being added on a later pass of the main thread.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker tracker = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
        tracker.setScreenName("Event List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        // This logs the same screen identifier as EventListFragment, so opening the tab and
        // showing the list both count as event list views.
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.EVENT_LIST, true);
    }

    @Override
    public void updateTitleTextViews() {
        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        String title = titleOverrides.getTitle(R.string.event_list_activity_name);

        // getView() must be non-null here, so this only works between onCreateView and
        // onDestroyView.
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventListToolBar);
        toolBar.setTitle(title);
    }

    @Override
    public void updateDrawablesColors() {
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.eventListToolBar);

        updateToolBarColors(toolBar);
    }

    @Override
    public void handleSelection() {
        //don't think we need to do anything here
    }

    @Override
    public Drawable getIcon() {
        // Before Lollipop the platform cannot inflate vector drawables, so the compat loader
        // builds the icon instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return VectorDrawableCompat.create(getResources(), R.drawable.ic_event_white_24dp, null);
        } else {
            return getResources().getDrawable(R.drawable.ic_event_white_24dp);
        }
    }

    @Override
    public String getTabName() {
        return DEFAULT_TAB_NAME;  //TODO This isn't translatable if we do this
    }
}
