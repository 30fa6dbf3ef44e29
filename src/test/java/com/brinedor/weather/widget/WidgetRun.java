package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.MainAppStandIn;
import com.brinedor.weather.stubs.ServiceHost;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Android's part for the widget with the main app's stand-in installed, prints
 * what the widget shows and writes target/widget.png. Run with mvn -B -q test -Dtest=WidgetRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        long today = System.currentTimeMillis() / 1000;
        double[][] temps = {{21, 12}, {19, 11}, {17, 9}, {22, 13}, {24, 15}};
        int[] icons = {2, 11, 16, 6, 0};
        for (int i = 0; i < temps.length; i++) {
            days.add(new WeatherDailyModel.WeatherDailyInfo(today + i * 86400L,
                    temps[i][0], temps[i][1], icons[i]));
        }
        MainAppStandIn.install(app, new WeatherSetModel(
                new WeatherModel("Lisbon", "Few clouds", 2, 18.6),
                new WeatherDailyModel(days)), new WeatherConfig(0));

        // The home screen places the widget; Android then runs the services it starts.
        int id = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WidgetProvider.class, R.layout.weather_widget);
        ServiceHost.runStartedServices(app);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        System.out.println("city:        " + text(widget, R.id.city));
        System.out.println("description: " + text(widget, R.id.weather_des));
        System.out.println("max/min:     " + text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("forecast:    " + text(row, R.id.item_week) + " " + text(row, R.id.item_temp));
        }
        int setting = shadowOf(((ImageView) widget.findViewById(R.id.iv_setting)).getDrawable())
                .getCreatedFromResId();
        System.out.println("button mode: " + (setting == R.mipmap.icon_settings ? "settings" : "logo"));

        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 260);
        Bitmap bitmap = Bitmap.createBitmap(400, 260, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:     target/widget.png");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
