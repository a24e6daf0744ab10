package com.brinedor.weather.widget;

/**
 * The switch of the periodic refresh feature.
 */
public class FeatureSwitch {

    private static final boolean REFRESH_ENABLED = true;

    public static boolean isEnabled() {
        return REFRESH_ENABLED;
    }
}
