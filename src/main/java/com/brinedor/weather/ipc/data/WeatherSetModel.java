/*
 * Pairs the current weather with the daily forecast and carries both across processes as one
 * Parcelable. Each part is written into the parcel as a Serializable, and CREATOR rebuilds the
 * pair in the same order. WeatherDataManager reads it from the main app's answer, and the service
 * puts it into its update broadcast.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * Current weather and forecast together, as they travel between the apps and in intents.
 */
public class WeatherSetModel implements Parcelable {

    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both parts go in as Java-serialized blobs. createFromParcel must read them back in this
        // same order, current weather first, or each cast fails.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel((WeatherModel) in.readSerializable(), (WeatherDailyModel) in.readSerializable());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
