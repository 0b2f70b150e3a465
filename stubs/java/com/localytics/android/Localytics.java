/*
 * Each call only writes a debug log line.
 */
package com.localytics.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Localytics: logs calls, does nothing else.
 */
public class Localytics {

    private static final String TAG = "Localytics";

    public static void setCustomDimension(int index, String value) {
        Log.d(TAG, "setCustomDimension " + index + " " + value);
    }

    public static void tagScreen(String screen) {
        Log.d(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }
}
