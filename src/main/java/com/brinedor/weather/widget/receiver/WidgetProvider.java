/*
 * Draws and maintains the home-screen weather widget. Lifecycle callbacks start or stop the
 * periodic refresh and the service. Custom broadcasts swap click targets when the main app is
 * installed or removed, show a timed refresh spinner, or redraw from a WeatherSetModel carried in
 * the intent. updateWidget builds one RemoteViews from the current weather, up to six daily
 * entries and the unit setting, then replaces the layout of every instance. The smaller actions
 * use partial updates, so the drawn weather stays. Each click goes to WeatherClientService through
 * a PendingIntent, and the targets depend on whether the main app is installed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.AppStateChecker;
import com.brinedor.weather.widget.utils.DateFormatter;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.utils.FontProvider;
import com.brinedor.weather.widget.utils.TextBitmapFactory;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * InstallationReceiver broadcasts INSTALLED_MAINAPP and REMOVE_MAINAPP through sendAction.
     * REFRESH_CLICK is both a broadcast handled here and the action of the refresh button's
     * service intent.
     */
    public static final String INSTALLED_MAINAPP = "com.brinedor.weather.widget.block.INSTALLED_MAINAPP";
    public static final String REMOVE_MAINAPP = "com.brinedor.weather.widget.block.REMOVE_MAINAPP";
    public static final String REFRESH_CLICK = "com.brinedor.weather.widget.block.CLICK_REFRESH";

    /**
     * Set by updateWidget on this receiver instance; onUpdate reads it to decide whether to draw
     * from cached data.
     */
    private boolean dataLoaded = false;

    public static void sendAction(Context context, String action) {
        try {
            // The intent carries only an action and no component, so it goes to whatever is
            // registered for that action. Failures are printed and not rethrown.
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled before the custom actions are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case INSTALLED_MAINAPP:
                EventLogger.logEvent("激活天气主app");
                // Installed: the logo slot becomes settings and the body opens the main app.
                // REMOVE_MAINAPP reverses both. Each pair goes in one partial update, which keeps
                // the drawn weather.
                RemoteViews installed = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindSettingClick(context, installed);
                bindMainAppClick(context, installed);
                partiallyUpdate(context, installed);
                break;
            case REMOVE_MAINAPP:
                EventLogger.logEvent("移除主天气app");
                RemoteViews removed = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindLogoClick(context, removed);
                bindWidgetClick(context, removed);
                partiallyUpdate(context, removed);
                break;
            case "com.brinedor.weather.widget.block.ACTION_UPDATE_WEATHER":
                // The WeatherSetModel arrives as the INTENT_KEY_DATA parcelable extra. A missing
                // extra comes through as null, and updateWidget then returns at once.
                updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case REFRESH_CLICK:
                EventLogger.logEvent("点击刷新按钮");
                // Only the spinner is handled here; the data request is made inside showRefreshing
                // through the scheduler.
                showRefreshing(context);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Every update pass reschedules, which also asks the service for fresh data right away.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);


        // Until updateWidget has run on this instance, the widget is drawn from
        // WeatherDataManager's stored model, if there is one.
        if (!dataLoaded) {
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");

        // Runs when the first instance is added, so the refresh starts along with the widget.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // Runs when the last instance is removed, so the service is stopped and the alarm
        // cancelled before the base call.
        WeatherClientService.stop(context);

        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);

        super.onDisabled(context);
    }

    private void showRefreshing(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The refresh icon and the progress view trade places; the timer below swaps them back.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.GONE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // Requests fresh data at once and resets the 30-minute alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // A Timer runs its task on its own background thread. Cancelling it inside the task lets
        // that thread end after the single run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A fresh RemoteViews holds only the restore, so this partial update touches just
                // these two views.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdate(context, remoteViews);
                timer.cancel();
            }
        };
        // Restores the icon after 5000 ms whether or not new data has arrived; the timer's thread
        // then ends.
        timer.schedule(task, 5000);
        // The spinner state is pushed now; the timer's update comes later on its own thread. Both
        // are partial, so the drawn weather stays.
        partiallyUpdate(context, remoteViews);
    }

    /**
     * Applies remoteViews on top of what every instance shows; the system keeps the rest.
     */
    private static void partiallyUpdate(Context context, RemoteViews remoteViews) {
        // The ids are looked up by component, so every placed instance gets the change; if none is
        // placed, the array is empty.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }

    public void updateWidget(Context context, int appWidgetId, WeatherSetModel model) {
        // A null model, a null WeatherModel or a null config leaves the widget as it is.
        if (model == null) return;
        final WeatherModel weatherModel = model.getWeatherModel();
        if (weatherModel == null) return;

        // Set before the config check, so a null config still marks the data as loaded, and
        // onUpdate then stops drawing from the cache.
        dataLoaded = true;


        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) return;

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);

        // Showing the weather views and hiding loading_error on every full redraw clears any
        // earlier error state.
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        remoteViews.setImageViewResource(R.id.icon_weather, iconForWeatherCode(weatherModel.getWeatherIconID()));

        // The temperature is drawn into a bitmap in FontProvider's font at this pixel size. Unit 0
        // uses the plain getters and any other value uses the Fah getters. The int cast truncates
        // toward zero, so 23.8 shows as 23° and -2.7 as -2°.
        int size = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        if (weatherConfig.getTemperatureUnit() == 0) {
            remoteViews.setImageViewBitmap(R.id.temp,
                    TextBitmapFactory.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                            FontProvider.getFont(), size, Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp,
                    TextBitmapFactory.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                            FontProvider.getFont(), size, Color.WHITE));
        }

        // Must run before the final updateAppWidget, since it sets the logo and the clicks on these
        // views.
        bindClicks(context, remoteViews);//绑定点击事件

        final WeatherDailyModel dailyModel = model.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> weathers;
            // At most six entries are used. With eight entries, subList(0, 6) keeps indexes 0 to
            // 5, which gives today's max and min plus five forecast rows.
            if (dailyModel.getWeathers().size() > 6) {
                weathers = (dailyModel.getWeathers().subList(0, 6));
            } else weathers = dailyModel.getWeathers();
            // Each redraw adds child views, so clearing the container first keeps rows from
            // earlier redraws from piling up.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weathers.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = weathers.get(i);
                // Entry 0 fills the headline max and min and adds no row.
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMax()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMaxFah()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMinFah()));
                    }


                } else {
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        // Each row shows max and min together; for example, 25.6 and 14.2 become
                        // "25°/14°".
                        rv.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        rv.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    String week = DateFormatter.formatWeekday(info.getDt());
                    rv.setTextViewText(R.id.item_week, week);
                    rv.setImageViewResource(R.id.item_weather, iconForWeatherCode(info.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, rv);
                }
            }
        }

        // A full update replaces the layout of every instance of this provider. That is why the
        // clicks had to be bound into this same RemoteViews.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }


    public int iconForWeatherCode(int code) {
        // Codes 1 to 19 each pick an icon, and several codes share one. Code 0, negatives and
        // anything above 19 fall back to the clear icon; for example, 7 gives brokenclouds and 20
        // gives clear.
        int res = R.mipmap.clear;
        switch (code) {
            case 1:
                res = R.mipmap.nt_clear;
                break;
            case 2:
                res = R.mipmap.fewclouds;
                break;
            case 3:
                res = R.mipmap.nt_fewclouds;
                break;
            case 4:
                res = R.mipmap.scatteredclouds;
                break;
            case 5:
                res = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                res = R.mipmap.brokenclouds;
                break;
            case 7:
                res = R.mipmap.brokenclouds;
                break;
            case 8:
                res = R.mipmap.fog;
                break;
            case 9:
                res = R.mipmap.fog;
                break;
            case 10:
                res = R.mipmap.hazy;
                break;
            case 11:
                res = R.mipmap.rain;
                break;
            case 12:
                res = R.mipmap.rain;
                break;
            case 13:
                res = R.mipmap.rain;
                break;
            case 14:
                res = R.mipmap.rain;
                break;
            case 15:
                res = R.mipmap.snow;
                break;
            case 16:
                res = R.mipmap.tstorms;
                break;
            case 17:
                res = R.mipmap.snow;
                break;
            case 18:
                res = R.mipmap.snow;
                break;
            case 19:
                res = R.mipmap.rain;
                break;
        }
        return res;
    }


    public void openMainApp(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent mainIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // If there is no launch intent, addFlags throws; the catch prints the error and
            // nothing opens. NEW_TASK allows a start from a non-activity context.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mainIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the logo icon and routes its click to WeatherClientService with CLICK_WIDGET. Each bind
     * method sets the caller's RemoteViews, which the caller pushes.
     */
    public void bindLogoClick(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        // The icon is set before the try, so it changes even when building the PendingIntent
        // fails.
        try {
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.brinedor.weather.widget.block.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindSettingClick(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        // Uses the same service and request code as the logo binding but a different action, so
        // the two PendingIntents stay distinct. FLAG_UPDATE_CURRENT only refreshes the extras of a
        // matching one.
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.block.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void bindWidgetClick(Context context, RemoteViews remoteViews) {
        try {
            // The same CLICK_WIDGET intent as bindMainAppClick; the service logs the click.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.brinedor.weather.widget.block.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindMainAppClick(Context context, RemoteViews remoteViews) {
        // Gives the body the same CLICK_WIDGET service intent as bindWidgetClick, but with no try
        // around it, so an exception here reaches the caller.
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.block.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 该方法用于动态绑定点击事件
     */
    private void bindClicks(Context context, RemoteViews remoteViews) {
        //logo点击事件
        if (!AppStateChecker.isMainAppInstalled(context)) {
            // The logo, body and refresh bindings all go onto the caller's remoteViews.
            bindLogoClick(context, remoteViews);
        } else {
            bindSettingClick(context, remoteViews);
        }
        //widget点击事件
        if (!AppStateChecker.isMainAppInstalled(context)) {
            bindWidgetClick(context, remoteViews);
        } else {
            bindMainAppClick(context, remoteViews);
        }
        //刷新按钮点击事件
        Intent intent = new Intent(context, WeatherClientService.class);
        // The refresh button goes to the service with REFRESH_CLICK, not to this provider, so a
        // tap does not pass through showRefreshing here.
        intent.setAction(REFRESH_CLICK);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

    }
}
