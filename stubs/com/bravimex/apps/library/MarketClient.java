// Stand-in for the maker's MarketClient (com.bravimex.apps.library), which can't be had: there is
// no market server here, so each hit is written to the Android log under the tag "MarketClient".
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class MarketClient {
    private static final String TAG = "MarketClient";
    private final String marketId, storeId, deviceType;
    private final boolean tvMode;

    public MarketClient(Context context, String marketId, String storeId, boolean tvMode, String deviceType) {
        this.marketId = marketId;
        this.storeId = storeId;
        this.tvMode = tvMode;
        this.deviceType = deviceType;
    }

    public void init(String trackingId) {
        Log.i(TAG, "init " + trackingId + " / " + marketId + " / " + storeId + " / " + deviceType + " / tv " + tvMode);
    }

    public void trackEvent(String trackingId, String category, String action, String label) {
        Log.i(TAG, "event " + trackingId + " / " + category + " / " + action + " / " + label);
    }

    public void trackPremiumPurchase(String price) {
        Log.i(TAG, "premium purchase " + price + " / " + marketId);
    }
}
