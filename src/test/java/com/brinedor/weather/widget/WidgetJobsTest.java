/*
 * Drives the widget app end to end under Robolectric through Host, with MainWeatherApp installed
 * on a JSON file this class writes and rewrites. Each test arranges install, removal, widget
 * placement, taps, alarms or screen events, and lets Host settle started services and broadcasts.
 * It then reads the widget's or the main screen's views. Expected temperatures follow from the
 * file's numbers: shown values drop their fractions, and Fahrenheit values come from
 * WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.widget;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.host.Host;
import com.brinedor.weather.host.MainWeatherApp;
import com.brinedor.weather.widget.activity.MainActivity;
import com.brinedor.weather.widget.activity.WidgetActivity;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Created fresh for each test; its constructor makes RxJava io work run at once, so fetches
     * finish inside each settling step.
     */
    private Host host;
    private File file;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The file lives in a per-test temporary folder, so one test's weather never leaks into
        // another.
        file = folder.newFile("weather.json");
        // Every test starts with Lisbon in Celsius. Tests that expect a change rewrite the file
        // with another city after the first fetch.
        weather("Lisbon", "C");
    }

    /** Seven days from Thursday 2026-12-17, noon UTC: max 20.5 + i, min -3.6, icon i + 1. */
    private void weather(String city, String unit) throws Exception {
        StringBuilder json = new StringBuilder("{\"city\":\"" + city + "\",\"description\":\"Rain\",\"icon\":11,"
                + "\"temp\":21.7,\"unit\":\"" + unit + "\",\"days\":[");
        for (int i = 0; i < 7; i++) {
            // Each day is 86400 seconds after the one before, so day 0 is Thursday and day 1
            // Friday. Max is 20.5 + i, so day 1 has 21.5.
            json.append(i == 0 ? "" : ",").append("{\"dt\":").append(1797508800L + i * 86400)
                    .append(",\"max\":").append(20.5 + i).append(",\"min\":-3.6,\"icon\":").append(i + 1).append("}");
        }
        // Overwrites the file in place. The tests expect a rewrite to change only later fetches,
        // not what was fetched already.
        Files.write(file.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private MainActivity mainScreen() {
        // setup runs create, start and resume; run then delivers any service start or broadcast
        // those steps caused.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        return main;
    }

    /**
     * Runs after the install so its broadcast is handled before the widget is placed. Returns the
     * new widget's id.
     */
    private int installAndPlace() {
        MainWeatherApp.install(file);
        host.run();
        return host.placeWidget();
    }

    /** The widget rebuilt from what the system keeps, as after a rotation. */
    private View rotated(int id) {
        // Rebuilds the view from the RemoteViews the system kept, so a check sees the last pushed
        // update rather than a view changed in place.
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        return host.widget(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private int image(View root, int id) {
        // The resource id the drawable was loaded from, compared against R.mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent nextActivity() {
        // Pops the oldest started activity. Each call consumes one, so tests drain starts they
        // don't check.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** Opens the main screen and checks its tips, its seven days and the span of item 0. */
    private RecyclerView assertMainScreen(boolean installed, int firstSpan) {
        View main = mainScreen().getWindow().getDecorView();
        // The tip and the prompt are opposites: the tip shows with the main app, and the prompt
        // and download button show without it.
        assertEquals(installed ? View.VISIBLE : View.GONE, visibility(main, R.id.tv_sucess));
        assertEquals(installed ? View.GONE : View.VISIBLE, visibility(main, R.id.tv_down));
        assertEquals(installed ? View.GONE : View.VISIBLE, visibility(main, R.id.bt));
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        // Seven days, either from a fresh fetch or, without the main app, from the manager's last
        // model.
        assertEquals(7, grid.getAdapter().getItemCount());
        // The span of item 0 is 1 with the main app and 2 without it.
        assertEquals(firstSpan, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
        return grid;
    }

    @Test
    public void mainScreenWithMainAppShowsTipAndDays() {
        MainWeatherApp.install(file);
        RecyclerView grid = assertMainScreen(true, 1);
        // Child 1 is the second day, one day after Thursday.
        assertEquals("Fri", text(grid.getChildAt(1), R.id.item_week));
    }

    @Test
    public void mainScreenWithoutMainAppShowsPromptAndLastDaysWide() {
        MainWeatherApp.install(file);
        // This run lets the install trigger a fetch, so the manager caches Lisbon before removal;
        // the screen then shows those cached days.
        host.run();
        MainWeatherApp.remove();
        assertMainScreen(false, 2);
    }

    @Test
    public void downloadButtonOpensStorePage() {
        // No main app is installed in this test, so the download button is visible.
        mainScreen().findViewById(R.id.bt).performClick();
        Intent store = nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MainActivity.STORE_URL, store.getDataString());
    }

    @Test
    public void addWidgetTextOpensWidgetActivity() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.tv_add).performClick();
        assertEquals(WidgetActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The enter animation that WidgetActivity's finish reverses.
        assertEquals(R.anim.anim, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void mainScreenFollowsInstallAndRemoval() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        host.run();
        View main = screen.get().getWindow().getDecorView();
        MainWeatherApp.install(file);
        host.run();
        assertEquals(View.VISIBLE, visibility(main, R.id.tv_sucess));
        assertEquals(View.GONE, visibility(main, R.id.bt));
        MainWeatherApp.remove();
        host.run();
        assertEquals(View.VISIBLE, visibility(main, R.id.bt));
        Intent installed = new Intent(WidgetProvider.INSTALLED_MAINAPP);
        // Counted while the screen is alive; destroying it must drop exactly one receiver for this
        // action.
        int receivers = shadowOf(host.app).getReceiversForIntent(installed).size();
        screen.destroy();
        assertEquals(receivers - 1, shadowOf(host.app).getReceiversForIntent(installed).size());
    }

    @Test
    public void placedWidgetSetsAlarmAndDrawsWeather() {
        View widget = host.widget(installAndPlace());
        // The refresh alarm repeats every 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, host.alarms().peekNextScheduledAlarm().interval);
        assertEquals("Lisbon", text(widget, R.id.city));
        assertEquals(View.GONE, visibility(widget, R.id.loading_error));
        // 20.5 shows as 20 and -3.6 as -3: the fractions are cut, not rounded.
        assertEquals("20°", text(widget, R.id.tv_max));
        assertEquals("-3°", text(widget, R.id.tv_min));
    }

    @Test
    public void placedWidgetDrawsCachedWeatherWhenMainAppCantAnswer() {
        MainWeatherApp.install(file);
        host.run();
        // After removal, fetchWeather returns null but keeps the last model, so a widget placed
        // now still draws Lisbon.
        MainWeatherApp.remove();
        host.run();
        assertEquals("Lisbon", text(host.widget(host.placeWidget()), R.id.city));
    }

    @Test
    public void weatherArrivesInFahrenheitWithFiveDayRows() throws Exception {
        weather("Lisbon", "F");
        View widget = host.widget(installAndPlace());
        assertEquals("Rain", text(widget, R.id.weather_des));
        assertEquals(R.mipmap.rain, image(widget, R.id.icon_weather));
        assertTrue(((ImageView) widget.findViewById(R.id.temp)).getDrawable().getIntrinsicWidth() > 0);
        // In Fahrenheit, 20.5 °C is 68.9 °F, shown as 68, and -3.6 °C is 25.52 °F, shown as 25.
        assertEquals("68°", text(widget, R.id.tv_max));
        assertEquals("25°", text(widget, R.id.tv_min));
        View rows = widget.findViewById(R.id.linearLayout);
        // Five day rows. text() finds the first, which holds the second day: Friday, icon 2, max
        // 21.5 °C = 70.7 °F, shown as 70.
        assertEquals(5, ((android.view.ViewGroup) rows).getChildCount());
        assertEquals("70°/25°", text(rows, R.id.item_temp));
        assertEquals("Fri", text(rows, R.id.item_week));
        assertEquals(R.mipmap.fewclouds, image(rows, R.id.item_weather));
    }

    @Test
    public void refreshTapShowsSpinnerThenIcon() throws Exception {
        int id = installAndPlace();
        View widget = host.widget(id);
        weather("Porto", "C");
        // io work runs at once here, so the new city is drawn before the click returns, while the
        // spinner still shows.
        host.click(widget.findViewById(R.id.iv_refresh));
        assertEquals(View.VISIBLE, visibility(widget, R.id.progress));
        assertEquals(View.GONE, visibility(widget, R.id.iv_refresh));
        assertEquals("Porto", text(widget, R.id.city));
        // Real time passes; the refresh icon is expected back within 5.5 seconds of the tap.
        Thread.sleep(5500);
        widget = rotated(id);
        assertEquals(View.VISIBLE, visibility(widget, R.id.iv_refresh));
        assertEquals("Porto", text(widget, R.id.city));
    }

    @Test
    public void widgetTapsOpenStoreWithoutMainApp() {
        int id = installAndPlace();
        // After removal, the widget keeps the cached Lisbon and shows the logo instead of the
        // settings icon, and both taps go to the store page.
        MainWeatherApp.remove();
        host.run();
        View widget = rotated(id);
        assertEquals("Lisbon", text(widget, R.id.city));
        assertEquals(R.mipmap.weather_logo, image(widget, R.id.iv_setting));
        host.click(widget.findViewById(R.id.relativeLayout));
        assertEquals(MainActivity.STORE_URL, nextActivity().getDataString());
        host.click(widget.findViewById(R.id.iv_setting));
        assertEquals(MainActivity.STORE_URL, nextActivity().getDataString());
    }

    @Test
    public void widgetTapsOpenMainApp() {
        int id = installAndPlace();
        View widget = rotated(id);
        // Drops the main app launch that the install in installAndPlace caused, so the next start
        // read is the tap's.
        nextActivity();
        assertEquals(R.mipmap.icon_settings, image(widget, R.id.iv_setting));
        host.click(widget.findViewById(R.id.relativeLayout));
        assertEquals("com.brinedor.temperature.weather", nextActivity().getComponent().getPackageName());
        host.click(widget.findViewById(R.id.iv_setting));
        assertEquals("com.brinedor.temperature.weather", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void installLaunchesMainAppAndSchedulesRefresh() {
        View widget = host.widget(host.placeWidget());
        // Consumes the alarm set when the widget was placed, so the count below shows only what
        // the install added.
        host.alarms().getNextScheduledAlarm();
        MainWeatherApp.install(file);
        host.run();
        assertEquals("com.brinedor.temperature.weather", nextActivity().getComponent().getPackageName());
        // Exactly one alarm, so the install scheduled the refresh once.
        assertEquals(1, host.alarms().getScheduledAlarms().size());
        assertEquals("Lisbon", text(widget, R.id.city));
    }

    @Test
    public void periodicAlarmBringsNewWeather() throws Exception {
        View widget = host.widget(installAndPlace());
        weather("Porto", "C");
        host.fireAlarm();
        // The alarm goes through the service to WidgetProvider, whose gates pass with a widget
        // placed, so the new city is drawn.
        assertEquals("Porto", text(widget, R.id.city));
    }

    @Test
    public void periodicAlarmWithoutWidgetRequestsNothing() throws Exception {
        MainWeatherApp.install(file);
        // No widget is placed. The install's alarm still fires, but the refresh gate sees no
        // widget, so the manager keeps Lisbon.
        host.run();
        weather("Porto", "C");
        host.fireAlarm();
        assertEquals("Lisbon", WeatherDataManager.getInstance(host.app).getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        View widget = host.widget(installAndPlace());
        weather("Porto", "C");
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        assertEquals("Porto", text(widget, R.id.city));
        weather("Faro", "C");
        // The clock has not moved, so this second screen-on falls in the same ten minutes and the
        // widget must still show Porto, not Faro.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        assertEquals("Porto", text(widget, R.id.city));
    }

    @Test
    public void removingLastWidgetStopsServiceAndCancelsAlarm() {
        int widget = installAndPlace();
        assertTrue(host.serviceRunning());
        // Removing the only widget must stop the service, which Host sees as a stop request, and
        // cancel the alarm.
        host.removeWidget(widget);
        assertTrue(!host.serviceRunning());
        assertNull(host.alarms().peekNextScheduledAlarm());
    }
}
