package com.brinedor.weather.host;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android here is Robolectric. Installs the main weather app's stand-in with the
 * weather file named by -Dweather, launches MainActivity, places the widget and prints what the
 * main screen and the widget show, then again after each command read from the standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String COMMANDS = "> refresh, tap-body, tap-logo, alarm, screen-on, download, how-to, "
            + "install, remove, remove-widget (one a line; end with Ctrl-D)";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Host host = new Host();
        File weather = new File(System.getProperty("weather"));
        MainWeatherApp.install(weather);
        host.run();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        int widget = host.placeWidget();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String command = "";
        do {
            View root = host.widget(widget);
            switch (command.trim()) {
                case "": break;
                case "refresh": host.click(root.findViewById(R.id.iv_refresh)); break;
                case "tap-body": host.click(root.findViewById(R.id.relativeLayout)); break;
                case "tap-logo": host.click(root.findViewById(R.id.iv_setting)); break;
                case "alarm": host.fireAlarm(); break;
                // Android lets only the system send ACTION_SCREEN_ON and delivers it only to
                // receivers registered at run time. Robolectric lets the app send it itself and
                // hands it to the receivers it holds for that action.
                case "screen-on": host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); host.run(); break;
                case "download": main.findViewById(R.id.bt).performClick(); break;
                case "how-to": main.findViewById(R.id.tv_add).performClick(); break;
                case "install": MainWeatherApp.install(weather); host.run(); break;
                case "remove": MainWeatherApp.remove(); host.run(); break;
                case "remove-widget": host.removeWidget(widget); break;
                default: System.out.println(COMMANDS); continue;
            }
            for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                System.out.println("== Started " + started);
            }
            System.out.println("== Main screen");
            print(main.getWindow().getDecorView(), "");
            System.out.println("== Widget (service " + (host.serviceRunning() ? "running" : "stopped") + ", "
                    + host.alarms().getScheduledAlarms().size() + " alarm)");
            print(root, "");
            System.out.println(COMMANDS);
        } while ((command = in.readLine()) != null);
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
