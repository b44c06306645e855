// Stand-in for the maker's InterstitialAdManager (com.bravimex.apps.library), which can't be had;
// ad networks are not rebuilt here. It logs the network ids it was given (tag "InterstitialAd")
// and shows a plain full-screen placeholder that a tap or the back key closes.
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAdManager {
    private final Activity activity;
    private final String storeId, admobId, colorTvId, appId;
    private String amazonId = "0", mobfoxId = "0";

    public InterstitialAdManager(Activity activity, String storeId, String admobId, String colorTvId, String appId) {
        this.activity = activity;
        this.storeId = storeId;
        this.admobId = admobId;
        this.colorTvId = colorTvId;
        this.appId = appId;
    }

    private String networks() {
        return "store=" + storeId + " app=" + appId + " admob=" + admobId + " colortv=" + colorTvId
                + " amazon=" + amazonId + " mobfox=" + mobfoxId;
    }

    public void load() {
        Log.i("InterstitialAd", "load " + networks());
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void setMobfoxId(String mobfoxId) {
        this.mobfoxId = mobfoxId;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + networks());

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad (tap to close)");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(placeholder);
        dialog.show();
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
