/*
 * Pairs the current weather with the daily forecast so both travel as one Parcelable: in an intent
 * extra from the main app, and in WeatherDataManager's preferences cache. Either part may be null,
 * since writeParcelable and readParcelable carry null through.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * The current weather and the daily forecast, as the main app sends them.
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
    public void writeToParcel(Parcel dest, int flags) {
        // Each part is written with its class name before its fields, so the reader can rebuild
        // it. These two writes fix the order in which the creator reads.
        dest.writeParcelable(weatherModel, flags);
        dest.writeParcelable(dailyModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the current weather is read before the
            // forecast, matching the write order. Each class's own loader resolves the written
            // class name.
            return new WeatherSetModel(in.readParcelable(WeatherModel.class.getClassLoader()),
                    in.readParcelable(WeatherDailyModel.class.getClassLoader()));
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
