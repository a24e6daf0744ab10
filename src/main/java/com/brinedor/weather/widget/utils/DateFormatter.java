package com.brinedor.weather.widget.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * The short weekday name, e.g. "Mon", of a time in Unix seconds.
     */
    public static String formatWeekday(long seconds) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
