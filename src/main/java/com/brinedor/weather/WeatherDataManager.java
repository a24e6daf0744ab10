package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Gets the weather and the unit setting from the main weather app, which answers a call on its
 * provider, and keeps the last answer.
 */
public class WeatherDataManager {

    /** The main app's half of the contract: its provider, the call and the answer's keys. */
    public static final Uri MAIN_APP_URI = Uri.parse("content://com.brinedor.temperature.weather.widget");
    public static final String METHOD_GET_WEATHER = "getWeather";
    public static final String KEY_WEATHER_SET = "weatherSet";
    public static final String KEY_CONFIG = "config";

    private final Context context;
    private volatile WeatherSetModel weatherSetModel;
    private volatile WeatherConfig weatherConfig;

    public WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * One per process: the App holds it.
     */
    public static WeatherDataManager getInstance(Context context) {
        return ((App) context.getApplicationContext()).getWeatherDataManager();
    }

    /**
     * The last model received from the main app, null before any.
     */
    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    /**
     * Asks the main app. Returns its model, or null when it is missing or can't answer; the last
     * model and config are kept then.
     */
    public WeatherSetModel fetchWeather() {
        try {
            Bundle answer = context.getContentResolver().call(MAIN_APP_URI, METHOD_GET_WEATHER, null, null);
            if (answer == null) return null;
            answer.setClassLoader(WeatherSetModel.class.getClassLoader());
            WeatherSetModel model = answer.getParcelable(KEY_WEATHER_SET);
            if (model == null) return null;
            weatherConfig = (WeatherConfig) answer.getSerializable(KEY_CONFIG);
            return weatherSetModel = model;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Fetches, then emits the forecast days of the last model received, empty when there is none.
     */
    public Observable<List> getWeatherList() {
        return Observable.fromCallable(() -> {
            fetchWeather();
            WeatherSetModel model = weatherSetModel;
            if (model == null || model.getDailyModel() == null || model.getDailyModel().getWeathers() == null) {
                return new ArrayList();
            }
            return model.getDailyModel().getWeathers();
        });
    }
}
