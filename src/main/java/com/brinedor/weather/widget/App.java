/*
 * Keeps the running Application in a static field for code without a Context. It holds the display
 * config in memory and listens for screen on and off from process start.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {

    /**
     * Null until onCreate has run, and callers of App.getInstance() depend on that having
     * happened.
     */
    private static App instance;

    /**
     * Celsius until the main app sends its own config.
     */
    private WeatherConfig config = new WeatherConfig(0);

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Screen broadcasts reach only receivers registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        // Held only in memory, so a new process starts at Celsius again until the main app sends a
        // config.
        this.config = config;
    }
}
