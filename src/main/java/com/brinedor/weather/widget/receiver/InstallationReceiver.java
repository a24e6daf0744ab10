/*
 * Watches package install and removal broadcasts and reacts only to the main weather app's
 * package. On install it relays INSTALLED_MAINAPP, launches the main app and starts the periodic
 * refresh. On removal it relays REMOVE_MAINAPP. These are the actions that WidgetProvider and
 * MainActivity's runtime receiver switch on.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.utils.AppStateChecker;
import com.brinedor.weather.widget.utils.EventLogger;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getData() == null) return;
            String action = intent.getAction();
            // Package broadcasts carry a package: URI, whose scheme-specific part is the bare
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();


            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    //应用安装后回调
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        EventLogger.logEvent("激活天气主app");
                        WidgetProvider.sendAction(context, WidgetProvider.INSTALLED_MAINAPP);
                        // Rechecked through AppStateChecker before launching. If this check fails,
                        // neither the launch nor the refresh schedule happens, although
                        // INSTALLED_MAINAPP has already been sent.
                        if (AppStateChecker.isMainAppInstalled(context)) {
                            final PackageManager packageManager = context.getPackageManager();
                            try {
                                Intent mainIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is needed to start an activity from a receiver's
                                // context. A null launch intent throws here, and the catch
                                // swallows it.
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(mainIntent);
                            } catch (Exception e) {
                            }

                            // This call sits outside the try, so the refresh is scheduled even
                            // when the launch failed.
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }


                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    //应用卸载后回调
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        EventLogger.logEvent("移除主天气app");
                        WidgetProvider.sendAction(context, WidgetProvider.REMOVE_MAINAPP);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
