/*
 * Streams a tip video from a URL in a VideoView with media controls, showing a cancelable progress
 * dialog until the player is prepared. The title and URL come from the launching intent on a fresh
 * start, or from saved state on recreation. Without a network connection it shows a toast and
 * finishes before reading either. The playback position lives in a field: saving stores it,
 * restoring seeks to it, and the prepared listener seeks there before starting. Each resume logs a
 * screen view with the tip title to Localytics and Google Analytics.
 */
package com.draravan.cfpapp.activities.tips;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TipsVideoActivity extends Activity
{

    private VideoView vidView;
    private MediaController vidControl;
    private ProgressDialog progressDialog;
    private String mTipTitle;
    private final String TITLE_INTENT_STRING = "title";
    private final String URL_INTENT_STRING = "url";
    private String mUrl;
    /**
     * Playback position in milliseconds. It starts at 0, so a fresh launch plays from the
     * beginning.
     */
    private int position = 0;

    private static final String TAG = "TipsVideoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A first layout is set before the network check. It is replaced at the second
        // setContentView once playback can go ahead.
        setContentView(R.layout.activity_tips_custom);


        // Returning right after finish stops the rest of onCreate. No VideoView or dialog is set
        // up, which is why onDestroy checks the dialog for null.
        if(! isNetworkAvailable())
        {
            CharSequence text = "Viewing this requires an internet connection.";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(this, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }

        // A null bundle means a fresh launch, so the extras are read. Otherwise the values saved
        // by onSaveInstanceState under the same keys are used.
        if(savedInstanceState==null)
        {
            mTipTitle = getIntent().getStringExtra(TITLE_INTENT_STRING);
            mUrl = getIntent().getStringExtra(URL_INTENT_STRING);

        } else {
            mTipTitle = savedInstanceState.getString(TITLE_INTENT_STRING);
            mUrl = savedInstanceState.getString(URL_INTENT_STRING);
        }


        setContentView(R.layout.activity_tips_video);

        vidView = (VideoView) findViewById(R.id.videoTips);

        Uri vidUri = Uri.parse(mUrl);
        vidView.setVideoURI(vidUri);


        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle(mTipTitle);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setCancelable(true);


        // Shown before the prepared listener is set. It stays up until onPrepared dismisses it or
        // the user cancels it.
        this.progressDialog.show();

        vidControl = new MediaController(this);
        vidControl.setAnchorView(vidView);
        vidView.setMediaController(vidControl);
        vidView.requestFocus();
        // Runs once the stream is ready. It dismisses the dialog, seeks to the kept position (0 on
        // a fresh launch), starts playback and shows the controls.
        vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                progressDialog.dismiss();
                vidView.seekTo(position);
                vidView.start();
                vidControl.show();
            }
        });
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
    protected void onDestroy() {
        super.onDestroy();
        // Left while the video was still loading: the dialog goes with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground, so each return logs another view with
        // the current tip title.
        CFPLocalytics.logLocalyticsTipsScreenViewed(CFPLocalytics.FAIR_TIP_VIDEO, mTipTitle);

        Tracker tracker = ((DraraVan) getApplication()).getDefaultTracker();
        tracker.setScreenName("Fair Tip Video");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("Position", vidView.getCurrentPosition());
        // The title and URL are saved under the same keys as the intent extras, so onCreate reads
        // both sources with one set of keys.
        savedInstanceState.putString(TITLE_INTENT_STRING, mTipTitle);
        savedInstanceState.putString(URL_INTENT_STRING, mUrl);
        // Keeping the position in the field as well means a later prepare resumes from here.
        // Pausing stops playback while the state is saved.
        position = vidView.getCurrentPosition();
        vidView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        position = savedInstanceState.getInt("Position");
        vidView.seekTo(position);
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
