/*
 * Owns the process-wide WeatherDataManager and exposes the application object through a static
 * field. Code without a Context, such as WidgetAdapter binding a row, can then reach the last unit
 * setting.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    /**
     * Null until onCreate runs, so getInstance called before then returns null.
     */
    private static App instance;

    /**
     * Built by the field initializer, before onCreate, so getWeatherDataManager works as soon as
     * the object exists.
     */
    private final WeatherDataManager weatherDataManager = new WeatherDataManager(this);

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherDataManager getWeatherDataManager() {
        return weatherDataManager;
    }

    /**
     * The main app's unit setting from its last answer, null before one.
     */
    public WeatherConfig getWeatherConfig() {
        return weatherDataManager.getWeatherConfig();
    }
}
