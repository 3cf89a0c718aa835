package com.renvinor.log;

/**
 * Engine log, written to the Android log under the tag "renvinor". Errors are written only after
 * setShowError(true).
 */
public class Log {
    private static final String TAG = "renvinor";
    private static volatile boolean showError;

    public static void setShowError(boolean show) {
        showError = show;
    }

    public static void error(String message) {
        if (showError) {
            android.util.Log.e(TAG, message);
        }
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }
}
