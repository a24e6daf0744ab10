/*
 * Shows forecast days as grid items. setListData replaces the whole list and redraws. Each bind
 * reads the unit setting from App at that moment, formats the weekday from the day's Unix time and
 * takes the icon from WidgetProvider's mapping.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen's grid of forecast days. Without the main app, MainActivity gives item 0 both
 * columns.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.DayHolder> {

    private final Context context;
    /**
     * Owned by the adapter: the caller's elements are copied in, so later changes to the caller's
     * list are not seen.
     */
    private final List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();

    public WidgetAdapter(Context context, boolean mainAppInstalled) {
        this.context = context;
    }

    /**
     * Raw List: elements other than WeatherDailyInfo get through here and fail with
     * ClassCastException only in onBindViewHolder. A null list throws at addAll.
     */
    public void setListData(List list) {
        days.clear();
        days.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayHolder(LayoutInflater.from(context).inflate(R.layout.item, parent, false));
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        WeatherDailyModel.WeatherDailyInfo info = days.get(position);
        // Read on each bind rather than held, so rows bound after a fetch that changed the unit
        // show the new one.
        WeatherConfig config = App.getInstance().getWeatherConfig();
        // No config yet, as before the main app has ever answered, counts as Celsius.
        boolean celsius = config == null || config.getTemperatureUnit() == 0;
        holder.week.setText(DateFormatter.formatWeekday(info.getDt()));
        holder.weather.setImageResource(new WidgetProvider().iconForWeatherCode(info.getWeatherIconID()));
        // The int cast cuts toward zero: max 20.5 and min -3.6 show as 20°/-3°, and in Fahrenheit
        // 68.9 and 25.52 show as 68°/25°. Locale.ENGLISH keeps the digits ASCII whatever the
        // device language.
        holder.temp.setText(String.format(Locale.ENGLISH, "%d°/%d°",
                (int) (celsius ? info.getTempMax() : info.getTempMaxFah()),
                (int) (celsius ? info.getTempMin() : info.getTempMinFah())));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Finds the three views once per inflated item, so each later bind reuses them.
     */
    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView week;
        final ImageView weather;
        final TextView temp;

        DayHolder(View itemView) {
            super(itemView);
            week = itemView.findViewById(R.id.item_week);
            weather = itemView.findViewById(R.id.item_weather);
            temp = itemView.findViewById(R.id.item_temp);
        }
    }
}
