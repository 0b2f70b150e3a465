package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker: logs calls, does nothing else.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
        Log.d(TAG, "setScreenName " + screenName);
    }

    /**
     * Only logs; the real Tracker sends the hit to Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.d(TAG, "send screen=" + mScreenName + " " + hit);
    }
}
