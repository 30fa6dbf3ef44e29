/*
 * Routes each start of this service by its intent action. A weather request is relayed as a
 * broadcast to the main app's package. An update carrying data is cached through
 * WeatherDataManager, its config is handed to App, and the set is rebroadcast inside this package.
 * Refresh clicks and the periodic alarm go to WidgetProvider, settings and body clicks open the
 * main app or its store page, and the skin click first copies the system wallpaper to a file.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.LogUtil;
import com.brinedor.weather.widget.util.NetworkUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the main weather app for weather and takes its answers, the widget's clicks and the alarm.
 */
public class WeatherClientService extends Service {

    /**
     * The same package name that NetworkUtil.isAutoRefreshEnabled checks, so the two must stay
     * equal.
     */
    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static void sendRequest(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stopUpdates(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Every start must carry an action, since a switch on a null string throws
        // NullPointerException. Actions not listed fall through to the return and do nothing.
        switch (action) {
            case "com.brinedor.weather.widget.diamondservice.REQUEST_WEATHER_DAT":
                // The main app answers by starting this service with ACTION_UPDATE_WEATHER.
                sendBroadcast(new Intent(action).setPackage(MAIN_APP_PACKAGE));
                break;
            case "com.brinedor.weather.widget.diamond.ACTION_UPDATE_WEATHER":
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                WeatherConfig weatherConfig = intent.getParcelableExtra("INTENT_KEY_CONFIG");
                // An update without data changes nothing, even if it carries a config. A missing
                // config keeps the one App already holds.
                if (weatherSetModel != null) {
                    // Cached before the rebroadcast, so the set survives a restart of this
                    // process.
                    WeatherDataManager.getInstance(this).cacheWeather(weatherSetModel);
                    if (weatherConfig != null) {
                        App.getInstance().setConfig(weatherConfig);
                    }
                    // Only the data is attached; a receiver that needs the unit reads it from App,
                    // which was updated just above.
                    sendBroadcast(new Intent(action).setPackage(getPackageName())
                            .putExtra("INTENT_KEY_DATA", weatherSetModel));
                }
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_SKIN":
                // Runs before the action is passed on, so the new path is already stored when
                // WidgetProvider handles the skin click.
                copyWallpaper();
                WidgetProvider.sendAction(this, action);
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_REFRESH":
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                WidgetProvider.sendAction(this, action);
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_WIDGET":
                if (NetworkUtil.isAutoRefreshEnabled(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    openStorePage();
                }
                break;
        }
        // If the process dies, the system does not restart the service, so it never runs with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Copies the system wallpaper into the app's files and stores that file's path for the skin
     * button. Nothing is stored when there is no wallpaper to read.
     */
    private void copyWallpaper() {
        File file = new File(getFilesDir(), "widget_background");
        // getWallpaperFile returns null when there is no readable wallpaper file.
        // Try-with-resources closes the descriptor on every path.
        try (ParcelFileDescriptor pfd = WallpaperManager.getInstance(this)
                .getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
            if (pfd == null) {
                return;
            }
            try (InputStream in = new FileInputStream(pfd.getFileDescriptor());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Stored only after both streams are closed and the whole copy has succeeded.
            PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getAbsolutePath());
        } catch (Exception e) {
            LogUtil.log("读取壁纸失败: " + e);
        }
    }

    private void openStorePage() {
        try {
            // A service is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed. Without a store
            // app, the ActivityNotFoundException is caught below.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + MAIN_APP_PACKAGE))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
