/*
 * Turns screen-on broadcasts into a refresh at most once every ten minutes, keeping the last
 * accepted time in preferences. If the main app is installed, it reschedules the periodic refresh;
 * otherwise it broadcasts REFRESH_CLICK to the widget.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.utils.AppStateChecker;
import com.brinedor.weather.widget.utils.PrefsHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
                default:
                    break;
            }
        }
    }

    private static final String KEY_LAST_SCREEN_ON = "screen_on";
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 10L * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    private void refreshOnScreenOn(Context context){
        long last = PrefsHelper.getLong(context, KEY_LAST_SCREEN_ON, 0L);
        long current = System.currentTimeMillis();
        // With no stored value, last is 0, so the first screen-on passes. A screen-on five minutes
        // after an accepted one returns here.
        if (current - last < MIN_REFRESH_INTERVAL_MS){
            return;
        }
        // The time is stored before acting, so even a failure below blocks refreshes for the next
        // ten minutes.
        PrefsHelper.putLong(context, KEY_LAST_SCREEN_ON, current);

        if(AppStateChecker.isMainAppInstalled(context)){
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        }else{
            WidgetProvider.sendAction(context, WidgetProvider.REFRESH_CLICK);
        }


    }
}
