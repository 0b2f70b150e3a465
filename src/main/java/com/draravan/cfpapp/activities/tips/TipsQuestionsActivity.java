/*
 * Shows a bundled HTML tip page from the app's assets in a WebView, under an action bar that
 * NavigationBarHelper sets up with the activity's own title.
 */
package com.draravan.cfpapp.activities.tips;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;

public class TipsQuestionsActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tips_questions);

        ActionBar actionBar = getSupportActionBar();

        // The action bar text is whatever title this activity carries.
        String title = TipsQuestionsActivity.this.getTitle().toString();

        NavigationBarHelper.setupActionBar(TipsQuestionsActivity.this, actionBar, title);


        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.loadUrl("file:///android_asset/recruiter_insights.html");

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
