/*
 * Employer-build screen that shows the school list from its layout. It installs the layout's
 * toolbar as the action bar with the activity title and no up button. Each time it resumes, it
 * logs an "App List" screen view to both Localytics and the analytics tracker.
 */
package com.draravan.cfpapp.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Employer build: the list of schools (AppListFragment, from the layout).
 */
public class AppListActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        // This has to come after setContentView, because the toolbar is looked up in the inflated
        // layout.
        Toolbar toolbar = (Toolbar) findViewById(R.id.appListToolBar);
        NavigationBarHelper.setupToolBar(this, toolbar, getTitle().toString(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logging in onResume counts a view every time the screen returns to the foreground, not
        // only when it is first created.
        CFPLocalytics.logLocalyticsScreenViewed("App List", true);

        Tracker tracker = ((DraraVan) getApplication()).getDefaultTracker();
        tracker.setScreenName("App List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
