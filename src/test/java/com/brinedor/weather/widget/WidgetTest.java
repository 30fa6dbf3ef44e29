/*
 * Drives the widget through Robolectric. Each test places a widget, feeds weather the way the main
 * app would, and reads back the views shown for its id, the intents started and the alarms set.
 * startedServices also empties the queue of started services, so tests call it alone to discard
 * earlier starts. newProcess runs before each test, and again inside one, to empty
 * WeatherDataManager's singleton while preferences stay, as after a process restart.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.MainAppStandIn;
import com.brinedor.weather.stubs.ServiceHost;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.TextStyleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private static final WeatherConfig CELSIUS = new WeatherConfig(0);
    private static final List<String> REQUEST =
            List.of("com.brinedor.weather.widget.diamondservice.REQUEST_WEATHER_DAT");
    /**
     * Formatted the way startedActivity builds it: action, data and component, with null for a
     * missing part.
     */
    private static final String STORE = "android.intent.action.VIEW "
            + "market://details?id=com.brinedor.temperature.weather null";
    private static final String MAIN_APP = "android.intent.action.MAIN null " + MainAppStandIn.LAUNCHER;

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Full updates replace the shown views, as in a rebuilt home screen.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Clearing the static field makes the next getInstance build a new manager, which must
        // then read the cache from preferences.
        Field instance = WeatherDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void placingTheWidgetRequestsWeatherArmsTheAlarmAndDrawsTheCache() throws Exception {
        // Oslo is cached in preferences before the reset, so the city shown after placing can only
        // come from the cache.
        deliver(weather("Oslo", 2, 5), CELSIUS);
        newProcess();
        place();
        // Placing starts the request first; only the first started service is compared.
        assertEquals(REQUEST, startedServices().subList(0, 1));
        // 30 × 60 × 1000 = 1,800,000 ms, a half-hour repeat.
        assertEquals(30 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);
        assertEquals("Oslo", text(view(R.id.city)));
    }

    @Test
    public void weatherArrivesFromTheMainAppAndIsDrawn() {
        // Installed before placing, so running the started services brings back Porto.
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        place();
        ServiceHost.runStartedServices(app);
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        // The header shows the first day's 20°/10° and the model's description, Rain.
        assertEquals("Porto Rain 20°/10°", text(view(R.id.city)) + " " + text(view(R.id.weather_des))
                + " " + text(view(R.id.max_min)));
        // Icon id 2 maps to fewclouds for the current weather. Every day uses id 11, hence rain in
        // the rows.
        assertEquals(R.mipmap.fewclouds, icon(view(R.id.icon_weather)));
        // 15.5 °C is drawn as 15°, so the fraction is dropped, not rounded.
        assertTrue(temperatureShows("15°"));
        ViewGroup rows = (ViewGroup) view(R.id.linearLayout);
        // Day 0, a Thursday, feeds the header. The rows start on Friday, so four rows cover days 1
        // to 4, with highs 21 to 24 and lows 11 to 14.
        String[] weekdays = {"Fri", "Sat", "Sun", "Mon"};
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = rows.getChildAt(i);
            assertEquals(weekdays[i] + " " + (21 + i) + "°/" + (11 + i) + "°",
                    text(row.findViewById(R.id.item_week)) + " " + text(row.findViewById(R.id.item_temp)));
            assertEquals(R.mipmap.rain, icon(row.findViewById(R.id.item_weather)));
        }
    }

    @Test
    public void refreshButtonShowsTheSpinnerRequestsWeatherAndRestoresTheIcon() throws Exception {
        // With recreation off, the updates made on the click apply to the views already shown, so
        // the spinner state can be seen.
        widgets.setAlwaysRecreateViewsDuringUpdate(false);
        place();
        // Faro is drawn first. MainAppStandIn then answers the refresh with Braga, which shows
        // that the click sent a new request.
        deliver(weather("Faro", 2, 5), CELSIUS);
        MainAppStandIn.install(app, weather("Braga", 2, 5), CELSIUS);
        click(R.id.iv_refresh);
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("Braga", text(view(R.id.city)));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Waits in real time for the spinner to end; the button and progress states are checked
        // again after more than five seconds.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals("Braga", text(view(R.id.city)));
    }

    @Test
    public void skinButtonBlursTheWallpaperIntoTheBackground() throws Exception {
        // A 20 × 20 black wallpaper with one white pixel in the middle, so the blur's spread can
        // be read off.
        Bitmap wallpaper = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLACK);
        wallpaper.setPixel(10, 10, Color.WHITE);
        WallpaperManager.getInstance(app).setBitmap(wallpaper, null, true, WallpaperManager.FLAG_SYSTEM);
        place();
        deliver(weather("Faro", 2, 5), CELSIUS);
        click(R.id.iv_skin);
        assertEquals("Faro", text(view(R.id.city)));
        Bitmap background = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        // The white pixel is spread over the 5 × 5 pixels around it: 255 / 25 = 10 in each.
        assertEquals(0xFF0A0A0A, background.getPixel(10, 10));
        // (8, 12) is two pixels away on each axis, still inside the box.
        assertEquals(0xFF0A0A0A, background.getPixel(8, 12));
        // Column 7 is three away from 10, outside the radius-2 box, so it stays black.
        assertEquals(Color.BLACK, background.getPixel(7, 10));
    }

    @Test
    public void settingsButtonOpensTheMainApp() {
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        place();
        ServiceHost.runStartedServices(app);
        assertEquals(R.mipmap.icon_settings, icon(view(R.id.iv_setting)));
        // The settings click starts the main app's launcher activity, given by
        // MainAppStandIn.LAUNCHER.
        click(R.id.iv_setting);
        assertEquals(MAIN_APP, startedActivity());
    }

    @Test
    public void bodyAndLogoOpenTheStorePageWithoutTheMainApp() {
        // No main app is installed in this test, so the button shows the logo, and both the body
        // and the logo open the store page.
        place();
        deliver(weather("Faro", 2, 5), CELSIUS);
        assertEquals(R.mipmap.weather_logo, icon(view(R.id.iv_setting)));
        click(R.id.relativeLayout);
        assertEquals(STORE, startedActivity());
        click(R.id.iv_setting);
        assertEquals(STORE, startedActivity());
    }

    @Test
    public void installingTheMainAppLaunchesItAndSwitchesTheButtons() {
        place();
        deliver(weather("Faro", 2, 5), CELSIUS);
        // Discards the starts made by placing and delivering, so only the install's request is
        // counted below.
        startedServices();
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        // The package broadcast both launches the main app and requests weather exactly once.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStandIn.PACKAGE);
        assertEquals(MAIN_APP, startedActivity());
        assertEquals(REQUEST, startedServices());
        assertEquals(R.mipmap.icon_settings, icon(view(R.id.iv_setting)));
        click(R.id.relativeLayout);
        assertEquals(MAIN_APP, startedActivity());
    }

    @Test
    public void removingTheMainAppSwitchesBackToLogoAndStore() {
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        place();
        ServiceHost.runStartedServices(app);
        // The package is removed before the broadcast, so a check for it finds it gone.
        shadowOf(app.getPackageManager()).removePackage(MainAppStandIn.PACKAGE);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainAppStandIn.PACKAGE);
        assertEquals(R.mipmap.weather_logo, icon(view(R.id.iv_setting)));
        click(R.id.relativeLayout);
        assertEquals(STORE, startedActivity());
    }

    @Test
    public void alarmTickRequestsWeather() {
        place();
        // Discards the starts made by placing.
        startedServices();
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        // Firing the scheduled alarm leads to a request that brings back Porto.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ServiceHost.runStartedServices(app);
        assertEquals("Porto", text(view(R.id.city)));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        place();
        startedServices();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, startedServices());
        // Sent straight after the first, so it falls inside the window and starts nothing.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void removingTheLastWidgetStopsUpdatesAndTheAlarm() {
        place();
        // ACTION_APPWIDGET_DISABLED is the broadcast for the last instance being removed,
        // addressed here to WidgetProvider.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        assertEquals(WeatherClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of(), alarms().getScheduledAlarms());
    }

    @Test
    public void fahrenheitForecastCapAndIconFallback() {
        place();
        // Unit 1 is °F. Icon id 25 falls back to clear, and seven days are sent.
        deliver(weather("Faro", 25, 7), new WeatherConfig(1));
        deliver(weather("Faro", 25, 7), new WeatherConfig(1));
        // 15.5 °C is 59.9 °F, drawn as 59°. The header converts 20 to 68 and 10 to 50.
        assertTrue(temperatureShows("59°"));
        assertEquals("68°/50°", text(view(R.id.max_min)));
        // Seven days, sent twice, still give four rows.
        assertEquals(4, ((ViewGroup) view(R.id.linearLayout)).getChildCount());
        assertEquals(R.mipmap.clear, icon(view(R.id.icon_weather)));
    }

    @Test
    public void aSetWithoutForecastIsDrawnAndAnUpdateWithoutDataIgnored() {
        place();
        // A null forecast parcels as null, and the set is still drawn.
        deliver(new WeatherSetModel(new WeatherModel("Faro", "Sun", 0, 30), null), CELSIUS);
        assertEquals("Faro", text(view(R.id.city)));
        // With null data the service caches and broadcasts nothing, so both the view and the cache
        // keep Faro.
        deliver(null, CELSIUS);
        assertEquals("Faro", text(view(R.id.city)));
        assertEquals("Faro", WeatherDataManager.getInstance(app).getCachedWeather().getWeatherModel().getCity());
    }

    @Test
    public void alarmTickIsDroppedWithoutAWidgetOrOffline() {
        // No widget is placed yet, so the tick starts no service.
        broadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertEquals(List.of(), startedServices());
        place();
        startedServices();
        // A null active network makes NetworkUtil.isNetworkAvailable return false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void screenOnWithoutTheMainAppPressesRefresh() {
        place();
        deliver(weather("Faro", 2, 5), CELSIUS);
        // Without the main app, screen on shows the spinner as the refresh button would, and the
        // drawn city stays.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("Faro", text(view(R.id.city)));
    }

    @Test
    public void installationReceiverIgnoresOtherPackagesAndMissingData() {
        place();
        MainAppStandIn.install(app, weather("Porto", 2, 5), CELSIUS);
        // Another package's name and an intent with no data both start nothing and leave the logo,
        // even with the main app installed.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        new InstallationReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedActivity());
        assertEquals(R.mipmap.weather_logo, icon(view(R.id.iv_setting)));
    }

    @Test
    public void skinButtonWithoutWallpaperLeavesTheBackground() {
        place();
        deliver(weather("Faro", 2, 5), CELSIUS);
        // No wallpaper is set, so copyWallpaper stores no path and the background keeps no
        // drawable.
        click(R.id.iv_skin);
        assertNull(((ImageView) view(R.id.widget_background)).getDrawable());
    }

    /** Days at noon UTC from Thursday 1 January 1970, today first, 20°/10° + day, 15.5° now. */
    private static WeatherSetModel weather(String city, int icon, int days) {
        List<WeatherDailyModel.WeatherDailyInfo> infos = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Every day gets icon id 11, whatever icon is passed for the current weather.
            infos.add(new WeatherDailyModel.WeatherDailyInfo(43200 + i * 86400L, 20 + i, 10 + i, 11));
        }
        return new WeatherSetModel(new WeatherModel(city, "Rain", icon, 15.5), new WeatherDailyModel(infos));
    }

    private void place() {
        id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    /** What the main app does when it answers: starts the service with the weather. */
    private void deliver(WeatherSetModel weather, WeatherConfig config) {
        app.startService(new Intent(app, WeatherClientService.class)
                .setAction("com.brinedor.weather.widget.diamond.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", weather).putExtra("INTENT_KEY_CONFIG", config));
        // The view reflects the delivered data only after this call.
        ServiceHost.runStartedServices(app);
    }

    private List<String> startedServices() {
        // Idles the main looper first so broadcasts pending on it can start their services.
        // Reading the queue also drains it.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric leaves the manifest's data scheme out of the receivers' filters: put it back. */
    private void packageBroadcast(String action, String packageName) {
        // Only InstallationReceiver's filter gets the scheme. The broadcast then uses a package:
        // URI, as the system's does.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof InstallationReceiver) {
                wrapper.intentFilter.addDataScheme("package");
            }
        }
        broadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private View view(int viewId) {
        // Reads from the views currently shown for the widget id that place stored.
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    private static int icon(View imageView) {
        // The resource id the ImageView's drawable was created from, so icons compare as R.mipmap
        // ids.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    private boolean temperatureShows(String text) {
        // The temperature is an image, not text. It is compared pixel for pixel with
        // createTextBitmap's output for the expected string, in the same typeface, size and white.
        Bitmap temp = ((BitmapDrawable) ((ImageView) view(R.id.temp)).getDrawable()).getBitmap();
        return temp.sameAs(BitmapUtil.createTextBitmap(app, text, TextStyleUtil.getTextStyle(),
                app.getResources().getDimensionPixelSize(R.dimen.widget_sp), Color.WHITE));
    }

    private void click(int viewId) {
        // Then runs the started services, so the click's effect is drawn before the test reads it.
        view(viewId).performClick();
        ServiceHost.runStartedServices(app);
    }

    private String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null once no activity start is left; each call takes the next one.
        return intent == null ? null : intent.getAction() + " " + intent.getData() + " " + intent.getComponent();
    }
}
