/*
 * Holds the forecast as a list of days, each with a Unix time in seconds, a high and low in °C and
 * an icon id. The list is parcelled as a typed list of WeatherDailyInfo. Each day converts its
 * high and low to °F with WeatherModel.toFahrenheit, so both models share one formula.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast, today first. Temperatures are kept in °C.
 */
public class WeatherDailyModel implements Parcelable {

    private final List<WeatherDailyInfo> weathers;

    /**
     * The caller's list is kept by reference, so later changes to it show through getWeathers.
     */
    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A typed list writes its size and then each element's fields, with no class names. A null
        // list is written as size -1 and comes back as null.
        dest.writeTypedList(weathers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            // Must use WeatherDailyInfo.CREATOR, the type the list was written with, since no
            // class names are stored.
            return new WeatherDailyModel(in.createTypedArrayList(WeatherDailyInfo.CREATOR));
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day of the forecast; dt is in Unix seconds.
     */
    public static class WeatherDailyInfo implements Parcelable {

        private final long dt;

        private final double tempMax;

        private final double tempMin;

        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For a high of 20 °C this gives 20 × 9 / 5 + 32 = 68.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order is long, double, double, int, and createFromParcel reads them back in
            // that order, so both must change together.
            dest.writeLong(dt);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeInt(weatherIconID);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                return new WeatherDailyInfo(in.readLong(), in.readDouble(), in.readDouble(), in.readInt());
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
