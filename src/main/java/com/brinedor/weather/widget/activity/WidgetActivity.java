package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brinedor.weather.widget.R;

/**
 * Tells how to put the widget on the home screen.
 */
public class WidgetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse of the transition MainActivity opens this screen with.
        overridePendingTransition(R.anim.hold, R.anim.anim);
    }
}
