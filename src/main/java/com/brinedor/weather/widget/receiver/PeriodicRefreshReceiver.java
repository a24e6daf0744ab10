/*
 * Drives the periodic weather refresh. schedulePeriodicRefresh starts one WeatherClientService
 * request at once and then arms a 30-minute inexact repeating alarm that starts the service with
 * PERIODIC_ALARM_ACTION; cancelPeriodicRefresh removes that alarm. onReceive turns
 * PERIODIC_ALARM_ACTION into a refresh request, but only when FeatureSwitch and AppStateChecker
 * allow it. Both scheduling methods build an equal service intent, so a cancel finds what schedule
 * set.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.FeatureSwitch;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.AppStateChecker;

/**
 * 定时更新receiver: schedules and handles the periodic weather refresh alarm.
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    /**
     * These give 1,000, 60,000 and 3,600,000 ms.
     */
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    public static final long LONG_DELAY = 1000000;
    public static final String PERIODIC_ALARM_ACTION =
            "com.brinedor.weather.widget.block.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both gates run before the null check, so a disabled feature or a refused refresh drops
        // every broadcast.
        if(!FeatureSwitch.isEnabled() ||
                !AppStateChecker.isRefreshAllowed(context)){
            return;
        }


        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                // request a weather refresh
                WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.blockservice.REQUEST_WEATHER_DAT");
                break;
            default:
                break;
        }
    }

    public static void schedulePeriodicRefresh(Context context) {
        if(!FeatureSwitch.isEnabled()){
            return;
        }
        // send the refresh immediatly
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request goes out before the alarm is armed, so each call triggers one refresh right
        // away, besides the recurring ones.
        WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.blockservice.REQUEST_WEATHER_DAT");

        // set up the recurring refresh
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first replaces any alarm set by an earlier call, so repeated scheduling does
        // not stack alarms. The PendingIntents match because they share request code 0, the
        // component and the action.
        alarmManager.cancel(pendingIntent);
        // The first alarm fires 30L * 60,000 = 1,800,000 ms from now and then roughly every 30
        // minutes. ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30L * MILLIS_PER_MINUTE,
                30L * MILLIS_PER_MINUTE, pendingIntent);
    }


    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent equals the one in schedulePeriodicRefresh in component and action, which is
        // what AlarmManager.cancel compares. Unlike scheduling, this runs even when the feature
        // switch is off.
        alarmManager.cancel(PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
