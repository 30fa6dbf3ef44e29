/*
 * Carries the temperature unit as a single int through a Parcel. The service reads it from the
 * main app's update intent and hands it to App, which holds the latest one.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main app's display settings that the widget follows.
 */
public class WeatherConfig implements Parcelable {

    /**
     * 0 for °C, 1 for °F.
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The one int is the whole parcel, so createFromParcel must read exactly one int back.
        dest.writeInt(temperatureUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
