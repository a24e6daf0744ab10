package com.brinedor.weather.host;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what Android does that Robolectric only records: it runs each started
 * WeatherClientService intent on one service instance, created at the first start and destroyed
 * at a stop, delivers broadcasts and posted work, fires alarms, and places and removes widgets.
 * Background work runs at once, so that each step ends settled.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final WidgetHostShadow widgets = Shadow.extract(AppWidgetManager.getInstance(app));
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<WeatherClientService> service;

    public Host() {
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
    }

    /** Runs what is pending until nothing is left. */
    public void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                if (service == null) service = Robolectric.buildService(WeatherClientService.class).create();
                service.get().onStartCommand(started, 0, 1);
            } else if (shadowApp.getNextStoppedService() != null) {
                if (service != null) service.destroy();
                service = null;
            } else {
                return;
            }
        }
    }

    public boolean serviceRunning() {
        return service != null;
    }

    public int placeWidget() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
        return id;
    }

    public void removeWidget(int id) {
        widgets.deleteWidget(id);
        run();
    }

    public View widget(int id) {
        return widgets.getViewFor(id);
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next alarm as the system would when it is due. */
    public void fireAlarm() {
        ShadowAlarmManager alarms = alarms();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run();
    }

    public void click(View view) {
        view.performClick();
        run();
    }
}
