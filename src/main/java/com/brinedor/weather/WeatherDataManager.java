package com.brinedor.weather;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * Keeps the last weather set that the main app sent, as a marshalled Parcel in Base64 in the
 * default preferences, so that a new process can draw it before the next answer arrives.
 */
public class WeatherDataManager {

    private static final String KEY_CACHED_WEATHER = "KEY_CACHED_WEATHER";

    private static WeatherDataManager instance;

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager(context);
        }
        return instance;
    }

    public void cacheWeather(WeatherSetModel weatherSetModel) {
        Parcel parcel = Parcel.obtain();
        weatherSetModel.writeToParcel(parcel, 0);
        PrefsUtil.putString(context, KEY_CACHED_WEATHER,
                Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        parcel.recycle();
    }

    /**
     * Null until a set has been cached.
     */
    public WeatherSetModel getCachedWeather() {
        String data = PrefsUtil.getString(context, KEY_CACHED_WEATHER, null);
        if (data == null) {
            return null;
        }
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        WeatherSetModel weatherSetModel = WeatherSetModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return weatherSetModel;
    }
}
