/*
 * Throttles refreshes triggered by the screen turning on to at most one every ten minutes, tracked
 * by a wall-clock timestamp in preferences. A screen-on that passes the throttle either
 * reschedules the periodic refresh, which also requests weather at once, or, with auto refresh
 * off, broadcasts the widget's manual refresh action.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.NetworkUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * Broadcast that handles screen on
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ScreenListenerReceiver";

    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
            }
        }
    }

    private void refreshOnScreenOn(Context context) {
        long lastScreenON = PrefsUtil.getLong(context,
                "screen_on", 0L);
        long nowMillis = System.currentTimeMillis();
        // With the default of 0, the first screen-on always passes. Example: last refresh at t and
        // screen on at t + 300,000 gives 300,000 < 600,000, so it is skipped and the stored time
        // stays unchanged.
        if (nowMillis - lastScreenON >= MIN_REFRESH_INTERVAL_MILLIS) {
            PrefsUtil.putLong(context, "screen_on",
                    nowMillis);
            if (NetworkUtil.isAutoRefreshEnabled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context,
                        "com.brinedor.weather.widget.diamond.CLICK_REFRESH");
            }
        }
    }
}
