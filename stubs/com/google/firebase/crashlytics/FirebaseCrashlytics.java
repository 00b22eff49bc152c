package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service (not served): what it is given goes to
 * android.util.Log under the tag FirebaseCrashlytics.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Crashlytics attaches custom keys to later reports; here each only becomes a log line.
     */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }
}
