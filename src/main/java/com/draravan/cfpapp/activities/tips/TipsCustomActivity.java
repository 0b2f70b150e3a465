/*
 * Activity that shows one tip page. It reads the "title" and "url" extras from its intent, shows
 * the title in the override-coloured action bar and loads the URL into its WebView. On each resume
 * it logs a fair-tip-detail screen view to Localytics, with the title, and to the analytics
 * tracker.
 */
package com.draravan.cfpapp.activities.tips;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows a fair's custom tip: the page at the intent's "url", titled with its "title".
 */
public class TipsCustomActivity extends ActionBarActivity
{
    /**
     * Kept in a field because onResume logs it after onCreate has read it from the intent.
     */
    private String mTipTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tips_custom);

        mTipTitle = getIntent().getStringExtra("title");

        ActionBar actionBar = getSupportActionBar();

        // setupActionBar wraps the title in a SpannableString, so the "title" extra has to be
        // present for this call to succeed.
        NavigationBarHelper.setupActionBar(TipsCustomActivity.this, actionBar, mTipTitle);


        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.loadUrl(getIntent().getStringExtra("url"));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Localytics event carries the tip title, while the tracker records only the shared
        // screen name, so individual tips are told apart only in Localytics.
        CFPLocalytics.logLocalyticsTipsScreenViewed(CFPLocalytics.FAIR_TIP_DETAIL, mTipTitle);

        Tracker tracker = ((DraraVan) getApplication()).getDefaultTracker();
        tracker.setScreenName(CFPLocalytics.FAIR_TIP_DETAIL);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
