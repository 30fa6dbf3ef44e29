/*
 * Home-screen widget provider that draws the current weather, a daily forecast strip and several
 * buttons through RemoteViews. Standard widget callbacks start or stop the periodic refresh.
 * Custom broadcast actions, sent by sendAction from the other receivers or arriving with weather
 * data, route to renderWeather, the refresh spinner, the background update or the button swaps.
 * renderWeather pushes a full layout update first and merges partial updates into it, while
 * updateBackground and the setup methods each push their own partial updates to every instance of
 * this provider.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.LogUtil;
import com.brinedor.weather.widget.util.NetworkUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.TextStyleUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set once renderWeather draws data, and onUpdate skips its cached redraw while it is true. It
     * lives on the receiver object, which Android normally creates fresh for each broadcast, so it
     * starts false in each.
     */
    private boolean weatherShown = false;

    /**
     * Last background string read from preferences by updateBackground.
     */
    private String lastWidgetBackground;

    /**
     * Broadcasts a bare implicit intent carrying only the action, with no data, extras or target
     * package. Exceptions are printed and dropped.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled. The switch below handles only this widget's custom actions,
        // and any other action passes through untouched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.diamond.ACTION_UPDATE_WEATHER":
                // The weather arrives as a Parcelable extra; a missing extra gives null, which
                // renderWeather ignores. The id -1 is not read by renderWeather, which redraws
                // every instance.
                WeatherSetModel weatherSetModel = intent
                        .getParcelableExtra("INTENT_KEY_DATA");
                renderWeather(context, -1,
                        weatherSetModel);
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_REFRESH":
                LogUtil.log("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.brinedor.weather.widget.diamond.CLICK_SKIN":
                updateBackground(context);
                break;
            case "com.brinedor.weather.widget.diamond.INSTALLED_MAINAPP":
                LogUtil.log("激活天气主app");
                // Both calls are needed: the first swaps the corner icon to the settings button,
                // and the second rebinds the click on the widget body.
                setupSettingButton(context);
                setupMainAppClick(context);
                break;
            case "com.brinedor.weather.widget.diamond.REMOVE_MAINAPP":
                LogUtil.log("移除主天气app");
                // Mirror of the install case: restores the logo icon and the store click on the
                // body.
                setupLogoView(context);
                setupStoreClick(context);
                break;

        }
    }

    private void updateBackground(Context context) {
        // Null or empty means no background has been stored, so the widget keeps its current
        // background.
        lastWidgetBackground = PrefsUtil.getString(context,
                "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (lastWidgetBackground != null && !lastWidgetBackground.equals("")) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.weather_widget);
            Bitmap bitmap = BitmapUtil.decodeBitmap(lastWidgetBackground);
            // Only the background image goes into this partial update, so other views keep what
            // earlier updates set.
            views.setImageViewBitmap(R.id.widget_background,
                    BitmapUtil.blur(bitmap, 2));
            ComponentName componentName = new ComponentName(context,
                    WidgetProvider.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(
                    context);
            widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(componentName), views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Rescheduling also fires an immediate weather request, so every onUpdate triggers a
        // fetch.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!weatherShown) {
            // Until a redraw has happened, the cached weather is used so the widget shows data
            // before a fetch returns; with no cache, it stays as laid out.
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(
                    context).getCachedWeather();
            if (weatherSetModel != null) {
                renderWeather(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.log("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        LogUtil.log("移除桌面小部件");
        // Stops the service updates and removes the alarm once the last instance is gone, before
        // the superclass finishes.
        WeatherClientService.stopUpdates(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Swaps the refresh icon for a progress spinner and reschedules the periodic refresh, which
     * also requests weather at once. The spinner is cleared after a fixed five seconds, not when
     * data arrives.
     */
    private void refreshWidget(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        final ComponentName thisWidget = new ComponentName(context,
                WidgetProvider.class);
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        Timer timer = new Timer();
        // Runs on the Timer thread after 5000 ms. It builds a new RemoteViews instead of reusing
        // the one above, so only the two visibility changes are pushed.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.weather_widget);
                ComponentName thisWidget = new ComponentName(context,
                        WidgetProvider.class);
                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
                // Cancelling inside the task ends the Timer's background thread once its only task
                // has run.
                timer.cancel();
            }
        };
        timer.schedule(task, 5000L);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Pushes the spinner state right away; the icon returns when the task above fires.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Draws a weather set on every instance of this provider and ignores appWidgetId. Nothing is
     * drawn unless the set, its current model and the app's WeatherConfig are all non-null.
     */
    public void renderWeather(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel != null) {
            final WeatherModel weatherModel = weatherSetModel.getWeatherModel();
            if (weatherModel != null) {
                weatherShown = true;
                WeatherConfig weatherConfig = App.getInstance().getConfig();
                if (weatherConfig != null) {
                    ComponentName thisWidget = new ComponentName(context,
                            WidgetProvider.class);
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.weather_widget);
                    // A full update first, so that the parts below merge into it.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    // Resets every view to its layout default, so values from an earlier render
                    // that this pass does not set are cleared.
                    appWidgetManager.updateAppWidget(thisWidget, views);
                    //成功
                    views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
                    views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
                    views.setViewVisibility(R.id.loading_error, View.GONE);
                    views.setTextViewText(R.id.city, weatherModel.getCity());
                    views.setTextViewText(R.id.weather_des,
                            weatherModel.getWeatherDesc());
                    // Pushes the background in its own partial update right away; it does not go
                    // through views.
                    updateBackground(context);

                    // Pixel size of the widget_sp dimension, used as the text size of the
                    // temperature bitmap.
                    final int defaultTextSize =
                            context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
                    views.setImageViewResource(R.id.icon_weather,
                            getWeatherIconRes(weatherModel.getWeatherIconID()));
                    //温度
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        // The temperature is drawn into a white bitmap in TextStyleUtil's style at
                        // the size above. Unit 0 reads getCurrentTemp and any other value reads
                        // getCurrentTempFah. The int cast truncates toward zero: 21.7 gives "21°"
                        // and -3.9 gives "-3°".
                        views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                                String.format(Locale.ENGLISH, "%d°",
                                        (int) weatherModel.getCurrentTemp()),
                                TextStyleUtil.getTextStyle(), defaultTextSize,
                                Color.WHITE));
                    } else {
                        views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                                String.format(Locale.ENGLISH, "%d°",
                                        (int) weatherModel.getCurrentTempFah()),
                                TextStyleUtil.getTextStyle(), defaultTextSize,
                                Color.WHITE));
                    }
                    // The setup methods called inside push the corner icon and body click at once.
                    // The skin and refresh clicks are set on views and go out with the final
                    // update.
                    bindClickIntents(context, views);
                    //天气预报
                    WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
                    if (weatherDailyModel != null &&
                            weatherDailyModel.getWeathers() != null) {
                        List<WeatherDailyModel.WeatherDailyInfo> infos;
                        // At most five days are used. subList is a view over the model's list, not
                        // a copy.
                        if (weatherDailyModel.getWeathers().size() > 5) {
                            infos = weatherDailyModel.getWeathers().subList(0, 5);
                        } else {
                            infos = weatherDailyModel.getWeathers();
                        }
                        // Clearing the container first keeps repeated renders from stacking new
                        // rows onto the old ones.
                        views.removeAllViews(R.id.linearLayout);
                        for (int i = 0; i < infos.size(); i++) {
                            WeatherDailyModel.WeatherDailyInfo dailyInfo = infos.get(i);
                            // The first entry fills only the max/min label, and entries 1 to 4
                            // each become a row. Example: a 7-day list is cut to 5, giving the
                            // label plus 4 rows.
                            if (i == 0) {
                                //最高温/最低温
                                if (weatherConfig.getTemperatureUnit() == 0) {
                                    // Same unit rule as the current temperature: 0 reads the plain
                                    // max/min and any other value reads the Fah fields, each
                                    // truncated, so 25.6 and 14.2 give "25°/14°".
                                    views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                            (int) dailyInfo.getTempMax(),
                                            (int) dailyInfo.getTempMin()));
                                } else {
                                    views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                            (int) dailyInfo.getTempMaxFah(),
                                            (int) dailyInfo.getTempMinFah()));
                                }
                            } else {
                                // Each row is a separate RemoteViews built from R.layout.item and
                                // appended to linearLayout.
                                RemoteViews item = new RemoteViews(
                                        context.getPackageName(), R.layout.item);
                                //每天温度
                                if (weatherConfig.getTemperatureUnit() == 0) {
                                    item.setTextViewText(R.id.item_temp,
                                            String.format(Locale.ENGLISH, "%d°/%d°",
                                                    (int) dailyInfo.getTempMax(),
                                                    (int) dailyInfo.getTempMin()));
                                } else {
                                    item.setTextViewText(R.id.item_temp,
                                            String.format(Locale.ENGLISH, "%d°/%d°",
                                                    (int) dailyInfo.getTempMaxFah(),
                                                    (int) dailyInfo.getTempMinFah()));
                                }
                                //星期几
                                item.setTextViewText(R.id.item_week,
                                        DateUtil.formatWeekday(dailyInfo.getDt()));
                                item.setImageViewResource(R.id.item_weather,
                                        getWeatherIconRes(dailyInfo.getWeatherIconID()));
                                views.addView(R.id.linearLayout, item);
                            }
                        }
                    }
                    // Pushes everything set on views to all instances, merging into the full
                    // update above.
                    appWidgetManager.partiallyUpdateAppWidget(
                            appWidgetManager.getAppWidgetIds(thisWidget), views);
                }
            }
        }
    }

    /**
     * Maps the model's icon id to a drawable; 0 and any unlisted id fall back to clear. Several
     * ids share an icon: 6 and 7 brokenclouds, 8 and 9 fog, 11 to 14 and 19 rain, and 15, 17 and
     * 18 snow.
     */
    public int getWeatherIconRes(int weatherId) {
        int imageId = R.mipmap.clear;
        switch (weatherId) {
            case 1:
                imageId = R.mipmap.nt_clear;
                break;
            case 2:
                imageId = R.mipmap.fewclouds;
                break;
            case 3:
                imageId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                imageId = R.mipmap.scatteredclouds;
                break;
            case 5:
                imageId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                imageId = R.mipmap.brokenclouds;
                break;
            case 7:
                imageId = R.mipmap.brokenclouds;
                break;
            case 8:
                imageId = R.mipmap.fog;
                break;
            case 9:
                imageId = R.mipmap.fog;
                break;
            case 10:
                imageId = R.mipmap.hazy;
                break;
            case 11:
                imageId = R.mipmap.rain;
                break;
            case 12:
                imageId = R.mipmap.rain;
                break;
            case 13:
                imageId = R.mipmap.rain;
                break;
            case 14:
                imageId = R.mipmap.rain;
                break;
            case 15:
                imageId = R.mipmap.snow;
                break;
            case 16:
                imageId = R.mipmap.tstorms;
                break;
            case 17:
                imageId = R.mipmap.snow;
                break;
            case 18:
                imageId = R.mipmap.snow;
                break;
            case 19:
                imageId = R.mipmap.rain;
                break;
        }
        return imageId;
    }

    /**
     * Opens the launcher activity of the package named below in a new task and clears anything
     * above it. Any exception from the lookup or the start is printed, and nothing opens.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when auto refresh is off or the main app is removed: the corner icon becomes the logo,
     * and a tap starts WeatherClientService with CLICK_WIDGET.
     */
    public void setupLogoView(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // The PendingIntents in this class share request code 0 and the same target component,
            // and only the action tells them apart. FLAG_UPDATE_CURRENT therefore refreshes only
            // the one whose action matches.
            PendingIntent pendingIntent =
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                    .setAction("com.brinedor.weather.widget.diamond.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Counterpart of setupLogoView: it sets the settings icon, and a tap sends CLICK_SETTING to
     * the service.
     */
    public void setupSettingButton(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                .setAction("com.brinedor.weather.widget.diamond.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
        LogUtil.log("点击设置按钮");
    }

    /**
     * Binds the widget body to CLICK_WIDGET. setupMainAppClick binds the same action to the same
     * view, so the two differ only in their log line and the try/catch here.
     */
    public void setupStoreClick(Context context) {
        LogUtil.log("点击widget跳到googleplay");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            PendingIntent pendingIntent =
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                    .setAction("com.brinedor.weather.widget.diamond.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Body click used when auto refresh is on or after the main app is installed.
     */
    public void setupMainAppClick(Context context) {
        LogUtil.log("点击widget进入主天气app");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                .setAction("com.brinedor.weather.widget.diamond.CLICK_WIDGET"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    private void bindClickIntents(Context context, RemoteViews
            views) {
        // Both checks read the same setting, which pairs the logo with the store click and the
        // settings button with the main-app click.
        if (!NetworkUtil.isAutoRefreshEnabled(context)) {
            setupLogoView(context);
        } else {
            setupSettingButton(context);
        }

        if (!NetworkUtil.isAutoRefreshEnabled(context)) {
            setupStoreClick(context);
        } else {
            setupMainAppClick(context);
        }
        //皮肤
        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.brinedor.weather.widget.diamond.CLICK_SKIN");
        // Skin and refresh taps go to WeatherClientService with their own actions rather than
        // straight to this provider.
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_skin, pendingIntent);
        //刷新
        Intent intent2 = new Intent(context, WeatherClientService.class);
        intent2.setAction("com.brinedor.weather.widget.diamond.CLICK_REFRESH");
        PendingIntent pendingIntent2 =
                PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_refresh, pendingIntent2);
    }
}
