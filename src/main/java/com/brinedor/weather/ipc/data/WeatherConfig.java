package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main weather app's settings: temperature unit 0 is Celsius, any other Fahrenheit.
 */
public class WeatherConfig implements Serializable {

    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
