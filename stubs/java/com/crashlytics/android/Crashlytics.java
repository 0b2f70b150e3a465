package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: logs calls, does nothing else.
 */
public class Crashlytics {

    /**
     * Only logs; real Crashlytics records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
