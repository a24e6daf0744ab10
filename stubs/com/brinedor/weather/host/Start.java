package com.brinedor.weather.host;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android here is Robolectric. Installs the main weather app's stand-in with the
 * weather file named by -Dweather, launches MainActivity, places the widget and prints what the
 * main screen and the widget show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Host host = new Host();
        MainWeatherApp.install(new File(System.getProperty("weather")));
        host.run();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        int widget = host.placeWidget();
        System.out.println("== Main screen");
        print(main.getWindow().getDecorView(), "");
        System.out.println("== Widget");
        print(host.widget(widget), "");
    }

    private static void print(View view, String indent) {
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            StringBuilder line = new StringBuilder(indent).append(view.getResources().getResourceEntryName(view.getId()));
            if (view.getVisibility() != View.VISIBLE) line.append(" (hidden)");
            if (view instanceof TextView) line.append(": ").append(((TextView) view).getText());
            if (view instanceof ImageView) line.append(": ").append(describe(((ImageView) view).getDrawable()));
            System.out.println(line);
            indent += "  ";
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String describe(Drawable drawable) {
        if (drawable == null) return "none";
        int res = shadowOf(drawable).getCreatedFromResId();
        if (res > 0) return "@" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
        if (drawable instanceof BitmapDrawable) return shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription();
        return drawable.toString();
    }
}
