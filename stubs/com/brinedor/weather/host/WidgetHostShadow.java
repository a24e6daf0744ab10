package com.brinedor.weather.host;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the home screen's part of the system, which Robolectric leaves out: an update by
 * provider reaches each placed widget of it, and a widget can be removed, the provider hearing of
 * it as Android would tell it.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** As Android does, a partial update reaches the shown view and is merged into the kept one. */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            RemoteViews kept = ReflectionHelpers.getField(widgetInfos().get(id), "lastRemoteViews");
            if (kept == null) {
                updateAppWidget(id, views);
            } else {
                kept.mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private Map<Integer, ?> widgetInfos() {
        return ReflectionHelpers.getField(this, "widgetInfos");
    }

    public void deleteWidget(int widgetId) {
        AppWidgetProvider provider = getAppWidgetProviderFor(widgetId);
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), provider.getClass());
        widgetInfos().remove(widgetId);
        provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        if (getAppWidgetIds(component).length == 0) {
            provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
    }
}
