package com.brinedor.weather.widget.utils;

import android.graphics.Typeface;

public class FontProvider {

    /**
     * The typeface the widget's temperature is drawn in.
     */
    public static Typeface getFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
