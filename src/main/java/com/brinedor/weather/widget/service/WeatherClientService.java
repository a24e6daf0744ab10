/*
 * Runs each job the widget hands off as a started-service intent, chosen by the intent's action. A
 * weather request fetches from the main app through WeatherDataManager and broadcasts the model
 * under ACTION_UPDATE_WEATHER. The alarm and refresh actions go back to WidgetProvider.sendAction,
 * and the two taps open the main app or, without it, its store page. The screen receiver is
 * registered in onCreate and unregistered in onDestroy, so it listens exactly while the service
 * exists.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.activity.MainActivity;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.AppStateChecker;
import com.brinedor.weather.widget.utils.EventLogger;

/**
 * Takes the widget's taps, the refresh alarm and the weather requests, and listens for the screen
 * while it runs.
 */
public class WeatherClientService extends Service {

    /**
     * These are the actions and the extra key shared with senders and receivers. An intent matches
     * a case only if its action string equals one of these exactly.
     */
    public static final String REQUEST_WEATHER_DATA = "com.brinedor.weather.widget.blockservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_UPDATE_WEATHER = "com.brinedor.weather.widget.block.ACTION_UPDATE_WEATHER";
    public static final String INTENT_KEY_DATA = "INTENT_KEY_DATA";
    public static final String CLICK_WIDGET = "com.brinedor.weather.widget.block.CLICK_WIDGET";
    public static final String CLICK_SETTING = "com.brinedor.weather.widget.block.CLICK_SETTING";

    /**
     * A single instance, so the object registered in onCreate is the one unregistered in
     * onDestroy. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private final ScreenListenerReceiver screenListener = new ScreenListenerReceiver();

    /**
     * Each call reaches onStartCommand of the one running instance, creating the service first if
     * needed.
     */
    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    /**
     * Destroys the service however many starts it had, which also ends the screen listening.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SCREEN_ON reaches only receivers registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, so null and action-less
        // intents are ignored and the service stays up.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return START_STICKY;
        switch (action) {
            case REQUEST_WEATHER_DATA:
                // Blocks on the provider call, on the thread that onStartCommand runs on.
                WeatherSetModel model = WeatherDataManager.getInstance(this).fetchWeather();
                // Null means the main app is missing or failed to answer. Nothing is broadcast,
                // and receivers keep what they show.
                if (model != null) {
                    sendBroadcast(new Intent(ACTION_UPDATE_WEATHER).putExtra(INTENT_KEY_DATA, model));
                }
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                // The receiver's gates decide whether weather is requested.
                WidgetProvider.sendAction(this, PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
                break;
            case WidgetProvider.REFRESH_CLICK:
                WidgetProvider.sendAction(this, WidgetProvider.REFRESH_CLICK);
                break;
            case CLICK_WIDGET:
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                if (AppStateChecker.isMainAppInstalled(this)) {
                    EventLogger.logEvent("点击widget进入主天气app");
                    new WidgetProvider().openMainApp(this);
                } else {
                    EventLogger.logEvent("点击widget跳到googleplay");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.STORE_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            // Opens the main app without the installed check that the widget tap makes.
            case CLICK_SETTING:
                EventLogger.logEvent("点击设置按钮");
                new WidgetProvider().openMainApp(this);
                break;
            default:
                break;
        }
        // Asks the system to recreate the service after it is killed; the restart then arrives
        // with a null intent, handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
