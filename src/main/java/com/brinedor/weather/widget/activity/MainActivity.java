/*
 * Shows the widget app's landing screen. It checks once whether the main weather app is installed,
 * then shows either an activated tip or a download prompt with a store button, and fills a
 * two-column grid from the weather list that WeatherDataManager emits. While the activity lives, a
 * runtime receiver switches the tip views when the install or removal broadcasts arrive. The Rx
 * subscription and the receiver are both created in onCreate and released in onDestroy, and the
 * views must be looked up before either one can touch them.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.AppStateChecker;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.views.WidgetAdapter;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends Activity {

    /**
     * Opened with ACTION_VIEW by the download button; its id parameter is the main app's package
     * name.
     */
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.brinedor.temperature.weather";

    TextView downloadTipView;
    TextView successTipView;
    Button downloadButton;

    private boolean mainAppInstalled;
    private WidgetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, so the event is recorded on every creation, including
        // recreations after a configuration change.
        EventLogger.logEvent("进入widget主app");
        super.onCreate(savedInstanceState);
        // Window flags and features are set before setContentView, because requesting a window
        // feature after content is set throws. The order of these three calls matters.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        requestWindowFeature(Window.FEATURE_NO_TITLE);


        this.setContentView(R.layout.activity_main);
        // Read once here. The receiver below changes only the tip views, so the adapter and the
        // span lookup keep this value until the activity is recreated.
        mainAppInstalled = AppStateChecker.isMainAppInstalled(getApplication());

        NestedScrollView scrollView = findViewById(R.id.scrollview);
        scrollView.smoothScrollTo(0, 0);

        downloadTipView = findViewById(R.id.tv_down);
        successTipView = findViewById(R.id.tv_sucess);
        // The adapter must exist before loadWeatherData, because the subscription's updateList
        // writes into it.
        adapter = new WidgetAdapter(this, mainAppInstalled);
        loadWeatherData();

        // The button is bound before either tip method runs, since both of them change its
        // visibility.
        downloadButton = findViewById(R.id.bt);
        if (mainAppInstalled) {
            EventLogger.logEvent("下载widget时已安装了主app");
            showActivatedTip();
        } else {
            showDownloadPrompt();
        }

        // Registered only after the tip views and the button are bound, because its callbacks call
        // the tip methods directly.
        registerInstallReceiver();

        TextView addClick = findViewById(R.id.tv_add);
        addClick.setOnClickListener(this::openWidgetActivity);

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When the main app is missing, the first item takes both columns and the rest
                // take one each. For example, positions 0, 1 and 2 get spans 2, 1 and 1, so items
                // 1 and 2 share the second row. When the app is installed, every item takes one
                // column.
                if (!mainAppInstalled && position == 0) return 2;
                else return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so that the outer NestedScrollView scrolls the grid together
        // with the rest of the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

    }


    private void openWidgetActivity(View view) {
        Intent intent = new Intent(this, WidgetActivity.class);
        this.startActivity(intent);
        // Called right after startActivity, so the new screen enters with the anim resource while
        // this one holds.
        overridePendingTransition(R.anim.anim, R.anim.hold);
    }

    public void showActivatedTip() {
        successTipView.setVisibility(View.VISIBLE);
        downloadTipView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        String tip = getString(R.string.tip_actived_widget);
        // The string resource holds HTML markup, which fromHtml turns into styled text.
        successTipView.setText(Html.fromHtml(tip));
    }

    public void showDownloadPrompt() {
        successTipView.setVisibility(View.GONE);
        downloadTipView.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        // The listener is set each time the prompt is shown; setting it again replaces the
        // previous one.
        downloadButton.setOnClickListener(this::openPlayStore);
    }

    //打开googleplay
    private void openPlayStore(View view) {
        // Any failure, such as no app being able to view the URL, is swallowed, so the tap then
        // does nothing.
        try {
            EventLogger.logEvent("点击下载按钮下载天气app");
            Uri uri = Uri.parse(STORE_URL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver installReceiver;

    private void registerInstallReceiver() {
        // The null check stops a second call from registering a second receiver; onDestroy
        // unregisters this single instance.
        if (installReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WidgetProvider.INSTALLED_MAINAPP);
            intentFilter.addAction(WidgetProvider.REMOVE_MAINAPP);
            installReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Receivers registered this way run on the main thread, so the tip methods can
                    // touch views here.
                    if (intent == null) return;
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) return;
                    switch (action) {
                        case WidgetProvider.INSTALLED_MAINAPP:
                            showActivatedTip();
                            break;
                        case WidgetProvider.REMOVE_MAINAPP:
                            showDownloadPrompt();
                            break;
                        default:
                            break;
                    }
                }
            };
            registerReceiver(installReceiver, intentFilter);
        }
    }

    public void loadWeatherData() {
        // Each emitted list replaces the adapter's data, and errors go to onLoadError.
        Subscription subscription = WeatherDataManager.getInstance(this)
                .getWeatherList()
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::updateList, MainActivity::onLoadError);

        // Kept in the composite so that onDestroy can stop delivery to an activity that has gone.
        addSubscription(subscription);
    }

    private void updateList(List list) {
        adapter.setListData(list);
    }

    // Load errors are ignored; the list keeps its current content.
    private static void onLoadError(Throwable e) {
    }

    private final CompositeSubscription subscriptions = new CompositeSubscription();


    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.hold, R.anim.anim);
        // Unsubscribing stops a pending list from reaching updateList after destruction.
        subscriptions.unsubscribe();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(installReceiver);
    }
}
