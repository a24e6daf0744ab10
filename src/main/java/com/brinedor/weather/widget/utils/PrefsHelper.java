/*
 * Stores long values in one private shared preferences file, looked up by name on each call.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static final String PREFS_NAME = "widget_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getLong right after already sees the value.
        prefs(context).edit().putLong(key, value).apply();
    }
}
