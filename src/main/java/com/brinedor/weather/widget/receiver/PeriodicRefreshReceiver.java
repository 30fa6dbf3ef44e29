/*
 * Owns the repeating alarm that drives weather refreshes. schedulePeriodicRefresh sends one
 * request to WeatherClientService at once, then replaces any existing alarm with an inexact
 * 30-minute repeat. The alarm's PendingIntent starts that service with PERIODIC_ALARM_ACTION, and
 * cancelPeriodicRefresh builds a matching PendingIntent to clear it. onReceive handles the same
 * action when it arrives here as a broadcast, sending a request only while the widget is enabled
 * and a network is available.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.NetworkUtil;
import com.brinedor.weather.widget.WidgetConfigUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * creates PendingIntent for periodic service refreshes and consumes them
 *
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final int ONE_SECOND_MILLIS = 1000;

    public static final int ONE_MINUTE_MILLIS = ONE_SECOND_MILLIS * 60;

    /**
     * 60 * 60,000 = 3,600,000 ms.
     */
    public static final int ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;

    public static final long ONE_MILLION_MICROS = 1000000;

    public static final String PERIODIC_ALARM_ACTION =
            "com.brinedor.weather.widget.diamond.receiver.action.widget.PERIODIC_ALARM";

    public static void schedulePeriodicRefresh(Context context) {
        // While WidgetConfigUtil reports the widget disabled, nothing happens, not even the
        // immediate request below.
        if (!WidgetConfigUtil.isEnabled()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class);

        // 主动刷新天气情况
        WeatherClientService.sendRequest(context,
                "com.brinedor.weather.widget.diamondservice.REQUEST_WEATHER_DAT");

        intent.setAction(PERIODIC_ALARM_ACTION);
        // Component, action and request code 0 must match those in cancelPeriodicRefresh so that
        // both methods address the same alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // cancel any other periodic refreshes
        alarmManager.cancel(pendingIntent);

        // 30 * 60,000 = 1,800,000 ms. The first alarm fires that long after now on the
        // elapsed-realtime clock, which keeps counting during sleep, and WAKEUP wakes the device
        // for it. The system may shift inexact alarms to batch them with others.
        long thirtyMinutes = 30 * ONE_MINUTE_MILLIS;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + thirtyMinutes,
                thirtyMinutes, pendingIntent);
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction(PERIODIC_ALARM_ACTION);
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a fresh one.
        // AlarmManager.cancel matches alarms by intent equality, so the scheduled alarm is still
        // removed.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three conditions are needed; with any of them false, the broadcast is dropped
        // without a request.
        if (WidgetConfigUtil.isEnabled() && NetworkUtil.isNetworkAvailable(context) && intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.sendRequest(context,
                                "com.brinedor.weather.widget.diamondservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }
    }
}
