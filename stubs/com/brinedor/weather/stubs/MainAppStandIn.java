/*
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program that is
 * not rebuilt here. It installs that package with a launcher activity in Robolectric's package
 * manager and answers each REQUEST_WEATHER_DAT broadcast the way the main app does: by starting
 * WeatherClientService with ACTION_UPDATE_WEATHER and the weather set and config it was handed.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;

public class MainAppStandIn {

    public static final String PACKAGE = "com.brinedor.temperature.weather";

    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    public static void install(Context context, WeatherSetModel weather, WeatherConfig config) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.startService(new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.diamond.ACTION_UPDATE_WEATHER")
                        .putExtra("INTENT_KEY_DATA", weather)
                        .putExtra("INTENT_KEY_CONFIG", config));
            }
        }, new IntentFilter("com.brinedor.weather.widget.diamondservice.REQUEST_WEATHER_DAT"));
    }
}
