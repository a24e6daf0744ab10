/*
 * Writes each event string to the Android info log under one fixed tag.
 */
package com.brinedor.weather.widget.utils;

import android.util.Log;

public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
