package com.onesignal;

import android.util.Log;

/**
 * Stand-in for OneSignal: logs calls, does nothing else.
 */
public class OneSignal {

    /**
     * Only logs; real OneSignal stores the tag for this device.
     */
    public static void sendTag(String key, String value) {
        Log.d("OneSignal", "sendTag " + key + "=" + value);
    }
}
