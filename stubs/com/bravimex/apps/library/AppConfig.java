// Stand-in for the maker's AppConfig (com.bravimex.apps.library), which can't be had:
// holds the app's build settings and keeps the launch count and the update notice in
// the app's SharedPreferences.
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class AppConfig {
    private final SharedPreferences prefs;
    private final String storeId, appId, trackingId, buildId, analyticsId, billingKey, billingProductId;
    private boolean pendingNotice;

    public AppConfig(Context context, String storeId, String appId, String trackingId, String buildId,
                     String analyticsId, String billingKey, String billingProductId) {
        this.prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        this.storeId = storeId;
        this.appId = appId;
        this.trackingId = trackingId;
        this.buildId = buildId;
        this.analyticsId = analyticsId;
        this.billingKey = billingKey;
        this.billingProductId = billingProductId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getBillingKey() {
        return billingKey;
    }

    public String getBillingProductId() {
        return billingProductId;
    }

    public void onLaunch(Activity activity) {
        String lastBuildId = prefs.getString("last_build_id", null);
        pendingNotice = lastBuildId != null && !lastBuildId.contentEquals(buildId);

        prefs.edit()
                .putInt("launch_count", prefs.getInt("launch_count", 0) + 1)
                .putString("last_build_id", buildId)
                .apply();
    }

    public boolean hasPendingNotice() {
        return pendingNotice;
    }

    public void showPendingNotice(Activity activity) {
        pendingNotice = false;
        Toast.makeText(activity, "Updated to build " + buildId, Toast.LENGTH_LONG).show();
    }

    public void onFreeUserLaunch(Activity activity) {
        prefs.edit().putInt("free_launch_count", prefs.getInt("free_launch_count", 0) + 1).apply();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
