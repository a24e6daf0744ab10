/*
 * Imitates the main weather app for Robolectric runs. install and remove fake that package's
 * launcher activity, its provider and the package broadcasts. call builds the weather and unit
 * bundle from the JSON file on every request.
 */
package com.brinedor.weather.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.utils.AppStateChecker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program. Its
 * provider answers the widget app's call with the weather and unit read anew from a weather file:
 * {"city", "description", "icon", "temp" (°C), "unit" ("C" or "F"), "days": [{"dt", "max", "min",
 * "icon"}]}. install and remove do what Android does when that app is installed or removed.
 */
public class MainWeatherApp extends ContentProvider {

    private final File weatherFile;

    public MainWeatherApp(File weatherFile) {
        this.weatherFile = weatherFile;
    }

    public static void install(File weatherFile) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(AppStateChecker.MAIN_APP_PACKAGE, AppStateChecker.MAIN_APP_PACKAGE + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        // On a device the system would publish this provider from the installed app's manifest, in
        // that app's own process. Here one instance is bound to the authority in-process, so call
        // runs on the caller's thread.
        ShadowContentResolver.registerProviderInternal(WeatherDataManager.MAIN_APP_URI.getAuthority(), new MainWeatherApp(weatherFile));
        broadcast(Intent.ACTION_PACKAGE_ADDED);
    }

    public static void remove() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(AppStateChecker.MAIN_APP_PACKAGE);
        ShadowContentResolver.registerProviderInternal(WeatherDataManager.MAIN_APP_URI.getAuthority(), null);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
    }

    /**
     * Robolectric registers the manifest's receivers by action alone, so it can't match a package:
     * intent to them: the host hands it to each receiver of that action.
     */
    private static void broadcast(String action) {
        Intent intent = new Intent(action, Uri.parse("package:" + AppStateChecker.MAIN_APP_PACKAGE));
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.matchAction(action)) receiver.broadcastReceiver.onReceive(receiver.context, intent);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!WeatherDataManager.METHOD_GET_WEATHER.equals(method)) return null;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(weatherFile.toPath()), StandardCharsets.UTF_8));
            JSONArray array = json.getJSONArray("days");
            List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject day = array.getJSONObject(i);
                days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("max"),
                        day.getDouble("min"), day.getInt("icon")));
            }
            WeatherModel now = new WeatherModel(json.getString("city"), json.getString("description"),
                    json.getInt("icon"), json.getDouble("temp"));
            Bundle answer = new Bundle();
            answer.putParcelable(WeatherDataManager.KEY_WEATHER_SET, new WeatherSetModel(now, new WeatherDailyModel(days)));
            answer.putSerializable(WeatherDataManager.KEY_CONFIG, new WeatherConfig("F".equals(json.optString("unit")) ? 1 : 0));
            return answer;
        } catch (Exception e) {
            throw new IllegalStateException("can't read the weather file " + weatherFile, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
