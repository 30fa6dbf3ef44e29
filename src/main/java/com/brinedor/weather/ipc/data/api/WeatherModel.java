/*
 * Holds the current conditions for one city: name, description, icon id and temperature in °C.
 * Parcelling writes the two strings, the icon id and the temperature in a fixed order that the
 * creator reads back. toFahrenheit is static so that the daily forecast converts with the same
 * formula.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current weather of one city. Temperatures are kept in °C.
 */
public class WeatherModel implements Parcelable {

    private final String city;

    private final String weatherDesc;

    private final int weatherIconID;

    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    /**
     * °C × 9 / 5 + 32.
     */
    public static double toFahrenheit(double celsius) {
        // celsius is a double, so nothing is cut by integer division: 15.5 × 9 = 139.5, / 5 =
        // 27.9, + 32 = 59.9.
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; writeString records that, and readString returns null again.
        dest.writeString(city);
        dest.writeString(weatherDesc);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            return new WeatherModel(in.readString(), in.readString(), in.readInt(), in.readDouble());
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
