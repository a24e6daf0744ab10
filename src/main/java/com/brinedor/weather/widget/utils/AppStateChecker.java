/*
 * Answers two questions other components gate on: whether the main weather app is installed,
 * looked up by package name, and whether any widget of this app is placed.
 */
package com.brinedor.weather.widget.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppStateChecker {

    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent, which is the only path that
            // returns false.
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The periodic refresh runs only while a widget is placed.
     */
    public static boolean isRefreshAllowed(Context context) {
        // An empty id array, length 0, means no widget is on the home screen, so the refresh is
        // not allowed.
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
    }
}
