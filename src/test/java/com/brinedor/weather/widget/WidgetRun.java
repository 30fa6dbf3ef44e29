/*
 * Builds a five-day weather set, lets MainAppStandIn answer with it, places one widget and runs
 * the started services so the widget is drawn. It then prints the header texts and each forecast
 * row. Last, it lays the widget out at 400 × 260 pixels and saves it as a PNG.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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
 * The start (mvn -B -q test -Dtest=WidgetRun): plays Android's part with the main app's stand-in,
 * prints what the widget shows and writes target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        int[] icons = {2, 11, 16, 6, 0};
        for (int i = 0; i < icons.length; i++) {
            // Day i is i days from now, with high 21 + i and low 12 − i. So today is 21/12 and the
            // fifth day is 25/8, and the printed weekdays follow the run date.
            days.add(new WeatherDailyModel.WeatherDailyInfo(
                    System.currentTimeMillis() / 1000 + i * 86400L, 21 + i, 12 - i, icons[i]));
        }
        MainAppStandIn.install(app, new WeatherSetModel(new WeatherModel("Lisbon", "Few clouds", 2, 18.6),
                new WeatherDailyModel(days)), new WeatherConfig(0));
        int id = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Install, place, then run the started services: the order WidgetTest uses to get the main
        // app's answer drawn.
        ServiceHost.runStartedServices(app);

        // The views currently shown for the placed widget's id.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        System.out.println(text(widget, R.id.city) + ", " + text(widget, R.id.weather_des)
                + ", " + text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(text(rows.getChildAt(i), R.id.item_week) + " " + text(rows.getChildAt(i), R.id.item_temp));
        }
        // Measure and layout come first, or the view draws at zero size.
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 260);
        Bitmap bitmap = Bitmap.createBitmap(400, 260, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        // A relative path: under the mvn command the working directory is the project root, so the
        // image lands in target.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
