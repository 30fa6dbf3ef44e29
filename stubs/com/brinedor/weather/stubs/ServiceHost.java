/*
 * Stand-in for Android's part in starting services: Robolectric only records startService, so this
 * runs each recorded start of WeatherClientService and delivers what it broadcasts, until nothing
 * is left, as Android would.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;

public class ServiceHost {

    public static void runStartedServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
