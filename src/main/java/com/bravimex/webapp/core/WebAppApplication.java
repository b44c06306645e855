/*
 * Builds one AppConfig from the app's string resources and one Analytics instance when the process
 * starts, and hands both to the rest of the app through getters; both stay null until onCreate has
 * run.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.anova.launcher.R;
import com.bravimex.apps.library.Analytics;
import com.bravimex.apps.library.AppConfig;

public class WebAppApplication extends Application {
    private AppConfig appConfig;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        appConfig = new AppConfig(this, getString(R.string.store_id), getString(R.string.app_id),
                getString(R.string.tracking_id), getString(R.string.build_id), getString(R.string.analytics_id),
                getString(R.string.billing_key), getString(R.string.billing_product_id));
        analytics = new Analytics();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
