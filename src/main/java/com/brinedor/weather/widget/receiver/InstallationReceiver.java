/*
 * Watches package install and removal broadcasts and acts only when the package named below is the
 * one affected. An install broadcasts an action that WidgetProvider.onReceive handles by switching
 * the widget to its settings button and main-app click. When NetworkUtil.isAutoRefreshEnabled is
 * true, an install also launches that package and starts the periodic refresh schedule. A removal
 * broadcasts the opposite action, so the widget falls back to its logo icon and store click.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.LogUtil;
import com.brinedor.weather.widget.util.NetworkUtil;

/**
 * Broadcast that handles new installations, performing some actions according to the application
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a "package:" data URI; without it there is no package name to
        // compare, so the broadcast is ignored.
        if (intent == null || intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        // For a "package:" URI the scheme-specific part is the bare package name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather"
                        .equals(pkgName)) {
                    LogUtil.log("激活天气主app");
                    // Sent as an implicit broadcast through WidgetProvider.sendAction, so the
                    // widget updates in its own onReceive rather than here.
                    WidgetProvider.sendAction(context,
                            "com.brinedor.weather.widget.diamond.INSTALLED_MAINAPP");
                    if (NetworkUtil.isAutoRefreshEnabled(context)) {
                        //start MainActivity
                        PackageManager pm = context.getPackageManager();
                        // Any exception from looking up or starting the launch intent is
                        // swallowed, so the refresh scheduling after this block still runs.
                        try {
                            Intent launcher = pm
                                    .getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launcher);
                        } catch (Exception e) {
                        }
                        PeriodicRefreshReceiver
                                .schedulePeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather"
                        .equals(pkgName)) {
                    LogUtil.log("移除主天气app");
                    //激活widget状态
                    WidgetProvider.sendAction(context,
                            "com.brinedor.weather.widget.diamond.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
