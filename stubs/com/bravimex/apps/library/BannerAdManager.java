// Stand-in for the maker's BannerAdManager (com.bravimex.apps.library), which can't be had;
// ad networks are not rebuilt here. showBanner logs the network ids it was given (tag "BannerAd")
// and puts a plain placeholder, a bar in the given colour with the word "Ad", into the container.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAdManager {
    private final Activity activity;
    private final String storeId, appId, admobAppId, admobUnitId;
    private final boolean kidSafe;
    private String amazonId = "0", mobfoxId = "0", facebookPlacement = "0";

    public BannerAdManager(Activity activity, String storeId, String appId, String admobAppId, String admobUnitId,
                           boolean kidSafe, AdHelper adHelper) {
        this.activity = activity;
        this.storeId = storeId;
        this.appId = appId;
        this.admobAppId = admobAppId;
        this.admobUnitId = admobUnitId;
        this.kidSafe = kidSafe;
    }

    public void setAnalytics(Analytics analytics) {
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId) {
        this.mobfoxId = mobfoxId;
    }

    public void setFacebookPlacement(String facebookPlacement) {
        this.facebookPlacement = facebookPlacement;
    }

    public void showBanner(ViewGroup container, int color) {
        Log.i("BannerAd", "load store=" + storeId + " app=" + appId + " admob=" + admobAppId + "/" + admobUnitId
                + " amazon=" + amazonId + " mobfox=" + mobfoxId + " facebook=" + facebookPlacement + " kidSafe=" + kidSafe);

        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
        banner.setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);

        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        container.removeAllViews();
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
